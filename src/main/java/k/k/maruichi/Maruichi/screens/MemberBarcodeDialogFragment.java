/*
 * Shows a member number as a CODE 128 barcode, with the number printed below it, in a titleless
 * white dialog built in code. Callers set context and barcodeNumber before show. createBarcode
 * turns the number into a bitmap, pixel by pixel, from the ZXing bit matrix, asking for 600 by
 * 200.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/**
 * 会員カード番号のバーコード (CODE 128) と番号を表示する。呼ぶ側が context と barcodeNumber を設定する
 */
public class MemberBarcodeDialogFragment extends DialogFragment {
	/**
	 * onCreateDialog builds the dialog and every view from this, so it must be set before show.
	 */
	public Context context = null;
	public String barcodeNumber = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(20, 20, 20, 20);

		ImageView barcode = new ImageView(context);
		// A number the writer rejects gives a null bitmap, leaving the image empty while the text
		// still shows.
		barcode.setImageBitmap(createBarcode(barcodeNumber, 600, 200));
		layout.addView(barcode);

		TextView number = new TextView(context);
		number.setText(barcodeNumber);
		number.setTextColor(Color.BLACK);
		number.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(number);

		dialog.setContentView(layout);
		return dialog;
	}

	/**
	 * 番号を CODE 128 のバーコード画像にする (書けなければ null)
	 */
	static Bitmap createBarcode(String number, int width, int height) {
		try {
			// The loops below use the matrix's own width and height rather than the requested
			// ones.
			BitMatrix bm = new Code128Writer().encode(number, BarcodeFormat.CODE_128, width, height);
			int w = bm.getWidth();
			int h = bm.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Row-major order: with w = 600, the pixel at x 5, y 2 lands at index 2 * 600
					// + 5 = 1205.
					pixels[y * w + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
