/*
 * Covers member registration through the privacy policy and MemberActivity, the introducer code
 * asked at first start or on the registration screen, and the point history and point card. The
 * files the screens use are read and written through a FileManager on the test application. c.txt
 * holds the member cd, introduce_data the introducer state, and reload_member is checked for.
 * member() seeds the AppServer's members, and the server's lastPost shows what the app sent. The
 * point card tests set the last known GPS fix with locatedAt() before tapping the card.
 */
package k.k.maruichi.Maruichi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import appserver.AppServer;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.Host;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;

/** Member registration with its introducer code, and the points. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

	AppServer server;
	TopActivity top;
	/**
	 * Built on the test application, so the tests can seed and check the same files the screens
	 * read.
	 */
	FileManager files = new FileManager(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		server = AppServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Adds a member row to the server keyed by cd; the LinkedHashMap keeps the four fields in the
	 * order they were put.
	 */
	Map<String, String> member(String cd, String id, String point, String introductionCd) {
		Map<String, String> member = new LinkedHashMap<>();
		member.put("cd", cd);
		member.put("id", id);
		member.put("point", point);
		member.put("introduction_cd", introductionCd);
		server.members.put(cd, member);
		return member;
	}

	@Test
	public void policyThenRegistrationThenTheTopKnowsTheMember() {
		files.setStringToText("2@", "introduce_data"); // no introducer dialog
		top = Host.start();
		Host.tap(top.findViewById(R.id.lne_content), "会員登録");
		PrivacyPolicyActivity policy = Host.next(top);
		assertEquals("個人情報の取り扱い", ((TextView) policy.findViewById(R.id.txt_privacy_policy_title)).getText().toString());
		policy.findViewById(R.id.btn_consent).performClick();
		MemberActivity registration = Host.next(policy);

		// Registering with an empty name stops at the name-required alert, and nothing is posted
		// as send_member.
		registration.findViewById(R.id.btn_regist).performClick();
		assertEquals(registration.getString(R.string.member_err_name_must), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(server.lastPost.containsKey("send_member"));

		((EditText) registration.findViewById(R.id.edit_name)).setText("丸一 花子");
		// With a name, the screen finishes and the assigned cd M0001 is the first line of c.txt.
		registration.findViewById(R.id.btn_regist).performClick();
		Host.waitFor(registration::isFinishing);
		assertEquals("M0001", files.getStringToText("c.txt").get(0));

		// Pausing and resuming the top screen makes it load the member. The wait needs member id
		// 1001 and no loading before any row is tapped.
		Host.topController.pause().resume();
		Host.waitFor(() -> TopActivity.member != null && "1001".equals(TopActivity.member.getId()) && !Host.loading());
		Host.tap(top.findViewById(R.id.lne_content), "抽選クーポン");
		assertEquals(LotteryCouponActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		// Tapping the barcode area shows the "member card" dialog, whose texts include the cd.
		Host.tap(top.findViewById(R.id.member_barcode), null);
		Host.waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("member card") != null);
		DialogFragment card = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("member card");
		assertTrue(Host.texts(card.getDialog().getWindow().getDecorView()).toString().contains("M0001"));
	}

	@Test
	public void introducerCodeInTheRegistration() {
		member("M0001", "1001", "0", "5001");
		top = Host.start();
		// The first start shows the "introduce first" dialog, which is put off with the
		// register-later button.
		DialogFragment first = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("introduce first");
		first.getDialog().findViewById(R.id.btn_regist_after).performClick();
		// With introduce_data reset to "1@", the registration screen opens its "introduce" dialog.
		files.setStringToText("1@", "introduce_data");

		Host.tap(top.findViewById(R.id.lne_content), "会員登録");
		PrivacyPolicyActivity policy = Host.next(top);
		policy.findViewById(R.id.btn_consent).performClick();
		MemberActivity registration = Host.next(policy);
		DialogFragment introduce = (DialogFragment) registration.getSupportFragmentManager().findFragmentByTag("introduce");
		assertNotNull(introduce);

		EditText code = introduce.getDialog().findViewById(R.id.introduce_code);
		// 4999 gets the code-not-exist alert, while 5001, the seeded member's introduction_cd, is
		// accepted.
		code.setText("4999");
		introduce.getDialog().findViewById(R.id.btn_set_ok).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && registration.getString(R.string.introduce_error_introducer_code_not_exist)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("a refused code is not kept", "1@", files.getStringToText("introduce_data").get(0));

		code.setText("5001");
		introduce.getDialog().findViewById(R.id.btn_set_ok).performClick();
		// The dialog counts as closed when it has no dialog or is not showing. The file then ends
		// in "@5001", and the registration posts 5001 as field "e".
		Host.waitFor(() -> introduce.getDialog() == null || !introduce.getDialog().isShowing());
		assertTrue(files.getStringToText("introduce_data").get(0).endsWith("@5001"));

		((EditText) registration.findViewById(R.id.edit_name)).setText("丸一 次郎");
		registration.findViewById(R.id.btn_regist).performClick();
		Host.waitFor(registration::isFinishing);
		assertEquals("5001", server.lastPost.get("send_member").get("e"));
	}

	@Test
	public void introducerCodeGivenAtTheFirstStartIsNotAskedAgain() {
		member("M0001", "1001", "0", "5001");
		top = Host.start();
		DialogFragment first = (DialogFragment) top.getSupportFragmentManager().findFragmentByTag("introduce first");
		((EditText) first.getDialog().findViewById(R.id.introduce_code)).setText("5001");
		// Register-now stores "1@5001" and leads straight to MemberActivity, which then opens no
		// introducer dialog.
		first.getDialog().findViewById(R.id.btn_regist_now).performClick();
		Host.waitFor(() -> files.fileExists("introduce_data") && files.getStringToText("introduce_data").get(0).equals("1@5001"));

		MemberActivity registration = Host.next(top);
		assertNull(registration.getSupportFragmentManager().findFragmentByTag("introduce"));
		((EditText) registration.findViewById(R.id.edit_name)).setText("丸一 三郎");
		registration.findViewById(R.id.btn_regist).performClick();
		Host.waitFor(registration::isFinishing);
		assertEquals("5001", server.lastPost.get("send_member").get("e"));
	}

	/**
	 * Grants fine location and sets a last known fix on the GPS provider only, with no time set.
	 */
	void locatedAt(double latitude, double longitude) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void historyShowsThePointsAndTheCardAddsOneAtTheShop() {
		// The member has 3 points and c.txt names it, so the top screen starts as that member.
		member("M0001", "1001", "3", "5001");
		files.setStringToText("M0001", "c.txt");
		top = Host.start();
		Host.tap(top.findViewById(R.id.lne_content), "ポイント履歴");
		PointActivity history = Host.next(top);
		assertEquals("3 ポイント", ((TextView) history.findViewById(R.id.point)).getText().toString());

		// At 35.6815, 139.7670 the card counts as at the shop. The button adds a point, so 3
		// becomes 4 on screen and at the server, and reload_member is written.
		locatedAt(35.6815, 139.7670);
		Host.tap(top.findViewById(R.id.lne_content), "ポイントカード");
		PointActivity card = Host.next(top);
		card.findViewById(R.id.btn_point).performClick();
		Host.waitFor(() -> ((TextView) card.findViewById(R.id.point)).getText().toString().equals("4 ポイント"));
		assertEquals("4", server.members.get("M0001").get("point"));
		assertTrue(files.fileExists("reload_member"));
	}

	@Test
	public void awayFromTheShopTheCardRefuses() {
		member("M0001", "1001", "3", "5001");
		files.setStringToText("M0001", "c.txt");
		// These coordinates equal MapsTest.STATION and count as away here. The card refuses with
		// the not-here alert, and the server keeps 3 points.
		locatedAt(35.690921, 139.700258);
		top = Host.start();
		Host.tap(top.findViewById(R.id.lne_content), "ポイントカード");
		PointActivity card = Host.next(top);
		card.findViewById(R.id.btn_point).performClick();
		assertEquals(card.getString(R.string.msg_err_point_not_here), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("3", server.members.get("M0001").get("point"));
	}
}
