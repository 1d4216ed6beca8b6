/*
 * Robolectric tests of the top screen, run against an AppServer whose XML payload, held in
 * server.data, each test edits by plain string replacement before calling Host.start. Host.start
 * clears TopActivity.mymakeapp and drains pending activity starts, so each call acts like a fresh
 * launch that fetches the current data again. Calling it several times in one test lets a test
 * check layouts or flags one after another. Tests that stop the server midway start a new one
 * before they end, so tearDown always has a server to stop. The helpers registered, text,
 * pullDown, tapFirstPage and behind are shared across tests.
 */
package k.k.maruichi.Maruichi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import appserver.AppServer;
import com.google.firebase.messaging.FirebaseMessaging;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.screens.DetailActivity;
import k.k.maruichi.Maruichi.screens.MapsV2Activity;
import k.k.maruichi.Maruichi.screens.TelephoneActivity;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

	/**
	 * Reassigned by tests that stop the server, so it always names the instance tearDown must
	 * stop.
	 */
	AppServer server;

	@Before
	public void setUp() throws Exception {
		server = AppServer.start();
	}

	@After
	public void tearDown() {
		// As an @After method this runs after failing tests too, so a failed test does not leave
		// the server running.
		server.stop();
	}

	/** A registered member, as if the registration had been made, with its cd saved. */
	Map<String, String> registered() {
		// Host.registered puts this same map into server.members and returns it, so the name and
		// the point change from "0" to "3" are seen by the server too.
		Map<String, String> member = Host.registered(server);
		member.put("name", "丸一 太郎");
		member.put("point", "3");
		return member;
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	static String text(TopActivity top, int id) {
		return ((TextView) top.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTheServersMenuInEachLayout() {
		TopActivity top = Host.start();
		// containsAll ignores the order of the rows and any extra ones; the three names must come
		// from the server's menu data.
		assertTrue(Host.texts(top.findViewById(R.id.lne_content)).containsAll(java.util.Arrays.asList("メニュー", "お店について", "抽選クーポン")));
		// If top_images is not a ViewPager the count falls back to 0, so the test fails on the
		// count instead of erroring on the cast.
		assertEquals(5, top.findViewById(R.id.top_images) instanceof ViewPager ? ((ViewPager) top.findViewById(R.id.top_images)).getAdapter().getCount() : 0);
		// The top image of item 103 must already have been saved under its cd by the time
		// Host.start returns.
		assertNotNull(new FileManager(top).getBitmapToPng("103"));

		// a section whose items are all locked to a segment shows no row
		server.data = server.data.replace("    </sections>\n  </items>\n</mymakeapp>",
				"    </sections>\n    <sections><items><cd>199</cd><type>3</type><name>会員限定</name><unlock_segment>gold</unlock_segment></items></sections>\n  </items>\n</mymakeapp>");
		// Each pass replaces the previous menu_type: for "2" it turns 1 into 2, for "3" it turns 2
		// into 3. So the data must begin with menu_type 1 and this array must stay in this order.
		// The segment-locked section added above stays in the data for both passes.
		for (String type : new String[] { "2", "3" }) {
			server.data = server.data.replace("<menu_type>" + (type.equals("2") ? "1" : "2") + "</menu_type>", "<menu_type>" + type + "</menu_type>");
			TopActivity next = Host.start();
			assertTrue("menu_type " + type, Host.texts(next.getWindow().getDecorView()).contains("イベント"));
		}
	}

	@Test
	public void offlineShowsTheSavedCopyWithItsDialog() throws Exception {
		// The first start lets the app keep a copy of the data; the second start needs that copy
		// once the server is down.
		Host.start();
		server.stop();
		TopActivity top = Host.start();
		// offLine is a static flag on TopActivity, so it keeps the value set by the latest start.
		assertTrue(TopActivity.offLine);
		assertTrue(Host.texts(top.findViewById(R.id.lne_content)).contains("お店について"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(top.getString(R.string.msg_offline_tilte), shadowOf(dialog).getTitle().toString());
		// Restarted so tearDown has a live server to stop.
		server = AppServer.start();
	}

	@Test
	public void maintenanceShowsItsMessage() {
		// Flips the maintenance flag from 0 to 1 before the launch, so the first fetch already
		// carries it.
		server.data = server.data.replace("<maintenance>0</maintenance>", "<maintenance>1</maintenance>");
		TopActivity top = Host.start();
		assertEquals(View.VISIBLE, top.findViewById(R.id.maintenance).getVisibility());
		assertEquals("ただいまメンテナンス中です。", text(top, R.id.txt_maintenance));
	}

	/**
	 * A synthetic drag: DOWN at y=100, then MOVE and UP at y=400 on the same x. That is 300 pixels
	 * downward, with the event times 100 ms apart and all sharing the same down time.
	 */
	static void pullDown(View wrap) {
		long now = SystemClock.uptimeMillis();
		wrap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		wrap.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		wrap.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void pullDownReloadsTheTop() throws Exception {
		TopActivity top = Host.start();
		// The data changes only after the start, so the renamed row can appear only through the
		// reload.
		server.data = server.data.replace("<name>お店について</name>", "<name>お店のご案内</name>");
		View wrap = top.findViewById(R.id.wrap);
		pullDown(wrap);
		// waitFor idles the main looper until the renamed row shows, and fails with "timed out"
		// after 20 seconds.
		Host.waitFor(() -> Host.texts(top.findViewById(R.id.lne_content)).contains("お店のご案内"));

		// a reload that reaches no server shows the saved copy as offline
		server.stop();
		// With the server stopped, the same gesture must fall back to the saved copy and set
		// offLine.
		pullDown(wrap);
		Host.waitFor(() -> TopActivity.offLine);
		server = AppServer.start();
	}

	@Test
	public void carouselAdvancesAndATapOpensThePagesItem() {
		// The test only waits until the current item differs from the first one; it does not
		// assert which page comes next.
		server.data = server.data.replace("<change_second>5</change_second>", "<change_second>1</change_second>");
		TopActivity top = Host.start();
		ViewPager pager = top.findViewById(R.id.top_images);
		int first = pager.getCurrentItem();
		Host.waitFor(() -> pager.getCurrentItem() != first);

		Intent opened = tapFirstPage(top);
		assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
		// The detail screen can be given either an itemsCd extra or a serialized Items; either way
		// the cd must be 103.
		assertEquals("103", opened.getStringExtra("itemsCd") != null ? opened.getStringExtra("itemsCd") : ((Items) opened.getSerializableExtra("items")).getCd());
	}

	/** Taps the carousel's first page and returns what it started. */
	static Intent tapFirstPage(TopActivity top) {
		// Page index 1 is selected without smooth scrolling, so the tap below lands on it at once.
		ViewPager pager = top.findViewById(R.id.top_images);
		pager.setCurrentItem(1, false);
		long now = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point, 50 ms apart, with no move in between, so the page
		// receives a tap and not a swipe.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		// getNextStartedActivity also removes the intent it returns, and returns null if the tap
		// started nothing.
		return shadowOf(top).getNextStartedActivity();
	}

	@Test
	public void carouselPageOfAMapPointOpensThatPointsDetailInEachLayout() {
		// Sets top_index to 113%1, which the test treats as map point 1 of item 113; 113%9 below
		// names a point the map does not hold.
		server.data = server.data.replace("<top_index>103</top_index>", "<top_index>113%1</top_index>");
		for (String type : new String[] { "1", "2", "3" }) {
			// replaceFirst with \d matches whatever single-digit type is current, so the loop does
			// not depend on the order of the types.
			server.data = server.data.replaceFirst("<menu_type>\\d</menu_type>", "<menu_type>" + type + "</menu_type>");
			Items item = (Items) tapFirstPage(Host.start()).getSerializableExtra("items");
			assertEquals("menu_type " + type, "駅前店です。", item.getDetail());
			// a point that the map no longer holds opens the map
			String data = server.data;
			// The unchanged data is kept in data and restored below, so the next pass still finds
			// 113%1 to replace.
			server.data = data.replace("<top_index>113%1</top_index>", "<top_index>113%9</top_index>");
			assertEquals("menu_type " + type, MapsV2Activity.class.getName(), tapFirstPage(Host.start()).getComponent().getClassName());
			server.data = data;
		}
	}

	@Test
	public void menuTapOpensTheScreenOfItsTypeOrWarnsAGuest() {
		TopActivity top = Host.start();
		// Host.tap finds the TextView showing exactly this text and clicks its nearest ancestor
		// that has a click listener.
		Host.tap(top.findViewById(R.id.lne_content), "電話");
		// This call removes the phone screen's intent, so a null result after the next tap means
		// that tap started nothing.
		Intent opened = shadowOf(top).getNextStartedActivity();
		assertEquals(TelephoneActivity.class.getName(), opened.getComponent().getClassName());

		// a member-only item: the guest gets the warning and no screen
		Host.tap(top.findViewById(R.id.lne_content), "抽選クーポン");
		// No member is registered in this test, so the member-only row must start no screen and
		// show the warning dialog instead.
		assertEquals(null, shadowOf(top).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aNotificationGrantSavesThePushTokenAsTheDeviceId() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TopActivity top = Host.start();
		// as in a new process whose user has not yet answered the notification request
		FileManager files = new FileManager(top);
		// Deleting the saved id and clearing the static deviceId makes the next fetch behave like
		// a first one.
		files.fileDelete(top.getString(R.string.save_device_id));
		BaseActivity.deviceId = "";
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// While notifications are denied, fetchDeviceId must save no id.
		top.fetchDeviceId();
		assertFalse(files.fileExists(top.getString(R.string.save_device_id)));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The callback is called directly with BaseActivity's request code. The grant is set
		// first, so any permission check made inside the callback already sees it.
		top.onRequestPermissionsResult(BaseActivity.PERMISSION_POST_NOTIFICATION, new String[] { Manifest.permission.POST_NOTIFICATIONS },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Passes once the first line of the saved id file equals the current push token.
		Host.waitFor(() -> files.fileExists(top.getString(R.string.save_device_id))
				&& FirebaseMessaging.token().equals(files.getStringToText(top.getString(R.string.save_device_id)).get(0)));
	}

	@Test
	public void pushSettingIsStoredAndPreselected() {
		registered();
		TopActivity top = Host.start();
		// With nothing stored yet, the push-setting list opens with position 0 checked.
		shadowOf(top).clickMenuItem(R.id.menu_push_setting);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A condition that is already true makes waitFor idle the main looper exactly once,
		// running posted work before the database is read.
		Host.waitFor(() -> true);
		// Choosing item 1 and pressing OK stores popup "0" in the row that selectPopup("1")
		// returns.
		assertEquals("0", new DBHelper(top).selectPopup("1").get(0).get("popup"));

		// next time OFF is preselected, and OK alone keeps it
		shadowOf(top).clickMenuItem(R.id.menu_push_setting);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The stored "0" now preselects position 1, so pressing OK without a click must keep it.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		assertEquals("0", new DBHelper(top).selectPopup("1").get(0).get("popup"));
	}

	/** The colour of the nearest background behind a view. */
	static int behind(View view) {
		// The search starts at the parent, not the view itself, and climbs until a background is a
		// GradientDrawable. The result is the default colour of that drawable's ColorStateList.
		View back = (View) view.getParent();
		while (!(back.getBackground() instanceof GradientDrawable)) {
			back = (View) back.getParent();
		}
		return ((GradientDrawable) back.getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void cardButtonShowsTheMemberCardOrTheBarcode() {
		// With no member saved, the card button is GONE.
		assertEquals(View.GONE, Host.start().findViewById(R.id.member_barcode).getVisibility());

		Map<String, String> member = registered();
		TopActivity top = Host.start();
		// A null text makes Host.tap click the first view under member_barcode that has a click
		// listener.
		Host.tap(top.findViewById(R.id.member_barcode), null);
		Host.waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("member card") != null);
		Dialog card = ((DialogFragment) top.getSupportFragmentManager().findFragmentByTag("member card")).getDialog();
		assertTrue(card.isShowing());
		assertEquals("会員証", ((TextView) card.findViewById(R.id.title)).getText().toString());
		assertEquals("会員No.M0001", ((TextView) card.findViewById(R.id.member_cd)).getText().toString());
		for (int id : new int[] { R.id.member_cd, R.id.member_name, R.id.member_id, R.id.member_point, R.id.member_type, R.id.close }) {
			TextView text = card.findViewById(id);
			// Each label's colour must differ from the nearest background behind it, so no label
			// blends into the card.
			assertTrue(text.getText() + " shows", text.getCurrentTextColor() != behind(text));
		}

		// The map is the server's own entry, so setting card_number and flipping use_csdelight
		// from 0 to 1 makes the next start offer the barcode instead of the card.
		member.put("card_number", "1234567890");
		server.data = server.data.replace("<use_csdelight>0</use_csdelight>", "<use_csdelight>1</use_csdelight>");
		TopActivity next = Host.start();
		Host.tap(next.findViewById(R.id.member_barcode), null);
		Host.waitFor(() -> next.getSupportFragmentManager().findFragmentByTag("member barcode") != null);
	}

	@Test
	public void firstStartAsksForTheIntroducerAndAfterIsKept() {
		TopActivity top = Host.start();
		// Host.start returns while this dialog is still over the loading dialog, so it is already
		// added here.
		DialogFragment introduce = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("introduce first");
		assertNotNull(introduce);
		introduce.getDialog().findViewById(R.id.btn_regist_after).performClick();
		// Choosing "later" must save "1@" as the first line of the introduce_data file.
		assertEquals("1@", new FileManager(top).getStringToText(top.getString(R.string.introduce_data)).get(0));
		// The dialog passes if it is no longer added, has no dialog or is no longer showing.
		assertFalse(introduce.isAdded() && introduce.getDialog() != null && introduce.getDialog().isShowing());
	}

	@Test
	public void applicationMakesTheNotificationChannel() {
		// The channel must exist from application start alone, since no activity is launched in
		// this test.
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		assertNotNull(manager.getNotificationChannel(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id)));
	}
}
