/*
 * Robolectric tests of the app's data layer against a local AppServer. They cover fetching the
 * access point and the XML document, the offline copy that getXml leaves, image caching keyed by
 * date, member storage, plain text files, and the popup setting kept by DBHelper. setUp hands the
 * application to XmlManager's static field and starts a fresh server for each test, which tearDown
 * stops.
 */
package k.k.maruichi.Maruichi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import appserver.AppServer;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.Members;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	Application app;
	AppServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Assigned before any XmlManager is built in the tests.
		XmlManager.activity = app;
		server = AppServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void serverDocumentParsesAndIsKeptOffline() throws Exception {
		// The access point is fetched with the same identity and stored in TopActivity's static
		// field before the document request is made.
		TopActivity.accessPoint = new SendServer(app, app.getString(R.string.get_url), identity()).getAccessPoint();
		MyMakeApp doc = new SendServer(app, app.getString(R.string.xml_url), identity()).getXml();

		assertNull(doc.getMember().getCd());
		Items items = doc.getItems();
		assertEquals("1", items.getMenu_type());
		assertEquals(2, items.getTop_list().size());
		// every item type 1 to 18 is there, the folder's child through getSpecifiedItems
		for (int type = 1; type <= 18; type++) {
			assertNotNull("type " + type, doc.getItems().getSections().get(0).getItemsByType(String.valueOf(type)));
		}
		assertEquals("ランチ", doc.getSpecifiedItems("111").getName());
		// Follows the chain from item to sub point to its nested map_detail, checking that nested
		// elements are bound.
		assertEquals("131", doc.getSpecifiedItems("113").getItem_map_sub().getMapSubs().get(0).getMap_detail().getCd());
		assertEquals(2, doc.getSpecifiedItems("107").getCoupons().size());
		assertEquals(3, doc.getSpecifiedItems("106").getGalleries().size());
		assertEquals(2, doc.getSpecifiedItems("116").getYoutube().size());
		assertEquals(1, doc.getGeofencing_list().size());
		assertEquals("01012345", doc.getBluetus_params().getBluetus_device_id());

		// getXml kept the offline copy
		MyMakeApp offline = new XmlManager("mymakeapp").deserializeMyMakeApp();
		assertEquals("ディナー", offline.getSpecifiedItems("112").getName());
		assertEquals("G1", offline.getGeofencing_list().getGeofencing_data().get(0).getGeo_key());
	}

	/**
	 * Builds the form posted with each request from two string resources; changing b makes the
	 * server refuse, as wrongIdentityIsRefused shows.
	 */
	HashMap<String, String> identity() {
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", app.getString(R.string.a));
		post.put("b", app.getString(R.string.b));
		return post;
	}

	@Test
	public void wrongIdentityIsRefused() {
		HashMap<String, String> post = identity();
		post.put("b", "wrong");
		assertNull(new SendServer(app, app.getString(R.string.get_url), post).getAccessPoint());
	}

	@Test
	public void imagesAreFetchedOnceWhileTheirDateStands() {
		UpdateImages images = new UpdateImages(app, new SendServer());
		String url = "http://localhost:18080/img/shop.png";
		// With no stored image, chkUpd_date reports MODE_NEW. After getImage saves the image, the
		// same date gives MODE_CURRENT and a different date gives MODE_UPDATE.
		assertEquals(UpdateImages.MODE_NEW, images.chkUpd_date("2026-12-01", "shop"));
		assertTrue(images.getImage("-1", "shop", url, "2026-12-01", UpdateImages.MODE_NEW));
		assertNotNull(new FileManager(app).getBitmapToPng("shop"));
		assertEquals(UpdateImages.MODE_CURRENT, images.chkUpd_date("2026-12-01", "shop"));
		assertEquals(UpdateImages.MODE_UPDATE, images.chkUpd_date("2026-12-02", "shop"));
	}

	@Test
	public void membersAndMemberCdAreKept() throws Exception {
		// When nothing has been saved yet, the result is null, not an empty Members.
		assertNull(new XmlManager("Members").deserializeMembers());
		Members member = new Members();
		member.setCd("M0007");
		member.setName("丸一 太郎");
		new XmlManager("Members").serializeMembers(member);
		// setCtxt writes the member's cd as text, which is read back below through FileManager
		// under the name held in R.string.c.
		new XmlManager("c.txt").setCtxt(member);

		Members read = new XmlManager("Members").deserializeMembers();
		assertEquals("M0007", read.getCd());
		assertEquals("丸一 太郎", read.getName());
		assertEquals("M0007", new FileManager(app).getStringToText(app.getString(R.string.c)).get(0));
	}

	@Test
	public void textFilesRoundTripAndOverwrite() {
		FileManager files = new FileManager(app);
		assertNull(files.getStringToText("geo_is_use"));
		files.setStringToText("OK", "geo_is_use");
		// The second write replaces the file rather than appending, so the first line is NG.
		files.setStringToText("NG", "geo_is_use");
		assertEquals("NG", files.getStringToText("geo_is_use").get(0));
		// After the delete, reading returns null, just as for a file that was never written.
		files.fileDelete("geo_is_use");
		assertNull(files.getStringToText("geo_is_use"));
	}

	@Test
	public void popupSettingIsKeptAcrossInstances() {
		DBHelper helper = new DBHelper(app);
		// nothing stored: one row whose popup is the literal "" (TopActivity compares it with ==)
		assertSame("", helper.selectPopup("1").get(0).get("popup"));
		HashMap<String, String> register = new HashMap<String, String>();
		register.put("id", "1");
		register.put("flg", "0");
		// insertPopup takes id and flg, and flg comes back from selectPopup under the popup key.
		helper.insertPopup(register);
		// Closing and reopening a helper shows that the value outlives one instance.
		helper.close();

		helper = new DBHelper(app);
		assertEquals("0", helper.selectPopup("1").get(0).get("popup"));
		register.put("flg", "1");
		// updatePopup with the same id changes what selectPopup returns first.
		helper.updatePopup(register);
		assertEquals("1", new DBHelper(app).selectPopup("1").get(0).get("popup"));
	}
}
