/*
 * Shows the coupons the user holds as swipeable pages, each with its picture, title, detail text
 * and a used stamp, plus a row of dots for the current page and a button that reports a coupon as
 * used to the server. onCreate pairs each held coupon with its display entry in the item's coupon
 * list and collects them in setList. setView then builds every page. Pictures are filled in
 * afterwards: stored ones at once, the rest after a worker thread in run fetches them and posts
 * each one to handler. setView must run after setList is filled, because it reads file names from
 * it, and before any setImageView call, because that writes into the pages setView builds.
 * Confirming the use button sends postData through UseCouponTask, which closes the screen with
 * RESULT_OK when the server answers "1".
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import k.k.maruichi.Maruichi.CustomPagerAdapter;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.UpdateImages;
import k.k.maruichi.Maruichi.xmlclass.Coupon;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

/**
 * The main thread and the download thread share the activity's fields. The worker only reads
 * downloadList and its ImageParameter objects, and hands view work back through handler.
 */
public class CouponGalleryActivity extends Activity implements View.OnClickListener, Runnable{

	//画像表示対象
	private class ImageParameter
	{
		/**
		 * Position of the coupon in the possession list. setImageView uses it as the page index
		 * into rel_parger_list.
		 */
		private int idx;
		/**
		 * Local name of the stored picture, built from url by fileManager.getImageFileName.
		 * setView also reads it to size the detail area and the used stamp.
		 */
		private String fileNm;
		private String url;
		private String upd_date;
		/**
		 * Result of ui.chkUpd_date for the stored file. -2 sends the entry straight to
		 * setImageView. Any other value queues it for run, which passes it to ui.getImage both as
		 * a string and as an int.
		 */
		private int mode;
		private String coupon_cd;//クーポンコード
		private String possession_cd;//所有のクーポンコード
		/**
		 * "1" marks a used coupon: its page gets the used stamp and the use button is hidden while
		 * that page is shown.
		 */
		private String is_use;//クーポン使用フラグ
	}

	//xmlクーポン
	private Items item;

	//ビューページャ
	private ViewPager viewPager;
	/**
	 * pagerAdapter holds the page layouts in possession order; pager draws the matching dots and
	 * reports which page the use button acts on.
	 */
	private CustomPagerAdapter pagerAdapter;
	private Pager pager;

	//クーポン取得&更新
	private SendServer send;
	/**
	 * ui decides per file whether a download is needed (chkUpd_date) and performs it (getImage);
	 * it is built with the same SendServer as send.
	 */
	private UpdateImages ui;
	private FileManager fileManager;
	private MyMakeApp mymakeapp;

	//ビューのID
	private final int ID_FIRST = 1;
	/**
	 * The ids repeat on every page. They only have to differ among the children of one page's
	 * inner layout, where the detail area is placed below ID_SECOND.
	 */
	private final int ID_SECOND = 2;
	private final int ID_THIRD = 3;

	//postパラメータ
	private HashMap<String, String> postData = new HashMap<String, String>();

	//画像のダウンロードリスト
	private ArrayList<ImageParameter> downloadList = new ArrayList<ImageParameter>();
	//ダウンロード不要でそのままセットする画像リスト
	private ArrayList<ImageParameter> setList = new ArrayList<ImageParameter>();
	//ビューページャのクーポン画像リスト
	private ArrayList<RelativeLayout> rel_parger_list = new ArrayList<RelativeLayout>();

    /**
     * Checked together with is_use in onResume and on every page change to decide whether the use
     * button is shown.
     */
    private boolean isExpired = false;//期限切れか否か


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_gallery);

        // If mymakeapp is null or has no possession list, no entries and no pages are made.
        mymakeapp = (MyMakeApp)getIntent().getSerializableExtra("mymakeapp");
        item = (Items)getIntent().getSerializableExtra("items");

		//ファイル管理オブジェクトの生成
		send = new SendServer();
		ui = new UpdateImages(this,send);
		fileManager = new FileManager(this);
		if (mymakeapp != null && mymakeapp.getPossession_list() != null) {
			for (int i = 0; i < mymakeapp.getPossession_list().getCouponSize(); i++) {
				String coupon_cd = mymakeapp.getPossession_list().getCoupon().get(i).getCoupon_cd();
				// The possessed coupon carries only codes and the use flag. The url, update date,
				// title and detail come from the item's coupon with the same code.
				Coupon coupon = item.getCoupon_list().getCouponByCode(coupon_cd);
				// A code that the item's list lacks has no picture, and its page shows the default one.
				String mtitle_url = coupon == null ? null : coupon.getImg_url();
				//ダウンロードするファイル名の作成
				String fileNm = fileManager.getImageFileName(mtitle_url);
				String possession_cd = mymakeapp.getPossession_list().getCoupon().get(i).getPossession_cd();
				String is_use = mymakeapp.getPossession_list().getCoupon().get(i).getIs_use();
				// Every coupon gets its entry, one without a picture too, so page i stays coupon i.
				{
					//更新日をもとにファイルのあるなしを確認
					String upd_date = coupon == null ? null : coupon.getUpd_date();
					// Compares upd_date against the stored file named fileNm; the returned mode
					// decides between showing now and downloading.
					int mode = ui.chkUpd_date(upd_date,fileNm);

					ImageParameter imagep = new ImageParameter();

					imagep.idx = i;
					imagep.fileNm = fileNm;
					imagep.url = mtitle_url;
					imagep.upd_date = upd_date;
					imagep.mode = mode;
					imagep.coupon_cd = coupon_cd;
					imagep.possession_cd = possession_cd;
					imagep.is_use = is_use;

					// setList holds every coupon, so page i is coupon i. chkUpd_date returning -2
					// means it is shown at once without a download; any other mode is queued for
					// the background thread.
					if(mode != -2){
						downloadList.add(imagep);
					}
					setList.add(imagep);
				}
			}
		}

		// Must come after the loop, since it reads setList file names, and before setImageView and
		// the thread, which write into the pages it creates.
		setView();

		//ダウンロードファイルのないもの
		if(setList.size() > 0){
			// Entries with mode -2 already have a usable file, so they are drawn here on the main
			// thread without waiting for the worker.
			for(int k = 0; k < setList.size(); k++){
				if(setList.get(k).mode == -2){
					setImageView(setList.get(k));
				}
			}
		}
		//ダウンロード開始
		if(downloadList.size() > 0){
			// Runs run() on a new thread. It is started only after setView, so every page exists
			// by the time handler delivers a picture.
			Thread thread = new Thread(this);
			thread.start();
		}

		//hash mapに値をセットする
		postData.put("a", getString(R.string.a));
		postData.put("b", getString(R.string.b));

		String c = "";
		if(TopActivity.member != null && TopActivity.member.getCd() != null && !TopActivity.member.getCd().equals(""))
			c = TopActivity.member.getCd();
		postData.put("c", c);

		String d = "";
		if(item.getEvent_no() != null && !item.getEvent_no().equals(""))
			d = item.getEvent_no();
		postData.put("d", d);//イベントNO
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only page 0 is checked here, because the pager opens on it; onPageSelected handles the
        // other pages.
        if((setList.size() > 0 && setList.get(0).is_use.equals("1")) || isExpired) {
            findViewById(R.id.btn_use_coupon).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_use_coupon).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() { super.onPause(); }

    /**
     * Runs on the worker thread started in onCreate. Views are never touched here: each finished
     * image is posted to handler. With no connection nothing is fetched, and each page is posted
     * to show its stored file or the default image.
     */
    @Override
	public void run() {
		// Checked once before the loop, so a connection lost midway does not stop the remaining
		// getImage calls.
		boolean connect = fileManager.isConnect();
		for(int i = 0; i < downloadList.size(); i++){
			if(connect){
				ui.getImage(String.valueOf(downloadList.get(i).mode),downloadList.get(i).fileNm,
						downloadList.get(i).url, downloadList.get(i).upd_date, downloadList.get(i).mode);
			}

			// A message is posted even when nothing was fetched, so every queued page still
			// replaces its progress bar with the stored file or the default image.
			Message msg = Message.obtain();//メッセージを取得
			msg.obj = downloadList.get(i);//Handlerに画像パラメータを渡す
			handler.sendMessage(msg);//Handlerにメッセージを送る
		}
	}

	/**
	 * Built in a field initializer, so it is tied to the looper of the thread that constructs the
	 * activity, the main thread. handleMessage, and with it setImageView, therefore runs where
	 * changing views is allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageParameter imgp = (ImageParameter)msg.obj;//メッセージから画像パラメータを取り出す
			setImageView(imgp);//画像をセットする
		}
	};

	/**
	 * Puts the picture for page imagep.idx as child 0 of that page's layout. On a page's first
	 * call, child 0 is the progress bar added by setView, so removing it swaps the spinner for the
	 * picture. onCreate passes each entry here once, either directly or through handler.
	 */
	private void setImageView(ImageParameter imagep){
		if(rel_parger_list.size() > 0){
			if(rel_parger_list.get(imagep.idx) != null){
				if(rel_parger_list.get(imagep.idx).getChildCount() > 0){
					rel_parger_list.get(imagep.idx).removeViewAt(0);
				}
			}else{
				// The layouts added in these branches are never handed to pagerAdapter, so they
				// are not shown.
				rel_parger_list.add(new RelativeLayout(this));
			}
		}else{
			rel_parger_list.add(new RelativeLayout(CouponGalleryActivity.this));
		}

		Bitmap bm = fileManager.getBitmapToPng(imagep.fileNm);//ファイルデコード
        //nullの場合はリソースにあるデフォルト画像の読み込み
		if(bm == null){
			// A missing or undecodable file falls back to the bundled gallery picture, so the page
			// never stays on the spinner.
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.gallery);
		}
		//画像サイズの変更
		int in_width = (int) (fileManager.getDisplayWidth() * 0.95);
		// The width is 95% of the display, e.g. 1026 px on a 1080 px wide screen. getImageHeight
		// gives the height for that width from bm.
		int in_height = fileManager.getImageHeight(bm,in_width);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(in_width, in_height);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		//画像セット
		ImageView img = new ImageView(this);
		// coupon_cd must be decimal integer text; anything else makes parseInt throw
		// NumberFormatException.
		img.setId(Integer.parseInt(imagep.coupon_cd));
		img.setImageBitmap(bm);
		img.setLayoutParams(lp);

		// Index 0 draws first in a RelativeLayout, so the title, detail and used stamp in the
		// later child stay on top of the picture.
		rel_parger_list.get(imagep.idx).addView(img,0);
	}

	private void setView(){
		//背景色セット
		RelativeLayout r = (RelativeLayout)findViewById(R.id.wrap);
		// Color.parseColor throws IllegalArgumentException for a string it cannot read, so every
		// item color must be in a form like "#RRGGBB".
		r.setBackgroundColor(Color.parseColor(item.getBg_color()));

		int display_height = fileManager.getDisplayHeight();
		int display_width = fileManager.getDisplayWidth();

		LinearLayout box = (LinearLayout)findViewById(R.id.box_buttons);
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,  // width
            (int)(display_height * 0.07)    // height
            );
		mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		box.setLayoutParams(mLayoutParams);
		box.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

		TextView back = (TextView)findViewById(R.id.btn_gallerry_close);
		TextView btn_use_coupon = (TextView)findViewById(R.id.btn_use_coupon);
		back.setTextColor(Color.parseColor(item.getTitle_color()));
        btn_use_coupon.setTextColor(Color.parseColor(item.getTitle_color()));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("key.stringData", "closes");
                bundle.putInt("key.intData", 0);
                data.putExtras(bundle);
                // Both buttons return key.stringData and key.intData extras to the caller; closing
                // returns "closes" and 0 with RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED, data);
				finish();
			}
		});
        btn_use_coupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                new AlertDialog.Builder(CouponGalleryActivity.this)
                .setTitle(getText(R.string.lotterycoupon_label_use))
                .setMessage(getText(R.string.msg_point_change_chk_immediately))
                .setPositiveButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        //possession_cdに値をセットする
                        postData.put("e", setList.get(pager.getCurrentPage()).possession_cd);
                        new UseCouponTask().execute();
                    }
                })
                .setNegativeButton(getText(R.string.btn_no), null)
                .show();
			}
		});

		//ビューページャ用レイアウト
        RelativeLayout.LayoutParams mLayoutParams2 = new RelativeLayout.LayoutParams(
            (int)(display_width * 0.95),        // width
            (int)(display_height * 0.9)- (int)(display_height * 0.07)   // height
            );
		mLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mLayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);

		int margin = (int)(display_height * 0.01);
		mLayoutParams2.setMargins(0, margin, 0, 0);

		RelativeLayout view = (RelativeLayout)findViewById(R.id.rel_content);
		view.setLayoutParams(mLayoutParams2);

		//カスタムアダプター
		pagerAdapter = new CustomPagerAdapter(this);
		if (mymakeapp != null && mymakeapp.getPossession_list() != null) {
			for (int i = 0; i < mymakeapp.getPossession_list().getCouponSize(); i++) {
				Coupon coupon = mymakeapp.getPossession_list().getCoupon().get(i);
				// An entry without a coupon or code gets no page.
				if(coupon == null || coupon.getCoupon_cd() == null) continue;
				//ビューページャ用レイアウト
				RelativeLayout.LayoutParams rel_params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,  // width
						LayoutParams.MATCH_PARENT    // height
				);

				RelativeLayout rel_ = new RelativeLayout(CouponGalleryActivity.this);
				rel_.setLayoutParams(rel_params);
				rel_.setOnClickListener(this);

				RelativeLayout.LayoutParams rel_inf_params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,  // width
						LayoutParams.WRAP_CONTENT    // height
				);
				rel_inf_params.addRule(RelativeLayout.CENTER_IN_PARENT);

				//プログレスバーセット
				LayoutInflater inflater = (LayoutInflater)getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The progress bar is child 0 of the page until setImageView removes it.
				ProgressBar prog = (ProgressBar)inflater.inflate(R.layout.loading, null);
				prog.setLayoutParams(rel_inf_params);

				rel_.addView(prog);

				RelativeLayout.LayoutParams rel2_params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,  // width
						LayoutParams.MATCH_PARENT    // height
				);
				rel2_params.addRule(RelativeLayout.CENTER_IN_PARENT);
				RelativeLayout rel2 = new RelativeLayout(CouponGalleryActivity.this);
				// rel2 fills the page above the progress bar and holds the title, detail and used
				// stamp.
				rel2.setId(ID_FIRST);
				rel2.setLayoutParams(rel2_params);

				rel_.addView(rel2);
				rel2.setOnClickListener(this);


				Coupon coupon_ = item.getCoupon_list().getCouponByCode(coupon.getCoupon_cd());

				//タイトル
				if(coupon_ != null && coupon_.getTitle() != null){
					RelativeLayout.LayoutParams rel_title_params = new RelativeLayout.LayoutParams(
							(int)(display_width * 0.9),        // width
							(int)(display_height * 0.07)  // height
					);
					rel_title_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					rel_title_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					margin = (int)(display_height * 0.01);
					int hozon = (int)(display_width * 0.02);
					rel_title_params.setMargins(hozon, margin, hozon, 0);

					RelativeLayout rel_title = new RelativeLayout(CouponGalleryActivity.this);
					rel_title.setId(ID_SECOND);
					rel_title.setLayoutParams(rel_title_params);
					rel2.addView(rel_title);

					RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,  // width
							LayoutParams.WRAP_CONTENT    // height
					);
					title_params.addRule(RelativeLayout.CENTER_VERTICAL);
					int hozon2 = (int)(display_width * 0.02);
					title_params.setMargins(hozon2, 0, hozon2, 0);

					TextView title = new TextView(CouponGalleryActivity.this);
					title.setText(coupon_.getTitle());
					title.setTextColor(Color.parseColor(item.getColor()));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (display_height * 0.03));
					title.setTypeface(Typeface.DEFAULT_BOLD);
					title.setLayoutParams(title_params);

					rel_title.addView(title);
				}

				//詳細
				if(coupon_ != null && coupon_.getDetail() != null){
					//画像の高さを取得
					int img_h = fileManager.getBitmapResourceSize(setList.get(i).fileNm)[1];
					RelativeLayout.LayoutParams scrol_params = new RelativeLayout.LayoutParams(
							(int)(display_width * 0.9),        // width
							(int)(img_h * 0.9)   // height
					);
					// Places the detail area under the title block, which only exists when the
					// coupon has a title.
					scrol_params.addRule(RelativeLayout.BELOW,ID_SECOND);
					scrol_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					margin = (int)(display_width * 0.02);
					int margin2 = (int)(display_height * 0.025);
					scrol_params.setMargins(margin, margin2, margin, (int)(display_height * 0.03));

					ScrollView scrol = new ScrollView(CouponGalleryActivity.this);
					scrol.setId(ID_THIRD);
					scrol.setFillViewport(true);
					scrol.setLayoutParams(scrol_params);

					rel2.addView(scrol);

					FrameLayout.LayoutParams deteil_params = new FrameLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,  // width
							LayoutParams.MATCH_PARENT    // height
					);
					LinearLayout detail_layout = new LinearLayout(CouponGalleryActivity.this);
					detail_layout.setLayoutParams(deteil_params);;
					scrol.addView(detail_layout);

					detail_layout.setOnClickListener(this);//background

					LinearLayout.LayoutParams deteil_params2 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,  // width
							LayoutParams.WRAP_CONTENT    // height
					);
					TextView detail = new TextView(CouponGalleryActivity.this);
					detail.setText(fileManager.removeCR(coupon_.getDetail()));
					detail.setTextColor(Color.parseColor(item.getColor()));
					detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, margin2);
					// With a multiplier of 0, each line is exactly the added amount high: 4% of
					// the display height, 76 px on a 1920 px screen.
					detail.setLineSpacing((float)(display_height * 0.04),0);
					detail.setLayoutParams(deteil_params2);

					detail_layout.addView(detail);
				}

                //使用済の場合
                if(coupon.getIs_use().equals("1")) {
                    //画像の高さを取得
                    int img_h = fileManager.getBitmapResourceSize(setList.get(i).fileNm)[1];

                    RelativeLayout.LayoutParams mic_params = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,  // width
                        img_h   // height
                    );
                    mic_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // The overlay is img_h high, with half of img_h above and below; e.g. img_h
                    // 800 gives a 400 px top margin.
                    margin = img_h / 2;
                    mic_params.setMargins(0, margin, 0, margin);

                    RelativeLayout imageOnLayout = new RelativeLayout(this);
                    imageOnLayout.setLayoutParams(mic_params);
                    rel2.addView(imageOnLayout);

                    RelativeLayout.LayoutParams usedParams = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,  // width
                        LayoutParams.WRAP_CONTENT   // height
                    );
                    usedParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    TextView txtUsed = new TextView(this);
                    txtUsed.setText(getText(R.string.lotterycoupon_coupon_used));
                    // The alpha byte 0x88 makes the red label partly transparent, so the picture
                    // stays visible under it.
                    txtUsed.setTextColor(Color.parseColor("#88ff0000"));
                    txtUsed.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (display_height * 0.12));
                    txtUsed.setLayoutParams(usedParams);
                    imageOnLayout.addView(txtUsed);
                }

				rel_parger_list.add(rel_);
				// Adapter order follows possession order, which the page indexes in setImageView
				// and the use button depend on.
				pagerAdapter.add(rel_parger_list.get(i));
			}
			//ビューページャの配置
			viewPager = new ViewPager(CouponGalleryActivity.this);
			viewPager.setAdapter(pagerAdapter);
			view.addView(viewPager);


			//ページャ用レイアウト
			RelativeLayout.LayoutParams canvas_params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,  // width
					LayoutParams.WRAP_CONTENT    // height
			);
			canvas_params.addRule(RelativeLayout.BELOW, R.id.rel_content);

			LinearLayout canvas_layout = (LinearLayout)findViewById(R.id.canvas_area);
			canvas_layout.setBackgroundColor(Color.parseColor(item.getBg_color()));
			// The bottom padding matches the button bar height, so the dots are not hidden under
			// the bar, which is aligned to the parent bottom.
			canvas_layout.setPadding(0,0,0, box.getLayoutParams().height);

			canvas_layout.setLayoutParams(canvas_params);
			// One dot per possessed coupon, counted from the possession list.
			pager = new Pager(CouponGalleryActivity.this,mymakeapp.getPossession_list().getCouponSize());

			canvas_layout.addView(pager);

			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					pager.setPage(position);
					// invalidate is needed for onDraw to repaint with the new highlighted dot.
					pager.invalidate();
					int pos = position;
                    // Decides per page, so moving to a used coupon hides the button and moving
                    // back to an unused one shows it again.
                    if(setList.get(pos).is_use.equals("1") || isExpired) {
                        findViewById(R.id.btn_use_coupon).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.btn_use_coupon).setVisibility(View.VISIBLE);
                    }
				}
			});
		}
	}

	/**
	 * The pages, their inner layouts and the detail areas register this listener, and taps on them
	 * do nothing.
	 */
	@Override
	public void onClick(View arg0) {}

	//ページの割り振り
    private class Pager extends View {
    	private int pageSize;
    	private int currentPage;

    	private Paint paint;

    	private final float RADIUS = 7;
    	private final float INTERVAL = 30;

    	private float init;

		public Pager(Context context, int size) {
			super(context);

			pageSize = size;
			currentPage = 0;

			paint = new Paint();
			paint.setAntiAlias(true);

			// Starts the row so that it is centered. On a 1080 px display with 5 pages, (1080 -
			// 120) / 2 = 480, giving dots at 480, 510, 540, 570 and 600 with 540 in the middle.
			init = ((fileManager.getDisplayWidth()) - (INTERVAL * (pageSize - 1))) / 2;
		}

		public void setPage(int page) {
			currentPage = page;
		}
		public int getCurrentPage() {
			return currentPage;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			float x = init;

			for(int i = 0; i < pageSize; i++) {
				paint.setColor(Color.argb(128, 0, 0, 0));
				if(i == currentPage) {
					paint.setColor(Color.argb(255, 0, 0, 0));
				}
				// getHeight() / 2 is integer division, so an odd height centers the dots half a
				// pixel high.
				canvas.drawCircle(x, getHeight() / 2, RADIUS, paint);
				x += INTERVAL;
			}
		}
	}

	/**
	 * postパラメータを元にSendServerクラスを呼び出し、
	 * 結果に応じて画面を終了するかアラートを出す
	 */
	private class UseCouponTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Cleared first, so a skipped request leaves null for onPostExecute. The server reply
			// replaces the possession data that onCreate read.
			mymakeapp = null;
			// With an empty access point no request is sent and the task ends with nothing shown.
			if(!TopActivity.accessPoint.equals("")){
				SendServer server = new SendServer(CouponGalleryActivity.this,getString(R.string.xml_send_sortition_coupon), postData);
				mymakeapp = server.getGenericXml();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// On a null reply or result, nothing is shown and the screen stays open.
			if(mymakeapp == null || mymakeapp.getResult() == null){
			// 通信失敗
			}else if (mymakeapp.getResult().equals("-1")){
				// エラー
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(CouponGalleryActivity.this)
						.setTitle(getText(R.string.general_label_error))
						.setMessage(getText(R.string.general_msg_error))
						.setPositiveButton(getText(R.string.btn_ok), null)
						.show();
					}
				});
			}else if (mymakeapp.getResult().equals("1")){
				// 使用済みの結果を返して終了
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("key.stringData", "coupon used");
				bundle.putInt("key.intData", 1);
				data.putExtras(bundle);

				// Tells the caller the coupon was used, with "coupon used" and 1 in the extras,
				// then closes.
				setResult(Activity.RESULT_OK, data);
				finish();
			}else if (mymakeapp.getResult().equals("2")){
				// クーポンを使い切ったメッセージ
				findViewById(R.id.btn_use_coupon).setVisibility(View.GONE);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(CouponGalleryActivity.this)
						.setTitle(getText(R.string.lotterycoupon_label_outof_use))
						.setMessage(getText(R.string.lotterycoupon_msg_outof_use))
						.setPositiveButton(getText(R.string.btn_ok), null)
						.show();
					}
				});
			}

			super.onPostExecute(result);
		}
	}
}
