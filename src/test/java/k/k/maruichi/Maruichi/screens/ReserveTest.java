/*
 * Tests ReserveActivity's waiting list against AppServer, with Host.registered(server) called
 * before each test. open() reaches the list through the top menu. openStation() builds the screen
 * directly with the station shop's Items and keeps its controller in station. Both wait for the
 * description text before returning. For the station shop, registering first runs a beacon check.
 * bluetoothOn() makes Bluetooth LE usable, BluetusReceiverTest.advertise feeds an advertisement,
 * and checkGivesUpAfterOneSecond() shortens the check in the server data so the no-beacon alert
 * arrives quickly.
 */
package k.k.maruichi.Maruichi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

import appserver.AppServer;
import jp.co.raldatro.bluetus.ble.library.BluetusReceiverTest;
import k.k.maruichi.Maruichi.Host;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.xmlclass.Items;

/** The waiting list of a shop, with the beacon check where the shop asks for it. */
@RunWith(RobolectricTestRunner.class)
public class ReserveTest {

	AppServer server;
	TopActivity top;

	@Before
	public void setUp() throws Exception {
		server = AppServer.start();
		Host.registered(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waiting on reserve_description ensures the server's first answer is on screen before any
	 * assertion.
	 */
	ReserveActivity open() {
		top = Host.start();
		Host.tap(top.findViewById(R.id.lne_content), "順番待ち");
		ReserveActivity reserve = Host.next(top);
		Host.waitFor(() -> !text(reserve, R.id.reserve_description).isEmpty());
		return reserve;
	}

	/**
	 * Set only by openStation(); aCheckEndsWithItsScreen uses it to pause, stop and destroy the
	 * screen.
	 */
	ActivityController<ReserveActivity> station;

	/** The reserve map's station shop, which checks its beacon. */
	ReserveActivity openStation() {
		top = Host.start();
		// Shop number "2", the name and type "17" match what the reserve map passes for the
		// station shop; cd 141 and the colours are set for the screen.
		Items shop = new Items();
		shop.setCd("141");
		shop.setTitle_bg_color("#C0392B");
		shop.setTitle_color("#FFFFFF");
		shop.setBg_color("#FFFFFF");
		shop.setColor("#333333");
		shop.setStrong_color("#E67E22");
		shop.setShop_no("2");
		shop.setShop_name("丸一 駅前店");
		shop.setType("17");
		station = org.robolectric.Robolectric.buildActivity(ReserveActivity.class,
				new android.content.Intent(top, ReserveActivity.class).putExtra("items", shop)).setup();
		ReserveActivity reserve = station.get();
		Host.waitFor(() -> !text(reserve, R.id.reserve_description).isEmpty());
		return reserve;
	}

	/**
	 * Reads a TextView's current text as a String; callers poll it inside Host.waitFor.
	 */
	static String text(ReserveActivity reserve, int id) {
		return ((TextView) reserve.findViewById(id)).getText().toString();
	}

	@Test
	public void registerShowsMyTurnAndCancelRemovesIt() {
		ReserveActivity reserve = open();
		assertEquals("ただいま順番待ちを受け付けています。", text(reserve, R.id.reserve_description));
		// A fresh queue shows 0 waiting.
		assertEquals("0", text(reserve, R.id.number_reservation));
		assertTrue(Host.texts(reserve.getWindow().getDecorView()).contains("待ち時間 約"));

		reserve.findViewById(R.id.btn_reservation).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Host.texts(form.getWindow().getDecorView()).containsAll(Arrays.asList("お名前", "組数", "組")));
		EditText name = form.findViewById(R.id.edit_name);
		// An empty name and a 21-character name each raise their own alert, so neither reaches the
		// confirmation step.
		name.setText("");
		form.findViewById(R.id.btn_set).performClick();
		assertEquals(reserve.getString(R.string.reservation_err_name_must), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		name.setText("あいうえおかきくけこさしすせそたちつてとな");
		form.findViewById(R.id.btn_set).performClick();
		assertEquals(reserve.getString(R.string.reservation_err_name_length), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		name.setText("丸一");
		// A valid name opens a confirmation. Its positive button sends the entry, and shop "1"'s
		// queue then holds one row with the name and "1" in its third field.
		form.findViewById(R.id.btn_set).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> server.queue("1").size() == 1);
		assertEquals("丸一", server.queue("1").get(0)[1]);
		assertEquals("1", server.queue("1").get(0)[2]);
		// Once registered, the count reads 1 and the button label turns to cancel. Pressing it and
		// confirming empties the queue and restores the register label.
		Host.waitFor(() -> text(reserve, R.id.number_reservation).equals("1")
				&& text(reserve, R.id.btn_reservation).equals(reserve.getString(R.string.btn_reservation_cancel)));

		reserve.findViewById(R.id.btn_reservation).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> server.queue("1").isEmpty());
		Host.waitFor(() -> text(reserve, R.id.btn_reservation).equals(reserve.getString(R.string.btn_reservation_regist)));
	}

	@Test
	public void aFailedRequestIsReportedAndTheRefreshGoesOn() {
		ReserveActivity reserve = open();
		reserve.findViewById(R.id.btn_reservation).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.edit_name)).setText("丸一");
		form.findViewById(R.id.btn_set).performClick();
		// The original data is kept for restoring. Only the confirmation step sees shop number 9,
		// and that request ends in the general error alert.
		String data = server.data;
		server.data = data.replaceFirst("<shop_no>1</shop_no>", "<shop_no>9</shop_no>");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> reserve.getString(R.string.general_msg_error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Restoring the data with wait_status 5 shows that the periodic refresh goes on after the
		// failure.
		server.data = data.replaceFirst("<wait_status>2</wait_status>", "<wait_status>5</wait_status>");
		Host.waitFor(() -> text(reserve, R.id.reserve_description).equals("本日の受付は終了しました。"));
	}

	@Test
	public void theRefreshShowsAChangeAtTheServer() {
		ReserveActivity reserve = open();
		server.data = server.data.replaceFirst("<wait_status>2</wait_status>", "<wait_status>5</wait_status>");
		// the screen asks again every 30 s
		long start = System.currentTimeMillis();
		// More than 20000 ms must pass before the new text shows, so the change is picked up by a
		// later refresh, not at once.
		Host.waitFor(40, () -> text(reserve, R.id.reserve_description).equals("本日の受付は終了しました。"));
		assertTrue(System.currentTimeMillis() - start > 20000);
		// The refreshed screen also shows the opening time 11:00 and the reception-hours labels.
		assertEquals("11:00", text(reserve, R.id.open));
		assertTrue(Host.texts(reserve.getWindow().getDecorView()).containsAll(Arrays.asList("受付時間", "〜")));
	}

	void bluetoothOn() {
		// Declares Bluetooth LE, grants fine location and switches the default adapter on.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	@Test
	public void theShopsBeaconOpensTheForm() throws Exception {
		bluetoothOn();
		ReserveActivity reserve = openStation();
		String key = reserve.getString(R.string.bluetus_key);
		// An advertisement with the app's bluetus_key at -60 passes the check, so the click opens
		// the name form.
		BluetusReceiverTest.advertise(BluetoothAdapter.getDefaultAdapter(), BluetusReceiverTest.modern(0x01, BluetusReceiverTest.TOKYO, key), -60);
		reserve.findViewById(R.id.btn_reservation).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_name) != null);
	}

	/** The station shop's check times out after 1 s, after one tick. */
	void checkGivesUpAfterOneSecond() {
		server.data = server.data.replace("<bluetus_timeout>10</bluetus_timeout>", "<bluetus_timeout>1</bluetus_timeout>")
				.replace("<bluetus_check_count>2</bluetus_check_count>", "<bluetus_check_count>0</bluetus_check_count>");
	}

	/**
	 * True once the latest alert carries the no-beacon message; String.valueOf turns a null
	 * message into "null", so the comparison simply fails.
	 */
	static boolean noBeaconReported() {
		return ShadowAlertDialog.getLatestAlertDialog() != null
				&& "お店のビーコンが見つかりません。お店の中でお試しください。".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void noBeaconWithinTheTimeoutIsReported() throws Exception {
		// The server data is shortened before openStation(), so the screen reads the 1 s timeout.
		checkGivesUpAfterOneSecond();
		bluetoothOn();
		// the shop's beacon, weaker than the set strength, counts as none
		BluetusReceiverTest.advertise(BluetoothAdapter.getDefaultAdapter(), BluetusReceiverTest.modern(0x01, BluetusReceiverTest.TOKYO,
				RuntimeEnvironment.getApplication().getString(R.string.bluetus_key)), -95);
		// With only the weak advertisement heard, the click ends in the no-beacon alert once the
		// timeout passes.
		ReserveActivity reserve = openStation();
		reserve.findViewById(R.id.btn_reservation).performClick();
		Host.waitFor(ReserveTest::noBeaconReported);
	}

	@Test
	public void bluetoothTurnedOnAtThePromptIsCheckedWithTheTimeout() {
		checkGivesUpAfterOneSecond();
		bluetoothOn();
		// The adapter is off when the screen opens, so the click asks for Bluetooth with an
		// ACTION_REQUEST_ENABLE started for a result.
		BluetoothAdapter.getDefaultAdapter().disable();
		ReserveActivity reserve = openStation();
		reserve.findViewById(R.id.btn_reservation).performClick();
		ShadowActivity.IntentForResult prompt = shadowOf(reserve).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
		// Bluetooth is switched on before RESULT_OK is delivered. The check then runs and, with no
		// beacon, times out into the alert.
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(reserve).receiveResult(prompt.intent, Activity.RESULT_OK, null);
		Host.waitFor(ReserveTest::noBeaconReported);
	}

	@Test
	public void aCheckEndsWithItsScreen() throws Exception {
		checkGivesUpAfterOneSecond();
		bluetoothOn();
		ReserveActivity reserve = openStation();
		reserve.findViewById(R.id.btn_reservation).performClick();
		// The screen is destroyed right after the check starts. Sleeping 2 s passes the 1 s
		// timeout and idling the main looper runs anything posted, yet no no-beacon alert may
		// appear.
		station.pause().stop().destroy();
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(noBeaconReported());
	}

	@Test
	public void withoutBluetoothTheUnsupportedDialogShows() {
		// bluetoothOn() is not called here. With Bluetooth unsupported, the click shows the
		// unsupported alert at once.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ReserveActivity reserve = openStation();
		reserve.findViewById(R.id.btn_reservation).performClick();
		assertEquals(reserve.getString(R.string.msg_err_bluetooth_ussupport_detail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
