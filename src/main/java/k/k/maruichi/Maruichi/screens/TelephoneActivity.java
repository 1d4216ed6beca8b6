/*
 * Shows a call confirmation screen for the Items extra from the intent, using the item's number
 * and message when they are set and the layout's own text otherwise. Two square buttons sized from
 * the screen width either close the screen or open the dialer with the number.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.xmlclass.Items;

public class TelephoneActivity extends Activity {

	private Items item;
	private FileManager fileManager;

	private final String TAG = "TelephoneActivity";
	private final int TEL = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setContentView
		setContentView(R.layout.activity_telephone);

		// インテントのアイテムの取得
		item = (Items) this.getIntent().getSerializableExtra("items");

		// fileManager
		fileManager = new FileManager(this);

		// 画面に代入
		setView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// アニメーションの開始
		ImageView img = (ImageView) findViewById(R.id.call_anim);
		// The animation is attached again and started on every onResume, so it restarts whenever
		// the screen comes back to the front.
		img.setBackgroundResource(R.drawable.telephone_anim);
		AnimationDrawable ani = (AnimationDrawable) img.getBackground();
		ani.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void setView() {

		// 背景色をセット
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.rel_parent);
		rel.setBackgroundColor(Color.parseColor("#88ffffff"));

		// 電話番号
		TextView tel_number = (TextView) findViewById(R.id.tel_number);

		// 確認メッセージ
		TextView confirm = (TextView) findViewById(R.id.confirm);

		// 外部より取得した場合の処理
		if (item.getTel() != null && !item.getTel().equals("")) {
			tel_number.setText(item.getTel());
		}

		if (item.getCheck_msg() != null && !item.getCheck_msg().equals("")) {
			confirm.setText(fileManager.removeCR(item.getCheck_msg()));
		}

		// キャンセルボタン
		ImageButton cancel = (ImageButton) findViewById(R.id.cancel);

		// 発信ボタン
		ImageButton call = (ImageButton) findViewById(R.id.call);

		// 画面幅を取得
		int width = fileManager.getDisplayWidth();
		// Each button is the width divided by 2.5 and rounded, with an eighth of that as margin on
		// every side: a 1080 px screen gives 432 px buttons and 54 px margins.
		int fit_width = Math.round(width / 2.5f);
		int margin = fit_width / 8;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				fit_width, fit_width);
		params.setMargins(margin, margin, margin, margin);
		cancel.setLayoutParams(params);
		// Both buttons share one LayoutParams object, so changing params later changes both.
		call.setLayoutParams(params);

		// キャンセル
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// コール
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With no number the call button does nothing.
				if (item.getTel() != null && !item.getTel().equals("")) {

					Uri uri = Uri.parse("tel:" + item.getTel());

					Intent intent = new Intent(Intent.ACTION_DIAL, uri);

					// The screen closes only after startActivity returns; if it throws, a toast is
					// shown and the screen stays open.
					try {
						startActivity(intent);
						finish();
					} catch (Exception e) {
						Toast.makeText(TelephoneActivity.this, getString(R.string.msg_err_not_support),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				}

			}
		});

	}

}
