/*
 * Drives the lottery coupon screen end to end against a fresh AppServer for each test, with
 * Host.registered(server) called before each one. Each test starts the top screen, taps the
 * lottery coupon row and draws through draw(). It then builds CouponGalleryActivity from the
 * intent that the lottery screen started for a result. The server's possessions list is seeded and
 * checked, so the draws, the stored coupon rows and the gallery's page count are tied together.
 */
package k.k.maruichi.Maruichi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import appserver.AppServer;
import k.k.maruichi.Maruichi.Host;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;

/** The lottery coupon and the coupons owned. */
@RunWith(RobolectricTestRunner.class)
public class LotteryTest {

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
	 * Clicks the lottery button and returns the dialog fragment tagged "lottery". It waits first
	 * for the fragment to be added and then for its dialog, because getDialog() stays null until
	 * the dialog is created, and callers read views from that dialog.
	 */
	DialogFragment draw(LotteryCouponActivity lottery) {
		lottery.findViewById(R.id.btn_lottery).performClick();
		Host.waitFor(() -> lottery.getSupportFragmentManager().findFragmentByTag("lottery") != null);
		DialogFragment result = (DialogFragment) lottery.getSupportFragmentManager().findFragmentByTag("lottery");
		Host.waitFor(() -> result.getDialog() != null);
		return result;
	}

	@Test
	public void aMissThenAWin() {
		top = Host.start();
		Host.tap(top.findViewById(R.id.lne_content), "抽選クーポン");
		LotteryCouponActivity lottery = Host.next(top);
		// The first draw against a fresh server misses: the miss view is visible and the miss
		// sound was played through the fragment's soundPool.
		DialogFragment miss = draw(lottery);
		assertEquals(View.VISIBLE, miss.getDialog().findViewById(R.id.lottery_miss).getVisibility());
		assertTrue(shadowOf(((CouponDialogFragment) miss).soundPool).wasResourcePlayed(R.raw.miss));
		miss.getDialog().findViewById(R.id.btn_check).performClick();
		// Waits until the checked dialog is gone, so the next draw() cannot pick up the old
		// fragment by its tag.
		Host.waitFor(() -> lottery.getSupportFragmentManager().findFragmentByTag("lottery") == null);
		// with nothing owned yet, the owned coupons open empty
		lottery.findViewById(R.id.btn_owned_coupon).performClick();
		// The gallery is started for a result, so its intent is taken from the lottery's shadow
		// and the gallery is built by hand with it.
		Intent none = shadowOf(lottery).getNextStartedActivityForResult().intent;
		CouponGalleryActivity empty = Robolectric.buildActivity(CouponGalleryActivity.class, none).setup().get();
		assertEquals(0, ContentsTest.pager(empty.findViewById(R.id.rel_content)).getAdapter().getCount());

		// The second draw wins, and the server's first possession gets "1" in its third field.
		DialogFragment win = draw(lottery);
		assertTrue(Host.texts(win.getDialog().getWindow().getDecorView()).containsAll(java.util.Arrays.asList("ドリンク1杯無料", "お好きなドリンクを1杯どうぞ。")));
		assertEquals("1", server.possessions.get(0)[2]);
		assertNotNull("the won coupon's picture", ((BitmapDrawable) ((ImageView) win.getDialog().findViewById(R.id.lottery_coupon)).getDrawable()).getBitmap());
		assertTrue(shadowOf(((CouponDialogFragment) win).soundPool).wasResourcePlayed(R.raw.get));

		// turning the phone keeps the result shown
		LotteryCouponActivity turned = (LotteryCouponActivity) Host.controller.recreate().get();
		DialogFragment kept = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("lottery");
		assertTrue(kept.getDialog().isShowing());
	}

	@Test
	public void anOwnedCouponThatTheLotteryNoLongerListsKeepsItsPage() {
		// Seeds a possession that the lottery does not list; the gallery must still count one page
		// for it.
		server.possessions.add(new String[] { "M0001", "1", "9", "0" });
		top = Host.start();
		Host.tap(top.findViewById(R.id.lne_content), "抽選クーポン");
		LotteryCouponActivity lottery = Host.next(top);
		draw(lottery).dismiss();
		lottery.findViewById(R.id.btn_owned_coupon).performClick();
		Intent owned = shadowOf(lottery).getNextStartedActivityForResult().intent;
		CouponGalleryActivity gallery = Robolectric.buildActivity(CouponGalleryActivity.class, owned).setup().get();
		assertEquals(1, ContentsTest.pager(gallery.findViewById(R.id.rel_content)).getAdapter().getCount());
	}

	@Test
	public void anOwnedCouponIsUsedOnce() {
		top = Host.start();
		Host.tap(top.findViewById(R.id.lne_content), "抽選クーポン");
		LotteryCouponActivity lottery = Host.next(top);
		// Two draws, a miss and then a win as in aMissThenAWin, leave one owned coupon, so the
		// gallery holds one page.
		draw(lottery).dismiss();
		draw(lottery).dismiss();

		lottery.findViewById(R.id.btn_owned_coupon).performClick();
		Intent owned = shadowOf(lottery).getNextStartedActivityForResult().intent;
		CouponGalleryActivity gallery = Robolectric.buildActivity(CouponGalleryActivity.class, owned).setup().get();
		ViewPager pager = ContentsTest.pager(gallery.findViewById(R.id.rel_content));
		assertEquals(1, pager.getAdapter().getCount());
		gallery.findViewById(R.id.btn_use_coupon).performClick();
		// Confirming the use posts send_sortition_coupon with "e" as "1", sets the possession's
		// fourth field to "1", and the gallery then finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(gallery::isFinishing);
		assertEquals("1", server.lastPost.get("send_sortition_coupon").get("e"));
		assertEquals("1", server.possessions.get(0)[3]);
		// The gallery's result is fed back to the lottery screen by hand, and the lottery screen
		// shows the coupon-used toast in response.
		shadowOf(lottery).receiveResult(owned, android.app.Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		assertEquals(lottery.getString(R.string.lotterycoupon_coupon_used), ShadowToast.getTextOfLatestToast());

		// using it again is refused
		CouponGalleryActivity again = Robolectric.buildActivity(CouponGalleryActivity.class, owned).setup().get();
		again.findViewById(R.id.btn_use_coupon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> again.getString(R.string.lotterycoupon_msg_outof_use)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(View.GONE, again.findViewById(R.id.btn_use_coupon).getVisibility());
	}
}
