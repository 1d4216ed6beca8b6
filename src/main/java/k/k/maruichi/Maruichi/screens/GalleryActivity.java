/*
 * Builds a swipeable gallery, one page per entry of the item's galleries. onCreate sorts each
 * entry by chkUpd_date: mode -2 entries are shown at once, and the others go to a worker thread
 * that may download them. Both paths end in setImageView, which swaps a page's placeholder
 * progress bar for the stored bitmap or a bundled default. Page index is shared state: gallery
 * position, ImageParameter.idx and position in rel_parger_list must all agree, so setView must
 * fill the list before any setImageView call. A dot row drawn by Pager follows the ViewPager's
 * current page.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import k.k.maruichi.Maruichi.CustomPagerAdapter;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.UpdateImages;
import k.k.maruichi.Maruichi.xmlclass.Items;

/**
 * ギャラリー画面
 */
public class GalleryActivity extends Activity implements View.OnClickListener,
		Runnable {
	private Pager pager;
	private CustomPagerAdapter pagerAdapter;
	private UpdateImages ui;
	private SendServer send;
	private Items item;
	private FileManager fileManager;
	/**
	 * Filled in onCreate before the worker thread starts, and only read by that thread afterwards.
	 */
	private ArrayList<ImageParameter> downloadList = new ArrayList<ImageParameter>();
	private ArrayList<ImageParameter> setList = new ArrayList<ImageParameter>();
	/**
	 * One container per gallery entry, in gallery order. Child 0 is the progress bar and later the
	 * image; child 1 is the overlay holding the title and detail.
	 */
	private ArrayList<RelativeLayout> rel_parger_list = new ArrayList<RelativeLayout>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		item = (Items) getIntent().getSerializableExtra("items");
		send = new SendServer();
		ui = new UpdateImages(this, send);
		fileManager = new FileManager(this);

		for (int i = 0; i < item.getGalleries().size(); i++) {
			String img_url = item.getGalleries().get(i).getImg_url();
			String fileNm = fileManager.getImageFileName(img_url);
			String upd_date = item.getGalleries().get(i).getUpd_date();

			// ダウンロードするかチェック
			int mode = ui.chkUpd_date(upd_date, fileNm);
			// ダウンロードするパラメータをセット
			ImageParameter param = new ImageParameter();
			param.idx = i;
			param.fileNm = fileNm;
			param.url = img_url;
			param.upd_date = upd_date;
			param.mode = mode;
			// ダウンロードリストに追加
			if (mode != -2) {
				downloadList.add(param);
			}
			// 画面にセットするリストに追加
			if (mode == -2) {
				setList.add(param);
			}
		}

		// 画面をセット
		setView();

		// 更新の必要のない画像をセット
		if (setList.size() != 0) {
			for (int i = 0; i < setList.size(); i++) {
				setImageView(setList.get(i));
			}
		}

		// 更新をかける
		if (downloadList.size() != 0) {
			// Runs run() on a background thread; pages wait behind their progress bars until the
			// handler delivers them.
			new Thread(this).start();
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

	/**
	 * ダウンロードするリストをループしてImageViewにセットする
	 */
	@Override
	public void run() {
		// ネットが接続されているか確認。接続がなければ、保存済みのファイルか既定の画像を表示する
		boolean connect = fileManager.isConnect();

		// ダウンロード
		for (int i = 0; i < downloadList.size(); i++) {
			// When offline, nothing is fetched but the message is still posted, so the page shows
			// whatever file is stored or the default image instead of spinning forever.
			if (connect) {
				ui.getImage(String.valueOf(downloadList.get(i).mode),
						downloadList.get(i).fileNm, downloadList.get(i).url,
						downloadList.get(i).upd_date, downloadList.get(i).mode);
			}
			// handlerにパラメータを渡す
			Message msg = Message.obtain();
			msg.obj = downloadList.get(i);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Carries one entry's page index, file name, URL, update date and mode from onCreate through
	 * the worker thread to setImageView.
	 */
	private class ImageParameter {
		private int idx;
		private String fileNm;
		private String url;
		private String upd_date;
		private int mode;
	}

	/**
	 * Created during activity construction on the main thread, so the no-argument Handler binds to
	 * the main looper and handleMessage runs there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ImageParameter param = (ImageParameter) msg.obj;
			setImageView(param);
		}
	};

	/**
	 * 画面にセットするメソッド
	 */
	private void setImageView(ImageParameter param) {
		// 読み込み中のダイアログ表示(ProgressBar)を削除
		rel_parger_list.get(param.idx).removeViewAt(0);

		// ファイルが無い時は既定の画像を表示させる
		Bitmap bmp = fileManager.getBitmapToPng(param.fileNm);
		// Covers a missing or unreadable file, e.g. an offline first launch.
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.gallery);
		}

		// The image spans 95% of the display width, e.g. 1080 gives 1026 px, and getImageHeight
		// derives the matching height from the bitmap.
		int screenWidth = (int) (fileManager.getDisplayWidth() * 0.95);
		int height = fileManager.getImageHeight(bmp, screenWidth);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				screenWidth, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ImageView image = new ImageView(this);
		image.setImageBitmap(bmp);
		image.setLayoutParams(params);
		// Inserting at index 0 keeps the overlay at child 1, where onClick expects it.
		rel_parger_list.get(param.idx).addView(image, 0);
	}

	/**
	 * ImageViewをクリックしたところ
	 */
	@Override
	public void onClick(View v) {
		// Toggles the overlay on every page, not only the tapped one, so all pages stay in the
		// same state while swiping.
		for (RelativeLayout rel : rel_parger_list) {
			if (rel.getChildAt(1).getVisibility() == View.VISIBLE) {
				rel.getChildAt(1).setVisibility(View.GONE);
			} else {
				rel.getChildAt(1).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 画面を構成する
	 */
	private void setView() {
		// 全体
		RelativeLayout wrap = (RelativeLayout) findViewById(R.id.wrap);
		// Color.parseColor throws IllegalArgumentException for an unparseable string, so the
		// item's colors must be valid color strings.
		wrap.setBackgroundColor(Color.parseColor(item.getBg_color()));

		int display_width = fileManager.getDisplayWidth();
		int display_height = fileManager.getDisplayHeight();

		// calculate height of title bar
		double d_titleBarHeight = Double.valueOf(display_height) * 0.07;
		// Title bar is 7% of display height, e.g. 1920 gives 134 px; page titles reuse this
		// height.
		int titleBarHeight = (int) d_titleBarHeight;
		RelativeLayout.LayoutParams rel_title_bar = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, titleBarHeight);

		LinearLayout title_bar = (LinearLayout) findViewById(R.id.title_bar);
		title_bar.setLayoutParams(rel_title_bar);
		title_bar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(item.getName());
		title.setTextColor(Color.parseColor(item.getTitle_color()));
		title.setMaxLines(1);

		double d_rel_content_width = Double.valueOf(display_width) * 0.95;
		int rel_content_width = (int) d_rel_content_width;
		// Content takes 95% of the width and 90% of the height less the title bar, e.g. 1080x1920
		// gives 1026 by 1728 - 134 = 1594.
		int rel_content_height = (int) (Double.valueOf(display_height) * 0.9)
				- titleBarHeight;

		RelativeLayout.LayoutParams rel_content = new RelativeLayout.LayoutParams(
				rel_content_width, rel_content_height);
		rel_content.addRule(RelativeLayout.BELOW, R.id.title_bar);
		rel_content.addRule(RelativeLayout.CENTER_HORIZONTAL);
		double d_rel_margin = Double.valueOf(display_height) * 0.01;
		// A 1% gap, e.g. 19 px on a 1920 px display, used above the content, above titles and
		// below details.
		int rel_margin = (int) d_rel_margin;
		rel_content.setMargins(0, rel_margin, 0, 0);

		RelativeLayout rel_content_view = (RelativeLayout) findViewById(R.id.rel_content);
		rel_content_view.setLayoutParams(rel_content);

		// Pagerを構成
		pagerAdapter = new CustomPagerAdapter(this);

		// Page i is built in gallery order, so its list position equals the ImageParameter.idx
		// given to entry i.
		for (int i = 0; i < item.getGalleries().size(); i++) {
			// ダミーを表示するView
			RelativeLayout.LayoutParams rel_dummy_param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			RelativeLayout rel_dummy_view = new RelativeLayout(this);
			rel_dummy_view.setLayoutParams(rel_dummy_param);
			rel_dummy_view.setOnClickListener(this);

			// ダミーのプログレスをセット
			RelativeLayout.LayoutParams pro_param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pro_param.addRule(RelativeLayout.CENTER_IN_PARENT);
			LayoutInflater inflater = (LayoutInflater) getApplication()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the layout params are set explicitly on the next line.
			ProgressBar dummyPb = (ProgressBar) inflater.inflate(
					R.layout.loading, null);
			dummyPb.setLayoutParams(pro_param);
			rel_dummy_view.addView(dummyPb);

			// 画像を表示するView
			RelativeLayout.LayoutParams rel_image_param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rel_image_param.addRule(RelativeLayout.CENTER_IN_PARENT);
			RelativeLayout rel_image_view = new RelativeLayout(this);
			rel_image_view.setLayoutParams(rel_image_param);
			// Added second, this overlay becomes child 1, the view toggled by onClick.
			rel_dummy_view.addView(rel_image_view);
			rel_image_view.setOnClickListener(this);

			// タイトルの角丸背景
			float r = 10;
			float[] round = new float[] { r, r, r, r, r, r, r, r };
			ShapeDrawable c_title_back = new ShapeDrawable(
					new RoundRectShape(round, null, null));
			c_title_back.getPaint().setColor(Color.parseColor("#88000000"));

			// タイトルをセット
			if (item.getGalleries().get(i).getTitle() != null) {
				double d_rel_width = Double.valueOf(display_width) * 0.9;
				int rel_width = (int) d_rel_width;

				RelativeLayout.LayoutParams rel_title_param = new RelativeLayout.LayoutParams(
						rel_width, titleBarHeight);
				rel_title_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rel_title_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rel_title_param.setMargins(0, rel_margin, 0, 0);

				RelativeLayout rel_title = new RelativeLayout(this);
				rel_title.setBackgroundDrawable(c_title_back);
				rel_title.setLayoutParams(rel_title_param);
				rel_image_view.addView(rel_title);

				RelativeLayout.LayoutParams t_text_param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				t_text_param.addRule(RelativeLayout.CENTER_VERTICAL);
				double d_padding = Double.valueOf(display_height) * 0.02;
				int padding = (int) d_padding;
				t_text_param.setMargins(padding, 0, padding, 0);

				TextView t_text = new TextView(this);
				t_text.setText(item.getGalleries().get(i).getTitle());
				t_text.setTextColor(Color.parseColor("#ffffff"));
				double t_font = Double.valueOf(display_height) * 0.025;
				int font_size = (int) t_font;
				t_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
				t_text.setLayoutParams(t_text_param);
				rel_title.addView(t_text);
			}

			// detailの角丸背景
			float r2 = 10;
			float[] round2 = new float[] { r2, r2, r2, r2, r2, r2, r2, r2 };
			ShapeDrawable c_description_back = new ShapeDrawable(
					new RoundRectShape(round2, null, null));
			c_description_back.getPaint().setColor(Color.parseColor("#88000000"));

			// 詳細をセット
			if (item.getGalleries().get(i).getDetail() != null) {
				int description_width = (int) (Double
						.valueOf(display_width) * 0.9);
				// The detail panel sits at the page bottom, scrollable, 38% of the display height,
				// e.g. 729 px on 1920.
				int description_height = (int) (Double
						.valueOf(display_height) * 0.38);

				RelativeLayout.LayoutParams rel_description_param = new RelativeLayout.LayoutParams(
						description_width, description_height);
				rel_description_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rel_description_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rel_description_param.setMargins(0, 0, 0, rel_margin);

				ScrollView scroll = new ScrollView(this);
				scroll.setFillViewport(true);
				scroll.setBackgroundDrawable(c_description_back);
				scroll.setLayoutParams(rel_description_param);
				rel_image_view.addView(scroll);

				// width:MATCH_PARENT
				FrameLayout.LayoutParams scroll_param = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				LinearLayout size_linear = new LinearLayout(this);
				size_linear.setLayoutParams(scroll_param);
				scroll.addView(size_linear);
				size_linear.setOnClickListener(this);

				LinearLayout.LayoutParams text_param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				double d_desection_size = Double.valueOf(display_height) * 0.02;
				int desection_size = (int) d_desection_size;
				text_param.setMargins(desection_size, desection_size,
						desection_size, desection_size);

				TextView description_text = new TextView(this);
				String desection = item.getGalleries().get(i).getDetail();
				desection = fileManager.removeCR(desection);
				description_text.setText(desection);
				description_text.setTextColor(Color.parseColor("#ffffff"));
				// 文字サイズを設定
				double t_font2 = Double.valueOf(display_height) * 0.022;
				int font_size_d = (int) t_font2;
				description_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size_d);
				// 行間を設定
				double d_line_hight = Double.valueOf(display_height) * 0.04;
				float line_hight = (float) d_line_hight;
				// With a multiplier of 0, each line's height is just the added amount, 4% of
				// display height, e.g. about 77 px per line against a 42 px font on a 1920 px
				// display.
				description_text.setLineSpacing(line_hight, 0);
				description_text.setLayoutParams(text_param);
				size_linear.addView(description_text);
			}
			rel_parger_list.add(rel_dummy_view);
			// The same view goes into the list used by setImageView and onClick, and into the
			// adapter that shows it.
			pagerAdapter.add(rel_parger_list.get(i));
		}
		ViewPager vp = new ViewPager(this);
		vp.setAdapter(pagerAdapter);
		rel_content_view.addView(vp);

		RelativeLayout.LayoutParams rel_canvas_param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rel_canvas_param.addRule(RelativeLayout.BELOW, R.id.rel_content);
		LinearLayout canvas_area = (LinearLayout) findViewById(R.id.canvas_area);
		canvas_area.setLayoutParams(rel_canvas_param);
		// Pager draws one dot per gallery entry in the area below the content.
		pager = new Pager(this, item.getGalleries().size());
		canvas_area.addView(pager);
		vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 遷移先のページ数をPagerクラスに渡す
				pager.setPage(position);
				// setPage only stores the index, so invalidate is needed to redraw the dots.
				pager.invalidate();
			}
		});
	}

	/**
	 * Draws one dot per page, INTERVAL apart, with the current page opaque black and the others
	 * half transparent.
	 */
	private class Pager extends View {

		private final float RADIUS = 7.0f;

		private final float INTERVAL = 30.0f;

		private int pageSize, currentPage;

		private Paint paint;

		private float init;

		public Pager(Context context, int size) {
			super(context);
			pageSize = size;
			paint = new Paint();
			paint.setAntiAlias(true);
			// 点の並びを画面中央に寄せる開始位置
			init = (fileManager.getDisplayWidth() - (pageSize - 1) * 30) / 2.0f;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float x = init;
			for (int i = 0; i < pageSize; i++) {
				paint.setColor(Color.argb(128, 0, 0, 0));
				if (i == currentPage) {
					paint.setColor(Color.argb(255, 0, 0, 0));
				}
				// Dots are vertically centered in this view's height.
				canvas.drawCircle(x, getHeight() / 2, RADIUS, paint);
				x += INTERVAL;
			}
		}

		public void setPage(int page) {
			currentPage = page;
		}
	}
}
