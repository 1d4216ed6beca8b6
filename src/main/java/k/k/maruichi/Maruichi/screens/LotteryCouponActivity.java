/*
 * Runs a coupon lottery for one Items entry and keeps the member's possession data for the gallery
 * screen. The lottery button starts LotteryTask, which posts the member fields plus the event
 * number. It saves the image of the coupon the reply names, then shows CouponDialogFragment with
 * the reply and this screen's sounds. The other button opens CouponGalleryActivity. When the
 * gallery reports a used coupon, PossessionTask re-reads the app data. The possession field starts
 * as the shared TopActivity.mymakeapp and is replaced only by replies that carry a possession
 * list.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.UpdateImages;
import k.k.maruichi.Maruichi.xmlclass.Coupon;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

/**
 * 抽選クーポン。抽選の結果を CouponDialogFragment で、持っているクーポンを CouponGalleryActivity で見せる
 */
public class LotteryCouponActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Lets onActivityResult tell the gallery's result apart from other requests.
	 */
	private static final int REQUEST_COUPON_GALLERY = 1;

	private Items item;
	private FileManager filemanager;
	/** 持っているクーポン (possession_list)。最初はトップ画面のデータ、抽選の後はその返事 */
	private MyMakeApp possession;
	/**
	 * Handed to CouponDialogFragment along with soundId, and released in onDestroy.
	 */
	private SoundPool soundPool;
	/**
	 * Keys "get" and "miss" map to the ids SoundPool.load returned for the two raw sounds.
	 */
	private final HashMap<String, Integer> soundId = new HashMap<String, Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lottery_coupon);

		item = (Items) getIntent().getSerializableExtra("items");
		filemanager = new FileManager(this);
		possession = TopActivity.mymakeapp;

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.title_bar);
		// Color.parseColor throws IllegalArgumentException on a string it cannot read, so the
		// title colors must be color strings such as "#3366CC".
		titleBar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(item.getName());
		title.setTextColor(Color.parseColor(item.getTitle_color()));

		((Button) findViewById(R.id.btn_lottery)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_owned_coupon)).setOnClickListener(this);

		soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
		soundId.put("get", soundPool.load(this, R.raw.get, 1));
		soundId.put("miss", soundPool.load(this, R.raw.miss, 1));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_lottery) {
			new LotteryTask().execute();
		} else {
			// Every click that is not the lottery button opens the gallery; only the two buttons
			// register this listener.
			Intent intent = new Intent(this, CouponGalleryActivity.class);
			intent.putExtra("mymakeapp", possession);
			intent.putExtra("items", item);
			// Started for a result so that a used coupon can trigger a refresh of the possession
			// data.
			startActivityForResult(intent, REQUEST_COUPON_GALLERY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CouponGalleryActivity: key.intData 1 はクーポンを使った。持っているクーポンを取り直す
		if (requestCode == REQUEST_COUPON_GALLERY && data != null && data.getIntExtra("key.intData", 0) == 1) {
			// A missing "key.intData" extra reads as 0, so only an explicit 1 from the gallery
			// gets here.
			Toast.makeText(this, getString(R.string.lotterycoupon_coupon_used), Toast.LENGTH_LONG).show();
			// The refresh runs in the background; until it finishes, possession still holds the
			// older data.
			new PossessionTask().execute();
		}
	}

	@Override
	protected void onDestroy() {
		soundPool.release();
		super.onDestroy();
	}

	/**
	 * Shared by both tasks. "c" is the first entry filemanager returns for the R.string.c name, or
	 * "" when it returns null.
	 */
	private HashMap<String, String> memberPost() {
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("a", getString(R.string.a));
		postData.put("b", getString(R.string.b));
		ArrayList<String> cd = filemanager.getStringToText(getString(R.string.c));
		postData.put("c", cd == null ? "" : cd.get(0));
		return postData;
	}

	/**
	 * 持っているクーポンを、アプリのデータ (xml_url) から取り直す
	 */
	private class PossessionTask extends AsyncTask<Void, Void, MyMakeApp> {

		@Override
		protected MyMakeApp doInBackground(Void... params) {
			return new SendServer(LotteryCouponActivity.this, getString(R.string.xml_url), memberPost()).getGenericXml();
		}

		@Override
		protected void onPostExecute(MyMakeApp reply) {
			// A null reply or one without a possession list leaves the current possession data in
			// place.
			if (reply != null && reply.getPossession_list() != null) {
				possession = reply;
			}
		}
	}

	/**
	 * 抽選する (会員コードと event_no を送る)
	 */
	private class LotteryTask extends AsyncTask<Void, Void, MyMakeApp> {

		@Override
		protected MyMakeApp doInBackground(Void... params) {
			HashMap<String, String> postData = memberPost();
			postData.put("d", item.getEvent_no());
			MyMakeApp reply = new SendServer(LotteryCouponActivity.this, getString(R.string.xml_send_lottery), postData).getGenericXml();
			// 当たったクーポンの画像を保存する (CouponDialogFragment と CouponGalleryActivity が読む)
			if (reply != null && "1".equals(reply.getResult()) && item.getCoupon_list() != null) {
				// This runs on the worker thread before onPostExecute, so the dialog and the
				// gallery can read the saved file. It runs only when the result is "1" and the
				// item has a coupon list.
				UpdateImages images = new UpdateImages(LotteryCouponActivity.this, new SendServer());
				for (Coupon coupon : item.getCoupon_list().getCoupon()) {
					// Matching uses String.equals. With "12" in the reply and coupons "11", "12"
					// and "13", only the image for "12" is saved.
					if (coupon.getImg_url() != null && coupon.getCoupon_cd() != null && coupon.getCoupon_cd().equals(reply.getCoupon_cd())) {
						images.update(filemanager.getImageFileName(coupon.getImg_url()), coupon.getImg_url(), coupon.getUpd_date());
					}
				}
			}
			return reply;
		}

		@Override
		protected void onPostExecute(MyMakeApp reply) {
			// A reply with no result is treated like no reply: an error alert, no dialog, and the
			// possession data is unchanged.
			if (reply == null || reply.getResult() == null) {
				new AlertDialog.Builder(LotteryCouponActivity.this)
						.setTitle(getText(R.string.general_label_error))
						.setMessage(getText(R.string.general_msg_error))
						.setPositiveButton(getText(R.string.btn_ok), null)
						.show();
				return;
			}
			if (reply.getPossession_list() != null) {
				possession = reply;
			}
			// The fields are set directly before show. Any non-null result reaches the dialog, not
			// only "1".
			CouponDialogFragment dialog = new CouponDialogFragment();
			dialog.context = LotteryCouponActivity.this;
			dialog.item = item;
			dialog.mymakeapp_sub = reply;
			dialog.soundPool = soundPool;
			dialog.soundId = soundId;
			dialog.show(getSupportFragmentManager(), "lottery");
		}
	}
}
