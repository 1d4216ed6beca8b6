/*
 * Shows a member card as a rounded popup with no title bar, coloured from an Items record and
 * filled with the member's code, name or ID, point balance, membership type, a stored background
 * image and a QR code of the introduction code. The caller fills the public fields before showing
 * it. onCreateDialog builds a bare, transparent window from the card layout, and onStart looks up
 * that layout's views and fills them each time the dialog starts. item must be set and its colours
 * must be strings Color.parseColor accepts, because nearly every view takes its colour from it.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MemberType;
import k.k.maruichi.Maruichi.xmlclass.Members;

public class MemberCardDialogFragment extends DialogFragment {
	/**
	 * Must be set before the dialog starts, because onStart passes it to FileManager for the
	 * display size and for loading the background image.
	 */
	public Context context              = null;
	public Items item                   = null;
	public Members member               = null;
	public MemberType member_type       = null;
	/**
	 * When true, the code line shows only its label, and the large name line shows the member code
	 * at size 45 instead of the name, with the ID line removed.
	 */
	public boolean isNoMailMode         = false;
	/**
	 * The background image is read from storage only when this flag is true and fileNm is
	 * non-empty.
	 */
	public boolean httpFlg              = false;		                    // 画像取得フラグ
	public String fileNm                = "";

	private FileManager filemanager     = null;

	// タイトルなし・透明背景のダイアログを生成する
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // The public fields are kept when the activity is recreated, e.g. on rotation.
	    setRetainInstance(true);
	    final Dialog dialog = new Dialog(getActivity());
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // Neither back nor an outside touch closes the card; the close label's dismiss() is the
	    // only exit here. The fragment's own flag is set too, because it is applied to the dialog
	    // when shown.
	    dialog.setCanceledOnTouchOutside(false);
	    setCancelable(false);
	    dialog.setCancelable(false);

	    dialog.setContentView(R.layout.dialog_memebr_card);
	    dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT )); // 黒っぽい背景をここで消す！
	    dialog.getWindow().setLayout( WindowManager.LayoutParams.WRAP_CONTENT , WindowManager.LayoutParams.WRAP_CONTENT ) ;

	    return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// オブジェクト
		TextView title     				= (TextView)getDialog().findViewById(R.id.title);
		TextView member_cd   			= (TextView)getDialog().findViewById(R.id.member_cd);
		TextView member_name    		= (TextView)getDialog().findViewById(R.id.member_name);
		TextView member_id    			= (TextView)getDialog().findViewById(R.id.member_id);
		LinearLayout back_image	    	= (LinearLayout)getDialog().findViewById(R.id.back_image);
		TextView member_point   		= (TextView)getDialog().findViewById(R.id.member_point);
		TextView member_type   			= (TextView)getDialog().findViewById(R.id.member_type);
		TextView introducer_cd        	= (TextView)getDialog().findViewById(R.id.introducer_cd);
		ImageView qr_code   			= (ImageView)getDialog().findViewById(R.id.qr_code);
		TextView close    				= (TextView)getDialog().findViewById(R.id.close);

		// 角丸背景
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(8);
		// The card root is filled with title_bg_color. The same drawable is reused below for the
		// title bar and the background image panel, so all three share one colour.
		gradientDrawable.setColor(Color.parseColor(item.getTitle_bg_color()));
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout root				 =(RelativeLayout)getDialog().findViewById(R.id.dialog_memebr_card_root);
		root.setLayoutParams(layoutParams);
		root.setBackgroundDrawable(gradientDrawable);

		// タイトルバー
		filemanager = new FileManager(context);
		double display_height = filemanager.getDisplayHeight();
		// The title bar is 7% of the display height, so a 1920 px tall display gives (int) 134.4 =
		// 134 px.
		int btn_height = (int) (display_height * 0.07);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btn_height);
		LinearLayout titleBar =(LinearLayout)getDialog().findViewById(R.id.title_bar);
		titleBar.setLayoutParams(lp1);
        titleBar.setBackgroundDrawable(gradientDrawable);

		// 角丸背景
		GradientDrawable gradientDrawable2 = new GradientDrawable();
		gradientDrawable2.setCornerRadius(8);
		// The contents panel uses title_color as its fill, while member text is drawn in
		// title_bg_color, so the two colours swap roles between the frame and the body.
		gradientDrawable2.setColor(Color.parseColor(item.getTitle_color()));
		LinearLayout contents =(LinearLayout)getDialog().findViewById(R.id.contents);
		contents.setBackgroundDrawable(gradientDrawable2);

        // タイトル
        title.setText(getText(R.string.member_card_name));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(Color.parseColor(item.getTitle_color()));

        // 会員番号
        if (this.member != null && this.member.getCd() != null) {
	        // In no-mail mode the number is left off here, because the large name line below shows
	        // it instead.
	        if (!isNoMailMode) {
	        	member_cd.setText(getText(R.string.member_cd) + "." + this.member.getCd());
		    } else {
		    	member_cd.setText(getText(R.string.member_cd));
		    }
        }
        member_cd.setTextColor(Color.parseColor(item.getTitle_bg_color()));

        // 会員名（取得できなければ会員ID）
        if (this.member == null || this.member.getName() == null || this.member.getName().equals("")) {
        	member_name.setText(this.member == null ? "" : this.member.getId());
        	member_name.setTextColor(Color.parseColor(item.getTitle_bg_color()));
        	member_id.setVisibility(View.INVISIBLE);
        } else {
	        member_name.setText(this.member.getName());
	        member_name.setTextColor(Color.parseColor(item.getTitle_bg_color()));
	        member_id.setText("(ID: " + this.member.getId() + ")");
	        member_id.setTextColor(Color.parseColor(item.getTitle_bg_color()));
        }
	    // This block runs after the name block and overrides it. GONE, unlike INVISIBLE above,
	    // collapses the ID line's space.
	    if (isNoMailMode) {
        	member_name.setText(this.member == null ? "" : this.member.getCd());
        	member_name.setTextColor(Color.parseColor(item.getTitle_bg_color()));
        	member_name.setTextSize(45);
        	member_id.setVisibility(View.GONE);
        }

        // 背景画像
		int width = (int) Math.floor(filemanager.getDisplayWidth() / 2.0);
		int width_2 = (int) Math.floor(filemanager.getDisplayWidth() * 0.7);
		if (filemanager.getDisplayWidth() < 800) width = width_2;
		int width_3 = (int) Math.floor(width / 2.0);
		int height = width_3;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(10,10,10,10);
        back_image.setLayoutParams(lp);
        back_image.setBackgroundDrawable(gradientDrawable);
        back_image.setGravity(Gravity.CENTER);

        Bitmap backImageBmp = null;
        if (httpFlg && fileNm != null && !fileNm.equals("")) {
        	backImageBmp = filemanager.getBitmapToPng(fileNm);
        }
        // If no bitmap was read, the panel keeps the shared rounded background.
        if (backImageBmp != null) {
        	Drawable backImageDrawable = new BitmapDrawable(getResources(), backImageBmp);
        	back_image.setBackgroundDrawable(backImageDrawable);
        }

        // 所有ポイント
        if (this.member != null && this.member.getPoint() != null) {
        	member_point.setText(this.member.getPoint() + "pt");
        }
        // Point text is black when a type name is shown, otherwise title_color.
        if (this.member_type == null || this.member_type.getType_name() == null || this.member_type.getType_name().equals("")) {
        	member_point.setTextColor(Color.parseColor(item.getTitle_color()));
        } else {
        	member_point.setTextColor(Color.parseColor("#000000"));
        }

        // 会員種類名
        if (this.member_type == null || this.member_type.getType_name() == null || this.member_type.getType_name().equals("")) {
        	member_type.setVisibility(View.GONE);
        } else {
	        member_type.setText(this.member_type.getType_name());
	        member_type.setTextColor(Color.parseColor(item.getTitle_bg_color()));
        }

        // 紹介コード・紹介コードQRコード
        if (this.member == null || this.member.getIntroduction_cd() == null || this.member.getIntroduction_cd().equals("")) {
        } else {
			introducer_cd.setText(getText(R.string.member_introduction_cd) + this.member.getIntroduction_cd());
			introducer_cd.setTextColor(Color.parseColor(item.getTitle_bg_color()));
			try {
				int qrWidth = (int) Math.floor(width_3);
				int qrHeight = (int) Math.floor(width_3);
				Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				// The margin hint sets the quiet zone to 2 modules, so the code takes more of the
				// square than with the library's default border.
				hints.put(EncodeHintType.MARGIN, 2);
				QRCodeWriter writer = new QRCodeWriter();
				BitMatrix bm = writer.encode(this.member.getIntroduction_cd(), BarcodeFormat.QR_CODE, qrWidth, qrHeight, hints);
	            // Each matrix cell is copied as one black or white ARGB pixel into a row-major
	            // array, with index y * w + x, and the array is then written to the bitmap in one
	            // call.
	            Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
	            int w = bm.getWidth();
	            int h = bm.getHeight();
	            int[] pixels = new int[w * h];
	            for (int y = 0; y < h; y++) {
                    int offset = y * w;
                    for (int x = 0; x < w; x++) {
                        pixels[offset + x] = bm.get(x, y) ?	Color.BLACK : Color.WHITE;
                    }
                }
	            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	            qr_code.setImageBitmap(bitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
        }

        // 閉じる
	    close.setTextColor(Color.parseColor(item.getTitle_color()));
		// Back and outside touches are disabled, so this label is the only way to close the card.
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
