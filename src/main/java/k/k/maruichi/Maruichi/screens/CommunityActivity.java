/*
 * Shows a community page from the server in a WebView and lets the user post a message to it. Each
 * time the activity resumes, a form body built from postData is posted to the community URL.
 * Fields "a" to "d" are fixed in onCreate from resources, the Items from the intent and
 * TopActivity's member. Sending sets "e" to the nickname and "f" to the typed text, then calls
 * onResume to post them. After each post, "e" and "f" are cleared, so later reloads only fetch the
 * page. A WebViewClient subclass shows a progress dialog from its creation until the page finishes
 * loading.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.Members;

public class CommunityActivity extends Activity implements View.OnClickListener {

    /**
     * The WebView is created in code and added to the webView_area layout, not inflated from XML.
     */
    private WebView      webview;
    private String       sendurl;
    private Items        item;
    private EditText     edt_msg;
    private Members      member;


    private String nickNm;
    /**
     * "e" and "f" are non-empty only between a send click and the post that follows it.
     */
    private HashMap<String, String> postData   = new HashMap<String, String>();
    private FileManager filemanager;
    /**
     * Replaced on every onResume; only the latest one is tracked, for dismissal.
     */
    private LoadingDialog loadingDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //ソフトキーボードを常に非表示で開始する設定
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_community);

        //Item情報取込み
        Intent intent = this.getIntent();
        // The intent must carry "items": its manager id, name and colours are used below without
        // null checks.
        item = (Items)intent.getSerializableExtra("items");

        webview = new WebView(this);

        //FileManagerをインスタンス化
        filemanager = new FileManager(this);

        // TopActivity's static member and accessPoint must be set before this screen opens.
        member = TopActivity.member;

        sendurl = TopActivity.accessPoint + getString(R.string.community_url);

        // POSTデータ作成
        postData.put("a", getString(R.string.a));
        postData.put("b", getString(R.string.b));
        postData.put("c", item.getManager_id());
        postData.put("d", member.getId());
        postData.put("e", "");
        postData.put("f", "");

        // webviewを設定したLinerLayoutにadd
        LinearLayout linear = (LinearLayout)findViewById(R.id.webView_area);
        linear.addView(webview);

        //動的にLinear Layoutのタイトルバー表示エリアを調整
        //縦幅 * 0.07 をタイトルバーの高さとする。
        int height_value = (int)(filemanager.getDisplayHeight() * 0.07);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height_value);
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.title_bar);
        linearlayout.setLayoutParams(layoutParam);

        //タイトルバーの背景、タイトルテキストをセット
        linearlayout.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
        //タイトルテキスト
        TextView header_txt = (TextView)findViewById(R.id.title);
        header_txt.setText(item.getName());
        header_txt.setTextColor(Color.parseColor(item.getTitle_color()));

        header_txt.setMaxLines(1);

        //テキストエリアの背景
        LinearLayout lin_txt = (LinearLayout)findViewById(R.id.text_area);
        lin_txt.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

        //投稿者名の設定
        nickNm = "";

        // A null or empty member name falls back to the john_doe string resource.
        if( member.getName() != null && !member.getName().equals("")) {
            nickNm = member.getName();
        }
        else {
            nickNm = getString(R.string.john_doe);
        }

        //更新ボタン
        LinearLayout btn_updt = (LinearLayout)findViewById(R.id.btn_update);
        btn_updt.setOnClickListener(this);

        ImageView img_updt = (ImageView)findViewById(R.id.img_update);

        // All three buttons get the same gradient, derived from the title background colour.
        filemanager.setGradation(9,
                                 img_updt,
                                 5,
                                 item.getTitle_bg_color(),
                                 getResources().getInteger(R.integer.btn_gradation_area),
                                 getResources().getInteger(R.integer.btn_gradation_value));

        //キャンセルボタン
        LinearLayout btn_cancel = (LinearLayout)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        TextView txt_cancel = (TextView)findViewById(R.id.txt_cancel);
        filemanager.setGradation(9,
                                 txt_cancel,
                                 5,
                                 item.getTitle_bg_color(),
                                 getResources().getInteger(R.integer.btn_gradation_area),
                                 getResources().getInteger(R.integer.btn_gradation_value));

        //送信ボタン
        LinearLayout btn_send = (LinearLayout)findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);

        TextView txt_send = (TextView)findViewById(R.id.txt_send);
        filemanager.setGradation(9,
                                 txt_send,
                                 5,
                                 item.getTitle_bg_color(),
                                 getResources().getInteger(R.integer.btn_gradation_area),
                                 getResources().getInteger(R.integer.btn_gradation_value));

        edt_msg = (EditText) findViewById(R.id.edt_msg);
        // Passing true creates the extras bundle if it doesn't exist yet. The allowEmoji flag is
        // passed to the input method.
        Bundle bundle = edt_msg.getInputExtras(true);
        if (bundle != null) {
            bundle.putBoolean("allowEmoji", true);
        }


        // Replaces the WebView's JavaScript confirm with a native dialog. Each button settles the
        // JsResult once. The dialog can't be cancelled, so the result can't be left unanswered.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm( WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(view.getContext())
                        .setCancelable(false)
                        .setTitle(null)
                        .setMessage(message)
                        .setNegativeButton( "キャンセル", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { result.cancel(); } })
                        .setPositiveButton( "OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        } } )
                        .show();
                // Returning true tells the WebView the app is handling the confirm itself.
                return true;
            }
        });

        // JavaScriptを有効に
        webview.getSettings().setJavaScriptEnabled(true);
        // スクロールバーをオーバーレイ表示
        webview.setVerticalScrollbarOverlay(true);
        // allow pinch to zooom
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);

        // Overview mode together with a wide viewport fits the page to the screen width.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);


    }

    @Override
    protected void onResume() {

        super.onResume();

        //LoadingDialogをインスタンス化
        dismissLoading();
        webview.setWebViewClient(loadingDialog = new LoadingDialog());

        //フォームに対してPostDataを設定
        String oStr = "a=" + encodeParam(postData.get("a"))
                + "&b=" + encodeParam(postData.get("b"))
                + "&c=" + encodeParam(postData.get("c"))
                + "&d=" + encodeParam(postData.get("d"))
                + "&e=" + encodeParam(postData.get("e"))
                + "&f=" + encodeParam(postData.get("f"));

        // After URL encoding the body is plain ASCII, so getBytes gives the same bytes in any
        // default charset.
        webview.postUrl(sendurl, oStr.getBytes());

        // 送信済みのメッセージは次の再表示で再送しない
        postData.put("e", "");
        postData.put("f", "");

    }

    /**
     * The dialog is already null once a page has finished, so this only dismisses one that is
     * still showing.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.dialog != null) {
            loadingDialog.dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
    }

    // POST値をURLエンコード
    private static String encodeParam(String value) {
        // String.valueOf turns null into "null". UTF-8 is always supported on Java, so the catch
        // branch only guards the checked exception.
        String str = String.valueOf(value);
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    @Override
    protected void onPause(){

        super.onPause();

    }

    @Override
    public void onClick(View v) {

        //インプットマネージャーをインスタンス化
        InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        //クリックされたボタンごとの処理
        switch (v.getId()) {

            //更新ボタン
            case R.id.btn_update:

                // postdata初期化
                postData.put("e", "");
                postData.put("f", "");

                // リロード
                onResume();

                break;

            //キャンセルボタン
            case R.id.btn_cancel:

                //テキストエリアを空にする
                edt_msg.setText("");

                break;

            //送信ボタン
            case R.id.btn_send:

                // 先頭及び途中の改行を削除
                // 半角スペース、全角スペースを削除
                String edt_arr = edt_msg.getText().toString().
                        replaceAll("\n", "").
                        replaceAll("\r", "").
                        replaceAll(" ", "").
                        replaceAll("　", "");

                if ( !edt_arr.equals("") ) {

                    //送信データ
                    postData.put("e", nickNm);
                    postData.put("f", edt_msg.getText().toString());

                    //テキストエリアをクリア
                    edt_msg.setText("");

                    // SetValueしたものをSubmit
                    onResume();

                } else {

                    dialogWarning( getString(R.string.msg_err_community) );

                }

                break;

            default:
                break;
        }
        //ソフトウェアキーボードを閉じる
        if (this.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Used as the WebViewClient so that its page callbacks can control the loading dialog.
     */
    private class LoadingDialog extends WebViewClient {

        private ProgressDialog dialog;

        public LoadingDialog() {
            dialog = new ProgressDialog(CommunityActivity.this);
            dialog.setMessage("Now Loading");
            dialog.show();

        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view,url,favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);


            // Setting the field to null makes a later onPageFinished call, or dismissLoading, skip
            // this dialog.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

        }

        /**
         * Errors are ignored. The dialog stays until a page finishes or the next onResume or
         * onDestroy dismisses it.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, final String description,
                                    String failingUrl) {
        }
    }

    /**
     * Shows a message with an OK button; the empty listener relies on the dialog closing itself.
     */
    private void dialogWarning(String msg) {

        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

    }

}
