/*
 * post builds the request body from the post map and returns the reply text. getGenericXml maps
 * that text onto MyMakeApp, getAccessPoint and getXml build on it, and getGeofenceResult flattens
 * it into a map instead. TopActivity.accessPoint is process-wide state: knowAccessPoint fills it,
 * and absolute reads it for every relative url.
 */
package k.k.maruichi.Maruichi;

import android.content.Context;
import android.util.Xml;

import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

/**
 * サーバー通信。フォームを POST して、返る &lt;mymakeapp&gt; を読む。
 * url が http で始まらなければ、アクセスポイント (TopActivity.accessPoint) からの相対パス。
 * 失敗したときは null (getGeofenceResult は空のマップ)。ワーカースレッドから呼ぶこと。
 */
public class SendServer {

	private Context context;
	private String url;
	private HashMap<String, String> post;

	public SendServer() {
	}

	public SendServer(Context context, String url, HashMap<String, String> post) {
		this.context = context;
		this.url = url;
		this.post = post;
	}

	/**
	 * アクセスポイントが未取得なら get_url から取得する (相対パスへ送る前に)。"d" はアプリの
	 * 初開始のときだけ "a" (その直後に app_started を作る)
	 */
	public static void knowAccessPoint(Context context) {
		// Once a non-empty access point is cached, later calls return at once. A failed fetch
		// leaves it null, so the next call asks again.
		if (TopActivity.accessPoint != null && !TopActivity.accessPoint.equals("")) {
			return;
		}
		FileManager fm = new FileManager(context);
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("a", context.getString(R.string.a));
		post.put("b", context.getString(R.string.b));
		ArrayList<String> cd = fm.getStringToText(context.getString(R.string.c));
		if (cd != null) {
			post.put("c", cd.get(0));
		}
		String flg = "";
		// app_started is written before the request is sent, so d is "a" only on the first call,
		// even if that request fails.
		if (!fm.fileExists(context.getString(R.string.app_started))) {
			fm.setStringToText("started", context.getString(R.string.app_started));
			flg = "a";
		}
		post.put("d", flg);
		ArrayList<String> ident = fm.getStringToText(context.getString(R.string.geo_member_code));
		post.put("e", ident == null ? "" : ident.get(0));
		post.put("f", "1");
		TopActivity.accessPoint = new SendServer(context, context.getString(R.string.get_url), post).getAccessPoint();
	}

	private static String absolute(String url) {
		return url.startsWith("http") ? url : TopActivity.accessPoint + url;
	}

	/**
	 * POST して本文を返す。HTTP 200 以外や通信の失敗は null
	 */
	private String post() {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			// Joins key=value pairs with &, URL-encoding both sides in UTF-8 and sending null
			// values as empty; {a: "x y"} becomes "a=x+y". HashMap iteration fixes no order for
			// the pairs.
			for (Map.Entry<String, String> entry : post.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(absolute(url)).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body is written and its stream closed before getResponseCode sends the request
			// and waits for the reply.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			// Any status other than 200, other 2xx codes included, gives null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(read(connection.getInputStream()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/**
	 * GET した本文。失敗すれば null
	 */
	public byte[] getBytes(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(absolute(url)).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return read(connection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public MyMakeApp getGenericXml() {
		String xml = post();
		if (xml == null) {
			return null;
		}
		try {
			// The false flag selects non-strict reading, so elements and attributes that MyMakeApp
			// does not map are skipped instead of failing the parse.
			return new Persister().read(MyMakeApp.class, xml, false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * アクセスポイント (url 要素)
	 */
	public String getAccessPoint() {
		MyMakeApp access = getGenericXml();
		return access == null ? null : access.getUrl();
	}

	/**
	 * アプリのデータ。取得できたものはオフライン用に XmlManager "mymakeapp" へ保存する。
	 */
	public MyMakeApp getXml() {
		MyMakeApp mymakeapp = getGenericXml();
		// Only a reply carrying items is cached, so a reply without items leaves any earlier
		// cached copy in place. A failed cache write is printed, and the reply is still returned.
		if (mymakeapp != null && mymakeapp.getItems() != null) {
			try {
				new XmlManager("mymakeapp").serializeMyMakeApp(mymakeapp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mymakeapp;
	}

	/**
	 * ジオフェンス通知の結果 (result, msg, geo_index, color, is_notification)。失敗すれば空。
	 */
	public HashMap<String, String> getGeofenceResult() {
		HashMap<String, String> result = new HashMap<String, String>();
		String xml = post();
		if (xml == null) {
			return result;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String name = null;
			// Collects the text of depth-2 elements, the root's direct children, keyed by element
			// name. <r><result>1</result><msg>ok</msg></r> gives {result=1, msg=ok}. Clearing name
			// at each end tag skips text that follows a closing tag, and a repeated name keeps its
			// last value.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
				} else if (event == XmlPullParser.TEXT && name != null && parser.getDepth() == 2) {
					result.put(name, parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					name = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A parse error discards everything collected, so callers get either the whole map or
			// an empty one.
			result.clear();
		}
		return result;
	}

	/**
	 * url のファイルを path に保存する
	 */
	public boolean getPDFFile(String url, String path) {
		byte[] pdf = getBytes(url);
		if (pdf == null) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(pdf);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
