/*
 * Shows an item's location and its sub-locations as blue markers on a Google map, opens a detail
 * screen from a marker's info window, and can draw a route to a marker and launch turn-by-turn
 * navigation. onCreate builds MarkerParamsArray from the "items" extra, asks for fine location
 * permission and attaches the map fragment. Both onMapReady and a permission grant run
 * mapReadyProcess, which places markers, fits the camera and registers listeners. A marker tap or
 * the nearest-marker search on map load sets mLatLong and calls routeDetection. routeDetection
 * passes a Directions URL to DownloadTask, then ParserTask, which replace the drawn polylines; the
 * flags btnFlg and changeFlg drive the two toggle buttons and their fading overlay images.
 */
package k.k.maruichi.Maruichi.screens;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import k.k.maruichi.Maruichi.FileManager;
import k.k.maruichi.Maruichi.R;
import k.k.maruichi.Maruichi.TopActivity;
import k.k.maruichi.Maruichi.parseJsonpOfDirectionAPI;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MapDetail;
import k.k.maruichi.Maruichi.xmlclass.MapSubs;

import org.json.JSONObject;

public class MapsV2Activity extends FragmentActivity implements View.OnClickListener, Animation.AnimationListener, OnMapReadyCallback, OnMapsSdkInitializedCallback {

	/**
	 * Tag used to look up an existing map fragment, so a recreated activity reuses that fragment
	 * instead of adding a second one.
	 */
	private static final String TAG_MAP_FRAGMENT = "map";
	// 情報取得時の値
	public static String info_A = "";		// ジャンル
	public static String info_B = "";		// 特別カテゴリ
	public static String posinfo = "";		// 表示位置

	/**
	 * Progress dialog shown while a route is fetched. ParserTask.onPostExecute dismisses it, and
	 * so does each early return in routeDetection.
	 */
	private ProgressDialog Dialog;

	private ImageView img_location;
	private ImageView img_map_change;
	private ImageView img_navigation;			// ナビ
	private RelativeLayout relMap;

	/**
	 * Index 0 is always the main item; later entries are the sub-locations whose cd is non-empty,
	 * in list order. Marker placement, every bounds fit and the nearest-marker search all iterate
	 * this list.
	 */
	private ArrayList<MarkerParams> MarkerParamsArray;

	/**
	 * Request code for the GPS settings screen: 0 when chkGpsService runs with flg true, 1 with
	 * flg false. It is kept in a field so the dialog's anonymous listener can read it.
	 */
	private int rCode;
	/**
	 * True until the first location success in mapReadyProcess2 has fitted the camera around the
	 * markers plus the current position.
	 */
	private boolean startFlg = true;
	/**
	 * True while following is off, so the next tap on img_location turns it on. While it is false,
	 * each location success in mapReadyProcess2 recentres the camera on the device.
	 */
	private boolean btnFlg = true;
	/**
	 * True while the map type is normal and false while it is hybrid; it selects the gray or the
	 * white variant of the overlay images.
	 */
	private boolean changeFlg = true;
	private FileManager filemanager;

	private GoogleMap mMap;
	/**
	 * Route lines currently on the map. ParserTask removes and clears them before it draws a new
	 * result, so only the latest route remains.
	 */
	private ArrayList<Polyline> polylines;		// 線の保持リスト
	/**
	 * Null until a marker tap or the nearest-marker search sets it. The navigation button and
	 * routeDetection use it as the destination.
	 */
	private LatLng mLatLong = null;				// ナビ対象の地点
	private SupportMapFragment mMapFragment;
	private Items item;
	private LocationManager mLocationManager;
	/**
	 * Set in onActivityResult and read in onDestroy, which relaunches this screen with the same
	 * extra.
	 */
	private boolean isRestart = false;			// GPSがありでアプリ再起動が必要か
	private List<MapSubs> mapSubList;			// マップサブ
	/**
	 * 0 disables marker-tap routing and the navigation button. 1 selects walking, 2 and 3 both
	 * select driving, and any other positive value sends no mode.
	 */
	private int mapNavi = 0;					// ナビ機能(0,1,2,3)
	/**
	 * Counts calls to chkGpsService, which acts only on the second call.
	 */
	private int cnt = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests the latest renderer; the renderer actually chosen is reported to
		// onMapsSdkInitialized.
		MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

		setContentView(R.layout.activity_mapsv2);

		isRestart = false;

		// 親画面から情報を受け取る
		Intent intent = getIntent();
		// The extra must be present. Its colors, name and coordinates are used at once, and
		// Color.parseColor throws IllegalArgumentException on a color string it cannot parse.
		item = (Items) intent.getSerializableExtra( "items");

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		filemanager = new FileManager(this);

		Dialog = new ProgressDialog(this);
		polylines = new ArrayList<Polyline>();

		// タイトルバー
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int)(filemanager.getDisplayHeight()*0.07));

		// The title bar height is 7% of the display height reported by FileManager, truncated: a
		// 1920-pixel-high display gives 134.
		LinearLayout titleBar = (LinearLayout)findViewById(R.id.title_bar);
		titleBar.setLayoutParams(param);
		titleBar.setBackgroundColor(Color.parseColor(item.getTitle_bg_color()));

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(item.getName());
		title.setTextColor(Color.parseColor(item.getTitle_color()));
		title.setMaxLines(1);

		img_navigation = (ImageView)findViewById(R.id.img_navigation);
		// Hidden until fine location permission is held and map_navi is set to something other
		// than empty or "0".
		img_navigation.setVisibility(View.GONE);

		// 位置情報取得ボタン
		relMap = (RelativeLayout)findViewById(R.id.rel_map);
		img_location = (ImageView) findViewById(R.id.img_location);
		// Visibility reflects the GPS provider state at creation only. mapReadyProcess2 can still
		// show the button later, once a location fix arrives.
		if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			img_location.setVisibility(View.VISIBLE);
		} else {
			img_location.setVisibility(View.GONE);
		}

		img_location.setOnClickListener(this);
		img_map_change = (ImageView) findViewById(R.id.img_map_change);
		img_map_change.setOnClickListener(this);

		// マーカーオブジェクト
		LatLng latLng = new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude()));
		// The main marker. Double.parseDouble throws on a null or non-numeric coordinate, which
		// aborts onCreate.
		MarkerParams markerParams = new MarkerParams();
		markerParams.display_text = item.getDisplay_txt();
		markerParams.latLng = latLng;
		markerParams.map_detail = item.getMap_detail();

		// ステップ2:詳細情報の有無チェック
		if(item.getMap_detail() != null && item.getMap_detail().getCd() != null && !item.getMap_detail().getCd().equals("")) {
			// あり
			markerParams.isDetail = true;
		} else {
			// なし
			markerParams.isDetail = false;
		}
		// The main item goes first, so every builder in this class includes at least one point.
		MarkerParamsArray = new ArrayList<>();
		MarkerParamsArray.add(markerParams);

		mapSubList = new ArrayList<MapSubs>();
		// Without a sub list, mapSubList stays empty and only the main marker is shown.
		if(item.getItem_map_sub() != null) {
			mapSubList = item.getItem_map_sub().getMapSubs();

			for (int i=0; i<mapSubList.size(); i++) {
				MapSubs subs = mapSubList.get(i);
				// 必要な値を取得する
				if(subs.getCd() != null && !subs.getCd().equals("")) {
					latLng = new LatLng(Double.parseDouble(subs.getLatitude()), Double.parseDouble(subs.getLongitude()));

					markerParams = new MarkerParams();
					markerParams.display_text = subs.getDisplay_txt();
					markerParams.latLng = latLng;
					// A sub's map detail is dereferenced without a null check below, so each kept
					// sub is expected to carry a map detail object.
					markerParams.map_detail = subs.getMap_detail();

					// ステップ2:詳細情報の有無チェック
					if(subs.getMap_detail().getCd() != null && !subs.getMap_detail().getCd().equals("")) {
						// あり
						markerParams.isDetail = true;
					} else {
						// なし
						markerParams.isDetail = false;
					}
					MarkerParamsArray.add(markerParams);
				}
			}
		}

		// アクセス許可チェック
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// An empty or "0" map_navi leaves mapNavi at 0 and the button hidden. Integer.parseInt
			// throws on a non-numeric value.
			if(TopActivity.mymakeapp != null && TopActivity.mymakeapp.getMap_navi() != null
					&& !TopActivity.mymakeapp.getMap_navi().equals("") && !TopActivity.mymakeapp.getMap_navi().equals("0")) {
				mapNavi = Integer.parseInt(TopActivity.mymakeapp.getMap_navi());
				img_navigation = (ImageView)findViewById(R.id.img_navigation);
				img_navigation.setVisibility(View.VISIBLE);
				img_navigation.setOnClickListener(this);
			}

		} else {
			// Both branches send the same request with code 1. The answer arrives in
			// onRequestPermissionsResult, which enables navigation and reruns mapReadyProcess.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						1);
				// 1はpermissonの許可ダイアログを識別するためのリクエストコード。

			} else {
				// 許可をもらう。
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						1);
				// 1はpermissonの許可ダイアログを識別するためのリクエストコード。

			}

		}

		// The fragment is added to android.R.id.content, the window's content root, rather than to
		// a container in the inflated layout.
		mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(TAG_MAP_FRAGMENT);
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mMapFragment, TAG_MAP_FRAGMENT).commit();
		}
		// onMapReady receives the map once it is ready, and that call stores mMap before any
		// marker work starts.
		mMapFragment.getMapAsync(this);
	}

	// マップレンダラー
	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
		// Only logs which renderer is in use; the map behaves the same in both cases.
		switch (renderer) {
			case LATEST:
				Log.d("MapsDemo", "The latest version of the renderer is used.");
				break;
			case LEGACY:
				Log.d("MapsDemo", "The legacy version of the renderer is used.");
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Relaunches this screen with the same "items" extra and no transition, so returning from
		// the GPS settings looks like a reload rather than an exit.
		super.onDestroy();

		// アプリ再起動
		if(isRestart) {
			isRestart = false;

			// 再起動
			Context context = this.getApplicationContext();
			Intent intent = new Intent(context, MapsV2Activity.class);
			intent.putExtra("items", getIntent().getSerializableExtra("items"));
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// クリックイベント
	@Override
	public void onClick(View v) {

		Bitmap bitmap = null;

		// Each toggle branch may pick a bitmap. The block after the switch shows that bitmap
		// centred over the map and fades it out.
		switch (v.getId()) {
			case R.id.img_map_change:		// 切り替え
				// Toggles between hybrid and normal map types; the overlay image names the mode
				// just switched to.
				if(changeFlg) {
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					img_map_change.setImageResource(R.drawable.map_type_normal);
					changeFlg = false;
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_type_hybrid_white);
				} else {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					img_map_change.setImageResource(R.drawable.map_type_hybrid);
					changeFlg = true;
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_type_normal_gray);
				}
				break;

			case R.id.img_location:// 位置情報取得

				// With following off, a tap turns it on and recentres once at the current zoom,
				// but only if the my-location layer already has a fix.
				if(btnFlg) {	// 追随

					Location location = mMap.getMyLocation();
					if (location != null) {	// 現在地がまだなければカメラはそのまま
						float zoom = mMap.getCameraPosition().zoom;		// 現在のズーム値をとっておく

						CameraPosition cameraPos = new CameraPosition.Builder()    // 指定した位置と現在のズームでカメラを作成します。
								.target(new LatLng(location.getLatitude(), location.getLongitude()))
								.zoom(zoom).build();

						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
					}

					img_location.setImageResource(R.drawable.map_follow_off);
					btnFlg = false;

					// The same overlay comes in a gray variant for the normal map and a white
					// variant for the hybrid map.
					if(changeFlg) {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_follow_on_gray);
					} else {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_follow_on_white);
					}

				} else {		// 非追随
					img_location.setImageResource(R.drawable.map_follow_on);
					btnFlg = true;

					if(changeFlg) {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_follow_off_gray);
					} else {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_follow_off_white);
					}
				}
				break;
			case R.id.img_navigation:		// ナビ機能

				if(mLatLong != null) {
					// The destination goes into a google.navigation URI: latitude 35.5 and
					// longitude 139.5 with mapNavi 1 give ll=35.5,139.5&mode=w.
					String addfromstart = String.valueOf(mLatLong.latitude);
					String addflongwalk = String.valueOf(mLatLong.longitude);

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// Targets the Maps navigation activity explicitly. With mapNavi 0 the method
					// returns before anything launches.
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
					//他のApplicationからGoogleMapの起動処理

					if(mapNavi == 0) {			// 非対応
						return ;
					} else if(mapNavi == 1) {	// 徒歩
						intent.setData(Uri.parse("google.navigation:///?ll=" + addfromstart + "," + addflongwalk + "&mode=w"));
					} else if(mapNavi == 2) {	// 車
						intent.setData(Uri.parse("google.navigation:///?ll=" + addfromstart + "," + addflongwalk + "&mode=d"));
					} else if(mapNavi == 3) {
						intent.setData(Uri.parse("google.navigation:///?ll=" + addfromstart + "," + addflongwalk + "&mode=d"));
					} else {
						intent.setData(Uri.parse("google.navigation:///?ll=" + addfromstart + "," + addflongwalk));
					}

					// resolveActivity returns null when no installed activity matches, and the
					// user then gets a toast instead of a crash.
					if(intent.resolveActivity(getPackageManager())!=null){
						startActivity(intent);
					} else {
						Toast.makeText(MapsV2Activity.this, "マップアプリがインストールされていません", Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(MapsV2Activity.this, "マーカーをタップしてください", Toast.LENGTH_SHORT).show();
				}
				break;
		}

		if(bitmap != null) {
			// bitmap表示
			int resize = (int)(filemanager.getDisplayWidth()*0.6);
			int height = filemanager.getImageHeight(bitmap, resize);

			RelativeLayout.LayoutParams layoutParams = null;
			layoutParams  = new RelativeLayout.LayoutParams(resize, height);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			// Views are appended last, so a fourth child is an earlier overlay at index 3. It is
			// removed so only one overlay shows at a time; onAnimationEnd applies the same rule
			// after the fade.
			if(relMap.getChildCount() == 4) {
				relMap.removeViewAt(3);
			}

			ImageView imgSmallView = new ImageView(this);
			imgSmallView.setImageBitmap(bitmap);
			imgSmallView.setLayoutParams(layoutParams);

			relMap.addView(imgSmallView);

			// Fades the overlay out over 2000 ms; onAnimationEnd then detaches it.
			fadeOut(imgSmallView, 2000);
		}
	}

	/**
	 * flg chooses an animated camera move over an instant jump. The zoom is passed in so callers
	 * can keep the current zoom.
	 */
	private void moveCamera(LatLng latLng, float zoom, boolean flg) {
		CameraPosition cameraPos = new CameraPosition.Builder().target(latLng).zoom(zoom).build();
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPos);
		if (flg) {
			mMap.animateCamera(cameraUpdate);
		} else {
			mMap.moveCamera(cameraUpdate);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back finishes the activity directly and consumes the event. Every other key, including
		// home, goes to the default dispatch.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(event.getKeyCode()){
				case KeyEvent.KEYCODE_BACK:	// 戻るキー
					finish();
					return true ;

				case KeyEvent.KEYCODE_HOME:	// ホームキー
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	// GPS
	private void chkGpsService(final boolean flg) {

		// 2回目の呼び出し時のみ処理する
		if(cnt++ != 1) {
			// cnt++ compares before it increments. The first call sees 0 and returns, the second
			// sees 1 and continues, and later calls see 2 or more and return. cnt only advances
			// when mapReadyProcess finds GPS disabled.
			return ;
		}

		// The only caller passes false, so this passes when GPS is off. rCode then becomes 1 and
		// the message asks the user to turn GPS on.
		if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == flg) {
			rCode = 0;
			String message = getString(R.string.msg_gps_end);
			if (!flg) {
				rCode = 1;
				message = getString(R.string.msg_gps_start);
			}

			// GPSが無効化の場合、
			new AlertDialog.Builder(this).setMessage(message)
					.setPositiveButton(getText(R.string.msg_gps_setting), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// GPSの設定
							Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// The settings screen's result comes back to onActivityResult under
							// rCode.
							startActivityForResult(myIntent, rCode);
						}
					}).setNegativeButton(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {

				// Cancel finishes the screen when flg is true. With flg false it turns navigation
				// off and hides its button, keeping the map usable.
				public void onClick(DialogInterface dialog, int which) {
					if (flg) {
						// なしボタン押下→終了
						finish();
					} else {
						mapNavi = 0;
						img_navigation = (ImageView)findViewById(R.id.img_navigation);
						img_navigation.setVisibility(View.GONE);
					}
				}
			}
			).show();
		}
	}

	/**
	 * requestCode 1 with resultCode 0 sets isRestart and finishes, so onDestroy relaunches the
	 * screen. requestCode 1 with resultCode 1 turns navigation off. requestCode 0 with resultCode
	 * 0 finishes the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// GPS設定から戻ってきた場合
		if(requestCode == 1 && resultCode == 0) {
			// GPSなし→あり
			isRestart = true;
			// finish() leads to onDestroy, which sees isRestart true and starts a fresh instance.
			finish();
			overridePendingTransition(0, 0);

		} else if (requestCode == 1 && resultCode == 1) {
			// GPSあり→なし
			mapNavi = 0;
			img_navigation = (ImageView)findViewById(R.id.img_navigation);
			img_navigation.setVisibility(View.GONE);
		}

		if(requestCode == 0 && resultCode == 0) {
			finish();
		}
	}

	// フェードアウト
	private void fadeOut(View targetView, long durationMillis) {
		// Does nothing for a null or GONE view. A negative duration falls back to 1000 ms.
		if (targetView == null || targetView.getVisibility() == View.GONE) {
			return;
		}
		long duration = durationMillis < 0 ? 1000 : durationMillis;
		// Clears any animation already attached, so the new fade starts from full opacity.
		targetView.setAnimation(null);

		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(duration);
		// fillAfter keeps the view transparent after the fade until onAnimationEnd removes it; the
		// activity is the listener.
		animation.setFillAfter(true);
		animation.setAnimationListener(this);

		targetView.startAnimation(animation);
	}

	/**
	 * Fits all included points with 50 px padding, using the display width and 90% of its height:
	 * a 1080x1920 display gives a 1080x1728 area. builder.build() throws if nothing was included;
	 * every caller includes at least the main marker.
	 */
	private void setMapJustFit(LatLngBounds.Builder builder) {
		final LatLngBounds bounds = builder.build();
		final int padding = 50;
		WindowManager mng = (WindowManager)getSystemService(WINDOW_SERVICE);
		if (mng != null) {
			Display disp = mng.getDefaultDisplay();
			if (disp != null) {
				int width = disp.getWidth();
				int height = disp.getHeight();

				CameraUpdate cu =
						CameraUpdateFactory.newLatLngBounds(bounds, width, (int)(height * 0.9), padding);
				mMap.animateCamera(cu);
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Removes the faded overlay at index 3 once its animation ends, leaving the layout's own
		// children.
		if(relMap.getChildCount() == 4) {
			relMap.removeViewAt(3);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

		// Code 1 matches the request made in onCreate.
		if (requestCode == 1){

			// On a grant, navigation is enabled as in onCreate and mapReadyProcess reruns. If the
			// map is not ready yet, mapReadyProcess returns at once and onMapReady covers the
			// setup later.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if(TopActivity.mymakeapp != null && TopActivity.mymakeapp.getMap_navi() != null
						&& !TopActivity.mymakeapp.getMap_navi().equals("") && !TopActivity.mymakeapp.getMap_navi().equals("0")) {
					mapNavi = Integer.parseInt(TopActivity.mymakeapp.getMap_navi());
					img_navigation = (ImageView)findViewById(R.id.img_navigation);
					img_navigation.setVisibility(View.VISIBLE);
					img_navigation.setOnClickListener(this);
				}

				mapReadyProcess();
			} else {

				// On a denial, navigation is turned off and a dialog explains the refusal; the
				// markers still work.
				mapNavi = 0;
				img_navigation = (ImageView)findViewById(R.id.img_navigation);
				img_navigation.setVisibility(View.GONE);

				// 拒否された時の処理
				new AlertDialog.Builder(this).setMessage(getText(R.string.msg_gps_permission))
						.setPositiveButton(getText(R.string.btn_close),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
													}
												}
						).show();
			}
		}
	}

	// マップレディ処理
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stored before mapReadyProcess, which returns early while mMap is null.
		mMap = googleMap;
		mapReadyProcess();
	}

	private void mapReadyProcess() {
		// Guards the call from onRequestPermissionsResult that can arrive before onMapReady.
		if (mMap == null) {
			return;
		}

		// Once tiles load, with navigation on and permission held, routes to the marker nearest
		// the device's last known position and fits the camera around the markers.
		mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				if (mapNavi > 0 &&
						ContextCompat.checkSelfPermission(MapsV2Activity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						mLocationManager != null) {
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
					// false lets getBestProvider return a disabled provider too. A null result
					// skips routing entirely.
					String provider = mLocationManager.getBestProvider(criteria, false);
					if (provider != null) {
						// マーカーが全て入る最大倍率で表示する
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						Location location = mLocationManager.getLastKnownLocation(provider);
						if (location != null) {
							MarkerParams marker1 = null;
							float tmp = 0;
							// The first marker sets the baseline, and a later one replaces it only
							// if strictly closer. With distances of 1200, 800 and 800 m, the
							// second marker wins.
							for (int i = 0; i < MarkerParamsArray.size(); i++) {
								MarkerParams marker2 = MarkerParamsArray.get(i);
								builder.include(marker2.latLng);
								float[] res = new float[1];
								Location.distanceBetween(location.getLatitude(), location.getLongitude(),
										marker2.latLng.latitude,
										marker2.latLng.longitude, res);
								if (i == 0) {
									tmp = res[0];
									marker1 = marker2;
								} else if (tmp > res[0]) {
									tmp = res[0];
									marker1 = marker2;
								}
							}

							if (marker1 != null) {
								// 一番近いポイントまでルートを検索する
								mLatLong = new LatLng(marker1.latLng.latitude, marker1.latLng.longitude);

								routeDetection();
								setMapJustFit(builder);
							}
						} else {
							// With no cached fix from LocationManager, asks the fused provider for
							// its last location and runs the same nearest search in its success
							// listener.
							FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(MapsV2Activity.this);
							try {
								Task<Location> locationResult = fusedLocationClient.getLastLocation();
								if (locationResult != null) {
									locationResult.addOnSuccessListener(MapsV2Activity.this, new OnSuccessListener<Location>() {
										@Override
										public void onSuccess(Location location) {
											if (location == null) {
												return;
											}

											LatLngBounds.Builder builder = new LatLngBounds.Builder();
											float tmp = 0;
											MarkerParams marker1 = null;
											for (int i = 0; i < MarkerParamsArray.size(); i++) {
												MarkerParams marker2 = MarkerParamsArray.get(i);
												builder.include(marker2.latLng);
												float[] res = new float[1];
												Location.distanceBetween(location.getLatitude(), location.getLongitude(),
														marker2.latLng.latitude,
														marker2.latLng.longitude, res);
												if (i == 0) {
													tmp = res[0];
													marker1 = marker2;
												} else if (tmp > res[0]) {
													tmp = res[0];
													marker1 = marker2;
												}
											}

											if (marker1 != null) {
												// 一番近いポイントまでルートを検索する
												mLatLong = new LatLng(marker1.latLng.latitude, marker1.latLng.longitude);

												final LatLngBounds.Builder builderfinal = builder;
												// The route search and camera fit run through
												// runOnUiThread, because both touch the dialog and
												// the map.
												runOnUiThread(new Runnable() {
													public void run() {
														routeDetection();
														setMapJustFit(builderfinal);
													}
												});
											}
										}
									});
								}
							} catch (SecurityException e) {
								// getLastLocation can throw SecurityException without permission;
								// it is logged and no route is drawn.
								Log.e("Exception: %s", e.getMessage());

							}
						}
					}
				}
			}
		});
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.setIndoorEnabled(true);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// The my-location layer needs the permission. onClick's getMyLocation returns a
			// position only while this layer is on.
			mMap.setMyLocationEnabled(true);
		}

		// With GPS off, chkGpsService(false) may prompt the user to enable it; see its call
		// counting.
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// 端末のGPSが無効だったら有効にしてもらうようにアラートを表示
			chkGpsService(false);
		}

		// The built-in location, zoom and toolbar controls are off; this screen's own buttons
		// replace them.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);

		// A second run, after the permission is granted, replaces the markers of the first.
		mMap.clear();
		// Collects every marker position for the initial fit and for the fit after a marker tap.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for(int i=0; i<MarkerParamsArray.size(); i++) {
			MarkerParams markerParams = MarkerParamsArray.get(i);

			String display_text = markerParams.display_text;
			// A detail marker with no text gets a blank title, because the map shows no info
			// window for a marker whose title is null. The blank title lets the "タップで詳細" snippet
			// window appear.
			if(markerParams.isDetail && display_text == null) {
				display_text = " ";
			}

			// The tag carries the marker's MarkerParams so the info window listener can reach its
			// detail.
			mMap.addMarker(new MarkerOptions()
					.position(markerParams.latLng)
					.title(display_text)
					.snippet(markerParams.isDetail? "タップで詳細" : null)	// 詳細情報の有無分岐
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))).setTag(markerParams);

			builder.include(markerParams.latLng);

			// Each pass replaces the previous listener, so the last one set is active. Its builder
			// is the shared object, which holds every marker by the time of any tap.
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {

					// Returning false keeps the default tap behavior of centring on the marker and
					// opening its info window.
					if(mapNavi > 0) {
						mLatLong = marker.getPosition();	// タップターゲットの座標
						setMapJustFit(builder);

						// 経路検出
						routeDetection();
					}

					return false;
				}
			});
		}

		// 全てのマーカーが入るようにズーム指定
		setMapJustFit(builder);

		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// モデルクラスの作成
				// Each marker carries its own MarkerParams as its tag, which holds its detail.

				MarkerParams markerParams = (MarkerParams) marker.getTag();
				// Markers without detail ignore info window taps.
				if(!markerParams.isDetail) {
					return ;
				}

				MapDetail detailObj = markerParams.map_detail;

				// Copies the detail fields into a new Items object for DetailActivity; the
				// detail's issue date becomes upd_date.
				Items items = new Items();
				items.setCd(detailObj.getCd());
				items.setTitle_bg_color(detailObj.getTitle_bg_color());
				items.setTitle_color(detailObj.getTitle_color());
				items.setBg_color(detailObj.getBg_color());
				items.setColor(detailObj.getColor());
				items.setImg_url(detailObj.getImg_url());
				items.setName(detailObj.getName());
				items.setDetail(detailObj.getDetail());
				items.setDetail_rich(detailObj.getDetail_rich());
				items.setTel(detailObj.getTel());
				items.setMail(detailObj.getMail());
				items.setUpd_date(detailObj.getIssue_date());

				Intent intent = new Intent(MapsV2Activity.this, DetailActivity.class);
				intent.putExtra("items", items);
				startActivity(intent);

			}
		});

		// Runs after the markers and listeners are in place, because its location callback fits
		// the camera around the markers.
		mapReadyProcess2();

	}

	// マップ表示後、パーミッションを条件に処理する
	private void mapReadyProcess2() {
		// Without permission nothing happens here; a later grant reruns mapReadyProcess, which
		// calls this again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
			Task<Location> locationResult = fusedLocationClient.getLastLocation();

			locationResult.addOnSuccessListener(this, new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location == null) {
						return;
					}

					// Anything but INVISIBLE becomes VISIBLE, so a button hidden with GONE in
					// onCreate appears once a fix exists.
					if (img_location.getVisibility() != View.INVISIBLE) {
						img_location.setVisibility(View.VISIBLE);
					}

					// Only the first fix fits the camera to all markers plus the device position;
					// startFlg then blocks further fits.
					if (startFlg) {
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						for (int i = 0; i < MarkerParamsArray.size(); i++) {
							MarkerParams markerParams = MarkerParamsArray.get(i);
							builder.include(markerParams.latLng);
						}

						LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
						builder.include(loc);
						setMapJustFit(builder);
						startFlg = false;
					}

					// While following is on, each success recentres on the device and keeps the
					// current zoom.
					if (!btnFlg) {
						float zoom = mMap.getCameraPosition().zoom;
						LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
						moveCamera(loc, zoom, true);
					}
				}
			});
		}
	}

	// Google Mapsのルート検索
	private void routeDetection() {
		// Routing needs the GPS provider enabled and fine location permission; without either, it
		// returns silently with no dialog or toast.
		if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return ;
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Reuses one dialog and dismisses it first if it is still showing from an earlier
			// request.
			if(Dialog == null) {
				Dialog = new ProgressDialog(this);
			}
			if(Dialog.isShowing()) {
				Dialog.dismiss();
			}

			Dialog.setMessage("経路検出中...");
			Dialog.setCancelable(false);
			Dialog.show();

			if (mLocationManager == null) {
				if (Dialog != null && Dialog.isShowing()) {
					Dialog.dismiss();
				}
				Toast.makeText(this, "現在地を取得できません", Toast.LENGTH_SHORT).show();
				return;
			}

			Criteria criteria = new Criteria();
			// 取得精度の設定
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			// 取得方法が見つからない or GPSが無効状態の場合がある
			String provider = mLocationManager.getBestProvider(criteria, false);
			// Each failure path below dismisses the dialog and shows the same toast, so the dialog
			// never stays up.
			if (provider == null) {
				if (Dialog != null && Dialog.isShowing()) {
					Dialog.dismiss();
				}
				Toast.makeText(this, "現在地を取得できません", Toast.LENGTH_SHORT).show();
				return;
			}
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// A null result means no cached fix, which is common right after GPS is enabled.
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location == null) {
				if (Dialog != null && Dialog.isShowing()) {
					Dialog.dismiss();
				}

				Toast.makeText(this, "現在地を取得できません", Toast.LENGTH_SHORT).show();
				return;
			}

			// Builds parameters such as origin=35.5,139.5 and destination=35.6,139.6; mLatLong has
			// been set by every caller before this point.
			String addfromstart = "origin=" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
			String addflongwalk = "destination=" + String.valueOf(mLatLong.latitude) + "," + String.valueOf(mLatLong.longitude);
			DownloadTask downloadTask = new DownloadTask();
			String url = getDirectionsUrl(addfromstart, addflongwalk);
			downloadTask.execute(url);
		}
	}

	/**
	 * Joins origin, destination, sensor=false and language=ja, then adds walking for mapNavi 1 and
	 * driving for 2 or 3. Example:
	 * origin=1.0,2.0&destination=3.0,4.0&sensor=false&language=ja&mode=walking.
	 */
	private String getDirectionsUrl(String origin, String dest) {
		String str_origin = origin;
		String str_dest = dest;
		String parameters = str_origin + "&" + str_dest + "&sensor=false" + "&language=ja";
		if(mapNavi == 1) {
			parameters = parameters + "&mode=walking";
		} else if(mapNavi == 2) {
			parameters = parameters + "&mode=driving";
		} else if(mapNavi == 3) {
			parameters = parameters + "&mode=driving";
		}

		String url = "";
		try {
			PackageManager pm = this.getPackageManager();
			// The key comes from the manifest meta-data com.google.android.geo.API_KEY. The URL is
			// the directions_url resource, then "json?", the parameters and &key=. On
			// NameNotFoundException the method returns "".
			ApplicationInfo ai = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			final String apikey = ai.metaData.getString("com.google.android.geo.API_KEY");
			String output = "json";
			url = getString(R.string.directions_url) + output + "?" + parameters + "&key=" + apikey;
		}catch( PackageManager.NameNotFoundException e ){
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Per-marker data: title text, whether detail exists, position and the detail used to open
	 * DetailActivity.
	 */
	private class MarkerParams {
		private String display_text;
		/**
		 * Boxed Boolean; onCreate assigns it for every entry before any marker reads it.
		 */
		private Boolean isDetail;
		private LatLng latLng;
		private MapDetail map_detail;
	}

	/**
	 * Downloads on a background thread and returns "" on any failure. onPostExecute then starts
	 * ParserTask on the main thread with the text.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			String data = "";
			try {
				data = downloadUrl(url[0]);
			} catch (Exception e) {
				Log.d("doInBackground():", e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ParserTask parserTask = new ParserTask();
			parserTask.execute(result);
		}
	}

	/**
	 * Reads the body as lines joined without separators, which JSON parsing tolerates. Errors
	 * inside the try are logged and yield "". Only closing the stream in finally can throw
	 * IOException out.
	 */
	private String downloadUrl(String url) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection conn = null;
		try {
			URL url_ = new URL(url);
			conn = (HttpURLConnection) url_.openConnection();
			conn.connect();
			iStream = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			data = sb.toString();
			br.close();
		} catch (Exception e) {
			Log.d("downloadUrl():", e.toString());
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return data;
	}

	// JSONを解析して経路リストを作成する
	private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
		/**
		 * An empty or invalid body makes JSONObject throw, leaving routes null, which
		 * onPostExecute reports with a toast.
		 */
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;
			try {
				jObject = new JSONObject(jsonData[0]);
				parseJsonpOfDirectionAPI parser = new parseJsonpOfDirectionAPI();
				routes = parser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("LOG: ", jsonData[0]);
			return routes;
		}

		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			// Removes the previous lines, then builds PolylineOptions from each route's "lat" and
			// "lng" strings. After the loop, the options from the final route in the list are
			// added to the map.
			ArrayList<LatLng> points;
			PolylineOptions lineOptions = null;
			MarkerOptions markerOptions = new MarkerOptions();
			if (polylines != null) {
				// 表示されているポリラインをクリアする
				for (Polyline polyline : polylines) {
					polyline.remove();
				}
				polylines.clear();
			} else {
				polylines = new ArrayList<Polyline>();
			}
			if (result != null && result.size() != 0) {
				for (int i = 0; i < result.size(); i++) {
					points = new ArrayList<LatLng>();
					lineOptions = new PolylineOptions();
					List<HashMap<String, String>> path = result.get(i);
					for (int j = 0; j < path.size(); j++) {
						HashMap<String, String> point = path.get(j);
							double lat = Double.parseDouble(point.get("lat"));
							double lng = Double.parseDouble(point.get("lng"));
							LatLng position = new LatLng(lat, lng);
							points.add(position);
					}
					lineOptions.addAll(points);
					// Lines are 10 px wide, with the color given as an ARGB int with full alpha.
					lineOptions.width(10);
					lineOptions.color(0xFF1987E5);
				}

				polylines.add(mMap.addPolyline(lineOptions));

			} else {
				Toast.makeText(MapsV2Activity.this, "経路情報を取得できませんでした", Toast.LENGTH_LONG).show();
			}
			// Dismisses the dialog on both outcomes, ending the flow that routeDetection started.
			if (Dialog != null && Dialog.isShowing()) {
				Dialog.dismiss();
			}
		}
	}
}
