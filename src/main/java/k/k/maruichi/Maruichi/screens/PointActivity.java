/*
 * Shows the member's point total from the "point" extra and, for type "9" items, awards points at
 * the shop. The button picks one of two checks. One is a beacon scan guarded by a Handler timeout.
 * The other compares the last GPS fix with the gp radius. Both lead to AddPointTask, which posts
 * the item cd, shows the returned total and sets the reload_member flag.
 */
package k.k.maruichi.Maruichi.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import k.k.maruichi.Maruichi.BluetusLE;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.OnBluetusListener;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.xmlclass.BluetusParams;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

/**
 * ポイント (種類 8: 履歴、9: ポイントカード)。会員のポイント ("point") を表示する。
 * ポイントカードは、お店にいること (位置 "gp" の半径内、または "pp" の location_device_type が
 * "1" ならビーコン "bluetus_params") を確かめてからポイントを送り、返った合計を表示する。
 */
public class PointActivity extends Activity implements View.OnClickListener, OnBluetusListener {

	private Items item;
	/**
	 * Latitude, longitude and radius in meters as strings, read as gp[0], gp[1] and gp[2] in
	 * onClick.
	 */
	private String[] gp;
	private HashMap<String, String> pp;
	private BluetusParams bluetusParams;
	private FileManager filemanager;
	private TextView pointView;
	private Button pointButton;
	private BluetusLE bluetusLE;
	private final Handler handler = new Handler();
	/**
	 * Posted when a scan starts. If no matching beacon stops it first, it ends the scan and shows
	 * the not-here message.
	 */
	private final Runnable bluetusTimeout = new Runnable() {
		@Override
		public void run() {
			stopBluetus();
			showMessage(getString(R.string.msg_err_point_not_here));
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point);

		item = (Items) getIntent().getSerializableExtra("items");
		gp = getIntent().getStringArrayExtra("gp");
		pp = (HashMap<String, String>) getIntent().getSerializableExtra("pp");
		bluetusParams = (BluetusParams) getIntent().getSerializableExtra("bluetus_params");
		filemanager = new FileManager(this);

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.title_bar);
		titleBar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(item.getName());
		title.setTextColor(Color.parseColor(item.getTitle_color()));

		pointView = (TextView) findViewById(R.id.point);
		// A missing "point" extra shows 0.
		showPoint(String.valueOf(getIntent().getIntExtra("point", 0)));

		pointButton = (Button) findViewById(R.id.btn_point);
		// Only type "9" gets a working button; other types hide it and just show the total.
		if ("9".equals(item.getType())) {
			pointButton.setOnClickListener(this);
		} else {
			pointButton.setVisibility(View.GONE);
		}
	}

	private void showPoint(String point) {
		pointView.setText(String.format(getString(R.string.point_format), point));
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(this)
				.setTitle(getText(R.string.msg_err_point_title))
				.setMessage(message)
				.setPositiveButton(getText(R.string.btn_ok), null)
				.show();
	}

	/**
	 * お店にいるかを確かめる
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onClick(View v) {
		// The beacon check needs all three: pp present, "location_device_type" equal to "1", and
		// beacon params. Otherwise GPS is used.
		if (pp != null && "1".equals(pp.get("location_device_type")) && bluetusParams != null) {
			bluetusLE = new BluetusLE(this, getString(R.string.bluetus_key));
			// This screen returns here without showing any alert.
			if (!bluetusLE.chkSupportBluetooth()) {
				return;
			}
			if (!bluetusLE.chkEnableBluetooth()) {
				showMessage(getString(R.string.msg_err_point_bluetooth_off));
				return;
			}
			bluetusLE.startBluts();
			// The timeout is in seconds: "10" schedules the runnable after 10000 ms.
			handler.postDelayed(bluetusTimeout, Long.parseLong(bluetusParams.getBluetus_timeout()) * 1000);
			return;
		}
		Location location = null;
		try {
			LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Uses the last known GPS fix only. A SecurityException leaves location null, which
			// shows the not-here message.
			location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		float[] distance = new float[1];
		if (location != null) {
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), Double.parseDouble(gp[0]), Double.parseDouble(gp[1]), distance);
		}
		// With a radius of "100", a fix 150 m away shows the message, while one 80 m away posts
		// the point.
		if (location == null || distance[0] > Float.parseFloat(gp[2])) {
			showMessage(getString(R.string.msg_err_point_not_here));
			return;
		}
		new AddPointTask().execute();
	}

	@Override
	public void bluetusReceive(String[] data) {
		// bluetusLE is null after stopBluetus, so readings that come after a stop or timeout are
		// ignored. Only the configured device id in data[0] counts.
		if (bluetusLE != null && bluetusParams.getBluetus_device_id().equals(data[0])) {
			stopBluetus();
			new AddPointTask().execute();
		}
	}

	@Override
	public void bluetusStop() {
	}

	private void stopBluetus() {
		// Cancels the pending timeout first, so it cannot fire after a match, then releases the
		// scanner.
		handler.removeCallbacks(bluetusTimeout);
		if (bluetusLE != null) {
			bluetusLE.setDestroyBluetooth();
			bluetusLE = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Ensures no scan or timeout outlives the screen.
		stopBluetus();
		super.onDestroy();
	}

	/**
	 * ポイントを送り、返った合計を表示する
	 */
	private class AddPointTask extends AsyncTask<Void, Void, MyMakeApp> {

		@Override
		protected MyMakeApp doInBackground(Void... params) {
			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("a", getString(R.string.a));
			postData.put("b", getString(R.string.b));
			ArrayList<String> cd = filemanager.getStringToText(getString(R.string.c));
			postData.put("c", cd == null ? "" : cd.get(0));
			// Posts the item's cd as "d" on top of the member fields.
			postData.put("d", item.getCd());
			return new SendServer(PointActivity.this, getString(R.string.xml_send_point), postData).getGenericXml();
		}

		@Override
		protected void onPostExecute(MyMakeApp reply) {
			// No reply, a result other than "1", or a missing member all show the generic error.
			if (reply == null || !"1".equals(reply.getResult()) || reply.getMember() == null) {
				showMessage(getString(R.string.general_msg_error));
				return;
			}
			showPoint(reply.getMember().getPoint());
			// Asks the top screen to re-read the member, as MemberActivity does after registering.
			filemanager.setStringToText("1", getString(R.string.reload_member));
		}
	}
}
