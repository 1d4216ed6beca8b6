/*
 * Checks the map and reserve-map screens, both MapsV2Activity types opened by tapping a menu row
 * on the top screen, against a fresh AppServer per test. open() taps the row and waits until map()
 * can return the GoogleMap, which map() asks for from each SupportMapFragment of the activity. The
 * tests then read the map's markers, polylines, type and camera directly, and click markers or
 * info windows on it. locatedNearTheStation() grants fine location and sets a last known fix on
 * every provider for the tests that need a route or the follow button.
 */
package k.k.maruichi.Maruichi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import appserver.AppServer;
import k.k.maruichi.Maruichi.Host;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.xmlclass.Items;

/** The map and the reserve map, opened from the top screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	/**
	 * The station shop's position; a route whose last point is within 1e-5 degrees of it counts as
	 * a route to that shop.
	 */
	static final LatLng STATION = new LatLng(35.690921, 139.700258);

	AppServer server;
	TopActivity top;

	@Before
	public void setUp() throws Exception {
		server = AppServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The device is near the station shop, with location allowed. */
	void locatedNearTheStation() {
		// Every provider is enabled and given the same fix, so the location is found whichever
		// provider the screen asks; the fix's time is set to now.
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.6905);
		here.setLongitude(139.7001);
		here.setTime(System.currentTimeMillis());
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).setLastKnownLocation(provider, here);
		}
	}

	static GoogleMap map(MapsV2Activity activity) {
		// A one-element array lets the callback store the map. It stays null unless a callback
		// runs before this method returns, which is why open() polls it.
		GoogleMap[] map = new GoogleMap[1];
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SupportMapFragment) {
				((SupportMapFragment) fragment).getMapAsync(m -> map[0] = m);
			}
		}
		return map[0];
	}

	<T extends MapsV2Activity> T open(String name) {
		Host.tap(top.findViewById(R.id.lne_content), name);
		T activity = Host.next(top);
		Host.waitFor(() -> map(activity) != null);
		return activity;
	}

	static List<LatLng> route(GoogleMap map) {
		// Takes the newest polyline, so after a reroute the latest line is read.
		Polyline line = map.polylines.get(map.polylines.size() - 1);
		return line.getPoints();
	}

	@Test
	public void markersAndTheirDetail() {
		// a point without cd gets no marker
		server.data = server.data.replaceFirst("<item_map_sub>", "<item_map_sub><map_sub><sub_cd>2</sub_cd><display_txt>準備中</display_txt>"
				+ "<latitude>35.7</latitude><longitude>139.7</longitude><map_detail><cd>132</cd><detail>準備中です。</detail></map_detail></map_sub>");
		top = Host.start();
		MapsV2Activity maps = open("地図");
		GoogleMap map = map(maps);
		// Markers come in order, the main shop at index 0 and the station shop at 1, with the
		// inserted point absent.
		assertEquals("丸一 本店", map.markers.get(0).getTitle());
		assertEquals("丸一 駅前店", map.markers.get(1).getTitle());
		// Clicking the station shop's info window starts DetailActivity with that shop's Items as
		// the "items" extra.
		map.clickInfoWindow(map.markers.get(1));
		Intent detail = shadowOf(maps).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("駅前店です。", ((Items) detail.getSerializableExtra("items")).getDetail());
	}

	@Test
	public void mapTypeAndFollowButtonsSwitch() {
		locatedNearTheStation();
		top = Host.start();
		MapsV2Activity maps = open("地図");
		GoogleMap map = map(maps);
		// The map-type button toggles: the first click gives hybrid, the second returns to normal.
		maps.findViewById(R.id.img_map_change).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		maps.findViewById(R.id.img_map_change).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

		// The follow button moves the camera to the set fix, latitude 35.6905.
		maps.findViewById(R.id.img_location).performClick();
		assertEquals(35.6905, map.getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void routeToTheNearestOrTappedMarkerAndNavigation() {
		locatedNearTheStation();
		top = Host.start();
		MapsV2Activity maps = open("地図");
		GoogleMap map = map(maps);
		// The route to the nearest shop appears only after the fix is used, so the test waits for
		// the first polyline. It starts at the fix, 35.6905, and ends at STATION.
		Host.waitFor(() -> !map.polylines.isEmpty());
		List<LatLng> nearest = route(map);
		assertEquals(35.6905, nearest.get(0).latitude, 1e-5);
		assertEquals(STATION.latitude, nearest.get(nearest.size() - 1).latitude, 1e-5);
		assertEquals(STATION.longitude, nearest.get(nearest.size() - 1).longitude, 1e-5);

		// Tapping the first marker reroutes to it. The wait accepts an end latitude whose
		// difference from 35.681236 lies between -1e-5 and 1e-5. Afterwards only one polyline
		// remains, so the old route was removed.
		map.clickMarker(map.markers.get(0));
		Host.waitFor(() -> route(map).get(route(map).size() - 1).latitude - 35.681236 < 1e-5
				&& route(map).get(route(map).size() - 1).latitude - 35.681236 > -1e-5);
		assertEquals(1, map.polylines.size());

		// the navigation app takes over
		ComponentName navigation = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
		// Registers an activity that answers ACTION_VIEW so the navigation click can resolve; the
		// started URI carries the tapped marker's position, 35.681236,139.767125.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(navigation);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(navigation, new IntentFilter(Intent.ACTION_VIEW));
		maps.findViewById(R.id.img_navigation).performClick();
		Intent navigate = shadowOf(maps).getNextStartedActivity();
		assertTrue(navigate.getData().toString().startsWith("google.navigation:///?ll=35.681236,139.767125"));
	}

	@Test
	public void withoutPermissionItIsAskedAndARefusalIsExplained() {
		top = Host.start();
		MapsV2Activity maps = open("地図");
		// With no permission granted, opening the map first requests fine location.
		assertTrue(shadowOf(maps).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION));
		// A denial is delivered by calling the callback with request code 1, and the refusal is
		// explained in an alert.
		maps.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(maps.getString(R.string.msg_gps_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// with no fix yet, the follow button leaves the camera where it is
		LatLng before = map(maps).getCameraPosition().target;
		maps.findViewById(R.id.img_location).performClick();
		assertEquals(before, map(maps).getCameraPosition().target);
	}

	@Test
	public void aGrantAfterTheMapShowsEachMarkerOnce() {
		top = Host.start();
		MapsV2Activity maps = open("地図");
		GoogleMap map = map(maps);
		// Counts the markers before the grant. Granting afterwards must not add them a second
		// time, and marker 1's info window still opens its detail.
		int markers = map.markers.size();
		locatedNearTheStation();
		maps.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(markers, map.markers.size());
		map.clickInfoWindow(map.markers.get(1));
		assertEquals("駅前店です。", ((Items) shadowOf(maps).getNextStartedActivity().getSerializableExtra("items")).getDetail());
	}

	@Test
	public void reserveMapOpensTheShopsReservationOrWarnsAGuest() {
		top = Host.start();
		// Without Host.registered the user is a guest; the info window raises the point-detail
		// error over the reserve map.
		ReserveMapActivity guests = open("予約できる店");
		map(guests).clickInfoWindow(map(guests).markers.get(1));
		assertEquals(guests.getString(R.string.msg_err_point_detail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(guests, Host.over(ShadowAlertDialog.getLatestAlertDialog()));

		// After Host.registered the top screen is started again. The info window now starts
		// ReserveActivity, read from the top's shadow, with type "17", shop number "2" and the
		// shop's name.
		Host.registered(server);
		top = Host.start();
		ReserveMapActivity maps = open("予約できる店");
		GoogleMap map = map(maps);
		map.clickInfoWindow(map.markers.get(1));
		Intent reserve = shadowOf(top).getNextStartedActivity();
		assertEquals(ReserveActivity.class.getName(), reserve.getComponent().getClassName());
		Items shop = (Items) reserve.getSerializableExtra("items");
		assertEquals("17", shop.getType());
		assertEquals("2", shop.getShop_no());
		assertEquals("丸一 駅前店", shop.getShop_name());
	}
}
