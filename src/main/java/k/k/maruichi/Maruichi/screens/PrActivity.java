/*
 * Shows the detail screen for one Items record received as the "items" intent extra, colouring it
 * from the record's colour strings and letting the user share its text and store URLs. When the
 * record has an image URL, onCreate asks UpdateImages whether the saved file is current. If it is
 * not, a worker thread runs run(), which stores its outcome in httpFlg and posts to handler, whose
 * handleMessage calls setImageView on the main thread. The share button opens a dialog whose
 * choice either builds a mail intent or goes through setIntent for LINE, Facebook or Twitter.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.UpdateImages;
import k.k.maruichi.Maruichi.xmlclass.Items;

/**
 * 詳細画面
 *
 */
public class PrActivity extends Activity implements View.OnClickListener, Runnable {

    private static final int REAUTH_ACTIVITY_CODE = 100;

    private static final List<String> PERMISSIONS = Arrays.asList(new String[]{"publish_actions"});

    /** 画像ファイル名**/
    private String fileNm;

    /** 共通機能クラス**/
    private FileManager fileManager;

    /** 画像取得クラス**/
    private UpdateImages ui;

    /** 画像更新モード**/
    private int mode;

    @SuppressWarnings("unused")
    private final String TAG = "PrActivity";

    /** 投稿アプリ種別**/
    private final int LINE = 0;
    /**
     * These values must equal the positions of the labels in the array built in selectPrDialog,
     * because its switch matches the tapped index against them; reordering one without the other
     * sends a tap to the wrong app.
     */
    private final int FACEBOOK = 1;
    private final int TWITTER = 2;
    private final int MAIL = 3;

    /** リクエスト用クラス**/
    private SendServer send;

    /** 画像取得結果フラグ**/
    private boolean httpFlg = true;

    // 改行コード定数
    private String crlf = "\r\n";

    /** プログレスバー親レイアウト**/
    private LinearLayout progress;

    /** プログレスバー**/
    private ProgressBar loading;

    /** 画像フラグ**/
    private Boolean flg_img = false;

    /** 選択画面**/
    private AlertDialog dlg = null;

    /** SaveInstans保持用**/
    private Bundle holdInstanceState = null;

    /** 詳細情報**/
    private Items item;

    private Boolean isOpening = false;

    /** 画像読み込み用ハンドラ**/
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created with the activity on the main thread, so this runs there;
            // run() only posts a message and leaves every view change to setImageView.
            setImageView();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pr);

        // The caller must put a Serializable Items under "items"; without it every later getter
        // call in this method throws NullPointerException.
        item = (Items) this.getIntent().getSerializableExtra("items");
        send = new SendServer();
        ui = new UpdateImages(this, send);
        fileManager = new FileManager(this);

        //---レイアウト定義---//
        LinearLayout wrap = (LinearLayout) this.findViewById(R.id.wrap);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so each
        // colour field of the item must hold a valid colour string.
        wrap.setBackgroundColor(Color.parseColor(item.getBg_color()));

        // タイトルバー表示
        double height = ((double)fileManager.getDisplayHeight())*0.07;
        // The title bar is 7% of the display height, truncated to whole pixels; a 1920 px high
        // display gives 134.4, so 134 px.
        LinearLayout.LayoutParams title_ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , (int)height);
        LinearLayout title_bar = (LinearLayout) this.findViewById(R.id.title_bar);
        title_bar.setLayoutParams(title_ll);
        title_bar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

        TextView title = (TextView) this.findViewById(R.id.pr_title);
        title.setText(item.getName());
        title.setTextColor(Color.parseColor(item.getTitle_color()));
        title.setMaxLines(1);

        //詳細文章
        TextView detail = (TextView) this.findViewById(R.id.pr_detail);
        detail.setText(fileManager.removeCR(item.getDetail()));
        detail.setTextColor(Color.parseColor(item.getColor()));

        // The share button is centred and 70% of the display width, so a 1080 px wide display
        // gives a 756 px button.
        double btn_width = fileManager.getDisplayWidth()*0.7;
        RelativeLayout.LayoutParams params1
                = new RelativeLayout.LayoutParams((int)btn_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        Button share = (Button) this.findViewById(R.id.btn_pr);
        share.setOnClickListener(this);
        share.setLayoutParams(params1);

        //もしurlがなければ、遷移ボタンを非表示に
        if(item.getAndroid_url() == null || item.getIphone_url() == null){
            // The button stays only when both URLs are non-null; an empty string still counts as
            // present, and the share text checks each URL on its own.
            share.setVisibility(View.GONE);
        }

        //レイアウト定義
        progress = (LinearLayout) this.findViewById(R.id.progress);
        LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loading = (ProgressBar) inflater.inflate(R.layout.loading,null);
        progress.addView(loading);
        if(item.getImg_url() != null && !item.getImg_url().equals("")){
            fileNm = fileManager.getImageFileName(item.getImg_url());
            //モードが-2以外なら画像を取得、-2なら保存済み画像をそのまま表示
            mode = ui.chkUpd_date(item.getUpd_date(), fileNm);
            if(mode != -2){
                // Fetching runs on a worker thread so the network call stays off the main thread;
                // fileNm and mode are set just before, and run() reads both.
                Thread th = new Thread(this);
                th.start();
            }else{
                // Here httpFlg still holds its initial true, so setImageView reads the saved PNG
                // for fileNm directly on the main thread.
                setImageView();
            }
        }

        this.holdInstanceState = savedInstanceState;

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook SDK switch is a string resource compared with "1"; any other value leaves
        // isOpening as it was.
        if (getString(R.string.use_facebook_sdk).equals("1")) {
            isOpening = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 画像取得
     */
    @Override
    public void run(){

        //ネットワーク接続チェック
        if(!fileManager.isConnect()){
            // Without a connection the saved image is shown, or the bundled one when there is none.
            httpFlg = fileManager.getBitmapToPng(fileNm) != null;
            handler.sendEmptyMessage(0);
            return;
        }

        // mode is passed both as its decimal string and as an int; the returned flag tells
        // setImageView to load the saved file (true) or fall back to the bundled detail drawable
        // (false).
        httpFlg = ui.getImage(String.valueOf(mode), fileNm, item.getImg_url(), item.getUpd_date(), mode);
        handler.sendEmptyMessage(0);

    }

    /**
     * 画像設定
     *
     */
    private void setImageView(){

        int view_margin = this.getResources().getInteger(R.integer.img_margin);;
        // The image width is the display width minus the img_margin integer resource; with a 40 px
        // margin a 1080 px display gives 1040 px.
        int view_width = fileManager.getDisplayWidth() - view_margin;
        Bitmap bm =null;

        if(httpFlg){
            //保存済みの表示用画像を取得
            bm = fileManager.getBitmapToPng(fileNm);
        }else{
            bm = BitmapFactory.decodeResource(this.getResources(),R.drawable.detail);;
        }
        // The height comes from FileManager.getImageHeight for bm at view_width; the cap below may
        // then shrink both sides.
        int view_height = fileManager.getImageHeight(bm, view_width);

        //画面長さの50%以上は表示しないように調整
        double maxHeight = (double)(fileManager.getDisplayHeight()/2);
        // Both sides shrink by the same factor once the height passes half the display height,
        // keeping the aspect ratio; the halving is integer division, so 1921 gives 960. With a 960
        // cap, a 1000x1200 image scales by 0.8 to 800x960.
        if(maxHeight < (double)view_height){
            double resize = maxHeight / (double)view_height;
            view_width = (int) ((double)view_width * resize);
            view_height = (int) ((double)view_height * resize);
        }
        LinearLayout.LayoutParams logo
                = new LinearLayout.LayoutParams(view_width, view_height);
        logo.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        logo.setMargins(0,10,0,0);

        //プログレスバー非表示
        progress.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);

        //イメージ表示
        ImageView img = (ImageView) this.findViewById(R.id.pr_image);
        img.setVisibility(View.VISIBLE);
        img.setLayoutParams(logo);
        img.setImageBitmap(bm);

    }


    @Override
    public void onClick(View v) {
        this.selectPrDialog();
    }

    /**
     * 投稿アプリ選択用ダイアログ
     *
     */
    private void selectPrDialog(){
        final CharSequence[] cs = {"LINEで紹介","Facebookで紹介","Twitterで紹介","メールで紹介"};
        AlertDialog.Builder ad = new AlertDialog.Builder(this)
                .setTitle(this.getText(R.string.sns_pr))
                .setItems(cs, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case LINE:
                                setIntent(getString(R.string.app_line));
                                break;
                            case FACEBOOK:
                                if (getString(R.string.use_facebook_sdk).equals("1")) {
                                } else {
                                    setIntent(getString(R.string.app_facebook));
                                }
                                break;
                            case TWITTER:
                                setIntent(getString(R.string.app_twitter));
                                break;
                            case MAIL:
                                //メール作成
                                String celltext = "";
                                // The mail body is built the same way as in setIntent: the detail,
                                // a blank line, then each present store URL under its label,
                                // joined with CRLF.
                                celltext += item.getDetail() + crlf + crlf;
                                if(item.getAndroid_url() != null){
                                    celltext += getText(R.string.sns_android_url) + crlf
                                            + item.getAndroid_url() + crlf
                                            + crlf;
                                }
                                if(item.getIphone_url() != null){
                                    celltext += getText(R.string.sns_iphone_url) + crlf
                                            + item.getIphone_url();
                                }

                                // インテント作成
                                Intent intent =
                                        new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                                // ACTION_SENDTO with a bare mailto: URI narrows the choice to mail
                                // apps; the subject reuses the sns_pr label and the body is
                                // celltext.
                                intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.sns_pr));
                                intent.putExtra(Intent.EXTRA_TEXT, celltext);
                                try {
                                    // When no app can take mailto:, startActivity throws
                                    // ActivityNotFoundException and the not-installed alert is
                                    // shown instead.
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    showAlert(getString(R.string.send_note_title),
                                            getString(R.string.send_note_message_not_installed));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }).setPositiveButton(this.getText(R.string.btn_cancel) ,null);

        //AlertDialog生成
        ad.show();
    }

    /**
     * インテント設定
     *
     */
    private void setIntent(String _type){
        // For a detail of "Sale" with only an Android URL A, the text becomes "Sale", CRLF, CRLF,
        // the label, CRLF, "A", CRLF, CRLF; with both URLs the iPhone label and URL follow with no
        // final CRLF.
        String celltext = "";
        celltext += item.getDetail() + crlf + crlf;
        if(item.getAndroid_url() != null){
            celltext += this.getText(R.string.sns_android_url) + crlf
                    + item.getAndroid_url() + crlf
                    + crlf;
        }
        if(item.getIphone_url() != null){
            celltext += this.getText(R.string.sns_iphone_url) + crlf
                    + item.getIphone_url();
        }
        try{
            // Facebook is matched with getString, while LINE and Twitter compare against getText;
            // String.equals is true only for a String argument, so those branches match when
            // getText yields a plain String. A _type matching none of the three sends nothing.
            if(_type.equals(this.getString(R.string.app_facebook))) {
                Intent intentFacebook = new Intent();
                intentFacebook.setAction(Intent.ACTION_SEND);
                // The app_facebook resource is used as the target package, so only that app may
                // take the send; if it is not installed, startActivity throws
                // ActivityNotFoundException.
                intentFacebook.setPackage(_type);
                intentFacebook.setType("text/plain");
                intentFacebook.putExtra(Intent.EXTRA_TEXT, celltext);
                startActivity(intentFacebook);

            }else if(_type.equals(this.getText(R.string.app_line))){
                Intent intentTwitter = new Intent();
                intentTwitter.setAction(Intent.ACTION_VIEW);
                // The text goes into LINE's msg/text path URL-encoded as UTF-8, which turns spaces
                // into '+' and each CRLF into %0D%0A.
                intentTwitter.setData(
                        Uri.parse("line://msg/text/"
                                + URLEncoder.encode(celltext, "UTF-8")));
                startActivity(intentTwitter);

            }else if(_type.equals(this.getText(R.string.app_twitter))){
                Intent intentTwitter = new Intent();
                intentTwitter.setAction(Intent.ACTION_VIEW);
                intentTwitter.setData(
                        Uri.parse("twitter://post?message="
                                + URLEncoder.encode(celltext, "UTF-8")));
                startActivity(intentTwitter);
            }

        }catch(ActivityNotFoundException e){
            this.showAlert( getString(R.string.send_note_title) ,
                    getString(R.string.send_note_message_not_installed));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.showAlert( getString(R.string.send_note_title) ,
                    getString(R.string.send_note_message_not_installed));
        }
    }

    /**
     * アラート表示
     *
     */
    private void showAlert(String title,String message){
        // The dialog has a single OK button with no listener, so tapping it only dismisses it.
        AlertDialog.Builder ad = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(this.getText(R.string.btn_ok) ,null);

        //AlertDialog生成
        ad.show();
    }

}
