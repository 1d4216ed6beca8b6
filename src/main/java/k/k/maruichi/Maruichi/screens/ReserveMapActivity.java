/*
 * Reuses the MapsV2Activity map but intercepts any startActivity aimed at DetailActivity. It finds
 * the shop whose cd matches the tapped item and builds a type "17" Items from that shop's colors,
 * number and name. It then passes that item to the top screen's setIntent with this activity.
 * Other intents start normally.
 */
package k.k.maruichi.Maruichi.screens;

import android.content.Intent;

import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.XmlManager;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MapDetail;
import k.k.maruichi.Maruichi.xmlclass.MapSubs;

/**
 * 予約できる店の地図。地図は MapsV2Activity のまま、マーカーの詳細はその店の予約を開く
 */
public class ReserveMapActivity extends MapsV2Activity {

	@Override
	public void startActivity(Intent intent) {
		if (intent.getComponent() != null && DetailActivity.class.getName().equals(intent.getComponent().getClassName())) {
			// The code comes from the "items" extra of the intent meant for DetailActivity.
			MapDetail shop = findShop(((Items) intent.getSerializableExtra("items")).getCd());
			// プッシュから予約を開くときと同じ、種類 17 の項目
			Items reserve = new Items();
			reserve.setCd(shop.getCd());
			reserve.setTitle_bg_color(shop.getTitle_bg_color());
			reserve.setTitle_color(shop.getTitle_color());
			reserve.setBg_color(shop.getBg_color());
			reserve.setColor(shop.getColor());
			reserve.setStrong_color(shop.getStrong_color());
			reserve.setShop_no(shop.getShop_no());
			reserve.setShop_name(shop.getShop_name());
			reserve.setType("17");
			// トップ画面の振り分けで開く (会員でなければ警告をこの地図に出す)
			((TopActivity) XmlManager.activity).setIntent(reserve, this);
			// Returning here skips super, so DetailActivity is never started from this map.
			return;
		}
		super.startActivity(intent);
	}

	/**
	 * 地図の項目と、そのサブ地点から、コードの一致する店
	 */
	private MapDetail findShop(String cd) {
		Items item = (Items) getIntent().getSerializableExtra("items");
		if (item.getItem_map_sub() != null) {
			for (MapSubs sub : item.getItem_map_sub().getMapSubs()) {
				// The first matching sub point wins. The main map_detail is returned when none
				// match or there are no sub points, even if its cd differs.
				if (sub.getMap_detail() != null && cd.equals(sub.getMap_detail().getCd())) {
					return sub.getMap_detail();
				}
			}
		}
		return item.getMap_detail();
	}
}
