/*
 * Shows a confirmation screen for sending mail to an address taken from the Items object passed in
 * the launching intent under "items". setView fills in the address and confirmation text and sizes
 * the two buttons from the display width. Cancel closes the screen. OK hands an ACTION_SEND intent
 * with the address, plus subject and body when present, to an outside mail app. onResume restarts
 * the frame animation each time the screen comes back.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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

/**
 * メール起動画面
 */
public class EMailActivity extends Activity {
	private final String TAG = "EMailActivity";
	private FileManager fileManager;
	private final int MAIL = 2000;
	private Items item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);
		// item must be non-null, because setView and the OK listener dereference it without
		// checks; getSerializableExtra returns null when the "items" extra is absent.
		item = (Items) getIntent().getSerializableExtra("items");
		fileManager = new FileManager(this);
		setView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// アニメーション画像をセット
		ImageView imageView = (ImageView) findViewById(R.id.email_anim);
		imageView.setBackgroundResource(R.drawable.email_anim);
		((AnimationDrawable) imageView.getBackground()).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 画面を構成する
	 */
	private void setView() {
		// parent
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.rel_parent);
		parent.setBackgroundColor(Color.parseColor("#88ffffff"));
		// 送信アドレス
		TextView mailAddress = (TextView) findViewById(R.id.mail_address);
		// メッセージ
		TextView confirm = (TextView) findViewById(R.id.confirm);

		// A null or empty address leaves the layout's default text, and the same test makes the OK
		// button do nothing.
		if (item.getMail() != null && !item.getMail().equals("")) {
			mailAddress.setText(item.getMail());
		}
		if (item.getCheck_msg() != null && !item.getCheck_msg().equals("")) {
			confirm.setText(fileManager.removeCR(item.getCheck_msg()));
		}

		// キャンセル、OKボタンセット
		ImageButton btnCancel = (ImageButton) findViewById(R.id.cancel);
		ImageButton btnOk = (ImageButton) findViewById(R.id.send_mail);

		int displayWidth = fileManager.getDisplayWidth();
		// Each button is a square of display width / 2.5 with a margin of one eighth of that on
		// all sides, e.g. width 1080 gives 432 px buttons with 54 px margins.
		int imgWidth = Math.round(displayWidth / 2.5f);
		int margin = imgWidth / 8;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				imgWidth, imgWidth);
		params.setMargins(margin, margin, margin, margin);

		btnCancel.setLayoutParams(params);
		btnOk.setLayoutParams(params);

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// メーラー起動
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no address, tapping OK neither opens a mailer nor closes this screen.
				if (item.getMail() != null && !item.getMail().equals("")) {
					Intent mail = new Intent();
					mail.setAction(Intent.ACTION_SEND);
					// The message/rfc822 type limits the intent to apps that handle email
					// messages.
					mail.setType("message/rfc822");
					mail.putExtra(Intent.EXTRA_EMAIL,new String[] { item.getMail() });	// 送信アドレス
					if (item.getSubject() != null && !item.getSubject().equals("")) {
						mail.putExtra(Intent.EXTRA_SUBJECT, item.getSubject());	// 件名
					}
					if (item.getMessage() != null && !item.getMessage().equals("")) {
						mail.putExtra(Intent.EXTRA_TEXT, item.getMessage());	// 本文
					}
					// finish runs only after startActivity returns. If no app accepts the intent,
					// the catch shows a toast and this screen stays open so the user can cancel.
					try {
						startActivity(mail);
						finish();
					} catch (Exception e) {
						Toast.makeText(EMailActivity.this,getString(R.string.msg_err_not_support), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});	
	}
}
