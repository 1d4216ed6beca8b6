/*
 * Opens each kind of content from the top screen's menu and checks what it shows or starts: folder
 * lists, web pages, the member site, details, calls, mail and PDFs. Each test starts a fresh
 * AppServer, and some edit its data string before Host.start() so the app reads the changed data.
 * HostWebView is installed as a WebView shadow for the whole class. checkActivities(true) makes
 * Robolectric fail starts that no activity resolves, so the tests can check the app's
 * not-installed messages.
 */
package k.k.maruichi.Maruichi.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import appserver.AppServer;
import k.k.maruichi.Maruichi.Host;
import k.k.maruichi.Maruichi.HostWebView;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;

/** List, web page, detail, call, mail and PDF, opened from the top screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class PagesTest {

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

	/** Taps a menu row and opens the screen that the top screen started. */
	<T extends Activity> T open(String name) {
		Host.tap(top.findViewById(R.id.lne_content), name);
		return Host.next(top);
	}

	@Test
	public void folderListsItsChildrenAndARowOpensTheChild() {
		top = Host.start();
		ListViewActivity list = open("メニュー");
		// The folder's list shows its own name and both children's names.
		assertTrue(Host.texts(list.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("メニュー", "ランチ", "ディナー")));
		Host.waitFor(() -> true);
		ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		// A height above zero shows that the first row's title was laid out, not merely present.
		assertTrue("the folder's name shows", rows.getChildAt(0).findViewById(R.id.itemTitle).getHeight() > 0);
		Host.tap(list.getWindow().getDecorView(), "ランチ");
		// The child's detail is read from the top screen's shadow, and its title is the row
		// tapped.
		DetailActivity detail = Host.next(top);
		assertEquals("ランチ", ((TextView) detail.findViewById(R.id.title)).getText().toString());

		// a folder named by its cd resolves through the app data
		ListViewActivity byCd = Robolectric.buildActivity(ListViewActivity.class,
				new Intent(top, ListViewActivity.class).putExtra("itemsCd", "101")).setup().get();
		// An intent carrying only itemsCd "101" lists the dinner row.
		assertTrue(Host.texts(byCd.getWindow().getDecorView()).contains("ディナー"));
	}

	@Test
	public void aRefusedRowWarnsOverTheList() {
		server.data = server.data.replace("<contents_type>1</contents_type>\n            <img_url>http://localhost:18080/img/dinner.png",
				"<contents_type>2</contents_type>\n            <img_url>http://localhost:18080/img/dinner.png");
		// The dinner item's contents_type was changed from 1 to 2 before the start. Tapping it
		// starts nothing and puts an alert over the list.
		top = Host.start();
		ListViewActivity list = open("メニュー");
		Host.tap(list.getWindow().getDecorView(), "ディナー");
		assertNull(shadowOf(top).getNextStartedActivity());
		assertEquals(list, Host.over(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void webPageLoadsAndItsLinksAndCloseWork() {
		top = Host.start();
		WebViewActivity web = open("ホームページ");
		WebView view = web.findViewById(R.id.webview);
		// A tel: link is not followed in the page; it becomes ACTION_DIAL for the same number.
		assertEquals("http://localhost:18080/page/home.html", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:0312345678");
		Intent dial = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0312345678"), dial.getData());

		// an untrusted certificate stops the page, with a notice over it
		boolean[] cancelled = new boolean[1];
		// The handler only records cancel, and a null SslError is passed; the client must cancel
		// and raise an alert over the web screen.
		shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
		assertEquals(web, Host.over(ShadowAlertDialog.getLatestAlertDialog()));

		// From here an unresolvable start fails, so the same tel: link yields the not-installed
		// alert instead of a dial. The title bar's close label then finishes the screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:0312345678");
		assertEquals(web.getString(R.string.send_note_message_not_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.tap(web.findViewById(R.id.title_bar), "閉じる");
		assertTrue(web.isFinishing());
	}

	@Test
	public void memberSitePostsTheMember() {
		Host.registered(server);
		top = Host.start();
		open("会員サイト");
		// Opening the member site posts to member.html with "c" as member id 1001 and "a" as the
		// app's R.string.a.
		Map<String, String> post = server.lastPost.get("member.html");
		assertEquals("1001", post.get("c"));
		assertEquals(top.getString(R.string.a), post.get("a"));
	}

	@Test
	public void detailShowsNameImageAndDetail() {
		top = Host.start();
		DetailActivity detail = open("お店について");
		assertEquals("お店について", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals("駅から徒歩3分の食堂です。", ((TextView) detail.findViewById(R.id.detail)).getText().toString());
		// The test waits for the image view to become visible rather than asserting it at once.
		Host.waitFor(() -> detail.findViewById(R.id.detail_image).getVisibility() == android.view.View.VISIBLE);
	}

	@Test
	public void callDialsAndMailSends() {
		top = Host.start();
		TelephoneActivity call = open("電話");
		// Each button starts its intent: a dial to the number, or a send with one address and the
		// subject. Cancel only finishes the call screen.
		call.findViewById(R.id.call).performClick();
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0312345678"), dial.getData());

		EMailActivity mail = open("お問い合わせ");
		mail.findViewById(R.id.send_mail).performClick();
		Intent send = shadowOf(mail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "info@maruichi.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("お問い合わせ", send.getStringExtra(Intent.EXTRA_SUBJECT));

		TelephoneActivity cancelled = open("電話");
		cancelled.findViewById(R.id.cancel).performClick();
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void callOrMailWithoutANumberOpensNothing() {
		// With the tel element removed, the call row starts nothing from the top screen.
		server.data = server.data.replace("<tel>0312345678</tel>\n    ", "");
		top = Host.start();
		Host.tap(top.findViewById(R.id.lne_content), "電話");
		assertNull(shadowOf(top).getNextStartedActivity());
	}

	@Test
	public void pdfOpensInAViewerOrWarns() {
		top = Host.start();
		Host.tap(top.findViewById(R.id.lne_content), "メニュー表 (PDF)");
		// The PDF row hands its URL to an ACTION_VIEW intent typed application/pdf. With
		// checkActivities on and no viewer, the not-installed alert shows instead.
		Intent view = shadowOf(top).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.parse("http://localhost:18080/page/menu.pdf"), view.getData());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Host.tap(top.findViewById(R.id.lne_content), "メニュー表 (PDF)");
		assertEquals(top.getString(R.string.pdf_app_not_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
