/*
 * Shows one event passed in the intent as an Items extra and lets the user hand it to a calendar
 * app. onCreate builds the screen in code through setView, stacking the title, the date range, an
 * optional place row, an optional image area and the detail text by view ids. It then either sets
 * the event image at once or starts a worker thread that runs run. The worker reports back with an
 * empty message to handler, whose handleMessage calls setImageView on the main thread. httpFlg,
 * mode and fileNm are shared between these steps and are set before the thread starts; the footer
 * button sends the calendar intent built in onClick.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.UpdateImages;
import k.k.maruichi.Maruichi.xmlclass.Items;

public class ScheduleActivity extends Activity implements View.OnClickListener, Runnable {

	private UpdateImages ui;
	private SendServer send;
	private FileManager fileManager;
	private Items item;
	private String fileNm;
	/**
	 * Starts true so that, when run returns early with no connection, setImageView still reads the
	 * image for fileNm; otherwise run overwrites it with the result of ui.getImage.
	 */
	private boolean httpFlg = true;
	/**
	 * Result of ui.chkUpd_date: -2 makes onCreate call setImageView straight away with no worker
	 * thread, and any other value is passed to ui.getImage both as text and as an int.
	 */
	private int mode;
	private ProgressBar loading;
	private RelativeLayout rel_event;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setContentView
		setContentView(R.layout.activity_schedule);

		// インテントのアイテムの取得
		item = (Items) this.getIntent().getSerializableExtra("items");

		// send
		send = new SendServer();

		// 画像更新
		ui = new UpdateImages(this, send);

		// fileManager
		fileManager = new FileManager(this);

		// With no event title setView never runs, so the footer is hidden, its click listener is
		// never attached and no image is requested.
		if (item.getEvent_title() == null) {
			// Requested Item is Empty.
			findViewById(R.id.footer_bar).setVisibility(View.GONE);

		} else {

			// 画面に代入
			setView();

			// 画像のurl
			String url = item.getImg_url();

			// setView has already run, and it creates loading and rel_event whenever img_url is
			// non-empty, so setImageView can use them on either branch.
			if (url != null && !url.equals("")) {
				// 画像ファイル名
				fileNm = fileManager.getImageFileName(url);

				// 更新日時の有無をチェック
				mode = ui.chkUpd_date(item.getUpd_date(), fileNm);

				// 更新日時の有無を確認
				if (mode != -2) {

					// スレッドの処理開始
					new Thread(this).start();

				} else {

					// imageViewをセット
					setImageView();

				}
			}

		}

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
	public void onClick(View v) {
		// カレンダーに登録

		Intent calender = new Intent(Intent.ACTION_EDIT);

		// The item MIME type with ACTION_EDIT asks a calendar app to open a new event prefilled
		// from the extras that follow.
		calender.setType("vnd.android.cursor.item/event");

		calender.putExtra("title", item.getEvent_title());

		calender.putExtra("description", item.getDetail());

		calender.putExtra("eventLocation", item.getPlace());

		// Dashes become slashes so the text takes the YYYY/MM/DD form read by the Date(String)
		// constructor in getEpochTime.
		calender.putExtra("beginTime",
				getEpochTime(item.getEvent_date_from().replaceAll("-", "/")));

		// An end value of all zeros marks an event with no end; then endTime is left out.
		if (!item.getEvent_date_to().equals("0000-00-00 00:00:00")) {
			calender.putExtra("endTime",
					getEpochTime(item.getEvent_date_to().replaceAll("-", "/")));
		}

		startActivity(calender);
	}

	/**
	 * Built during construction on the main thread, so it is bound to the main looper and
	 * handleMessage runs there; setImageView touches views and so must not run on the worker
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// ハンドラからImageViewをセットさせる
			setImageView();

		}
	};

	/**
	 * Runs on the worker thread. With no connection it posts at once, so the saved image, if any,
	 * replaces the spinner.
	 */
	@Override
	public void run() {

		// ネット接続状態
		if (!fileManager.isConnect()) {
			handler.sendEmptyMessage(0);
			return;
		}

		// The returned flag decides whether setImageView reads a bitmap for fileNm at all.
		httpFlg = ui.getImage(String.valueOf(mode), fileNm, item.getImg_url(),
				item.getUpd_date(), mode);

		// 終了をハンドラに伝える
		handler.sendEmptyMessage(0);

	}

	/**
	 * 画面に表示する項目の代入
	 */
	private void setView() {
		// メイン背景
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.wrap);
		// Color.parseColor throws IllegalArgumentException for text it cannot read, so every
		// colour field of the item must be in #RRGGBB or #AARRGGBB form.
		rel.setBackgroundColor(Color.parseColor(item.getBg_color()));

		// 画面幅の95%
		double d_width = fileManager.getDisplayWidth() * 0.95;

		// 画面高さの7%
		double d_height = fileManager.getDisplayHeight() * 0.07;

		// Header and footer are d_height tall; on a 1080x1920 display d_width is 1026.0 and
		// d_height 134.4, so both bars are 134 px high.
		RelativeLayout.LayoutParams rel_title = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) d_height);
		// ヘッダーバー背景、title
		LinearLayout title_bar = (LinearLayout) findViewById(R.id.title_bar);
		title_bar.setLayoutParams(rel_title);
		title_bar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
		title_bar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

		TextView tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(item.getName());
		tv_title.setTextColor(Color.parseColor(item.getTitle_color()));
		tv_title.setMaxLines(1);

		// フッター
		RelativeLayout.LayoutParams rel_footer = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) d_height);
		// Pins the footer to the bottom of the parent while the header, with no rule, stays at the
		// top.
		rel_footer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		LinearLayout footer_bar = (LinearLayout) findViewById(R.id.footer_bar);
		footer_bar.setLayoutParams(rel_footer);
		footer_bar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
		// グラデーション処理
		fileManager.setGradation(
				0,
				footer_bar,
				5,
				item.getTitle_bg_color(),
				getResources().getInteger(R.integer.title_gradation_area),
				getResources().getInteger(R.integer.title_gradation_value));

		// フッターボタン
		LinearLayout.LayoutParams layout_footer_btn = new LinearLayout.LayoutParams(
				(int) (d_width / 3), LinearLayout.LayoutParams.WRAP_CONTENT);

		// クリックリスナーを設定
		LinearLayout footer_btn = (LinearLayout) findViewById(R.id.btn_footer);
		// The footer button is a third of d_width, 342 px in the 1080 px example, and is the only
		// view wired to onClick.
		footer_btn.setLayoutParams(layout_footer_btn);
		footer_btn.setOnClickListener(this);

		// ボタンテキスト
		TextView txt_footer = (TextView) findViewById(R.id.txt_footer);
		txt_footer.setTextColor(Color.parseColor(item.getTitle_color()));
		// #グラデーション処理
		fileManager.setGradation(
				9,
				txt_footer,
				5,
				item.getTitle_bg_color(),
				getResources().getInteger(R.integer.btn_gradation_area),
				getResources().getInteger(R.integer.btn_gradation_value));

		// 内容部分
		RelativeLayout rel_content = (RelativeLayout) findViewById(R.id.rel_content);

		// タイトル部分の設定
		RelativeLayout.LayoutParams tv_params = new RelativeLayout.LayoutParams(
				(int) d_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tv_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		tv_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Shared top gap between content rows: 30% of d_height, 40 px in the example.
		int margin_param = (int) (d_height * 0.3);
		tv_params.setMargins(0, margin_param, 0, 0);

		TextView tv = new TextView(this);
		// Ids 1 to 4 chain the content rows with RelativeLayout.BELOW: title 1, date 2, place row
		// 3, image area 4; the detail text sits under the lowest of these that exists.
		tv.setId(1);
		tv.setText(item.getEvent_title());
		// Sizes are raw pixels taken from d_height, so text scales with screen height: 53 px here
		// and 47 px for the 0.35 rows in the example.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (d_height * 0.4));
		tv.setTextColor(Color.parseColor(item.getColor()));
		tv.setLayoutParams(tv_params);
		rel_content.addView(tv);

		String date_from = getEventDate(item.getEvent_date_from());
		String date_to = null;
		// The all-zero end value leaves date_to empty, so the date line ends with the tilde and no
		// end time.
		if (!item.getEvent_date_to().equals("0000-00-00 00:00:00")) {
			date_to = getEventDate(item.getEvent_date_to());
		} else {
			date_to = "";
		}

		// 時刻
		RelativeLayout.LayoutParams tv_time = new RelativeLayout.LayoutParams(
				(int) d_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tv_time.addRule(RelativeLayout.BELOW, 1);
		tv_time.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tv_time.setMargins(0, margin_param, 0, 0);

		TextView tv2 = new TextView(this);
		tv2.setId(2);
		tv2.setText("日時：" + date_from + "〜" + date_to);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (d_height * 0.35));
		tv2.setTextColor(Color.parseColor(item.getColor()));
		tv2.setLayoutParams(tv_time);
		rel_content.addView(tv2);

		// 場所
		if (item.getPlace() != null) {
			// The place row is added only when a place is set; the image and detail rules repeat
			// this null check to choose id 3 or 2 as their anchor.
			RelativeLayout.LayoutParams tv_place = new RelativeLayout.LayoutParams(
					(int) d_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tv_place.addRule(RelativeLayout.BELOW, 2);
			tv_place.addRule(RelativeLayout.CENTER_HORIZONTAL);
			tv_place.setMargins(0, margin_param, 0, 0);
			// This second call replaces the margins set just above, giving left, top and bottom
			// margins of margin_param.
			tv_place.setMargins(margin_param, margin_param, 0, margin_param);

			RelativeLayout rel_place = new RelativeLayout(this);
			rel_place.setId(3);
			rel_place.setLayoutParams(tv_place);
			rel_content.addView(rel_place);

			// 画像
			RelativeLayout.LayoutParams img_place = new RelativeLayout.LayoutParams(
					(int) (d_height * 0.5), (int) (d_height * 0.5));
			// The pin icon is a square half of d_height wide, 67 px in the example, on the left of
			// the row; id 100 lets the text sit to its right.
			img_place.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			img_place.addRule(RelativeLayout.CENTER_VERTICAL);

			ImageView img = new ImageView(this);
			img.setId(100);
			img.setImageResource(R.drawable.place);
			img.setLayoutParams(img_place);
			rel_place.addView(img);

			// 場所のテキスト
			RelativeLayout.LayoutParams text_place = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			text_place.addRule(RelativeLayout.RIGHT_OF, 100);
			text_place.addRule(RelativeLayout.CENTER_VERTICAL);
			text_place.setMargins((int) (d_height * 0.1), 0, 0, 0);

			TextView tv_place_sub = new TextView(this);
			tv_place_sub.setText(fileManager.removeCR(item.getPlace()));
			tv_place_sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (d_height * 0.35));
			tv_place_sub.setTextColor(Color.parseColor(item.getColor()));
			tv_place_sub.setLayoutParams(text_place);
			rel_place.addView(tv_place_sub);

		}

		// 画像
		if (item.getImg_url() != null && !item.getImg_url().equals("")) {
			// 画像を代入
			RelativeLayout.LayoutParams tv_img = new RelativeLayout.LayoutParams(
					(int) d_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The image area goes below the place row when there is one, else below the date line.
			tv_img.addRule(RelativeLayout.BELOW,
					(item.getPlace() != null) ? 3 : 2);
			tv_img.addRule(RelativeLayout.CENTER_HORIZONTAL);
			tv_img.setMargins(0, margin_param, 0, 0);

			// Holds the spinner at first and later the event image; its WRAP_CONTENT height
			// follows the child being shown.
			rel_event = new RelativeLayout(this);
			rel_event.setId(4);
			rel_event.setLayoutParams(tv_img);
			rel_content.addView(rel_event);

			// ローディング画像
			RelativeLayout.LayoutParams progress_params = new RelativeLayout.LayoutParams(
					(int) d_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			progress_params.addRule(RelativeLayout.CENTER_IN_PARENT);

			LayoutInflater inflater2 = (LayoutInflater) this.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// ローディングのレイアウトファイルから
			View inflate2 = inflater2.inflate(R.layout.loading, null);
			// The cast needs the root of the loading layout to be a ProgressBar; any other root
			// throws ClassCastException.
			loading = (ProgressBar) inflate2;
			loading.setLayoutParams(progress_params);
			rel_event.addView(loading);

		}

		// 詳細
		RelativeLayout.LayoutParams tv_detail = new RelativeLayout.LayoutParams(
				(int) d_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 画像があれば画像の下で、なければ場所の下に配置する
		if (item.getImg_url() == null || item.getImg_url().equals("")) {
			tv_detail.addRule(RelativeLayout.BELOW, (item.getPlace() != null) ? 3
					: 2);
		} else {
			tv_detail.addRule(RelativeLayout.BELOW, 4);
		}
		tv_detail.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The detail text gets a larger top gap of half of d_height plus equal bottom padding, 67
		// px each in the example.
		tv_detail.setMargins(0, (int) (d_height * 0.5), 0, 0);
		TextView tv_detail_sub = new TextView(this);
		tv_detail_sub.setText(fileManager.removeCR(item.getDetail()));
		tv_detail_sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (d_height * 0.35));
		tv_detail_sub.setTextColor(Color.parseColor(item.getColor()));
		tv_detail_sub.setPadding(0, 0, 0, (int) (d_height * 0.5));
		tv_detail_sub.setLayoutParams(tv_detail);
		rel_content.addView(tv_detail_sub);

	}

	/**
	 * イベント画像をセットする
	 */
	private void setImageView() {

		Bitmap bmp = null;

		// URLからの接続が成功したら
		if (httpFlg) {
			// Read only while httpFlg is true, which includes the offline case; otherwise bmp
			// stays null and only the spinner is removed.
			bmp = fileManager.getBitmapToPng(fileNm);
		}

		// ローディング画像を外す
		loading.setVisibility(View.GONE);

		// With no bitmap nothing replaces the spinner and no error is shown.
		if (bmp != null) {

			// 画面幅の95%
			double d_width = fileManager.getDisplayWidth() * 0.95;

			// アスペクト比を考慮した高さを設定
			int height = fileManager.getImageHeight(bmp, (int) d_width);
			RelativeLayout.LayoutParams rel_params = new RelativeLayout.LayoutParams(
					(int) d_width, height);
			rel_params.addRule(RelativeLayout.CENTER_IN_PARENT);

			ImageView iv = new ImageView(this);
			iv.setImageBitmap(bmp);
			iv.setLayoutParams(rel_params);
			rel_event.addView(iv);

		}
	}

	/**
	 * 入力時刻からUnixTimeを返す
	 */
	private long getEpochTime(String time) {
		// Date(String) reads text such as YYYY/MM/DD hh:mm:ss in the device's local time zone and
		// throws IllegalArgumentException for text it cannot parse.
		Date date = new Date(time);
		return date.getTime();

	}

	/**
	 * 入力日時から文字列として読みやすい形で返す
	 */
	private String getEventDate(String str) {

		// Reads fixed positions of a YYYY-MM-DD hh:mm:ss value and drops the seconds, giving
		// YYYY/MM/DD hh:mm; input shorter than 16 characters throws
		// StringIndexOutOfBoundsException.
		String fromYear = str.substring(0, 4);
		String month = str.substring(5, 7);
		String day = str.substring(8, 10);

		String h = str.substring(11, 13);
		String m = str.substring(14, 16);
		return fromYear + "/" + month + "/" + day + " " + h + ":" + m;

	}

}
