/*
 * Builds a plain ListView for one Items folder and hands row taps to the top screen's routing. The
 * folder comes from the serialized "items" extra or, failing that, from a lookup by the "itemsCd"
 * string in TopActivity.mymakeapp. It shows a header row of type "0", then a type "1" row for each
 * child of every non-null section.
 */
package k.k.maruichi.Maruichi.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import k.k.maruichi.Maruichi.ListItem;
import k.k.maruichi.Maruichi.ListViewAdapter;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.XmlManager;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.Sections;

/**
 * フォルダ ("items" または "itemsCd") の中の項目の一覧。行をタップすると、その項目を
 * トップ画面のメニューと同じように開く
 */
public class ListViewActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Items item = (Items) getIntent().getSerializableExtra("items");
		// The serialized item takes precedence; the code lookup runs only when that extra is
		// missing.
		if (item == null) {
			item = TopActivity.mymakeapp.getSpecifiedItems(getIntent().getStringExtra("itemsCd"));
		}

		ListViewAdapter adapter = new ListViewAdapter(this);
		// The adapter gets this activity as its owner. onClick casts the tapped view's tag to
		// Items, and only child rows pass an Items as the last ListItem argument; the header row
		// passes null there.
		adapter.setActivity(this);
		// 見出し、続いて子の項目
		adapter.add(new ListItem("0", item.getTitle_bg_color(), item.getTitle_color(), item.getName(), null, null, null));
		if (item.getSections() != null) {
			for (Sections section : item.getSections()) {
				if (section == null || section.getItems() == null) {
					continue;
				}
				for (Items child : section.getItems()) {
					adapter.add(new ListItem("1", child.getBg_color(), child.getColor(), child.getName(), null, null, child));
				}
			}
		}

		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		setContentView(listView);
	}

	/**
	 * 行のタップ: トップ画面 (XmlManager.activity) の振り分けで開き、警告はこの画面に出す
	 */
	@Override
	public void onClick(View v) {
		((TopActivity) XmlManager.activity).setIntent((Items) v.getTag(), this);
	}
}
