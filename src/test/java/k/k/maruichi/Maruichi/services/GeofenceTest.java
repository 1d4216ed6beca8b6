/*
 * Exercises the app's location feature under Robolectric against the local AppServer. The setUp
 * method starts a fresh server and WorkManager for each test, and tearDown stops the server. The
 * tests cover consent turning fences and location updates on or off, a fence entry reaching the
 * server and bringing a notification and a popup, the background service chain from activity
 * recognition to the fence post, the battery receiver, and the package receiver. The helper
 * walkIntoTheFence feeds locations until the app posts geofence_push, and messageShows then checks
 * the notification and the popup that follow.
 */
package k.k.maruichi.Maruichi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import appserver.AppServer;
import k.k.maruichi.Maruichi.AlertDisplay;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.GeofenceReceiver;
import k.k.maruichi.Maruichi.Host;
import k.k.maruichi.Maruichi.PackageReceiver;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;

/** Location consent, the fences and their messages, and the background service chain. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

	AppServer server;
	Application app = RuntimeEnvironment.getApplication();
	FileManager files = new FileManager(app);
	LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);

	@Before
	public void setUp() throws Exception {
		// parseMsg is static, so it outlives a test; resetting it here means the "103" asserted
		// later can only come from that test's own tap.
		GeofenceReceiver.parseMsg = null;
		TopActivity.accessPoint = null; // as in a new process
		// The server binds the fixed port 18080, so tearDown must stop it or the next test's start
		// fails to bind.
		server = AppServer.start();
		Host.registered(server);
		// Reports GPS as enabled, so the location requests and the simulated fixes below have a
		// working provider.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the app runs in its own process, where the manifest's start-up provider starts WorkManager;
		// Robolectric names no process and starts no provider
		ShadowApplication.setProcessName(app.getPackageName());
		app.getApplicationInfo().processName = app.getPackageName();
		Configuration configuration = new Configuration.Builder().build();
		// Installs a WorkManager with the default configuration as the singleton, so
		// WorkManager.getInstance(app) in the app and in these tests returns this instance.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
	}

	@After
	public void tearDown() {
		GeofenceReceiver.parseMsg = null;
		server.stop();
	}

	static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Gives each fix the current time, so every fix in a loop is newer than the one before it.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Walks away from the main shop and back until the server hears of the fence. */
	void walkIntoTheFence() {
		// Each round sends one fix off the fence and one at the centre listed in geo_list, so
		// every round can produce a fresh entry until the post arrives.
		Host.waitFor(() -> {
			shadowOf(locations).simulateLocation(at(35.70, 139.80));
			shadowOf(locations).simulateLocation(at(35.681236, 139.767125));
			// lastPost is keyed by the last path segment, so this turns true once the app has
			// posted to /app/geofence_push.
			return server.lastPost.containsKey("geofence_push");
		});
		// Field c of that form is the fence key, and AppServer.geofence matches it against geo_key
		// in the data file.
		assertEquals("G1", server.lastPost.get("geofence_push").get("c"));
	}

	/** GeofenceReceiver's notification with the server's message, and its popup. */
	void messageShows() {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Host.waitFor(() -> shadowOf(manager).size() > 0);
		// AppServer.geofence returns the fence's geo_msg, and this checks that the text reaches
		// the first notification.
		assertTrue(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
				.toString().contains("丸一 本店の近くです。"));
		Host.waitFor(() -> {
			// Peeks rather than takes, so the AlertDisplay intent stays queued for the test that
			// builds the popup from it.
			Intent started = shadowOf(app).peekNextStartedActivity();
			return started != null && AlertDisplay.class.getName().equals(started.getComponent().getClassName());
		});
	}

	@Test
	public void consentRegistersTheFencesAndEnteringBringsTheMessage() {
		TopActivity top = Host.start();
		// The start screen asks for location with request code 1, and the results below are sent
		// back with the same code.
		assertEquals(1, shadowOf(top).getLastRequestedPermission().requestCode);
		// Grants the permission on the shadow first, so the app's own permission check agrees with
		// the granted result it is handed next.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		top.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> files.fileExists("geo_is_use"));
		assertEquals("OK", files.getStringToText("geo_is_use").get(0));
		// geo_list is filled from the server's fence data once consent is given.
		assertEquals("G1/35.681236/139.767125/100", files.getStringToText("geo_list").get(0));

		walkIntoTheFence();
		messageShows();
		// getNextStartedActivity consumes the intent that messageShows only peeked at.
		AlertDisplay popup = Robolectric.buildActivity(AlertDisplay.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Host.tap(popup.getWindow().getDecorView(), app.getString(R.string.btn_view));
		assertEquals("103", GeofenceReceiver.parseMsg);
	}

	@Test
	public void refusingStopsTheUpdatesAndRemovesTheFences() throws Exception {
		TopActivity top = Host.start();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		top.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the fences' watcher and the location updates, asked again on each resume with one callback
		Host.waitFor(() -> shadowOf(locations).getLocationUpdateListeners().size() == 2);
		// After two more pause and resume rounds, the count must still be 2 once pending work
		// settles, so resuming must not add listeners.
		Host.topController.pause().resume();
		Host.topController.pause().resume();
		WorkQuery pending = WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).build();
		Host.waitFor(() -> {
			try {
				return WorkManager.getInstance(app).getWorkInfos(pending).get().isEmpty();
			} catch (Exception e) {
				// The work query's future throws checked exceptions that the condition lambda
				// cannot declare, so they are rethrown as a test failure.
				throw new AssertionError(e);
			}
		});
		// Gives callbacks that arrive after the work has finished time to register before the
		// listeners are counted.
		Thread.sleep(300);
		Host.waitFor(() -> true);
		assertEquals(2, shadowOf(locations).getLocationUpdateListeners().size());

		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		top.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
		// Confirms the dialog shown after refusal; geo_is_use then turns "NG" and every location
		// listener is removed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> "NG".equals(files.getStringToText("geo_is_use").get(0)));
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void updatesThatWereAskedForAreStopped() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Host.start();
		// get() waits only until the request is enqueued; the wait below covers the worker
		// actually asking for updates.
		WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(LocationInformationJobService.class)).getResult().get();
		Host.waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
		LocationInformationJobService.removeLocationUpdates();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aFenceCrossedWhileNoScreenRunsBringsTheMessage() throws Exception {
		// colours without their text part keep the default ones
		server.data = server.data.replace("<geo_color>#C0392B%#FFFFFF</geo_color>", "<geo_color>#C0392B</geo_color>");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Writes the fence list directly and starts no screen, so the worker alone must register
		// the fence from the file.
		files.setStringToText("G1/35.681236/139.767125/100", "geo_list");
		WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(GeofencingSettingJobService.class)).getResult().get();
		walkIntoTheFence();
		messageShows();
	}

	@Test
	public void theServiceChainBringsTheMessage() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		files.setStringToText("G1/35.681236/139.767125/100", "geo_list");
		// Robolectric records started services without running them, so each link of the chain is
		// started by hand from the intent the previous one issued.
		Robolectric.buildService(ActivityRecognitionService.class).create().startCommand(0, 1);
		// Delivers a recognition result through the updates intent that the service registered.
		ActivityRecognitionClient.updates.send(app, 0, new ActivityRecognitionResult(new DetectedActivity(2, 90)).toIntent());

		Intent recognized = shadowOf(app).getNextStartedService();
		assertEquals(ReceiveActivityIntentService.class.getName(), recognized.getComponent().getClassName());
		Robolectric.buildIntentService(ReceiveActivityIntentService.class, recognized).create().handleIntent();
		Intent location = shadowOf(app).getNextStartedService();
		assertEquals(LocationInformationService.class.getName(), location.getComponent().getClassName());
		Robolectric.buildService(LocationInformationService.class, location).create().startCommand(0, 1);

		shadowOf(locations).simulateLocation(at(35.681236, 139.767125));
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent transition = shadowOf(app).getNextStartedService();
		assertEquals(ReceiveLocationIntentService.class.getName(), transition.getComponent().getClassName());
		// The fence post is asserted right after handleIntent, so the transition service must send
		// it before it returns.
		Robolectric.buildIntentService(ReceiveLocationIntentService.class, transition).create().handleIntent();
		assertEquals("G1", server.lastPost.get("geofence_push").get("c"));
		messageShows();
	}

	@Test
	public void recognitionFollowsTheBatteryAndStopsWithItsService() {
		ServiceController<ActivityRecognitionService> service = Robolectric.buildService(ActivityRecognitionService.class).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		// Broadcasts are delivered on the main looper, so it is idled before the static flag is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ActivityRecognitionService.okayBattery);
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ActivityRecognitionService.okayBattery);
		service.destroy();
		// Destroying the service must clear the static updates intent, or a later send would still
		// reach it.
		assertNull(ActivityRecognitionClient.updates);
	}

	@Test
	public void packageReceiverTakesAPackageAdded() {
		// A fresh install of another package, not a replacement of an existing one.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:k.k.maruichi.other")).putExtra(Intent.EXTRA_REPLACING, false);
		// Checks that the manifest registers PackageReceiver for this action, then calls it
		// directly; the test passes if onReceive does not throw.
		assertTrue(shadowOf(app).getReceiversForIntent(added).stream().anyMatch(r -> r instanceof PackageReceiver));
		new PackageReceiver().onReceive(app, added);
	}
}
