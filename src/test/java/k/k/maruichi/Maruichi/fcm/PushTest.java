/*
 * Tests push handling: FcmMessagingService receiving tokens and data messages, the popup screen it
 * starts, and where that popup's view button leads. setUp clears the static
 * FcmMessagingService.parseMsg, starts an AppServer and registers member M0001, so every test runs
 * as that member; tearDown clears parseMsg again and stops the server. The message helper builds a
 * data message whose wakelock id, 7, is the notification id the tests look up.
 */
package k.k.maruichi.Maruichi.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import appserver.AppServer;
import k.k.maruichi.Maruichi.AlertDisplay;
import k.k.maruichi.Maruichi.DBHelper;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.Host;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SplashActivity;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.XmlManager;
import k.k.maruichi.Maruichi.xmlclass.Members;
import k.k.maruichi.Maruichi.screens.DetailActivity;

/** Push: the token's registration, a data message, its popup and where "view" leads. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	AppServer server;
	/**
	 * JUnit builds a new instance for each test, so these fields are filled again every time
	 * against the current application.
	 */
	Application app = RuntimeEnvironment.getApplication();
	FileManager files = new FileManager(app);

	@Before
	public void setUp() throws Exception {
		// parseMsg is static and survives between tests, so it is cleared both before and after
		// each one.
		FcmMessagingService.parseMsg = null;
		server = AppServer.start();
		Host.registered(server);
	}

	@After
	public void tearDown() {
		FcmMessagingService.parseMsg = null;
		server.stop();
	}

	String saved(int name) {
		// Returns null when the file is absent, and otherwise its first line, so callers can poll
		// until a value appears.
		return files.fileExists(app.getString(name)) ? files.getStringToText(app.getString(name)).get(0) : null;
	}

	@Test
	public void theTopRegistersTheTokenAndANewTokenIsRegisteredToo() throws Exception {
		// a returning member: the member saved by the last start
		XmlManager.activity = app;
		// XmlManager.activity is set to the application first, then a Members with cd M0001 is
		// serialized, as a previous start would have saved it.
		Members saved = new Members();
		saved.setCd("M0001");
		new XmlManager("Members").serializeMembers(saved);
		Host.start();
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		// Registration runs in the background; "OK" in the success file marks that it finished.
		Host.waitFor(() -> "OK".equals(saved(R.string.save_registration_success)));
		assertEquals(token, saved(R.string.save_registration_id));
		// server.pushTokens maps each registered token to the member cd that sent it.
		assertEquals("M0001", server.pushTokens.get(token));

		FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
		service.onNewToken("new-token");
		Host.waitFor(() -> "new-token".equals(saved(R.string.save_registration_id)));
		assertEquals("OK", saved(R.string.save_registration_success));
		assertTrue(server.pushTokens.containsKey("new-token"));
		// Registering the new token must also remove the old token from the server.
		assertTrue(!server.pushTokens.containsKey(token));
	}

	@Test
	public void aRefusedRegistrationIsKeptAsNG() {
		// Stopping the server first makes the registration fail, so "NG" is saved and no
		// registration id is kept.
		server.stop();
		FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
		service.onNewToken("refused-token");
		Host.waitFor(() -> "NG".equals(saved(R.string.save_registration_success)));
		assertNull(saved(R.string.save_registration_id));
	}

	static RemoteMessage message(String text) {
		Map<String, String> data = new HashMap<>();
		data.put("msg", "103");
		data.put("message", text);
		data.put("sound", "ra.mp3");
		// The first part, before %, becomes title_bg_color; a missing second part leaves the
		// default title colour.
		data.put("colors", "#000000%#ffffff");
		data.put("android.support.content.wakelockid", "7");
		return new RemoteMessage(data);
	}

	@Test
	public void aMessageNotifiesWithItsPopupOnceIn10Seconds() {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
		service.onMessageReceived(message("本日は早じまいします"));

		// The notification is posted under id 7, taken from the message's wakelock id.
		Notification notification = shadowOf(manager).getNotification(7);
		assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
		assertEquals("本日は早じまいします", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertDisplay.class.getName(), popup.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		HashMap<String, String> values = (HashMap<String, String>) popup.getSerializableExtra("values");
		assertEquals("#000000", values.get("title_bg_color"));
		assertEquals("本日は早じまいします", values.get("alert"));

		// the same message again at once: nothing new
		manager.cancelAll();
		service.onMessageReceived(message("本日は早じまいします"));
		assertEquals(0, shadowOf(manager).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withThePopupOffOnlyTheNotificationShows() {
		HashMap<String, String> off = new HashMap<>();
		off.put("id", "1");
		off.put("flg", "0");
		// A popup row with id 1 and flg 0 turns the popup off, so only the notification is posted.
		new DBHelper(app).insertPopup(off);
		Robolectric.setupService(FcmMessagingService.class).onMessageReceived(message("OFFのとき"));
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void viewOpensTheLinkedItemAndCancelsTheNotification() {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// colours without their text part keep the default ones
		RemoteMessage news = message("新メニュー");
		// The map returned by getData is changed before delivery, which drops the text colour
		// part.
		news.getData().put("colors", "#000000");
		Robolectric.setupService(FcmMessagingService.class).onMessageReceived(news);
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals("#ffffff", ((HashMap<?, ?>) popup.getSerializableExtra("values")).get("title_color"));
		AlertDisplay alert = Robolectric.buildActivity(AlertDisplay.class, popup).setup().get();
		Host.tap(alert.getWindow().getDecorView(), app.getString(R.string.btn_view));
		// Tapping the view button must cancel notification 7 and relaunch SplashActivity.
		assertNull(shadowOf(manager).getNotification(7));
		Intent splash = shadowOf(alert).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

		TopActivity top = Host.start();
		// Host.start lets its wait end once a pending start is recorded, so the detail screen for
		// the pushed item 103 is found here.
		Intent opened = shadowOf(top).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
	}
}
