/*
 * Shows one item's title, detail text and image in the item's colors. When chkUpd_date reports the
 * saved PNG current, the image is shown at once. Otherwise, run downloads it on a background
 * thread if a network is available, then posts back to show whatever PNG is saved, old or new.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.SendServer;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.UpdateImages;
import k.k.maruichi.Maruichi.xmlclass.Items;

/**
 * 詳細画面。"items" の項目、または "itemsCd" のコードの項目の名前、画像、詳細を表示する
 */
public class DetailActivity extends Activity implements Runnable {

	private Items item;
	private FileManager fileManager;
	private UpdateImages ui;
	private String fileNm;
	private int mode;
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		item = (Items) getIntent().getSerializableExtra("items");
		if (item == null) {
			// Falls back to looking the code up in TopActivity.mymakeapp, which must already be
			// loaded.
			item = TopActivity.mymakeapp.getSpecifiedItems(getIntent().getStringExtra("itemsCd"));
		}
		fileManager = new FileManager(this);
		ui = new UpdateImages(this, new SendServer());

		// タイトルバー
		LinearLayout titleBar = (LinearLayout) findViewById(R.id.title_bar);
		// Color.parseColor throws on malformed color strings, so the item's color fields must be
		// valid.
		titleBar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(item.getName());
		title.setTextColor(Color.parseColor(item.getTitle_color()));

		// 詳細
		findViewById(R.id.wrap).setBackgroundColor(Color.parseColor(item.getBg_color()));
		TextView detail = (TextView) findViewById(R.id.detail);
		detail.setText(fileManager.removeCR(item.getDetail()));
		detail.setTextColor(Color.parseColor(item.getColor()));

		// 画像 (更新日時が変わっていなければ保存済みの画像)
		if (item.getImg_url() != null && !item.getImg_url().equals("")) {
			fileNm = fileManager.getImageFileName(item.getImg_url());
			mode = ui.chkUpd_date(item.getUpd_date(), fileNm);
			// -2 is UpdateImages.MODE_CURRENT.
			if (mode != -2) {
				new Thread(this).start();
			} else {
				setImageView();
			}
		}
	}

	@Override
	public void run() {
		if (fileManager.isConnect()) {
			// Without a network the download is skipped, but any saved image is still shown. When
			// none exists, getBitmapToPng returns null and the view stays empty.
			ui.getImage(String.valueOf(mode), fileNm, item.getImg_url(), item.getUpd_date(), mode);
		}
		// Views may only be changed on the main thread, so the result goes through the Handler
		// created with the activity.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setImageView();
			}
		});
	}

	private void setImageView() {
		ImageView image = (ImageView) findViewById(R.id.detail_image);
		image.setImageBitmap(fileManager.getBitmapToPng(fileNm));
		image.setVisibility(View.VISIBLE);
	}
}
