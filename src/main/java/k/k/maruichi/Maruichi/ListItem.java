/*
 * Holds one list row whose fields are set once in the constructor and only read back through
 * getters. Colors and the row type are kept as strings, and tag is any object carried with the
 * row.
 */
package k.k.maruichi.Maruichi;

/**
 * リストの 1 行 (ListViewAdapter が表示する)
 */
public class ListItem {

	private String listItemType;
	private String bgColor;
	private String textColor;
	private String title;
	private String imageUrl;
	private String releasedAt;
	/**
	 * Typed as Object, so a reader casts it back to whatever type was stored.
	 */
	private Object tag;

	/**
	 * @param listItemType 行の種類 ("-1", "0"〜"4": ListViewAdapter を参照)
	 * @param tag 行のビューに付けるタグ
	 */
	public ListItem(String listItemType, String bgColor, String textColor, String title, String imageUrl, String releasedAt, Object tag) {
		this.listItemType = listItemType;
		this.bgColor = bgColor;
		this.textColor = textColor;
		this.title = title;
		this.imageUrl = imageUrl;
		this.releasedAt = releasedAt;
		this.tag = tag;
	}

	public String getListItemType() {
		return listItemType;
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getReleasedAt() {
		return releasedAt;
	}

	public Object getTag() {
		return tag;
	}
}
