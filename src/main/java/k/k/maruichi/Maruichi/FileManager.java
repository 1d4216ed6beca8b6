/*
 * Wraps one Context for file and display helpers. Every file name is resolved under getFilesDir.
 * Text is read and written as UTF-8. Read and write failures print a stack trace instead of
 * throwing. It also scales image sizes, converts dp to pixels, checks connectivity and builds
 * gradient backgrounds.
 */
package k.k.maruichi.Maruichi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * アプリのファイル領域 (filesDir) のテキスト、PNG と、画面サイズの補助
 */
public class FileManager {

	private Context context;

	public FileManager(Context context) {
		this.context = context;
	}

	private File file(String fileName) {
		return new File(context.getFilesDir(), fileName);
	}

	public boolean fileExists(String fileName) {
		return file(fileName).exists();
	}

	/**
	 * テキストファイルを行ごとに読む。ファイルがなければ null、空のファイルは "" の 1 行。
	 */
	public ArrayList<String> getStringToText(String fileName) {
		if (!fileExists(fileName)) {
			return null;
		}
		ArrayList<String> lines = new ArrayList<String>();
		// try-with-resources closes the reader even when reading fails; any lines read before the
		// failure are kept.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file(fileName)), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An existing empty file gives one empty line, so callers may call get(0) whenever the
		// result is not null.
		if (lines.isEmpty()) {
			lines.add("");
		}
		return lines;
	}

	/**
	 * テキストファイルを書く (上書き)
	 */
	public void setStringToText(String text, String fileName) {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(fileName)), "UTF-8")) {
			// A null text writes an empty file. FileOutputStream truncates any earlier content
			// first.
			writer.write(text == null ? "" : text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean fileDelete(String fileName) {
		return file(fileName).delete();
	}

	/**
	 * &lt;name&gt;.png を読む。なければ null
	 */
	public Bitmap getBitmapToPng(String name) {
		if (!fileExists(name + ".png")) {
			return null;
		}
		return BitmapFactory.decodeFile(file(name + ".png").getPath());
	}

	public void setBitmapToPng(Bitmap bitmap, String name) {
		try (FileOutputStream out = new FileOutputStream(file(name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * URL から保存用の画像名 (拡張子なし) を作る。URL がなければ ""
	 */
	public String getImageFileName(String url) {
		if (url == null) {
			return "";
		}
		return url.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[^0-9A-Za-z_.-]", "_");
	}

	/**
	 * 保存した PNG の {幅, 高さ}
	 */
	public int[] getBitmapResourceSize(String name) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding only the bounds reads the image size without allocating its pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file(name + ".png").getPath(), options);
		return new int[] { options.outWidth, options.outHeight };
	}

	public int getDisplayWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 縦横比を保った、幅 width のときの高さ (画像がなければ width)
	 */
	public int getImageHeight(Bitmap bitmap, int width) {
		if (bitmap == null || bitmap.getWidth() == 0) {
			return width;
		}
		// Multiplying before dividing keeps integer precision: width 300 for a 400x200 image gives
		// 300*200/400 = 150. The zero check avoids dividing by zero.
		return width * bitmap.getHeight() / bitmap.getWidth();
	}

	/**
	 * 縦横比を保った、高さ height のときの幅 (画像がなければ height)
	 */
	public int getImageWidth(Bitmap bitmap, int height) {
		if (bitmap == null || bitmap.getHeight() == 0) {
			return height;
		}
		return height * bitmap.getWidth() / bitmap.getHeight();
	}

	/**
	 * dp を px に
	 */
	public int getPixel(int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5,
		// not 4.
		return (int) (dp * metrics.density + 0.5f);
	}

	public String removeCR(String text) {
		return text == null ? null : text.replace("\r", "");
	}

	public boolean isConnect() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no active network; both give false.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 背景を baseColor のグラデーションにする。上端は value だけ明るく、area (%) の位置から baseColor。
	 * kind 0 はバー (角なし)、それ以外はボタン (角の半径 radius dp)。
	 */
	public void setGradation(int kind, View view, int radius, String baseColor, int area, int value) {
		// Color.parseColor throws IllegalArgumentException unless baseColor is a form it accepts,
		// such as "#RRGGBB".
		int base = Color.parseColor(baseColor);
		// Each channel is raised by value and capped at 255, so "#336699" with value 40 gives (91,
		// 142, 193).
		int light = Color.rgb(Math.min(255, Color.red(base) + value), Math.min(255, Color.green(base) + value),
				Math.min(255, Color.blue(base) + value));
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { light, base, base });
		// The middle color sits area percent down. With area 30, the view fades from light to base
		// over its top 30% and stays base below that. getPixel converts the radius from dp.
		drawable.setGradientCenter(0.5f, area / 100f);
		if (kind != 0) {
			drawable.setCornerRadius(getPixel(radius));
		}
		view.setBackground(drawable);
	}
}
