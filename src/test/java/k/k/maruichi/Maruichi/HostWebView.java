package k.k.maruichi.Maruichi;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The host's WebView engine for a form post: Robolectric's WebView loads nothing, so this one
 * sends the posted form to the page's server.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

	@Implementation
	protected void postUrl(String url, byte[] postData) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(postData);
		}
		connection.getResponseCode();
		connection.disconnect();
	}
}
