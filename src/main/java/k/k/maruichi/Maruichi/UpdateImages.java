/*
 * update is the single decision point: it calls chkUpd_date and, for any result other than
 * MODE_CURRENT, calls getImage. chkUpd_date_Image feeds update the top image, each top-list image
 * and every item icon. It finds the icons by walking sections recursively and uses each item's cd
 * as the file name.
 */
package k.k.maruichi.Maruichi;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.List;

import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.Sections;
import k.k.maruichi.Maruichi.xmlclass.TopData;

/**
 * 画像をダウンロードして &lt;名前&gt;.png に保存し、その更新日時 (upd_date) を &lt;名前&gt;.upd に覚える。
 * 更新日時が変わらない画像は取り直さない。
 */
public class UpdateImages {

	/** chkUpd_date: 保存済みで最新 */
	public static final int MODE_CURRENT = -2;
	/** chkUpd_date: 保存していない */
	public static final int MODE_NEW = -1;
	/** chkUpd_date: 更新日時が変わった */
	public static final int MODE_UPDATE = 1;

	private Context context;
	private SendServer sender;
	private FileManager fileManager;

	public UpdateImages(Context context, SendServer sender) {
		this.context = context;
		this.sender = sender;
		this.fileManager = new FileManager(context);
	}

	/**
	 * @return MODE_CURRENT (-2) なら保存済みの画像が最新、それ以外は取得が要る
	 */
	public int chkUpd_date(String upd_date, String fileNm) {
		if (!fileManager.fileExists(fileNm + ".png")) {
			return MODE_NEW;
		}
		List<String> saved = fileManager.getStringToText(fileNm + ".upd");
		// A null upd_date compares as "", which is what getImage records for null. So an image
		// saved without a date stays current when requested again without one.
		String current = upd_date == null ? "" : upd_date;
		// A PNG whose .upd file is missing counts as MODE_UPDATE, not MODE_NEW.
		if (saved != null && saved.get(0).equals(current)) {
			return MODE_CURRENT;
		}
		return MODE_UPDATE;
	}

	/**
	 * url の画像を fileNm.png に保存する
	 * @return 保存できたら true
	 */
	public boolean getImage(String modeText, String fileNm, String url, String upd_date, int mode) {
		if (url == null || url.equals("")) {
			return false;
		}
		byte[] png = sender.getBytes(url);
		if (png == null) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(fileNm + ".png"))) {
			out.write(png);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// The date is recorded only after the PNG is written, so a failed download or write keeps
		// the old date and is retried at the next check.
		fileManager.setStringToText(upd_date == null ? "" : upd_date, fileNm + ".upd");
		return true;
	}

	/**
	 * 動画 youtubeId のサムネイルを fileNm.png に保存する
	 */
	public boolean getYoutubeImage(String modeText, String fileNm, String youtubeId, String upd_date, int mode) {
		return getImage(modeText, fileNm, String.format(context.getString(R.string.youtube_thumbnail_url), youtubeId), upd_date, mode);
	}

	/**
	 * トップ画像 (getImageFileName(url).png) と各項目のアイコン (&lt;cd&gt;.png) を最新にする
	 */
	public void chkUpd_date_Image(Items root) {
		update(fileManager.getImageFileName(root.getImg_top_url()), root.getImg_top_url(), root.getUpd_date());
		if (root.getTop_list() != null && root.getTop_list().getTop_data() != null) {
			for (TopData data : root.getTop_list().getTop_data()) {
				// Top-list images pass null as upd_date, so once one is saved, its "" date matches
				// and it is not fetched again.
				update(fileManager.getImageFileName(data.getImg_top_url()), data.getImg_top_url(), null);
			}
		}
		updateIcons(root.getSections());
	}

	private void updateIcons(List<Sections> sections) {
		if (sections == null) {
			return;
		}
		for (Sections section : sections) {
			if (section == null || section.getItems() == null) {
				continue;
			}
			for (Items item : section.getItems()) {
				if (item != null && item.getCd() != null) {
					update(item.getCd(), item.getItem_icon_url(), item.getUpd_date());
					// Recursing into each item's own sections refreshes icons at every depth of
					// the tree.
					updateIcons(item.getSections());
				}
			}
		}
	}

	/**
	 * 保存済みの fileNm.png が upd_date のものでなければ url から取り直す
	 */
	public void update(String fileNm, String url, String upd_date) {
		int mode = chkUpd_date(upd_date, fileNm);
		if (mode != MODE_CURRENT) {
			getImage(String.valueOf(mode), fileNm, url, upd_date, mode);
		}
	}
}
