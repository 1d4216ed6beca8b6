package k.k.maruichi.Maruichi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import appserver.AppServer;

/**
 * The start example (not a test): starts the app server stand-in, launches SplashActivity as the
 * launcher would, prints what the opened screen shows and saves a picture of it to
 * target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppServer server = AppServer.start();
		try {
			Activity top = Host.start();
			View screen = top.getWindow().getDecorView();
			System.out.println("Screen: " + top.getClass().getSimpleName());
			for (String text : Host.texts(screen)) {
				System.out.println("  " + text);
			}
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: target/start.png");
		} finally {
			server.stop();
		}
	}
}
