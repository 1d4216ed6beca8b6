/*
 * Shows an alert built entirely in code from a string map passed in the launching intent. A
 * full-screen translucent layer centres a rounded white panel that stacks a coloured title bar
 * (app icon and app name), a scrollable message area and a row of two buttons. onCreate calls
 * setView once, and every size is a fraction of the display size in pixels. Tapping the right-hand
 * button starts SplashActivity and cancels the notification whose id came in the intent. Either
 * button then finishes the activity.
 */
package k.k.maruichi.Maruichi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;

public class AlertDisplay extends Activity implements OnClickListener {

	/**
	 * These ids are given to views with setId so that RelativeLayout rules such as RIGHT_OF and
	 * BELOW can refer to them, and so that onClick can tell the two buttons apart. They only need
	 * to be distinct within this layout.
	 */
	private final int IDTITLEBAR = 1;
	private final int IDICON = 2;
	private final int IDCONTENTS = 3;
	private final int IDCLOSE = 4;
	private final int IDOPEN = 5;

	/**
	 * Stays 0 until onClick sets it. It is the fallback when the intent has no notificationId
	 * extra, so in that case notification 0 is cancelled.
	 */
	private int notificationId;

	// Intentで受け取ったデータでダイアログを表示する
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウト設定
		setView();
	}

	/**
	 * Builds the whole view tree in code and installs it with setContentView as the final step.
	 * The values extra must hold title_bg_color and title_color in a form Color.parseColor accepts
	 * (#RRGGBB or #AARRGGBB), or parsing throws before anything is shown. alert supplies the
	 * message text.
	 */
	private void setView() {
		// Intentで送られてきた情報を取得する
		final HashMap<String, String> values = (HashMap<String, String>) getIntent().getSerializableExtra("values");

		// 色設定
		final int backGround = Color.parseColor("#88000000"); // 表示背景

		final int btntitleColor = Color.parseColor(values.get("title_bg_color")); // タイトル背景色
		final int titleColor = Color.parseColor(values.get("title_color"));
		final int white = Color.parseColor("#ffffff");
		final int black = Color.parseColor("#000000");

		// メッセージ
		final String msg = values.get("alert");

		// ディスプレイのサイズを取得する
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getWidth and getHeight report the display in pixels, so every size derived below is also
		// in pixels.
		Display disp = wm.getDefaultDisplay();
		int dispwidth = disp.getWidth();
		int dispheight = disp.getHeight();

		// ダイアログのサイズ
		final int width = (int) (dispwidth * 0.80);
		// Example: a 1080 x 1920 display gives a panel of 864 x 710, because 1920 * 0.37 = 710.4
		// and the int cast truncates rather than rounds.
		final int height = (int) (dispheight * 0.37);

		// 最上位（今のところ透過色）
		RelativeLayout.LayoutParams basicParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The outer layer fills the screen with the translucent backGround colour, and the panel
		// is centred inside it.
		final RelativeLayout basicLayout = new RelativeLayout(this);
		basicLayout.setBackgroundColor(backGround);
		basicLayout.setLayoutParams(basicParam);

		// ダイアログ 大
		RelativeLayout.LayoutParams dialogParam = new RelativeLayout.LayoutParams(width, height);
		dialogParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		// 角丸にするためにPaintに色を指定する
		final float[] roundRectA = new float[] { 10, 10, 10, 10, 10, 10, 10, 10 }; // 角丸の半径10の8個の要素
		RoundRectShape r = new RoundRectShape(roundRectA, null, null);
		ShapeDrawable backImage = new ShapeDrawable(r);

		backImage.getPaint().setColor(white); // ここに色を指定する
		// ダイアログ 大
		final RelativeLayout dialogLayout = new RelativeLayout(this);
		dialogLayout.setBackgroundDrawable(backImage);
		dialogLayout.setLayoutParams(dialogParam);
		basicLayout.addView(dialogLayout);

		// ダイアログタイトル
		final int titleHeight = (int) (height * 0.20);
		// The title bar takes 20% of the panel height, the message area 60%, and the button area
		// the same height as the title bar. The three stacked parts therefore fill the panel: for
		// height 710 that is 142 + 426 + 142 = 710.
		RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);
		titleParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// 角丸にするためにPaintに色を指定する
		final float[] titleRectA = new float[] { 10, 10, 10, 10, 0, 0, 0, 0 }; // 上側のみ角丸の半径10
		RoundRectShape r1 = new RoundRectShape(titleRectA, null, null);
		ShapeDrawable titleImage = new ShapeDrawable(r1);

		titleImage.getPaint().setColor(btntitleColor); // ここに色を指定する

		// タイトルバー
		final RelativeLayout titleLayout = new RelativeLayout(this);
		// contentsParam places the message area BELOW this id, so it must stay unique among the
		// panel's children.
		titleLayout.setId(IDTITLEBAR);
		// titleImageを指定することで角丸の画像になっている
		titleLayout.setBackgroundDrawable(titleImage);
		titleLayout.setLayoutParams(titleParam);
		dialogLayout.addView(titleLayout);

		// アイコン
		final int iconWidth = (int) (titleHeight * 0.80);
		final int iconHeight = iconWidth;
		// The icon is a square 80% of the title height, for example 113 px for a 142 px bar (113.6
		// truncated).
		RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		iconParam.setMargins(10, 0, 0, 0);
		iconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconParam.addRule(RelativeLayout.CENTER_VERTICAL);
		final ImageView icon = new ImageView(this);
		icon.setId(IDICON);
		icon.setImageResource(R.mipmap.icon);
		icon.setLayoutParams(iconParam);
		titleLayout.addView(icon);

		// タイトル
		RelativeLayout.LayoutParams titleNameParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The app name sits to the right of the icon, which is why the icon needs its own id.
		titleNameParam.addRule(RelativeLayout.RIGHT_OF, IDICON);
		titleNameParam.addRule(RelativeLayout.CENTER_VERTICAL);
		titleNameParam.setMargins(10, 0, 0, 0);
		TextView titleName = new TextView(this);
		titleName.setTextColor(titleColor);
		titleName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// The title always shows the app name; the intent only sets its colours.
		titleName.setText(this.getString(R.string.app_name));
		titleName.setLayoutParams(titleNameParam);
		titleLayout.addView(titleName);

		// ダイアログ コンテンツ本体
		final int contentsHeight = (int) (height * 0.60);
		RelativeLayout.LayoutParams contentsParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, contentsHeight);
		// Together with the button area's BELOW rule on IDCONTENTS, this chains the three parts
		// top to bottom.
		contentsParam.addRule(RelativeLayout.BELOW, IDTITLEBAR);
		contentsParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout contentsLayout = new RelativeLayout(this);
		contentsLayout.setId(IDCONTENTS);
		contentsLayout.setLayoutParams(contentsParam);
		dialogLayout.addView(contentsLayout);

		// ウィジェットをScrollViewに追加
		final int scrollWidth = (int) (width * 0.95);
		// The ScrollView is 95% of the panel width and 90% of the message-area height, centred to
		// leave a margin. For an 864-wide panel with a 426 px area it is 820 x 383.
		final int scrollHeight = (int) (contentsHeight * 0.90);
		RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams(scrollWidth, scrollHeight);
		scrollParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		final ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(scrollParam);
		contentsLayout.addView(scrollView);

		// ScrollViewの中身となるレイアウト
		RelativeLayout.LayoutParams subLayoutParam = new RelativeLayout.LayoutParams(scrollWidth, scrollHeight);
		// A ScrollView holds a single direct child, so the message goes inside this layout instead
		// of being added to the ScrollView itself.
		RelativeLayout subLayout = new RelativeLayout(this);
		subLayout.setLayoutParams(subLayoutParam);
		scrollView.addView(subLayout);

		// コンテントメッセージ
		RelativeLayout.LayoutParams contentsMsgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentsMsgParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView contentsMsg = new TextView(this);
		contentsMsg.setTextColor(black);
		// The message size is a raw pixel value equal to 5% of the panel width, for example 43.2
		// px for width 864. The text therefore scales with the screen rather than with the user's
		// font-size setting.
		float tsize = (float) (width * 0.05);
		contentsMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
		// Because the multiplier is 0, each line height is just the added amount. That is a fixed
		// 7% of the panel width (60.48 px for width 864), whatever the font size.
		contentsMsg.setLineSpacing((float) (width * 0.07), 0);
		contentsMsg.setText(msg);
		contentsMsg.setLayoutParams(contentsMsgParam);
		subLayout.addView(contentsMsg);

		// 下部ボタンエリア
		final int underBoxHeight = titleHeight;
		RelativeLayout.LayoutParams underAreaParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, underBoxHeight);
		underAreaParam.addRule(RelativeLayout.BELOW, IDCONTENTS);
		underAreaParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// 角丸にするためにPaintに色を指定する
		final float[] underAreaRectA = new float[] { 0, 0, 0, 0, 10, 10, 10, 10 }; // 下側のみ角丸の半径10
		RoundRectShape r3 = new RoundRectShape(underAreaRectA, null, null);
		ShapeDrawable underAreaImage = new ShapeDrawable(r3);

		underAreaImage.getPaint().setColor(white); // ここに色を指定する

		// ボタンエリア
		final RelativeLayout underAreaLayout = new RelativeLayout(this);
		// underAreaImageを指定することで角丸の画像になっている
		underAreaLayout.setBackgroundDrawable(underAreaImage);
		underAreaLayout.setLayoutParams(underAreaParam);
		dialogLayout.addView(underAreaLayout);

		// ボタン設置 左
		final int btnRegion = (int) (width * 0.50);
		RelativeLayout.LayoutParams btnAreaParamLeft = new RelativeLayout.LayoutParams(btnRegion, RelativeLayout.LayoutParams.MATCH_PARENT);
		btnAreaParamLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// 角丸にするためにPaintに色を指定する
		final float[] btnAreaRectA = new float[] { 0, 0, 0, 0, 0, 0, 10, 10 }; // 左下のみ角丸の半径10
		RoundRectShape br = new RoundRectShape(btnAreaRectA, null, null);
		ShapeDrawable btnAreaImage = new ShapeDrawable(br);

		btnAreaImage.getPaint().setColor(white); // ここに色を指定する
		final RelativeLayout btnAreaLayoutLeft = new RelativeLayout(this);
		btnAreaLayoutLeft.setBackgroundDrawable(btnAreaImage);
		btnAreaLayoutLeft.setLayoutParams(btnAreaParamLeft);
		underAreaLayout.addView(btnAreaLayoutLeft);

		// ボタン設置 右
		RelativeLayout.LayoutParams btnAreaParamRight = new RelativeLayout.LayoutParams(btnRegion, RelativeLayout.LayoutParams.MATCH_PARENT);
		btnAreaParamRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// 角丸にするためにPaintに色を指定する
		final float[] btnAreaRectB = new float[] { 0, 0, 0, 0, 10, 10, 0, 0 }; // 右下のみ角丸の半径10
		RoundRectShape br1 = new RoundRectShape(btnAreaRectB, null, null);
		ShapeDrawable btnAreaImageRight = new ShapeDrawable(br1);

		btnAreaImageRight.getPaint().setColor(white); // ここに色を指定する
		final RelativeLayout btnAreaLayoutRight = new RelativeLayout(this);
		btnAreaLayoutRight.setBackgroundDrawable(btnAreaImageRight);
		btnAreaLayoutRight.setLayoutParams(btnAreaParamRight);
		underAreaLayout.addView(btnAreaLayoutRight);

		// 閉じるボタン
		final int closeWidthHeight = (int) (btnRegion * 0.90);
		// Both buttons are 90% of a column wide and 75% of the button area high. For a 432 px
		// column and a 142 px area that gives 388 x 106 px.
		final int closeHeight = (int) (underBoxHeight * 0.75);
		RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(closeWidthHeight, closeHeight);
		closeParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		// 角丸にするためにPaintに色を指定する
		final float btnOvalRect = 10;
		float[] btnOvalRe = new float[] { btnOvalRect, btnOvalRect, btnOvalRect, btnOvalRect, btnOvalRect, btnOvalRect, btnOvalRect, btnOvalRect }; // 角丸の半径10の8個の要素
		RoundRectShape ovalr = new RoundRectShape(btnOvalRe, null, null);

		// 閉じるボタンと表示ボタンで同じ画像を共有する
		ShapeDrawable closeBtnImage = new CustomShapeDrawable(ovalr, Color.parseColor("#eeeeee"), Color.parseColor("#cccccc"), 3);
		ShapeDrawable closeBtnImageP = new CustomShapeDrawable(ovalr, Color.parseColor("#cccccc"), Color.parseColor("#cccccc"), 3); // 1枚目の色を2枚目の色で上書きして枠線に色を付けない様にしている
		StateListDrawable closeStateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match, so pressed and focused must
		// be added before the enabled entry. Otherwise an enabled button would never show the
		// pressed image.
		closeStateListDrawable.addState(new int[] { android.R.attr.state_pressed }, closeBtnImageP);
		closeStateListDrawable.addState(new int[] { android.R.attr.state_focused }, closeBtnImageP);
		closeStateListDrawable.addState(new int[] { android.R.attr.state_enabled }, closeBtnImage);

		// ボタン
		final RelativeLayout closeBtn = new RelativeLayout(this);
		closeBtn.setId(IDCLOSE);

		// closeStateListDrawableを指定することで角丸の画像になっている
		closeBtn.setBackgroundDrawable(closeStateListDrawable);
		closeBtn.setLayoutParams(closeParam);
		// Both buttons share this activity as their listener, and onClick distinguishes them by
		// id.
		closeBtn.setOnClickListener(this);
		btnAreaLayoutLeft.addView(closeBtn);

		// 表示ボタン
		RelativeLayout.LayoutParams btnOKRightClickParam = new RelativeLayout.LayoutParams(closeWidthHeight, closeHeight);
		btnOKRightClickParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		StateListDrawable okStateListDrawable = new StateListDrawable();
		okStateListDrawable.addState(new int[] { android.R.attr.state_pressed }, closeBtnImageP);
		okStateListDrawable.addState(new int[] { android.R.attr.state_focused }, closeBtnImageP);
		okStateListDrawable.addState(new int[] { android.R.attr.state_enabled }, closeBtnImage);

		final RelativeLayout btnOK = new RelativeLayout(this);
		btnOK.setId(IDOPEN);
		// okStateListDrawableを指定することで角丸の画像になっている
		btnOK.setBackgroundDrawable(okStateListDrawable);
		btnOK.setLayoutParams(btnOKRightClickParam);
		btnOK.setOnClickListener(this);
		btnAreaLayoutRight.addView(btnOK);

		// ボタンテキスト
		RelativeLayout.LayoutParams btnTextParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		btnTextParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView btnText = new TextView(this);
		btnText.setTextColor(black);
		// The product is truncated to whole pixels before it is stored back in the float, for
		// example 388 * 0.12 = 46.56 becomes 46 px.
		tsize = (int) (closeWidthHeight * 0.12);
		btnText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
		btnText.setText(getText(R.string.btn_close));
		btnText.setLayoutParams(btnTextParam);
		closeBtn.addView(btnText);

		// 表示ボタンテキスト
		RelativeLayout.LayoutParams btnOKTextParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		btnOKTextParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView btnOKText = new TextView(this);
		btnOKText.setTextColor(black);
		tsize = (int) (closeWidthHeight * 0.12);
		btnOKText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
		btnOKText.setText(getText(R.string.btn_view));
		btnOKText.setLayoutParams(btnOKTextParam);
		btnOK.addView(btnOKText);

		// アクティビティの設定
		setContentView(basicLayout);
	}

	@Override
	public void onClick(View v) {
		// Only the view button does extra work. The close button goes straight to finish.
		if (v.getId() == IDOPEN) {
			// SplashActivityへ飛ばす
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), SplashActivity.class);
			startActivity(intent);

			// 通知バーから通知を消去する (送り手が "notificationId" に入れた通知ID)
			notificationId = getIntent().getIntExtra("notificationId", notificationId); // 通知ID
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
			notificationManagerCompat.cancel(notificationId); // 通知IDの通知を削除する。
		}

		// Runs for every click, so the alert closes after either button. For the view button it
		// closes after SplashActivity has been started.
		finish();
	}
}
