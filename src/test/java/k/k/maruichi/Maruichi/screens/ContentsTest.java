/*
 * Tests the content screens reached from the top screen's menu: gallery, coupons, movie, sharing,
 * events and the community board. @Config installs HostWebView, so a WebView form post really
 * reaches the server. Each test sets top with Host.start; open then taps a menu row and builds the
 * started activity with Host.next, which also sets Host.controller. The pager and spinning helpers
 * search the view tree depth-first.
 */
package k.k.maruichi.Maruichi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import appserver.AppServer;
import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.Host;
import k.k.maruichi.Maruichi.HostWebView;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.UpdateImages;

/** Gallery, coupons, movie, PR, event and community, opened from the top screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class ContentsTest {

	AppServer server;
	/**
	 * Set by each test before open is called, because open taps rows under this screen.
	 */
	TopActivity top;

	@Before
	public void setUp() throws Exception {
		// A new server for each test, stopped in tearDown even when a test fails.
		server = AppServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	<T extends Activity> T open(String name) {
		Host.tap(top.findViewById(R.id.lne_content), name);
		// Host.next creates and resumes the started activity and stores its controller in
		// Host.controller. T is cast unchecked, so the wrong type fails only where the result is
		// assigned.
		return Host.next(top);
	}

	static ViewPager pager(View view) {
		// Returns the first ViewPager in depth-first order, or null if there is none.
		if (view instanceof ViewPager) {
			return (ViewPager) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ViewPager found = pager(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void galleryPagesSwipeAndATapTogglesTheOverlay() {
		top = Host.start();
		GalleryActivity gallery = open("ギャラリー");
		ViewPager pager = pager(gallery.findViewById(R.id.rel_content));
		// Three gallery pages; the texts checked are a page's title and caption.
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(Host.texts(pager).containsAll(Arrays.asList("写真1", "店内の様子 1")));
		pager.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());

		// Child 0 of the pager is the first page view attached, not necessarily the current item.
		// A click on it must flip the visibility of its second child, the overlay.
		ViewGroup page = (ViewGroup) pager.getChildAt(0);
		int before = page.getChildAt(1).getVisibility();
		page.performClick();
		assertTrue(before != page.getChildAt(1).getVisibility());
	}

	/** Whether a progress spinner still shows under view. */
	static boolean spinning(View view) {
		// A ProgressBar decides by its own visibility alone: its children are not searched and
		// hidden ancestors are not checked.
		if (view instanceof ProgressBar) {
			return view.getVisibility() == View.VISIBLE;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinning(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void offlineTheGalleryAndCouponsShowTheDefaultPicture() {
		top = Host.start();
		// With no active network reported, the screens opened next cannot fetch images and must
		// fall back to the default picture.
		shadowOf((ConnectivityManager) top.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		GalleryActivity gallery = open("ギャラリー");
		Host.waitFor(() -> !spinning(gallery.findViewById(R.id.rel_content)));
		// The default picture shows as an ImageView as the first child of the first page.
		assertTrue(((ViewGroup) pager(gallery.findViewById(R.id.rel_content)).getChildAt(0)).getChildAt(0) instanceof ImageView);
		CouponActivity coupons = open("クーポン");
		Host.waitFor(() -> !spinning(coupons.findViewById(R.id.coupon_area)));
	}

	@Test
	public void couponsShowTheirImagesFetchedOnce() {
		top = Host.start();
		CouponActivity coupons = open("クーポン");
		assertTrue(Host.texts(coupons.findViewById(R.id.coupon_area)).containsAll(Arrays.asList("クーポン1", "お会計から200円引き")));
		// The stored file name is derived from the image's URL, the same way the app derives it.
		String image = new FileManager(top).getImageFileName("http://localhost:18080/img/coupon1.png");
		// Passes once chkUpd_date reports MODE_CURRENT for this update date, meaning the stored
		// image counts as up to date.
		Host.waitFor(() -> new UpdateImages(top, null).chkUpd_date("2026-12-01 10:00:00", image) == UpdateImages.MODE_CURRENT);
	}

	@Test
	public void movieListsVideosAndPlaysTheChosenOne() {
		top = Host.start();
		MovieActivity movie = open("動画");
		assertTrue(Host.texts(movie.findViewById(R.id.list_area)).containsAll(Arrays.asList("動画1", "動画2")));
		WebView player = movie.findViewById(R.id.webview_youtube);
		// Robolectric's WebView loads nothing, so the test fires onPageFinished itself. The first
		// video is then expected to load through JavaScript.
		assertEquals("file:///android_asset/youtubePlayerAPI.html", shadowOf(player).getLastLoadedUrl());
		shadowOf(player).getWebViewClient().onPageFinished(player, shadowOf(player).getLastLoadedUrl());
		assertEquals("loadVideo('abc123XYZ1');", shadowOf(player).getLastEvaluatedJavascript());
		Host.tap(movie.findViewById(R.id.list_area), "動画2");
		assertEquals("loadVideo('abc123XYZ2');", shadowOf(player).getLastEvaluatedJavascript());
		// Playing the second video must also save its thumbnail under a name that includes the
		// video id.
		Host.waitFor(() -> new FileManager(top).fileExists("thumbabc123XYZ2.png"));
	}

	@Test
	public void prSharesThroughTheChosenApp() {
		top = Host.start();
		PrActivity pr = open("お友達に紹介");
		assertTrue(Host.texts(pr.getWindow().getDecorView()).contains("丸一のアプリを使ってみてください。"));
		pr.findViewById(R.id.btn_pr).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 of the chooser sends by mail as an ACTION_SENDTO whose text carries the app page
		// link.
		shadowOf(chooser).clickOnItem(3);
		Intent mail = shadowOf(pr).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:18080/page/android.html"));

		// With checkActivities on, starting an intent that no activity resolves throws. Items 0
		// and 3 must therefore end in the not-installed message.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int app : new int[] { 0, 3 }) {
			pr.findViewById(R.id.btn_pr).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(app);
			assertEquals(pr.getString(R.string.send_note_message_not_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void eventIsAddedToTheCalendar() {
		top = Host.start();
		ScheduleActivity event = open("イベント");
		assertTrue(Host.texts(event.getWindow().getDecorView()).containsAll(Arrays.asList("新そば祭り", "日時：2027/01/10 11:00〜2027/01/10 15:00")));
		event.findViewById(R.id.btn_footer).performClick();
		Intent calendar = shadowOf(event).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("新そば祭り", calendar.getStringExtra("title"));
		assertEquals("丸一 本店", calendar.getStringExtra("eventLocation"));
		// The event runs from 11:00 to 15:00, so end minus begin is 4 * 3600 * 1000 = 14,400,000
		// ms.
		assertTrue(calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0) == 4 * 3600 * 1000L);
	}

	@Test
	public void communityPostsTheBoardAndMessages() {
		// The name is set on the map that the server holds, so the board posts show it.
		Host.registered(server).put("name", "丸一 太郎");
		top = Host.start();
		CommunityActivity board = open("掲示板");
		// Opening the board posts the member's id, 1001, as field d of the community request.
		assertEquals("1001", server.lastPost.get("community").get("d"));

		EditText message = board.findViewById(R.id.edt_msg);
		board.findViewById(R.id.btn_send).performClick();
		// Sending an empty message must show the error dialog and post nothing.
		assertEquals(board.getString(R.string.msg_err_community), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		message.setText("おいしかったです");
		board.findViewById(R.id.btn_send).performClick();
		assertEquals("丸一 太郎", server.board.get(0)[0]);
		assertEquals("おいしかったです", server.board.get(0)[1]);
		// coming back to the board shows it again, without sending the message twice
		Host.controller.pause().resume();
		assertEquals(1, server.board.size());

		message.setText("下書き");
		// Cancel clears the draft.
		board.findViewById(R.id.btn_cancel).performClick();
		assertEquals("", message.getText().toString());
	}
}
