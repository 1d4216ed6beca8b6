/*
 * Builds the app's home screen from a menu definition fetched from the server, and falls back to a
 * saved copy when the fetch fails. onCreate fills postData and starts BackgroundTask, whose worker
 * thread runs getMymakeapp; on the main thread setPostprocessing then draws one of three menu
 * layouts, settles which member data to keep, and shows a barcode or member-card badge. Menu rows,
 * top-pager taps and pending push or geofence messages all end in setIntent, which maps an item
 * type to a screen and applies the membership checks. State is shared through static fields
 * (member data, mymakeapp, offLine), a Timer pages the top images, and a Handler brings PDF
 * download results back to the main thread.
 */
package k.k.maruichi.Maruichi;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import k.k.maruichi.Maruichi.fcm.FcmMessagingService;
import k.k.maruichi.Maruichi.screens.CommunityActivity;
import k.k.maruichi.Maruichi.screens.CouponActivity;
import k.k.maruichi.Maruichi.screens.DetailActivity;
import k.k.maruichi.Maruichi.screens.EMailActivity;
import k.k.maruichi.Maruichi.screens.GalleryActivity;
import k.k.maruichi.Maruichi.screens.IntroduceDialogFragment;
import k.k.maruichi.Maruichi.screens.ListViewActivity;
import k.k.maruichi.Maruichi.screens.LotteryCouponActivity;
import k.k.maruichi.Maruichi.screens.MapsV2Activity;
import k.k.maruichi.Maruichi.screens.MemberActivity;
import k.k.maruichi.Maruichi.screens.MemberBarcodeDialogFragment;
import k.k.maruichi.Maruichi.screens.MemberCardDialogFragment;
import k.k.maruichi.Maruichi.screens.MovieActivity;
import k.k.maruichi.Maruichi.screens.PointActivity;
import k.k.maruichi.Maruichi.screens.PrActivity;
import k.k.maruichi.Maruichi.screens.PrivacyPolicyActivity;
import k.k.maruichi.Maruichi.screens.ReserveActivity;
import k.k.maruichi.Maruichi.screens.ReserveMapActivity;
import k.k.maruichi.Maruichi.screens.ScheduleActivity;
import k.k.maruichi.Maruichi.screens.TelephoneActivity;
import k.k.maruichi.Maruichi.screens.WebViewActivity;
import k.k.maruichi.Maruichi.services.GeofencingSettingJobService;
import k.k.maruichi.Maruichi.services.LocationInformationJobService;
import k.k.maruichi.Maruichi.xmlclass.GeofencingData;
import k.k.maruichi.Maruichi.xmlclass.Items;
import k.k.maruichi.Maruichi.xmlclass.MapDetail;
import k.k.maruichi.Maruichi.xmlclass.MapSubs;
import k.k.maruichi.Maruichi.xmlclass.MemberIntroduction;
import k.k.maruichi.Maruichi.xmlclass.MemberOption;
import k.k.maruichi.Maruichi.xmlclass.MemberParseSegment;
import k.k.maruichi.Maruichi.xmlclass.MemberParseSegmentList;
import k.k.maruichi.Maruichi.xmlclass.MemberType;
import k.k.maruichi.Maruichi.xmlclass.Members;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;
import k.k.maruichi.Maruichi.xmlclass.Sections;
import k.k.maruichi.Maruichi.xmlclass.TopData;

/**
 * The home screen activity. It is its own click listener for the menu rows built by the layout
 * methods, and its own Runnable for the PDF download thread started from createDialogPDF.
 */
public final class TopActivity extends BaseActivity implements OnClickListener, Runnable, OnCustomScrollListener {

	// ユニバーサルイメージローダ
    //メモリキャッシュサイズ
    public static final int MEMORY_CACHE = 1024 * 1024;
    //ディスクキャッシュサイズ
    public static final int DISC_CACHE = 1024 * 1024 * 50;
    //キャッシュするファイル数
    public static final int FILE_COUNT = 100;

	/**
	 * Member data as currently used by the app. It is public and static so it can be reached
	 * without this instance, including from the static saveCurrentMembers. setPostprocessing loads
	 * it from the saved XML and may replace it with the server copy. onDestroy nulls member,
	 * member_option, member_type and member_parse_segment.
	 */
	public static Members member;
	public static MemberOption member_option;
	public static MemberType member_type;
	public static MemberParseSegment member_parse_segment;
	public static MemberIntroduction member_introduction;
	/**
	 * Result of the first request in getMymakeapp. A null or empty value makes the load fall back
	 * to the saved menu definition and marks the app offline.
	 */
	public static String accessPoint;
	/**
	 * The whole menu definition. The layout builders, setIntent, the slideshow timer and the
	 * member checks all read it, and they expect it to be non-null once a load has finished.
	 */
	public static MyMakeApp mymakeapp;
	/**
	 * True when the last load used the saved copy. setPostprocessing then shows the offline dialog
	 * and leaves the saved member data in place.
	 */
	public static boolean offLine;

	private DialogFragment introduceDialog;
	
	/**
	 * Pixels taken off the display width before the three-column grid of setViewMenuType2 is
	 * sized.
	 */
	private int LISTMARGIN;
	/**
	 * A single progress dialog shared by the first load, pull-to-refresh, member reloads and the
	 * PDF download. Each user dismisses any showing instance before setting a new message, so two
	 * loads never stack two dialogs.
	 */
	private ProgressDialog Dialog;
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * Request parameters sent with both requests in getMymakeapp. onCreate sets keys a to f once;
	 * before a reload only c and e are read again from the saved files.
	 */
	private HashMap<String, String> postData;
	private HashMap<String, String> postItem;
	private File sdDir;
	/**
	 * URL read by run() on the download thread. createDialogPDF sets it before that thread starts.
	 */
	private String pdf_url;
	/**
	 * URL offered again for download once the storage permission is granted in
	 * onRequestPermissionsResult.
	 */
	private String pdf_url_sub;
	private String sendurl;
	private MyMakeApp xmlTags;
	/**
	 * Choice in the popup setting dialog: 0 is ON and 1 is OFF.
	 */
	private int selectItem;
	private FileManager filemanager;
	/**
	 * Tap score for the top pager. The touch listeners raise and lower it, and onResume resets it
	 * to 0.
	 */
	private float state;

	/**
	 * Slideshow timer. It is null while stopped; timerStart creates one when needed and timerStop
	 * cancels and clears it.
	 */
	private Timer timer;
	/**
	 * Handler used by the timer task to move the pager on the main thread. It is created lazily in
	 * timerStart.
	 */
	private Handler mainThread;

	/**
	 * Section and item position of the member registration item (type 10), recorded while a menu
	 * is built. CreateDialogMemberCard uses them to find that item. When no such item is shown
	 * they keep their earlier values, 0 and 0 after construction.
	 */
	private int memberSectionIndex;
	private int memberItemIndex;

	private RelativeLayout rel_barcode;
	private DialogFragment memberCardDialog;
	private DialogFragment memberBarcodeDialog;

	/**
	 * Twelve hours, which gives 12 * 60 * 60 = 43200 seconds in the constant below.
	 */
	private static final int GEOFENCE_EXPIRATION_IN_HOURS = 12;
	private static final int GEOFENCE_EXPIRATION_IN_SECONDS = GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60;

	public TopActivity() {
		super();
		this.postData = new HashMap<String, String>();
		this.postItem = new HashMap<String, String>();
		// The 20 px margin used by the grid layout, and a zero tap score for the pager touch
		// listeners.
		this.LISTMARGIN = 20;
		this.state = 0;

		this.timer = null;
		this.mainThread = null;

		this.memberSectionIndex = 0;
		this.memberItemIndex = 0;
	}

	// Called when the activity is first created.
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById call below, or the pull-to-refresh view
		// is not found.
		this.setContentView(R.layout.activity_top);

		// The shared progress dialog is created here, before any task or listener can show it.
		this.Dialog = new ProgressDialog(this);
		this.sendurl = getString(R.string.get_url);

		this.mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.wrap);

		this.mPullRefreshScrollView.setBackgroundColor(Color.BLACK);

		// A pull shows the loading dialog and refreshes c and e from the saved files, then reloads
		// through GetDataTask. When a file is missing, the value already in postData is sent
		// again.
		final OnRefreshListener<ScrollView> refreshListener = new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ScrollView> refreshView) {
				if (TopActivity.this.Dialog.isShowing()) {
					TopActivity.this.Dialog.dismiss();
				}
				TopActivity.this.Dialog.setMessage("Now Loading");
				TopActivity.this.Dialog.setCancelable(false);
				TopActivity.this.Dialog.show();

				// The saved member code file is read twice, once for the null test and once for
				// its first line.
				if (TopActivity.this.filemanager.getStringToText(getString(R.string.c)) != null) {
					TopActivity.this.postData.put("c", TopActivity.this.filemanager.getStringToText(getString(R.string.c)).get(0));
				}

				if (TopActivity.this.filemanager.fileExists(getString(R.string.geo_member_code))) {
					TopActivity.this.postData.put("e", TopActivity.this.filemanager.getStringToText(getString(R.string.geo_member_code)).get(0));
				}

				new GetDataTask().execute(TopActivity.this.sendurl);
			}
		};

		this.mPullRefreshScrollView.setOnRefreshListener(refreshListener);
		// filemanager is created after the listener is registered but before anything uses it,
		// because the listener only runs on a later pull.
		this.filemanager = new FileManager(this);

		// Hands this activity to XmlManager through a static field before any XmlManager instance
		// is created in the load.
		XmlManager.activity = this;

		this.postData.put("a", getString(R.string.a));
		this.postData.put("b", getString(R.string.b));

		if (this.filemanager.getStringToText(getString(R.string.c)) != null) {
			this.postData.put("c", this.filemanager.getStringToText(getString(R.string.c)).get(0));
		}

		// Parameter d is "a" only on the first launch. The marker file is written that first time,
		// so every later launch sends an empty string.
		String text = "a";
		if (!this.filemanager.fileExists(getString(R.string.app_started))) {
			this.filemanager.setStringToText("started", getString(R.string.app_started));
		} else {
			text = "";
		}
		this.postData.put("d", text); // 初回起動パラメータ

		// Parameter e carries the saved geofence member code, or an empty string when none has
		// been saved.
		if (this.filemanager.fileExists(getString(R.string.geo_member_code))) {
			text = this.filemanager.getStringToText(getString(R.string.geo_member_code)).get(0);
		} else {
			text = "";
		}
		this.postData.put("e", text);
		this.postData.put("f", "1");

		String[] arrText;
		// The introduction data is stored as "mode@code". "1@ABC" gives mode 1 and code "ABC".
		// "0@" splits to a single element, because split drops a trailing empty string, so the
		// code stays "".
		if (this.filemanager.fileExists(getString(R.string.introduce_data))) {
			text = this.filemanager.getStringToText(getString(R.string.introduce_data)).get(0);
			arrText = text.split("@");
			introduceMode = 0;
			introduceCode = "";
			if (arrText.length >= 1) {
				introduceMode = Integer.parseInt(arrText[0]);
			}
			if (arrText.length == 2) {
				introduceCode = arrText[1];
			}
		} else {
			introduceMode = 0;
			introduceCode = "";
			// On first launch "0@" is written, so later launches find mode 0 with an empty code.
			this.filemanager.setStringToText(String.valueOf(introduceMode) + "@" + introduceCode, getString(R.string.introduce_data));
		}

		// The member-info flag is a "0" or "1" string. It defaults to "0", and a blank value saved
		// in the file also counts as "0". setPostprocessing may raise it to "1".
		if (this.filemanager.fileExists(getString(R.string.member_info_exist))) {
			memberInfoExists = this.filemanager.getStringToText(getString(R.string.member_info_exist)).get(0);
			if (memberInfoExists == null || memberInfoExists.equals("")) {
				memberInfoExists = "0";
			}
		} else {
			memberInfoExists = "0";
			this.filemanager.setStringToText(memberInfoExists, getString(R.string.member_info_exist));
		}

		// The first load. BackgroundTask shows the progress dialog, fetches the data off the main
		// thread and builds the screen in onPostExecute.
		new BackgroundTask().execute(this.sendurl);

		this.fetchDeviceId();
		// Token registration runs on its own thread, so it does not wait for the menu load.
		this.sendRegistlationId();

		// Universal Image Loader用初期化処理
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // キャッシュ用のオプション
                final DisplayImageOptions options =
                        new DisplayImageOptions.Builder()
                                .delayBeforeLoading(0)              // ダウンロードの命令を出してから実際に読み込み始めるまでの時間
                                .cacheInMemory(true)                // 一度読み込んだファイルをメモリにもキャッシュしておくか否か
                                .cacheOnDisk(true)                  // 一度読み込んだファイルをディスクにもキャッシュするか否か
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .bitmapConfig(Bitmap.Config.ARGB_8888) // 読み込みの設定
                                .build();

                //メモリキャッシュ
                final ActivityManager am = (ActivityManager) TopActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                final int memClass = am.getMemoryClass();
                // getMemoryClass is in megabytes, so a class of 256 gives 1024 * 1024 * 256 / 8 =
                // 33,554,432 bytes, or 32 MB, for the LRU image cache.
                final int memSize = 1024 * 1024 * memClass / 8; // アプリケーションに割り当てられたメモリの1/8をキャッシュ用として確保
                final LruMemoryCache lruMemoryCache = new LruMemoryCache(memSize);

                //ディスクキャッシュ
                final File dir = StorageUtils.getCacheDirectory(TopActivity.this.getApplicationContext());
                // The disk cache lives in the image library's cache directory. A 50 MB size and a
                // 100 file count are also passed to the builder below.
                final UnlimitedDiskCache unlimitedDiskCache = new UnlimitedDiskCache(dir);

                final ImageLoaderConfiguration config =
                        new ImageLoaderConfiguration
                                .Builder(TopActivity.this.getApplicationContext())
                                .memoryCache(lruMemoryCache)
                                .memoryCacheSize(memSize)
                                .diskCache(unlimitedDiskCache)
                                .diskCacheSize(DISC_CACHE)
                                .diskCacheFileCount(FILE_COUNT)
                                .defaultDisplayImageOptions(options)
                                .build();
                // Initialises the app-wide ImageLoader singleton on this background thread, after
                // the menu load has already been started.
                ImageLoader.getInstance().init(config);
            }
        };
        (new Thread(r)).start();
	}

	/**
	 * Runs off the main thread. It reads the saved registration result (only "OK" counts as
	 * success) and fetches the FCM token. It keeps the previously stored token. On API level 34
	 * and above it also sends the token to the app server from here. Exceptions are caught and
	 * logged.
	 */
	private void sendRegistlationId() {
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// Reset first, so a missing or blank saved result leaves the flag false.
					isRegistSuccess = false;
					if (TopActivity.this.filemanager.fileExists(getString(R.string.save_registration_success))) {
						final String save_registration_success = TopActivity.this.filemanager.getStringToText(getString(R.string.save_registration_success)).get(0);
						if (save_registration_success != null && !save_registration_success.isEmpty()) {
							isRegistSuccess = save_registration_success.equals("OK") ? true : false;
						}
					}

					registrationId = FirebaseInstanceId.getInstance().getToken();
					if (registrationId != null && !registrationId.isEmpty()) {
						preRegistrationId = TopActivity.this.getRegistrationId();

						if (Build.VERSION.SDK_INT >= 34) {
							TopActivity.this.sendRegistrationIdToAppServer();
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		};
		(new Thread(r)).start();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

		// Handles this screen's two permission requests. Any other request code goes to
		// BaseActivity.
		switch (requestCode) {
		case PERMISSION_ACCESS_FINE_LOCATION:
			// An empty grantResults array, which is what a cancelled request returns, is treated
			// as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The system permission alone does not enable geofencing. The consent dialog must
				// still write "OK" to geo_is_use, which onResume requires.
				this.createDialogLocationService();
			} else {
				new AlertDialog.Builder(this).setMessage(this.getText(R.string.msg_gps_permission)).setPositiveButton(this.getText(R.string.btn_close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (TopActivity.this.filemanager == null) {
							TopActivity.this.filemanager = new FileManager(getApplicationContext());
						}
						// Saving "NG" stops onResume from starting geofencing. It also stops
						// setPostprocessing from asking again, since that only asks while the
						// geo_is_use file is missing.
						TopActivity.this.filemanager.setStringToText("NG", getString(R.string.geo_is_use));
						LocationInformationJobService.removeLocationUpdates();
						GeofencingSettingJobService.removeGeofences(null);
					}
				}).show();
			}
			break;
		case PERMISSION_WRITE_EXTERNAL_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Only re-offers the download when a URL is held in pdf_url_sub. A denial only
				// shows the permission message.
				if (this.pdf_url_sub != null && !this.pdf_url_sub.isEmpty()) {
					this.createDialogPDF(this.pdf_url_sub);
				}
			} else {
				new AlertDialog.Builder(this).setMessage(this.getText(R.string.msg_pdf_permission)).setPositiveButton(this.getText(R.string.btn_close), null).show();
			}
			break;
		default:
			// 通知などの結果は BaseActivity で処理する
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The presence of the reload_member file triggers one member reload through getMember. The
		// file is deleted right away, so the next resume does not reload again.
		if (this.filemanager.fileExists(getString(R.string.reload_member))) {
			this.getMember();
			this.filemanager.fileDelete(getString(R.string.reload_member));
		}

		// The menu is hidden while a push or geofence item is being opened. It is shown again here
		// once both messages have been consumed.
		if (GeofenceReceiver.parseMsg == null && FcmMessagingService.parseMsg == null && this.mPullRefreshScrollView.getVisibility() == View.GONE) {
			this.mPullRefreshScrollView.setVisibility(View.VISIBLE);
		}

		// Clears any half-counted tap, so the first touch after returning cannot fire a pager
		// click.
		this.state = 0;

		// Geofencing needs a member id, a geofence list and a saved "OK" consent. If any one is
		// missing, location updates are stopped and the method returns.
		if (member == null || member.getId() == null || mymakeapp == null || mymakeapp.getGeofencing_list() == null) {
			LocationInformationJobService.removeLocationUpdates();
			return;
		} else {
			if (this.filemanager == null) {
				this.filemanager = new FileManager(this);
			}
			String geo_is_use = null;
			if (this.filemanager.fileExists(getString(R.string.geo_is_use))) {
				geo_is_use = this.filemanager.getStringToText(getString(R.string.geo_is_use)).get(0);
			}
			if (geo_is_use == null || !geo_is_use.equals("OK")) {
				LocationInformationJobService.removeLocationUpdates();
				return;
			}
		}

		// Reached only when every check passed. The geofence workers are queued again on each such
		// resume.
		this.setGeofencingProcess();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed even mid-load. The tasks check isShowing before dismissing, so a
		// later dismiss does nothing.
		if (this.Dialog.isShowing()) {
			this.Dialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only these member statics and accessPoint are cleared; mymakeapp and member_introduction
		// keep their values.
		member = null;
		member_option = null;
		member_type = null;
		member_parse_segment = null;
		accessPoint = null;
		// Cancels the slideshow, so no timer task keeps posting page changes for this screen.
		this.timerStop();
		this.handler = null;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The popup flag is stored in database row "1" and is read whenever any menu item is
		// chosen, before the item is checked.
		final DBHelper helper = new DBHelper(this);
		final ArrayList<HashMap<String, String>> m_popup = helper.selectPopup("1");
		helper.close();

		boolean check_item = false;
		// A stored "1" maps to ON, which is index 0. Any other non-empty number maps to OFF, index
		// 1. An empty value also counts as ON.
		if (!m_popup.get(0).get("popup").equals("")) {
			if (Integer.parseInt(m_popup.get(0).get("popup")) == 1) {
				check_item = false;
			} else {
				check_item = true;
			}
		} else {
			check_item = false;
		}

		if (item.getItemId() == R.id.menu_push_setting) {
			final CharSequence[] item_names = { "ON", "OFF" };
			// The dialog opens with the stored choice preselected and updates selectItem as the
			// user changes it.
			this.selectItem = check_item ? 1 : 0;
			new AlertDialog.Builder(this).setTitle("ポップアップ表示").setSingleChoiceItems(item_names, check_item ? 1 : 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					TopActivity.this.selectItem = which;
				}
			}).setPositiveButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The flag is the inverse of the index: choosing ON (0) stores 1, and choosing
					// OFF (1) stores 0.
					int flg = 0;
					if (TopActivity.this.selectItem == 0) {
						flg = 1;
					}

					final HashMap<String, String> register = new HashMap<String, String>();
					register.put("id", "1");
					register.put("flg", String.valueOf(flg));
					final DBHelper helper = new DBHelper(TopActivity.this);

					// An empty stored value means no row yet, so it is inserted; otherwise the
					// existing row is updated.
					if (m_popup.get(0).get("popup") == "") {
						helper.insertPopup(register);
					} else {
						helper.updatePopup(register);
					}
					helper.close();
					dialog.cancel();
				}
			}).show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(final View v) {
		// Row tags are "section%item" indexes into the menu definition. "0%3" opens the fourth
		// item of the first section, because the builders count every item, shown or not, when
		// they make the tag.
		final String[] tag = v.getTag().toString().split("%");
		this.setIntent(mymakeapp.getItems().getSections().get(Integer.parseInt(tag[0])).getItems().get(Integer.parseInt(tag[1])));
	}

	/** The screen that setIntent's warnings show over: this one, or the one whose row was tapped. */
	private Activity front = this;

	/** Opens an item tapped on another screen (a list row, a map marker); its warnings show there. */
	public void setIntent(final Items intent_item, final Activity from) {
		this.front = from;
		try {
			this.setIntent(intent_item);
		} finally {
			this.front = this;
		}
	}

	public void setIntent(final Items intent_item) {
		// A missing code becomes "", which is what the list and detail screens receive in itemsCd.
		final String itemsCd = intent_item.getCd() != null ? intent_item.getCd() : "";
		final String type = intent_item.getType();
		if (type != null) {
			Intent intent = null;
			// The type must be numeric. Unknown numbers reach the default branch, so nothing opens
			// and no warning is shown.
			final int type_id = Integer.parseInt(type);
			switch (type_id) {
			case 1:
				// リスト表示
				intent = new Intent(this, ListViewActivity.class);
				break;

			case 2:
				// 外部Webページ
				if (intent_item.getExternal_system() != null) {
					if (intent_item.getExternal_system().equals("0")) {
						intent = new Intent(this, WebViewActivity.class);
					} else if (intent_item.getExternal_system().equals("1")) {
						if (member != null && member.getId() != null) {
							intent = new Intent(this, WebViewActivity.class);
						}
					}
				}
				if (intent_item.getExternal_system() == null) {
					intent = new Intent(this, WebViewActivity.class);
				}
				break;

			case 3:
				// 詳細
				if (intent_item.getContents_type() != null) {
					if (intent_item.getContents_type().equals("1")) {
						intent = new Intent(this, DetailActivity.class);
					} else if (intent_item.getContents_type().equals("2")) {
						if (member != null && member.getId() != null) {
							intent = new Intent(this, ReserveActivity.class);
						}
					}
				} else {
					intent = new Intent(this, DetailActivity.class);
				}
				break;

			case 4:
				// 電話をかける
				if (intent_item.getTel() != null && !intent_item.getTel().equals("")) {
					intent = new Intent(this, TelephoneActivity.class);
				}
				break;

			case 5:
				// メールを送る
				if (intent_item.getMail() != null && !intent_item.getMail().equals("")) {
					intent = new Intent(this, EMailActivity.class);
				}
				break;

			case 6:
				// ギャラリー
				intent = new Intent(this, GalleryActivity.class);
				break;

			case 7:
				// クーポン
				intent = new Intent(this, CouponActivity.class);
				break;

			case 8:
				// ポイント履歴
				if (member != null && member.getId() != null) {
					intent = new Intent(this, PointActivity.class);
					if (mymakeapp.getUse_member_auth() != null && mymakeapp.getUse_member_auth().equals("1")) {
						// 仮会員
						if (member.getIs_temp() != null && member.getIs_temp().equals("1")) {
							intent = null;
						}
					}
				}
				break;

			case 9:
				// ポイントカード交換
				if (member != null && member.getId() != null) {
					intent = new Intent(this, PointActivity.class);
					if (mymakeapp.getUse_member_auth() != null && mymakeapp.getUse_member_auth().equals("1")) {
						// 仮会員
						if (member.getIs_temp() != null && member.getIs_temp().equals("1")) {
							intent = null;
						}
					}
				}
				break;

			case 10:
				// 会員登録
				intent = new Intent(this, MemberActivity.class);
				// Registration opens the privacy policy first only when a member object exists
				// without an id and the item has both a privacy title and a privacy detail.
				fromTopActivity = false;
				if (member != null && member.getId() == null) {
					if (intent_item.getPrivacy_title() != null && intent_item.getPrivacy_detail() != null) {
						intent = new Intent(this, PrivacyPolicyActivity.class);
					}
				}
				break;

			case 11:
				// 地図表示
				if (intent_item.getContents_type() != null) {
					if (intent_item.getContents_type().equals("1")) {
						intent = new Intent(this, MapsV2Activity.class);
					} else if (intent_item.getContents_type().equals("2")) {
						intent = new Intent(this, ReserveMapActivity.class);
					}
				} else {
					intent = new Intent(this, MapsV2Activity.class);
				}
				break;

			case 12:
				// コミュニティ
				if (member != null) {
					if (member.getId() != null && Integer.parseInt(intent_item.getIs_use()) == 1) {
						intent = new Intent(this, CommunityActivity.class);
					}
					// 隠しページ
					if (Integer.parseInt(intent_item.getIs_use()) == 0) {
						if (intent_item.getManager_id().equals(member.getId())) {
							intent = new Intent(this, CommunityActivity.class);
						}
					}
					if (mymakeapp.getUse_member_auth() != null && mymakeapp.getUse_member_auth().equals("1")) {
						// 仮会員
						if (member.getIs_temp() != null && member.getIs_temp().equals("1")) {
							intent = null;
						}
					}
				}
				break;

			case 13:
				// 動画
				intent = new Intent(this, MovieActivity.class);
				break;

			case 14:
				// PR掲示板
				intent = new Intent(this,PrActivity.class);
				break;

			case 15:
				// スケジュール
				intent = new Intent(this,ScheduleActivity.class);
				break;

			case 16:
				// PDF
				this.pdf_url_sub = null;
				if (intent_item.getPdf_url() != null) {
					// PDFを開く
					try {
						final Intent obj = new Intent(Intent.ACTION_VIEW);
						obj.setDataAndType(Uri.parse(intent_item.getPdf_url()), "application/pdf");
						this.startActivity(obj);
					} catch (final ActivityNotFoundException e) {
						e.printStackTrace();
						this.createDialogPDFwarning();
					} catch (final Exception e) {
						e.printStackTrace();
						this.createDialogPDFwarning();
					}
				}
				return;

			case 17:
				// 予約
				if (member != null && member.getId() != null) {
					intent = new Intent(this, ReserveActivity.class);
					if (mymakeapp.getUse_member_auth() != null && mymakeapp.getUse_member_auth().equals("1")) {
						// 仮会員
						if (member.getIs_temp() != null && member.getIs_temp().equals("1")) {
							intent = null;
						}
					}
				}
				break;

			case 18:
				// 抽選クーポン
				if (member != null && member.getId() != null) {
					intent = new Intent(this, LotteryCouponActivity.class);
					if (mymakeapp.getUse_member_auth() != null && mymakeapp.getUse_member_auth().equals("1")) {
						// 仮会員
						if (member.getIs_temp() != null && member.getIs_temp().equals("1")) {
							intent = null;
						}
					}
				}
				break;

			default:
				break;
			}

			// 画面遷移
			if (intent != null) {
				// List items, and type 3 items resolved to the detail screen, get the whole item
				// only when contents type is "1". Otherwise they get just the code under itemsCd.
				// Every other screen gets the whole item.
				if (type_id == 1 || (type_id == 3 && DetailActivity.class.getName().equals(intent.getComponent().getClassName()))) {
					if (intent_item.getContents_type() != null && intent_item.getContents_type().equals("1")) {
						intent.putExtra("items", intent_item);
					} else {
						intent.putExtra("itemsCd", itemsCd);
					}
				} else {
					intent.putExtra("items", intent_item);
				}

				// ポイント、クーポン関連
				if (type_id == 8 || type_id == 9) {
					// Point screens also get the app's location as {latitude, longitude, region},
					// the member's point count parsed to an int, and the coupon and location
					// settings in a map.
					intent.putExtra("gp", new String[] { mymakeapp.getLatitude(), mymakeapp.getLongitude(), mymakeapp.getRegion() });
					intent.putExtra("point", Integer.parseInt(member.getPoint()));
					final HashMap<String, String> pp = new HashMap<String, String>();
					pp.put("coupon_change_type", mymakeapp.getCoupon_change_type());
					pp.put("coupon_used_type", mymakeapp.getCoupon_used_type());
					pp.put("location_device_type", mymakeapp.getLocation_device_type());
					intent.putExtra("pp", pp);
					if (mymakeapp.getLocation_device_type() != null && mymakeapp.getLocation_device_type().equals("1")) {
						// ビーコン関連
						if (mymakeapp.getBluetus_params() != null) {
							intent.putExtra("bluetus_params", mymakeapp.getBluetus_params());
						}
					}
				}

				// The store URLs are attached to every screen this method opens.
				intent.putExtra("android_url", mymakeapp.getAndroid_url());
				intent.putExtra("iphone_url", mymakeapp.getIphone_url());
				// The member id is passed only to list and web view screens, and only when a
				// member with an id exists.
				if (type_id == 1 || type_id == 2) {
					if (member != null && member.getId() != null) {
						intent.putExtra("member_cd", member.getId());
					}
				}
				this.startActivity(intent);
			}
			// エラー表示
			if (intent == null && (type_id == 2 || type_id == 8 || type_id == 9)) {
				this.pushDisplayErr();
				this.createDialogWarning();
				return;
			}

			// A community refusal for someone who is not a member shows the general warning.
			// Members with an id go on to the community check below.
			if (intent == null && type_id == 12) {
				if (member == null || member.getId() == null) {
					this.pushDisplayErr();
					this.createDialogWarning();
					return;
				}
			}

			// Detail, reservation and lottery refusals warn a non-member or a temporary member. A
			// full member gets no dialog, for example when the contents type matched neither
			// branch.
			if (intent == null && (type_id == 3 || type_id == 17 || type_id == 18)) {
				if (member == null || member.getId() == null) {
					this.pushDisplayErr();
					this.createDialogWarning();
					return;
				} else if (mymakeapp.getUse_member_auth() != null && mymakeapp.getUse_member_auth().equals("1")) {
					// 仮会員
					if (member.getIs_temp() != null && member.getIs_temp().equals("1")) {
						this.pushDisplayErr();
						this.createDialogWarning();
						return;
					}
				}
			}
			// Community refusal for a member with an id: a hidden page shows the stopped-community
			// dialog, and a temporary member gets the general warning.
			if (intent == null && (type_id == 12)) {
				this.pushDisplayErr();
				if (Integer.parseInt(intent_item.getIs_use()) == 0) {
					this.createDialogCommunityWarning();
				} else{
					if (mymakeapp.getUse_member_auth() != null && mymakeapp.getUse_member_auth().equals("1")) {
						// 仮会員
						if (member.getIs_temp() != null && member.getIs_temp().equals("1")) {
							this.createDialogWarning();
						}
					}
				}
			}
		}
	}

	private void createDialogWarning() {
		// The general refusal text is used unless member auth is on and the member is temporary.
		// In that case the temporary-member text is shown instead.
		String msg = this.getText(R.string.msg_err_point_detail).toString();
		if (mymakeapp.getUse_member_auth() != null && mymakeapp.getUse_member_auth().equals("1")) {
			// 仮会員
			if (member.getIs_temp() != null && member.getIs_temp().equals("1")) {
				msg = this.getString(R.string.MSG_ERR_MEMBER_TEMP).toString();
			}
		}
		// Built on front, so a refusal for a row tapped on another screen appears over that
		// screen.
		new AlertDialog.Builder(this.front).setTitle(this.getText(R.string.msg_err_point_title)).setMessage(msg).setPositiveButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		}).show();
	}

	private void createDialogOffLine() {
		new AlertDialog.Builder(this).setTitle(this.getText(R.string.msg_offline_tilte)).setMessage(this.getText(R.string.msg_offline_detail)).setPositiveButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		}).show();
	}

	private void createDialogCommunityWarning() {
		new AlertDialog.Builder(this.front).setTitle(this.getText(R.string.msg_err_stop_community_title)).setMessage(this.getText(R.string.msg_err_stop_community_msg)).setPositiveButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		}).show();
	}

	private void createDialogPDF(final String pdf_url) {
		// The URL is stored before the dialog so run() can read it once the user confirms.
		this.pdf_url = pdf_url;
		new AlertDialog.Builder(this).setMessage(this.getText(R.string.chk_download_pdf)).setPositiveButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// SDカードのチェック
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					TopActivity.this.sdDir = new File(Environment.getExternalStorageDirectory(), TopActivity.this.getString(R.string.pdf_foider));
					TopActivity.this.sdDir.mkdirs();
					TopActivity.this.Dialog.setMessage("Now download");
					TopActivity.this.Dialog.setCancelable(false);
					TopActivity.this.Dialog.show();
					// Starts run() on a new thread. sdDir is set just above, and run() builds the
					// target path from it.
					new Thread(TopActivity.this).start();
				} else {
					new AlertDialog.Builder(TopActivity.this).setMessage(TopActivity.this.getString(R.string.msg_err_not_sdcard)).setPositiveButton("OK", null).show();
				}
			}
		}).setNegativeButton(this.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

			}
		}).show();

	}

	private void createDialogPDFwarning() {
		new AlertDialog.Builder(this.front).setTitle(this.getString(R.string.send_note_title)).setMessage(this.getString(R.string.pdf_app_not_installed)).setPositiveButton(this.getText(R.string.btn_ok), null).show();
	}

	private void createDialogNotConnect() {
		new AlertDialog.Builder(this).setMessage(this.getString(R.string.http_connect_err)).setPositiveButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

			}
		}).show();
	}

	private void createDialogLocationService() {
		new AlertDialog.Builder(this)
				.setTitle(String.format(this.getString(R.string.msg_accept_location_title), this.getString(R.string.app_name)))
				.setMessage(this.getString(R.string.msg_accept_location_detail))
				.setPositiveButton(this.getText(R.string.btn_accept), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Either answer is saved to geo_is_use, so the question is not asked
						// again. The filemanager is recreated with the application context if it
						// is null.
						if (TopActivity.this.filemanager == null) {
							TopActivity.this.filemanager = new FileManager(getApplicationContext());
						}
						TopActivity.this.filemanager.setStringToText("OK", getString(R.string.geo_is_use));
						TopActivity.this.setGeofencingProcess();
					}
				})
				.setNegativeButton(this.getText(R.string.btn_not_accept), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (TopActivity.this.filemanager == null) {
							TopActivity.this.filemanager = new FileManager(getApplicationContext());
						}
						TopActivity.this.filemanager.setStringToText("NG", getString(R.string.geo_is_use));
						// 位置情報設定画面へ
						final Intent intent = new Intent();
						intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						TopActivity.this.startActivity(intent);
					}
				}).show();
	}

	@Override
	public void run() {
		// Downloads into the PDF folder under the fixed PDF file name. The result goes back to the
		// main thread as arg1: 1 on success, 0 otherwise.
		final SendServer sender = new SendServer();
		final boolean result = sender.getPDFFile(this.pdf_url, this.sdDir + "/" + getString(R.string.pdf_name));
		final Message msg = Message.obtain();
		msg.arg1 = 0;
		if (result) {
			msg.arg1 = 1;
		}
		this.handler.sendMessage(msg);
	}

	private void getMymakeapp(String url) {
		// Reset on each load; it is set to true again only when this load falls back to the saved
		// copy.
		TopActivity.offLine = false;

		// First request; its access point decides whether the second request, for the menu XML, is
		// made with the same postData.
		SendServer sender = new SendServer(this, url, this.postData);
		TopActivity.accessPoint = sender.getAccessPoint();
		if (TopActivity.accessPoint != null && !TopActivity.accessPoint.equals("")) {
			url = getString(R.string.xml_url);
			sender = new SendServer(this, url, this.postData);
			TopActivity.mymakeapp = sender.getXml();
		}

		// Without an access point the data in memory is from an earlier load, so the saved copy is
		// read as offline data too.
		if (TopActivity.accessPoint == null || TopActivity.accessPoint.equals("") || TopActivity.mymakeapp == null || TopActivity.mymakeapp.getItems() == null) {
			TopActivity.offLine = true;
			try {
				TopActivity.mymakeapp = new XmlManager("mymakeapp").deserializeMyMakeApp();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		// Images are refreshed only when the definition was not under maintenance (value 0). The
		// last sender is used: the XML request, or the access-point request when that failed.
		if (TopActivity.mymakeapp != null && TopActivity.mymakeapp.getMaintenance() != null) {
			if (TopActivity.mymakeapp.getItems() != null) {
				if (Integer.parseInt(TopActivity.mymakeapp.getMaintenance()) == 0) {
					if (Integer.parseInt(TopActivity.mymakeapp.getMaintenance()) == 0) {
						final UpdateImages updateImages = new UpdateImages(this, sender);
						updateImages.chkUpd_date_Image(TopActivity.mymakeapp.getItems());
					}
				}
			}
		}
	}

	/**
	 * The first load after onCreate. It differs from GetDataTask in handling the introduction
	 * dialog and pending push or geofence messages.
	 */
	private class BackgroundTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Any showing dialog is dismissed before the message changes, so only one loading
			// dialog is visible.
			if (TopActivity.this.Dialog.isShowing()) {
				TopActivity.this.Dialog.dismiss();
			}
			TopActivity.this.Dialog.setMessage("Now Loading");
			TopActivity.this.Dialog.setCancelable(false);
			TopActivity.this.Dialog.show();
		}

		@Override
		protected Void doInBackground(final String... params) {
			TopActivity.this.getMymakeapp(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Builds the menu before the checks below, which rely on member data and mymakeapp
			// being settled.
			TopActivity.this.setPostprocessing();

			// 会員情報が取れず、イントロダクションがある場合
			if (TopActivity.member == null || TopActivity.member.getCd() == null) {
				if (BaseActivity.useIntroduction && BaseActivity.introduceMode == 0) {
					TopActivity.this.introduceDialog = new IntroduceDialogFragment();
					((IntroduceDialogFragment) TopActivity.this.introduceDialog).context = TopActivity.this;
					((IntroduceDialogFragment) TopActivity.this.introduceDialog).member_introduction = TopActivity.member_introduction;
					((IntroduceDialogFragment) TopActivity.this.introduceDialog).introduceMode = BaseActivity.introduceMode;
					((IntroduceDialogFragment) TopActivity.this.introduceDialog).progressDialog = TopActivity.this.Dialog;
					((IntroduceDialogFragment) TopActivity.this.introduceDialog).introduceDialog = TopActivity.this.introduceDialog;
					TopActivity.this.introduceDialog.show(getSupportFragmentManager(), "introduce first");
					TopActivity.this.introduceDialog.setCancelable(false);
					return;
				}
			}

			// A pending geofence message wins over a push message. The menu is hidden so it does
			// not flash while the target screen opens.
			if (GeofenceReceiver.parseMsg != null || FcmMessagingService.parseMsg != null) {
				TopActivity.this.mPullRefreshScrollView.setVisibility(View.GONE);

				String[] msg = null;
				if (GeofenceReceiver.parseMsg != null) {
					msg = GeofenceReceiver.parseMsg.toString().split("%");
				} else if (FcmMessagingService.parseMsg != null) {
					msg = FcmMessagingService.parseMsg.toString().split("%");
				}

				Items intent_item = null;
				// Only the first section's items are searched, and msg[0] must equal an item code.
				for (int i = 0; i < mymakeapp.getItems().getSections().get(0).getItems().size(); i++) {
					if (mymakeapp.getItems().getSections().get(0).getItems().get(i) != null && mymakeapp.getItems().getSections().get(0).getItems().get(i).getCd() != null) {
						if (msg[0].equals(mymakeapp.getItems().getSections().get(0).getItems().get(i).getCd())) {
							intent_item = mymakeapp.getItems().getSections().get(0).getItems().get(i);
							if (msg.length == 2) {
								if (!intent_item.getType().equals("11")) {
									boolean flg = false;
									// For a non-map item, msg[1] selects a child from its
									// sections. Without a match the parent item itself is opened.
									for (Sections sections : intent_item.getSections()) {
										if (sections != null && sections.getItems() != null) {
											for (Items items : sections.getItems()) {
												if (items != null && items.getCd() != null) {
													if (msg[1].equals(items.getCd())) {
														intent_item = items;
														flg = true;
														break;
													}
												}
											}
											if (flg) {
												break;
											}
										}
									}
								} else {
									// For a map item, msg[1] is split on '-' and its second part
									// is the sub code. "x-0" picks the map's own detail; any other
									// code picks the matching sub-point, the last match winning.
									String[] param = msg[1].split("-");
									MapDetail map_detail = null;
									// typeが11：マップの場合
									if (param[1].equals("0")) {
										map_detail = intent_item.getMap_detail();
									} else {
										List<MapSubs> map_subs = intent_item.getItem_map_sub().getMapSubs();
										for (int map_sub_idx = 0; map_sub_idx < map_subs.size(); map_sub_idx++) {
											if (map_subs.get(map_sub_idx).getSub_cd().equals(param[1])) {
												map_detail = map_subs.get(map_sub_idx).getMap_detail();
											}
										}
									}
									if (map_detail != null) {
										// A map point becomes a detail item (type 3, contents type
										// 1) or a reservation item (type 17). When no point
										// matched, the map item itself is opened.
										if (intent_item.getContents_type().equals("1")) {
											intent_item = new Items();
											intent_item.setCd(map_detail.getCd());
											intent_item.setTitle_bg_color(map_detail.getTitle_bg_color());
											intent_item.setTitle_color(map_detail.getTitle_color());
											intent_item.setBg_color(map_detail.getBg_color());
											intent_item.setColor(map_detail.getColor());
											intent_item.setImg_url(map_detail.getImg_url());
											intent_item.setName(map_detail.getName());
											intent_item.setDetail(map_detail.getDetail());
											intent_item.setDetail_rich(map_detail.getDetail_rich());
											intent_item.setTel(map_detail.getTel());
											intent_item.setMail(map_detail.getMail());
											intent_item.setUpd_date(map_detail.getIssue_date());
											intent_item.setType("3");
											intent_item.setContents_type("1");
										} else if (intent_item.getContents_type().equals("2")) {
											intent_item = new Items();
											intent_item.setCd(map_detail.getCd());
											intent_item.setTitle_bg_color(map_detail.getTitle_bg_color());
											intent_item.setTitle_color(map_detail.getTitle_color());
											intent_item.setBg_color(map_detail.getBg_color());
											intent_item.setColor(map_detail.getColor());
											intent_item.setStrong_color(map_detail.getStrong_color());
											intent_item.setShop_no(map_detail.getShop_no());
											intent_item.setShop_name(map_detail.getShop_name());
											intent_item.setType("17");
										}
									}
								}
							}
							break;
						}
					}
				}

				// 画面遷移
				if (intent_item != null) {
					// Both messages are cleared whether or not an item matched, so each message is
					// handled only once.
					TopActivity.this.setIntent(intent_item);
					GeofenceReceiver.parseMsg = null;
					FcmMessagingService.parseMsg = null;
					return;
				} else {
					if (TopActivity.this.Dialog.isShowing()) {
						TopActivity.this.Dialog.dismiss();
					}
					TopActivity.this.mPullRefreshScrollView.setVisibility(View.VISIBLE);
					GeofenceReceiver.parseMsg = null;
					FcmMessagingService.parseMsg = null;
					return;
				}
			} else {
				if (TopActivity.this.Dialog.isShowing()) {
					TopActivity.this.Dialog.dismiss();
				}
			}
		}
	}

	private class GetDataTask extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(final String... params) {
			// The slideshow is stopped before the reload; the rebuilt layout starts a fresh timer
			// through setViewMenuType1, 2 or 3.
			TopActivity.this.timerStop();
			TopActivity.this.getMymakeapp(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			if (TopActivity.this.Dialog.isShowing()) {
				TopActivity.this.Dialog.dismiss();
			}
			TopActivity.this.setPostprocessing();
			// Ends the pull-to-refresh animation after the rebuilt screen is drawn.
			TopActivity.this.mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * List layout: the top pager, then one full-width row per visible item with an icon, its name
	 * and a bottom border line.
	 */
	private void setViewMenuType1() {
		this.mPullRefreshScrollView.setBackgroundColor(Color.parseColor(mymakeapp.getItems().getBg_color()));

		// The slide menu is shrunk to 0 x 0 because only the icon-bar layout uses it.
		final FrameLayout.LayoutParams layoutParams_sm = new FrameLayout.LayoutParams(0, 0);
		final RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.slide_menu);
		rl.setLayoutParams(layoutParams_sm);

		final ImagePagerAdapter imgPgAdapter = new ImagePagerAdapter(this);

		// The pager height comes from FileManager.getImageHeight for the display width. When the
		// top image is not on disk the pager is square.
		final Bitmap bmpBase = this.filemanager.getBitmapToPng(this.filemanager.getImageFileName(mymakeapp.getItems().getImg_top_url()));
		int viewWidth = this.filemanager.getDisplayWidth();

        // 画面幅に合わせた高さにする
        int viewHeight = this.filemanager.getDisplayWidth();
        if (bmpBase != null) {
            viewHeight = this.filemanager.getImageHeight(bmpBase, viewWidth);
        }

		imgPgAdapter._width = viewWidth;
		imgPgAdapter._height = viewHeight;
		imgPgAdapter._menuType = (mymakeapp.getItems().getMenu_type());

		// "_" is the page index for images without a top index. It matches no item code unless one
		// is literally "_", so tapping such a page only shows the menu again.
		String index = "_";
		if (mymakeapp.getItems().getTop_index() != null) {
			index = mymakeapp.getItems().getTop_index();
		}
		imgPgAdapter.add(filemanager.getImageFileName(mymakeapp.getItems().getImg_top_url()), index);

		// トップ画像を追加
		if (mymakeapp.getItems().getTop_list() != null) {
			final int movieCount = mymakeapp.getItems().getTop_list().size();
			for (int i = 0; i < movieCount; i++) {
				final TopData data = mymakeapp.getItems().getTop_list().getTop_data().get(i);
				index = "_";
				if (data.getTop_index() != null) {
					index = data.getTop_index();
				}
				imgPgAdapter.add(filemanager.getImageFileName(data.getImg_top_url()), index);
			}

			// For an endless carousel, copies are added at both ends. With one list image (B) the
			// pages are B, top, B, a count of 3. With two (d0, d1) they are d1, top, d0, d1, top,
			// a count of 5.
			if (movieCount == 1) {
				final TopData data = mymakeapp.getItems().getTop_list().getTop_data().get(movieCount - 1);
				index = "_";
				if (data.getTop_index() != null) {
					index = data.getTop_index();
				}
				imgPgAdapter.addFirst(filemanager.getImageFileName(data.getImg_top_url()), index);
			} else if (movieCount > 1) {
				// 先頭に最後の画像を追加
				TopData data = mymakeapp.getItems().getTop_list().getTop_data().get(movieCount - 1);
				index = "_";
				if (data.getTop_index() != null) {
					index = data.getTop_index();
				}
				imgPgAdapter.addFirst(filemanager.getImageFileName(data.getImg_top_url()), index);
				// 最後に先頭の画像を追加(1枚の場合は追加不要)
				index = "_";
				if (mymakeapp.getItems().getTop_index() != null) {
					index = mymakeapp.getItems().getTop_index();
				}
				imgPgAdapter.add(filemanager.getImageFileName(mymakeapp.getItems().getImg_top_url()), index);
			}
		}

		final CustomViewPager viewPager = (CustomViewPager) this.findViewById(R.id.top_images);
		
		final int imgCount = imgPgAdapter.getCount();

		viewPager.setAdapter(imgPgAdapter);
		// With padding the pager starts at index 1, the real top image. A lone top image stays at
		// index 0 and never wraps.
		viewPager.setCurrentItem(imgCount == 1 ? 0 : 1, false);

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(final int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					final int curidx = viewPager.getCurrentItem();
					// Wrap when scrolling stops on an end copy. With 3 pages, index 0 jumps to 2
					// and 2 to 0, which shows the same image. With 5 pages, index 0 jumps to 3
					// (d1) and 4 jumps to 1 (top).
					if (imgCount == 3) {
						if (curidx == 0) {
							// 最後を表示
							viewPager.setCurrentItem(curidx + imgCount - 1, false);
						} else if (curidx == imgCount - 1) {
							// 最初を表示
							viewPager.setCurrentItem(curidx - imgCount + 1, false);
						}
					} else if (imgCount > 1) {
						if (curidx == 0) {
							// 最後を表示
							viewPager.setCurrentItem(curidx + imgCount - 2, false);
						} else if (curidx == imgCount - 1) {
							// 最初を表示
							viewPager.setCurrentItem(curidx - imgCount + 2, false);
						}
					}
				}
			}

			@Override
			public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
			}

			@Override
			public void onPageSelected(final int arg0) {
			}
		});

		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Tap score: +1 on down, -0.5 on each move while above 0, +1 on up. A click fires
				// at 1.5 or more. Down then up gives 2; one move gives 1.5; two moves give 1, so
				// no click.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					TopActivity.this.state++;
					break;
				case MotionEvent.ACTION_MOVE:
					if (TopActivity.this.state > 0) {
						TopActivity.this.state -= 0.5f;
					}
					break;
				case MotionEvent.ACTION_UP:
					TopActivity.this.state++;
					// Restarting the timer on release delays the next automatic page change by a
					// full interval after a manual swipe.
					TopActivity.this.timerStop();
					TopActivity.this.timerStart();

					if (TopActivity.this.state >= 1.5f) {
						TopActivity.this.state = 0;
						v.performClick();
					}
					break;
				}
				// Returning false lets the pager still handle the swipe itself.
				return false;
			}
		});

		viewPager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Items intent_item = null;
				// 次画面へ飛ぶ
				final int position = viewPager.getCurrentItem();
				final ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();
				final String cds = adapter.getPageIndex(position);

				// A page index is "cd" for an item or "cd%sub" for a child or map point.
				final String[] arrCds = cds.split("%");

				final List<Items> items = mymakeapp.getItems().getSections().get(0).getItems();
				final Iterator<Items> iterate = items.iterator();
				// リストを検索
				itemCheckLoop: while (iterate.hasNext()) {
					final Items item1 = iterate.next();
					if (arrCds[0].equals(item1.getCd())) {
						if (arrCds.length == 2) {
							if (item1.getType().equals("11")) {
								// マップ
								MapDetail map_detail = null;
								// Joining and splitting leaves param[1] equal to the sub code, for
								// example "M1%0" giving {"M1", "0"}, which selects the map's own
								// detail.
								String[] param = (arrCds[0] + "-" + arrCds[1]).split("-");
								List<MapSubs> map_subs = null;
								// typeが11：マップの場合
								if (param[1].equals("0")) {
									map_detail = item1.getMap_detail();
								} else {
									map_subs = item1.getItem_map_sub().getMapSubs();
									for (int map_sub_idx = 0; map_sub_idx < map_subs.size(); map_sub_idx++) {
										if (map_subs.get(map_sub_idx).getSub_cd().equals(param[1])) {
											map_detail = map_subs.get(map_sub_idx).getMap_detail();
										}
									}
								}
								// 一致するサブ地点がなければ地図そのものを開く
								if (map_detail == null) {
									intent_item = item1;
									// No map point matched, so the map item itself is opened;
									// break leaves the search loop.
									break;
								}
								Items item2 = new Items();
								item2.setCd(map_detail.getCd());
								item2.setTitle_bg_color(map_detail.getTitle_bg_color());
								item2.setTitle_color(map_detail.getTitle_color());
								item2.setBg_color(map_detail.getBg_color());
								item2.setColor(map_detail.getColor());
								item2.setImg_url(map_detail.getImg_url());
								item2.setName(map_detail.getName());
								item2.setDetail(map_detail.getDetail());
								item2.setDetail_rich(map_detail.getDetail_rich());
								item2.setTel(map_detail.getTel());
								item2.setMail(map_detail.getMail());
								item2.setUpd_date(map_detail.getIssue_date());
								item2.setType("3");
								item2.setContents_type("1");
								intent_item = item2;
							} else {
								// 子アイテムが見つからない場合は親アイテムを開く
								intent_item = item1;
								// The labelled break stops the outer search as soon as a child
								// code matches; otherwise the parent stays selected.
								for (Sections section : item1.getSections()) {
									for (Items item2 : section.getItems()) {
										if (arrCds[1].equals(item2.getCd())) {
											intent_item = item2;
											break itemCheckLoop;
										}
									}
								}
							}
						} else {
							intent_item = item1;
						}
						break;
					}
				}
				// No item matched the page index, so the menu is shown again and nothing opens.
				if (intent_item == null) {
					TopActivity.this.mPullRefreshScrollView.setVisibility(View.VISIBLE);
					return;
				}
				TopActivity.this.setIntent(intent_item);
			}
		});

		this.timerStart();

		final LinearLayout lne_content = (LinearLayout) this.findViewById(R.id.lne_content);
		// A reload rebuilds everything. The old views are removed, the pager is added back first
		// and then the rows are added under it.
		if (lne_content.getChildCount() != 0) {
			lne_content.removeAllViews();
			System.gc();
		}

		LayoutParams layoutParams;
		layoutParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
		viewPager.setLayoutParams(layoutParams);

		lne_content.addView(viewPager);

		LinearLayout.LayoutParams layoutParams_lr;
		layoutParams_lr = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		final RelativeLayout lne_wrap = new RelativeLayout(this);
		lne_wrap.setLayoutParams(layoutParams_lr);
		lne_content.addView(lne_wrap);

		final RelativeLayout.LayoutParams layoutParams_rl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams_rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		final CustomScrollView sc = new CustomScrollView(this);
		sc.setLayoutParams(layoutParams_rl);

		lne_wrap.addView(sc);

		final RelativeLayout.LayoutParams layoutParams_rlw = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		final LinearLayout mainLn = new LinearLayout(this);
		mainLn.setOrientation(LinearLayout.VERTICAL);
		mainLn.setLayoutParams(layoutParams_rlw);

		sc.addView(mainLn);

		// Only items whose code is in this comma-separated list are shown; "A,B" allows codes A
		// and B.
		final List<String> page_index = Arrays.asList(mymakeapp.getPage_index().split(","));

		// An admin sees every item, whatever its unlock segment.
		boolean isAdmin = false;
		if (mymakeapp.getMember().getIs_admin() != null && mymakeapp.getMember().getIs_admin().equals("1")) {
			isAdmin = true;
		}
		List<MemberParseSegmentList> parse_segment = null;
		if (mymakeapp.getMember_parse_segment() != null) {
			parse_segment = mymakeapp.getMember_parse_segment().getParse_segment();
		}

		if (mymakeapp.getItems().getSections() != null) {
			final int width = this.filemanager.getDisplayWidth();

			final int height = this.filemanager.getDisplayHeight();

			final int pixel1 = this.filemanager.getPixel(3);
			// Row height is 8% of the display height and the icon 10% of the width. A 1080 x 1920
			// display gives rows 153 px high with 108 px icons.
			final int lh = (int) (height * 0.08f);
			final float logo = width * 0.1f;

			int cnt = 0;
			for (final Sections section : mymakeapp.getItems().getSections()) {
				if (section.getItems() != null) {
					LinearLayout.LayoutParams param_section = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
					param_section.gravity = Gravity.CENTER;
					final LinearLayout section_layout = new LinearLayout(this);
					section_layout.setLayoutParams(param_section);
					section_layout.setOrientation(LinearLayout.VERTICAL);

					mainLn.addView(section_layout);

					// idx counts every item, including skipped ones, so tags and the member index
					// match positions in getItems().
					int idx = 1;
					// 表示したアイコンの数 (画像のID用)
					int iconCount = 1;
					for (final Items item : section.getItems()) {
						// An item with an unlock segment is shown only to an admin or to a member
						// whose segment list has that key. A missing segment list sets post_check
						// to "", which hides the item.
						String post_check = item.getUnlock_segment();
						// 管理者は検閲行わせない
						if (isAdmin) {
							post_check = null;
						} else if (post_check == null || post_check.equals("")) {
							post_check = null;
						} else {
							if (parse_segment == null) {
								post_check = "";
							} else {
								for (MemberParseSegmentList segment : parse_segment) {
									if (post_check.equals(segment.getSegment_key())) {
										post_check = null;
										break;
									}
								}
							}
						}
						boolean stop_flg = false;
						if (post_check != null) {
							stop_flg = true;
						}
						String itemType = stop_flg ? null : item.getType();
						final String cd = item.getCd();
						if (itemType != null) {
							if (cd != null) {
								if (page_index.contains(cd)) {
									// A folder is shown only if a child has a type, a code, and a
									// code in page_index.
									if (itemType.equals("1")) {
										final List<Sections> sections = item.getSections();
										// 子セクションがないフォルダは表示させない
										if (sections == null || sections.size() == 0) {
											idx++;
											continue;
										}
										int childItemCount = 0;
										for (int i = 0; i < sections.size(); i++) {
											final Sections tempSection = sections.get(i);
											if (tempSection != null && tempSection.getItems() != null) {
												for (Items child : tempSection.getItems()) {
													if (child != null) {
														String tempType = child.getType();
														String tempCd = child.getCd();
														if (tempType != null && tempCd != null && page_index.contains(tempCd)) {
															childItemCount++;
														}
													}
												}
											}
										}
										// フォルダ内のアイテムがないため表示させない
										if (childItemCount == 0) {
											idx++;
											continue;
										}
									}

									// Point cards are hidden when the item carries no current
									// point count.
									if (itemType.equals("8") || itemType.equals("9")) {
										// 現在のポイント数が取れていない場合はポイントカードは表示させない
										if (item.getPoint() == null) {
											idx++;
											continue;
										}
									}

									if (itemType.equals("10")) {
										this.memberSectionIndex = cnt;
										this.memberItemIndex = idx - 1;
									}

									final GradientDrawable db = new GradientDrawable();
									// The border is stroked in the fill colour, so rows show no
									// visible outline; the separator is the line view below.
									db.setStroke(pixel1, Color.parseColor(item.getItem_icon_bg_color()));
									db.setColor(Color.parseColor(item.getItem_icon_bg_color()));

									final GradientDrawable db2 = new GradientDrawable();
									db2.setStroke(pixel1, Color.parseColor(item.getItem_icon_bg_color()));
									db2.setColor(Color.parseColor("#dddddd"));

									final StateListDrawable sdb = new StateListDrawable();
									// The first matching state wins, so pressed and focused come
									// before enabled; a pressed row is also enabled and would
									// otherwise never turn grey.
									sdb.addState(new int[] { android.R.attr.state_pressed }, db2);
									sdb.addState(new int[] { android.R.attr.state_focused }, db2);
									sdb.addState(new int[] { android.R.attr.state_enabled }, db);

									LinearLayout.LayoutParams iconParam;
									iconParam = new LinearLayout.LayoutParams(width, lh + pixel1);
									iconParam.setMargins(0, 0, 0, 0);

									final RelativeLayout iconLayout = new RelativeLayout(this);
									iconLayout.setTag(cnt + "%" + (idx - 1));
									iconLayout.setLayoutParams(iconParam);
									iconLayout.setBackgroundDrawable(sdb);
									iconLayout.setOnClickListener(this);

									RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams((int) logo, (int) logo);
									imgParam.addRule(RelativeLayout.CENTER_VERTICAL);
									imgParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
									imgParam.setMargins(this.filemanager.getPixel(10), 0, 0, 0);

									final ImageView img = new ImageView(this);
									// The offset id only has to be unique among this row's
									// children, because the text is placed RIGHT_OF it.
									img.setId(iconCount + 1000);
									img.setLayoutParams(imgParam);
									img.setImageBitmap(this.filemanager.getBitmapToPng(item.getCd()));
									iconLayout.addView(img);

									RelativeLayout.LayoutParams textParam;
									textParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									textParam.addRule(RelativeLayout.CENTER_VERTICAL);
									textParam.addRule(RelativeLayout.RIGHT_OF, img.getId());
									textParam.setMargins(this.filemanager.getPixel(5), 0, 0, 0);
									final TextView text = new TextView(this);
									text.setLayoutParams(textParam);
									text.setText(item.getName());
									// Text size is 5% of the display width, so 54 px on a 1080 px
									// display.
									text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (width * 0.05));
									text.setTextColor(Color.parseColor(item.getItem_icon_color()));
									iconLayout.addView(text);

									RelativeLayout.LayoutParams lineParam;
									lineParam = new RelativeLayout.LayoutParams(width, pixel1);
									lineParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
									final View line = new View(this);
									line.setLayoutParams(lineParam);
									line.setBackgroundColor(Color.parseColor(item.getItem_icon_border_color()));
									iconLayout.addView(line);

									section_layout.addView(iconLayout);
									iconCount++;
								}
							}
						}

						idx++;
					}
				}
				cnt++;
			}
		}
	}

	/**
	 * Three-column grid layout. Pager building, tap handling and item filtering work as in
	 * setViewMenuType1; icons here are squares laid out in rows of three.
	 */
	private void setViewMenuType2() {
		// 背景色を指定
		this.mPullRefreshScrollView.setBackgroundColor(Color.parseColor(mymakeapp.getItems().getBg_color()));

		final FrameLayout.LayoutParams layoutParams_sm = new FrameLayout.LayoutParams(0, 0);
		final RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.slide_menu);
		rl.setLayoutParams(layoutParams_sm);

		final ImagePagerAdapter imgPgAdapter = new ImagePagerAdapter(this);

		final Bitmap bmpBase = this.filemanager.getBitmapToPng(this.filemanager.getImageFileName(mymakeapp.getItems().getImg_top_url()));
		int viewWidth = this.filemanager.getDisplayWidth();

        // 画面幅に合わせた高さにする
        int viewHeight = this.filemanager.getDisplayWidth();
        if (bmpBase != null) {
            viewHeight = this.filemanager.getImageHeight(bmpBase, viewWidth);
        }
		imgPgAdapter._width = viewWidth;
		imgPgAdapter._height = viewHeight;
		imgPgAdapter._menuType = (mymakeapp.getItems().getMenu_type());

		String index = "_";
		if (mymakeapp.getItems().getTop_index() != null) {
			index = mymakeapp.getItems().getTop_index();
		}
		imgPgAdapter.add(this.filemanager.getImageFileName(mymakeapp.getItems().getImg_top_url()), index);

		// トップ画像を追加
		if (mymakeapp.getItems().getTop_list() != null) {
			final int movieCount = mymakeapp.getItems().getTop_list().size();
			for (int i = 0; i < movieCount; i++) {
				final TopData data = mymakeapp.getItems().getTop_list().getTop_data().get(i);
				index = "_";
				if (data.getTop_index() != null) {
					index = data.getTop_index();
				}
				imgPgAdapter.add(this.filemanager.getImageFileName(data.getImg_top_url()), index);
			}

			if (movieCount == 1) {
				final TopData data = mymakeapp.getItems().getTop_list().getTop_data().get(movieCount - 1);
				index = "_";
				if (data.getTop_index() != null) {
					index = data.getTop_index();
				}
				imgPgAdapter.addFirst(this.filemanager.getImageFileName(data.getImg_top_url()), index);
			} else if (movieCount > 1) {
				// 先頭に最後の画像を追加
				TopData data = mymakeapp.getItems().getTop_list().getTop_data().get(movieCount - 1);
				index = "_";
				if (data.getTop_index() != null) {
					index = data.getTop_index();
				}
				imgPgAdapter.addFirst(this.filemanager.getImageFileName(data.getImg_top_url()), index);
				// 最後に先頭の画像を追加(1枚の場合は追加不要)
				index = "_";
				if (mymakeapp.getItems().getTop_index() != null) {
					index = mymakeapp.getItems().getTop_index();
				}
				imgPgAdapter.add(this.filemanager.getImageFileName(mymakeapp.getItems().getImg_top_url()), index);
			}
		}

		final CustomViewPager viewPager = (CustomViewPager) this.findViewById(R.id.top_images);
		
		final int imgCount = imgPgAdapter.getCount();

		viewPager.setAdapter(imgPgAdapter);
		viewPager.setCurrentItem(imgCount == 1 ? 0 : 1, false);

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(final int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					final int curidx = viewPager.getCurrentItem();
					if (imgCount == 3) {
						if (curidx == 0) {
							// 最後を表示
							viewPager.setCurrentItem(curidx + imgCount - 1, false);
						} else if (curidx == imgCount - 1) {
							// 最初を表示
							viewPager.setCurrentItem(curidx - imgCount + 1, false);
						}
					} else if (imgCount > 1) {
						if (curidx == 0) {
							// 最後を表示
							viewPager.setCurrentItem(curidx + imgCount - 2, false);
						} else if (curidx == imgCount - 1) {
							// 最初を表示
							viewPager.setCurrentItem(curidx - imgCount + 2, false);
						}
					}
				}
			}

			@Override
			public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
			}

			@Override
			public void onPageSelected(final int arg0) {
			}
		});

		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					TopActivity.this.state++;
					break;
				case MotionEvent.ACTION_MOVE:
					if (TopActivity.this.state > 0) {
						TopActivity.this.state -= 0.5f;
					}
					break;
				case MotionEvent.ACTION_UP:
					TopActivity.this.state++;
					TopActivity.this.timerStop();
					TopActivity.this.timerStart();

					if (TopActivity.this.state >= 1.5f) {
						TopActivity.this.state = 0;
						v.performClick();
					}
					break;
				}
				return false;
			}
		});

		viewPager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Items intent_item = null;
				// 次画面へ飛ぶ
				final int position = viewPager.getCurrentItem();
				final ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();
				final String cds = adapter.getPageIndex(position);
				final String[] arrCds = cds.split("%");
				final List<Items> items = mymakeapp.getItems().getSections().get(0).getItems();
				final Iterator<Items> iterate = items.iterator();

				// リストを検索
				itemCheckLoop: while (iterate.hasNext()) {
					final Items item1 = iterate.next();
					if (item1 != null && arrCds[0].equals(item1.getCd())) {
						if (arrCds.length == 2) {
							if (item1.getType().equals("11")) {
								// マップ
								MapDetail map_detail = null;
								String[] param = (arrCds[0] + "-" + arrCds[1]).split("-");
								List<MapSubs> map_subs = null;
								// typeが11：マップの場合
								if (param[1].equals("0")) {
									map_detail = item1.getMap_detail();
								} else {
									map_subs = item1.getItem_map_sub().getMapSubs();
									for (int map_sub_idx = 0; map_sub_idx < map_subs.size(); map_sub_idx++) {
										if (map_subs.get(map_sub_idx).getSub_cd().equals(param[1])) {
											map_detail = map_subs.get(map_sub_idx).getMap_detail();
										}
									}
								}
								// 一致するサブ地点がなければ地図そのものを開く
								if (map_detail == null) {
									intent_item = item1;
									break;
								}
								final Items item2 = new Items();
								item2.setCd(map_detail.getCd());
								item2.setTitle_bg_color(map_detail.getTitle_bg_color());
								item2.setTitle_color(map_detail.getTitle_color());
								item2.setBg_color(map_detail.getBg_color());
								item2.setColor(map_detail.getColor());
								item2.setImg_url(map_detail.getImg_url());
								item2.setName(map_detail.getName());
								item2.setDetail(map_detail.getDetail());
								item2.setDetail_rich(map_detail.getDetail_rich());
								item2.setTel(map_detail.getTel());
								item2.setMail(map_detail.getMail());
								item2.setUpd_date(map_detail.getIssue_date());
								item2.setType("3");
								item2.setContents_type("1");
								intent_item = item2;
							} else {
								// Unlike the list and icon-bar layouts, an unmatched child code
								// here leaves no item selected, so the menu is shown again instead
								// of the parent opening.
								List<Sections> sections = item1.getSections();
								if (sections != null) {
									for (Sections section : sections) {
										if (section.getItems() != null) {
											for (Items item2 : section.getItems()) {
												if (arrCds[1].equals(item2.getCd())) {
													intent_item = item2;
													break itemCheckLoop;
												}
											}
										}
									}
								}
							}
						} else {
							intent_item = item1;
						}
						break;
					}
				}

				if (intent_item == null) {
					TopActivity.this.mPullRefreshScrollView.setVisibility(View.VISIBLE);
					return;
				}
				TopActivity.this.setIntent(intent_item);
			}
		});

		this.timerStart();

		final LinearLayout lne_content = (LinearLayout) this.findViewById(R.id.lne_content);
		if (lne_content.getChildCount() != 0) {
			lne_content.removeAllViews();
			System.gc();
		}

		LayoutParams layoutParams;
		layoutParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
		viewPager.setLayoutParams(layoutParams);

		lne_content.addView(viewPager);

		LinearLayout.LayoutParams layoutParams_lr;
		layoutParams_lr = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The grid sits 10 px below the pager and 20 px above the bottom, in FileManager pixels.
		layoutParams_lr.setMargins(0, this.filemanager.getPixel(10), 0, this.filemanager.getPixel(20));

		final LinearLayout lne_wrap = new LinearLayout(this);
		lne_wrap.setOrientation(LinearLayout.VERTICAL);
		lne_wrap.setLayoutParams(layoutParams_lr);

		lne_content.addView(lne_wrap);

		final List<String> page_index = Arrays.asList(mymakeapp.getPage_index().split(","));

		boolean isAdmin = false;
		if (mymakeapp.getMember().getIs_admin() != null && mymakeapp.getMember().getIs_admin().equals("1")) {
			isAdmin = true;
		}
		List<MemberParseSegmentList> parse_segment = null;
		if (mymakeapp.getMember_parse_segment() != null) {
			parse_segment = mymakeapp.getMember_parse_segment().getParse_segment();
		}

		if (mymakeapp.getItems().getSections() != null) {
			int cnt = 0;

			for (final Sections section : mymakeapp.getItems().getSections()) {
				if (section.getItems() != null) {
					// Width is rounded up to a multiple of the column count. A 1080 px display
					// gives 1060, and 1060 % 3 = 1, so 2 is added for 1062.
					int width = this.filemanager.getDisplayWidth() - this.LISTMARGIN;

					final int pixel3 = this.filemanager.getPixel(3);

					final LinearLayout.LayoutParams param_section;
					int colum = 3;

					if ((width % colum) != 0) {
						width += (colum - (width % colum));
					}
					param_section = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
					param_section.gravity = Gravity.CENTER;

					final LinearLayout section_layout = new LinearLayout(this);
					section_layout.setLayoutParams(param_section);
					section_layout.setOrientation(LinearLayout.VERTICAL);

					lne_wrap.addView(section_layout);

					int idx = 1;
					int child_idx = 1;

					LinearLayout.LayoutParams rowParam = null;
					LinearLayout row = null;
					final int margin = this.filemanager.getPixel(2);
					// Each icon is a third of the width less its margins on both sides: with 1062
					// px and a margin m the icon is 354 - 2m square, and its image is 68% of that.
					final int iconpx = (width / colum) - (margin * 2);
					final float logo = iconpx * 0.68f;
					for (final Items item : section.getItems()) {
						String post_check = item.getUnlock_segment();
						// 管理者は検閲行わせない
						if (isAdmin) {
							post_check = null;
						} else if (post_check == null || post_check.equals("")) {
							post_check = null;
						} else {
							if (parse_segment == null) {
								post_check = "";
							} else {
								for (MemberParseSegmentList segment : parse_segment) {
									if (post_check.equals(segment.getSegment_key())) {
										post_check = null;
										break;
									}
								}
							}
						}
						boolean stop_flg = false;
						if (post_check != null) {
							stop_flg = true;
						}
						final String itemType = stop_flg ? null : item.getType();
						final String cd = item.getCd();
						if (itemType != null) {
							if (cd != null) {
								if (page_index.contains(cd)) {
									if (itemType.equals("1")) {
										final List<Sections> sections = item.getSections();
										// 子セクションがないフォルダは表示させない
										if (sections == null || sections.size() == 0) {
											idx++;
											continue;
										}
										int childItemCount = 0;
										for (int i = 0; i < sections.size(); i++) {
											final Sections tempSection = sections.get(i);
											if (tempSection != null && tempSection.getItems() != null) {
												for (Items child : tempSection.getItems()) {
													if (child != null) {
														String tempType = child.getType();
														String tempCd = child.getCd();
														if (tempType != null && tempCd != null && page_index.contains(tempCd)) {
															childItemCount++;
														}
													}
												}
											}
										}
										// フォルダ内のアイテムがないため表示させない
										if (childItemCount == 0) {
											idx++;
											continue;
										}
									}

									if (itemType.equals("8") || itemType.equals("9")) {
										// 現在のポイント数が取れていない場合はポイントカードは表示させない
										if (item.getPoint() == null) {
											idx++;
											continue;
										}
									}

									if (itemType.equals("10")) {
										this.memberSectionIndex = cnt;
										this.memberItemIndex = idx - 1;
									}

									// A new row starts at the 1st, 4th and 7th shown item, and so
									// on.
									if (((child_idx - 1) % colum) == 0) {
										rowParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
										rowParam.setMargins(0, 0, 0, 0);

										// row layout
										row = new LinearLayout(this);
										row.setLayoutParams(rowParam);
										row.setOrientation(LinearLayout.HORIZONTAL);
									}

									final GradientDrawable db = new GradientDrawable();
									// Unlike the list layout, the stroke uses the border colour,
									// so each tile has a visible frame.
									db.setStroke(pixel3, Color.parseColor(item.getItem_icon_border_color()));
									db.setColor(Color.parseColor(item.getItem_icon_bg_color()));

									final GradientDrawable db2 = new GradientDrawable();
									db2.setStroke(pixel3, Color.parseColor(item.getItem_icon_border_color()));
									db2.setColor(Color.parseColor("#dddddd"));

									final StateListDrawable sdb = new StateListDrawable();
									sdb.addState(new int[] { android.R.attr.state_pressed }, db2);
									sdb.addState(new int[] { android.R.attr.state_focused }, db2);
									sdb.addState(new int[] { android.R.attr.state_enabled }, db);

									LinearLayout.LayoutParams iconParam;
									iconParam = new LinearLayout.LayoutParams(iconpx, iconpx);
									iconParam.setMargins(margin, margin, margin, margin);

									final RelativeLayout iconLayout = new RelativeLayout(this);
									iconLayout.setTag(cnt + "%" + (idx - 1));
									iconLayout.setLayoutParams(iconParam);
									iconLayout.setBackgroundDrawable(sdb);
									iconLayout.setOnClickListener(this);

									RelativeLayout.LayoutParams textParam;
									textParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									textParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
									textParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
									textParam.setMargins(0, 0, 0, this.filemanager.getPixel(7));
									final TextView text = new TextView(this);
									text.setLayoutParams(textParam);
									// Every text in a section gets the same id; that works because
									// the ABOVE rule is resolved among this tile's own children.
									text.setId(cnt + 1000);
									text.setText(item.getName());
									// Text size is 11% of the icon size.
									text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (iconpx * 0.11));
									text.setTextColor(Color.parseColor(item.getItem_icon_color()));
									iconLayout.addView(text);

									RelativeLayout.LayoutParams imgParam;
									imgParam = new RelativeLayout.LayoutParams((int) logo, (int) logo);
									imgParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
									imgParam.addRule(RelativeLayout.ABOVE, text.getId());
									imgParam.setMargins(0, 0, 0, this.filemanager.getPixel(3));

									// アイコン画像
									final RelativeLayout imgLayout = new RelativeLayout(this);
									imgLayout.setLayoutParams(imgParam);
									iconLayout.addView(imgLayout);

									final RelativeLayout.LayoutParams fillParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
									fillParam.addRule(RelativeLayout.CENTER_IN_PARENT);
									final ImageView img = new ImageView(this);
									img.setLayoutParams(fillParam);
									img.setImageBitmap(this.filemanager.getBitmapToPng(item.getCd()));

									imgLayout.addView(img);

									row.addView(iconLayout);
									// A row is added when its third column is filled, or when
									// child_idx reaches the section size. That second case only
									// holds when no item before it was skipped.
									if (((child_idx - 1) % colum) == (colum - 1) || child_idx == section.getItems().size()) {
										section_layout.addView(row);
									}
									child_idx++;
								}
							}
						}

						idx++;
					}
					// Adds the last row when the loop did not add it. With every item skipped there is none.
					if (row != null && section_layout.indexOfChild(row) == -1) {
						section_layout.addView(row);
					}
				}
				cnt++;
			}
		}
	}

	/**
	 * Full-screen pager with a horizontally scrolling icon bar over its bottom edge. Pager, tap
	 * and filter logic match setViewMenuType1.
	 */
	private void setViewMenuType3() {
		// 背景色を指定
		this.mPullRefreshScrollView.setBackgroundColor(Color.parseColor(mymakeapp.getItems().getBg_color()));

		final ImagePagerAdapter imgPgAdapter = new ImagePagerAdapter(this);

		// The size is read from the pull-to-refresh view as already laid out, so the pager fills
		// the visible area.
		final int viewWidth = this.mPullRefreshScrollView.getWidth();
		final int viewHeight = this.mPullRefreshScrollView.getHeight();
		imgPgAdapter._width = viewWidth;
		imgPgAdapter._height = viewHeight;
		imgPgAdapter._menuType = (mymakeapp.getItems().getMenu_type());

		String index = "_";
		if (mymakeapp.getItems().getTop_index() != null) {
			index = mymakeapp.getItems().getTop_index();
		}
		imgPgAdapter.add(this.filemanager.getImageFileName(mymakeapp.getItems().getImg_top_url()), index);

		// トップ画像を追加
		if (mymakeapp.getItems().getTop_list() != null) {
			final int movieCount = mymakeapp.getItems().getTop_list().size();
			for (int i = 0; i < movieCount; i++) {
				final TopData data = mymakeapp.getItems().getTop_list().getTop_data().get(i);
				index = "_";
				if (data.getTop_index() != null) {
					index = data.getTop_index();
				}
				imgPgAdapter.add(this.filemanager.getImageFileName(data.getImg_top_url()), index);
			}

			if (movieCount == 1) {
				final TopData data = mymakeapp.getItems().getTop_list().getTop_data().get(movieCount - 1);
				index = "_";
				if (data.getTop_index() != null) {
					index = data.getTop_index();
				}
				imgPgAdapter.addFirst(this.filemanager.getImageFileName(data.getImg_top_url()), index);
			} else if (movieCount > 1) {
				// 先頭に最後の画像を追加
				TopData data = mymakeapp.getItems().getTop_list().getTop_data().get(movieCount - 1);
				index = "_";
				if (data.getTop_index() != null) {
					index = data.getTop_index();
				}
				imgPgAdapter.addFirst(this.filemanager.getImageFileName(data.getImg_top_url()), index);
				// 最後に先頭の画像を追加(1枚の場合は追加不要)
				index = "_";
				if (mymakeapp.getItems().getTop_index() != null) {
					index = mymakeapp.getItems().getTop_index();
				}
				imgPgAdapter.add(this.filemanager.getImageFileName(mymakeapp.getItems().getImg_top_url()), index);
			}
		}

		final CustomViewPager viewPager = (CustomViewPager) this.findViewById(R.id.top_images);
		
		final int imgCount = imgPgAdapter.getCount();

		viewPager.setAdapter(imgPgAdapter);
		viewPager.setCurrentItem(imgCount == 1 ? 0 : 1, false);

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(final int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					final int curidx = viewPager.getCurrentItem();
					if (imgCount == 3) {
						if (curidx == 0) {
							// 最後を表示
							viewPager.setCurrentItem(curidx + imgCount - 1, false);
						} else if (curidx == imgCount - 1) {
							// 最初を表示
							viewPager.setCurrentItem(curidx - imgCount + 1, false);
						}
					} else if (imgCount > 1) {
						if (curidx == 0) {
							// 最後を表示
							viewPager.setCurrentItem(curidx + imgCount - 2, false);
						} else if (curidx == imgCount - 1) {
							// 最初を表示
							viewPager.setCurrentItem(curidx - imgCount + 2, false);
						}
					}
				}
			}

			@Override
			public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
			}

			@Override
			public void onPageSelected(final int arg0) {
			}
		});

		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					TopActivity.this.state++;
					break;
				case MotionEvent.ACTION_MOVE:
					if (TopActivity.this.state > 0) {
						TopActivity.this.state -= 0.5f;
					}
					break;
				case MotionEvent.ACTION_UP:
					TopActivity.this.state++;
					TopActivity.this.timerStop();
					TopActivity.this.timerStart();

					if (TopActivity.this.state >= 1.5f) {
						TopActivity.this.state = 0;
						v.performClick();
					}
					break;
				}
				return false;
			}
		});

		viewPager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Items intent_item = null;
				// 次画面へ飛ぶ
				final int position = viewPager.getCurrentItem();
				final ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();
				final String cds = adapter.getPageIndex(position);

				final String[] arrCds = cds.split("%");

				final List<Items> items = mymakeapp.getItems().getSections().get(0).getItems();
				final Iterator<Items> iterate = items.iterator();
				// リストを検索
				itemCheckLoop: while (iterate.hasNext()) {
					final Items item1 = iterate.next();
					if (arrCds[0].equals(item1.getCd())) {
						if (arrCds.length == 2) {
							if (item1.getType().equals("11")) {
								// マップ
								MapDetail map_detail = null;
								String[] param = (arrCds[0] + "-" + arrCds[1]).split("-");
								List<MapSubs> map_subs = null;
								// typeが11：マップの場合
								if (param[1].equals("0")) {
									map_detail = item1.getMap_detail();
								} else {
									map_subs = item1.getItem_map_sub().getMapSubs();
									for (int map_sub_idx = 0; map_sub_idx < map_subs.size(); map_sub_idx++) {
										if (map_subs.get(map_sub_idx).getSub_cd().equals(param[1])) {
											map_detail = map_subs.get(map_sub_idx).getMap_detail();
										}
									}
								}
								// 一致するサブ地点がなければ地図そのものを開く
								if (map_detail == null) {
									intent_item = item1;
									break;
								}
								Items item2 = new Items();
								item2.setCd(map_detail.getCd());
								item2.setTitle_bg_color(map_detail.getTitle_bg_color());
								item2.setTitle_color(map_detail.getTitle_color());
								item2.setBg_color(map_detail.getBg_color());
								item2.setColor(map_detail.getColor());
								item2.setImg_url(map_detail.getImg_url());
								item2.setName(map_detail.getName());
								item2.setDetail(map_detail.getDetail());
								item2.setDetail_rich(map_detail.getDetail_rich());
								item2.setTel(map_detail.getTel());
								item2.setMail(map_detail.getMail());
								item2.setUpd_date(map_detail.getIssue_date());
								item2.setType("3");
								item2.setContents_type("1");
								intent_item = item2;
							} else {
								// 子アイテムが見つからない場合は親アイテムを開く
								intent_item = item1;
								for (Sections section : item1.getSections()) {
									for (Items item2 : section.getItems()) {
										if (arrCds[1].equals(item2.getCd())) {
											intent_item = item2;
											break itemCheckLoop;
										}
									}
								}
							}
						} else {
							intent_item = item1;
						}
						break;
					}
				}
				if (intent_item == null) {
					TopActivity.this.mPullRefreshScrollView.setVisibility(View.VISIBLE);
					return;
				}
				TopActivity.this.setIntent(intent_item);
			}
		});

		this.timerStart();

		final LinearLayout lne_content = (LinearLayout) this.findViewById(R.id.lne_content);
		if (lne_content.getChildCount() != 0) {
			lne_content.removeAllViews();
			System.gc();
		}

		LayoutParams layoutParams;
		layoutParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
		viewPager.setLayoutParams(layoutParams);

		lne_content.addView(viewPager);

		// The slide menu is reused as the overlay. It gets the pager's size and bottom gravity,
		// and its old icons are removed first.
		final RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.slide_menu);

		final HorizontalScrollView mainSc = new HorizontalScrollView(this);
		final LinearLayout mainLn = new LinearLayout(this);
		rl.removeAllViews();
		final FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(viewWidth, viewHeight);
		parms.gravity = Gravity.BOTTOM;

		rl.setLayoutParams(parms);

		final RelativeLayout.LayoutParams layoutParams_rl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams_rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainSc.setLayoutParams(layoutParams_rl);
		mainSc.setHorizontalScrollBarEnabled(false);

		rl.addView(mainSc);

		mainLn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mainSc.addView(mainLn);

		final List<String> page_index = Arrays.asList(mymakeapp.getPage_index().split(","));

		boolean isAdmin = false;
		if (mymakeapp.getMember().getIs_admin() != null && mymakeapp.getMember().getIs_admin().equals("1")) {
			isAdmin = true;
		}
		List<MemberParseSegmentList> parse_segment = null;
		if (mymakeapp.getMember_parse_segment() != null) {
			parse_segment = mymakeapp.getMember_parse_segment().getParse_segment();
		}

		if (mymakeapp.getItems().getSections() != null) {
			final int colum = 4;

			// 幅を列数で割り切れるよう切り上げる
			int iconpx = viewWidth;
			// The width is rounded up to a multiple of four before dividing. 1078 becomes 1080,
			// giving 270 px tiles with 189 px images.
			if ((viewWidth % colum) != 0) {
				iconpx += (colum - (viewWidth % colum));
			}
			iconpx = iconpx / colum;
			final float img_size = iconpx * 0.70f;

			int cnt = 0;
			for (final Sections section : mymakeapp.getItems().getSections()) {
				if (section.getItems() != null) {
					int idx = 1;
					for (final Items item : section.getItems()) {
						String post_check = item.getUnlock_segment();
						// 管理者は検閲行わせない
						if (isAdmin) {
							post_check = null;
						} else if (post_check == null || post_check.equals("")) {
							post_check = null;
						} else {
							if (parse_segment == null) {
								post_check = "";
							} else {
								for (MemberParseSegmentList segment : parse_segment) {
									if (post_check.equals(segment.getSegment_key())) {
										post_check = null;
										break;
									}
								}
							}
						}
						boolean stop_flg = false;
						if (post_check != null) {
							stop_flg = true;
						}
						final String itemType = stop_flg ? null : item.getType();
						final String cd = item.getCd();
						if (itemType != null) {
							if (cd != null) {
								if (page_index.contains(cd)) {
									if (itemType.equals("1")) {
										final List<Sections> sections = item.getSections();
										// 子セクションがないフォルダは表示させない
										if (sections == null || sections.size() == 0) {
											idx++;
											continue;
										}
										int childItemCount = 0;
										for (int i = 0; i < sections.size(); i++) {
											final Sections tempSection = sections.get(i);
											if (tempSection != null && tempSection.getItems() != null) {
												for (Items child : tempSection.getItems()) {
													if (child != null) {
														String tempType = child.getType();
														String tempCd = child.getCd();
														if (tempType != null && tempCd != null && page_index.contains(tempCd)) {
															childItemCount++;
														}
													}
												}
											}
										}
										// フォルダ内のアイテムがないため表示させない
										if (childItemCount == 0) {
											idx++;
											continue;
										}
									}

									if (itemType.equals("8") || itemType.equals("9")) {
										// 現在のポイント数が取れていない場合はポイントカードは表示させない
										if (item.getPoint() == null) {
											idx++;
											continue;
										}
									}

									if (itemType.equals("10")) {
										this.memberSectionIndex = cnt;
										this.memberItemIndex = idx - 1;
									}

									// ボーダーと背景の設定
									final GradientDrawable db = new GradientDrawable();
									// Replacing '#' with "#44" turns a #RRGGBB colour into
									// #44RRGGBB, the same colour with partial alpha, for example
									// #336699 becoming #44336699.
									db.setStroke(0, Color.parseColor(mymakeapp.getItems().getBg_color().replace("#", "#44")));
									db.setColor(Color.parseColor(mymakeapp.getItems().getBg_color().replace("#", "#44")));

									final GradientDrawable db2 = new GradientDrawable();
									db2.setStroke(0, Color.parseColor(mymakeapp.getItems().getBg_color().replace("#", "#44")));
									db2.setColor(Color.parseColor("#dddddd"));

									final StateListDrawable sdb = new StateListDrawable();
									sdb.addState(new int[] { android.R.attr.state_pressed }, db2);
									sdb.addState(new int[] { android.R.attr.state_focused }, db2);
									sdb.addState(new int[] { android.R.attr.state_enabled }, db);

									LinearLayout.LayoutParams iconParam;
									iconParam = new LinearLayout.LayoutParams(iconpx, iconpx);

									final RelativeLayout iconLayout = new RelativeLayout(this);
									iconLayout.setTag(cnt + "%" + (idx - 1));
									iconLayout.setLayoutParams(iconParam);
									iconLayout.setBackgroundDrawable(sdb);
									iconLayout.setOnClickListener(this);

									RelativeLayout.LayoutParams imgParam;
									imgParam = new RelativeLayout.LayoutParams((int) img_size, (int) img_size);
									imgParam.setMargins(0, this.filemanager.getPixel(5), 0, 0);
									imgParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
									imgParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);

									// アイコン画像
									final ImageView imageView = new ImageView(this);
									imageView.setLayoutParams(imgParam);
									imageView.setImageBitmap(this.filemanager.getBitmapToPng(item.getCd()));

									iconLayout.addView(imageView);

									RelativeLayout.LayoutParams textParam;
									textParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									textParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
									textParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
									textParam.setMargins(0, 0, 0, this.filemanager.getPixel(7));

									final TextView text = new TextView(this);
									text.setLayoutParams(textParam);
									text.setText(item.getName());
									text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (iconpx * 0.10));
									text.setTextColor(Color.parseColor(item.getItem_icon_color()));
									iconLayout.addView(text);

									// Tiles go straight into one horizontal strip; no rows are
									// made, so the bar scrolls sideways when there are more than
									// four.
									mainLn.addView(iconLayout);
								}
							}
						}

						idx++;
					}
				}
				cnt++;
			}
		}
	}

	/**
	 * Auto-pages the top pager only when list images exist, since the size counts the top image
	 * plus each list image.
	 */
	private void timerStart() {
		final ViewPager viewPager = (ViewPager) this.findViewById(R.id.top_images);

		int size = 1;
		if (mymakeapp.getItems().getTop_list() != null) {
			size = mymakeapp.getItems().getTop_list().size() + 1;
		}

		if (size > 1) {
			// The seconds value is turned into milliseconds by appending "000", so "5" becomes
			// 5000. The first change waits the same interval as later ones.
			final long pushTime = Long.parseLong(mymakeapp.getItems().getChange_second() + "000");

			// The Handler is created here, on the main thread that runs the layout builders, so
			// the posted page change runs on that thread.
			if (this.mainThread == null) {
				this.mainThread = new Handler();
			}

			if (this.timer == null) {
				// A daemon timer, so it does not keep the process alive by itself.
				this.timer = new Timer(true);
			}

			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					TopActivity.this.mainThread.post(new Runnable() {
						@Override
						public void run() {
							// Moves one page forward with animation; the page-change listener
							// wraps the end copies.
							viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
						}
					});
				}
			}, pushTime, pushTime);
		}
	}

	private void timerStop() {
		try {
			// A cancelled Timer cannot schedule again, so it is cleared and timerStart creates a
			// new one.
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with this activity on the main thread, so download results from run() are handled
	 * there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (TopActivity.this.Dialog.isShowing()) {
				TopActivity.this.Dialog.dismiss();
			}
			if (msg.arg1 == 1) {
				final Intent obj = new Intent(Intent.ACTION_VIEW);
				// Opens the downloaded file at the same path run() wrote, or shows the connection
				// error when arg1 is 0.
				obj.setDataAndType(Uri.parse("file://" + TopActivity.this.sdDir + "/" + getString(R.string.pdf_name)), "application/pdf");
				TopActivity.this.startActivity(obj);
			} else {
				TopActivity.this.createDialogNotConnect();
			}
		}
	};

	@Override
	public boolean canScroll(final int direction) {
		return false;
	}

	/**
	 * Runs after every load. Maintenance "0" builds the menu and member state; any other value, or
	 * missing data, shows the maintenance message instead.
	 */
	private void setPostprocessing() {
		if (mymakeapp != null && mymakeapp.getMaintenance() != null && mymakeapp.getItems() != null
				&& Integer.parseInt(mymakeapp.getMaintenance()) == 0) {
			// Menu types 1, 2 and 3 pick a layout; any other number builds no menu but the member
			// steps still run.
			switch (Integer.parseInt(mymakeapp.getItems().getMenu_type())) {
			case 1:
				// リストメニュー
				this.setViewMenuType1();
				break;
			case 2:
				// 3カラムメニュー
				this.setViewMenuType2();
				break;
			case 3:
				// アイコン+メニュー
				this.setViewMenuType3();
				break;
			}

			// The saved member data is loaded first, so the comparison below uses what was stored
			// before this load.
			this.getCurrentMembers();

			if (mymakeapp.getMember() != null) {
				String new_member_cd = "";
				if (mymakeapp.getMember().getCd() != null) {
					new_member_cd = mymakeapp.getMember().getCd();
				}
				String old_member_cd = "";
				if (this.filemanager.fileExists(getString(R.string.c))) {
					old_member_cd = this.filemanager.getStringToText(getString(R.string.c)).get(0);
				}
				// The flag is raised to "1" and saved once a saved member code is seen, and is
				// never lowered here.
				if (memberInfoExists.equals("0")) {
					if (old_member_cd != null && !old_member_cd.equals("")) {
						memberInfoExists = "1";
						this.filemanager.setStringToText(memberInfoExists, getString(R.string.member_info_exist));
					}
				}
				// 会員情報を保持したままにするか
				boolean jugde_info = false;
				if (memberInfoExists.equals("1")) {
					if (new_member_cd.equals("")) {
						if (old_member_cd.equals("")) {
							jugde_info = true;
						}
					}
				}

				if (!TopActivity.offLine) {
					if (old_member_cd != null && !old_member_cd.equals("")) {
						if (mymakeapp.getMember().getId() == null || old_member_cd.equals(mymakeapp.getMember().getId())) {
							// xmlから取得した値と現在のポイント数が異なる場合ログアウトさせる
							if (mymakeapp.getMember().getPoint() != null && member != null) {
								if (member.getPoint() != null && !member.getPoint().equals(mymakeapp.getMember().getPoint())) {
									jugde_info = false;
								}
							}
						} else {
							// xmlのCIDとIDが異なる場合
							jugde_info = false;
						}
					}
				}
				if (!TopActivity.offLine && !jugde_info) {
					if (member != null) {
						// The old objects are emptied in place before the statics point at the
						// server copies, so any reference still held to an old object stops
						// carrying the previous member's data.
						member.setCd("");
						member.setId("");
						member.setName("");
						member.setBirthday("");
						member.setGender("0");
						member.setPoint("");
						member.setUse_coupon(null);
					}
					if (member_option != null) {
						member_option.setIs_info("0");
						member_option.setIs_special("0");
					}
					if (member_type != null) {
						member_type.setUpd_date("");
						member_type.setSub_cd("");
						member_type.setType_name("");
						member_type.setThreshold("");
						member_type.setMember_img_url("");
					}
					if (member_parse_segment != null) {
						member_parse_segment.setSegment_list(null);
					}
					member = mymakeapp.getMember();
					member_option = mymakeapp.getMember_option();
					member_type = mymakeapp.getMember_type();
					member_parse_segment = mymakeapp.getMember_parse_segment();
					// Saves the new member data, so getCurrentMembers reads it back on the next
					// load.
					saveCurrentMembers();
				}
			}

			useIntroduction = false;
			// The introduction settings are refreshed on every load; useIntroduction is true only
			// for "1".
			member_introduction = mymakeapp.getMember_introduction();
			if (member_introduction.getUse_introduction() != null) {
				if (member_introduction.getUse_introduction().equals("1")) {
					useIntroduction = true;
				}
			}

			if (offLine) {
				this.createDialogOffLine();
			}

			// 位置情報の利用の確認 (会員ID とジオフェンスの一覧があり、まだ答えていないとき)
			if (member != null && member.getId() != null && mymakeapp.getGeofencing_list() != null && !this.filemanager.fileExists(getString(R.string.geo_is_use))) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_ACCESS_FINE_LOCATION);
			}

			this.rel_barcode = (RelativeLayout) this.findViewById(R.id.member_barcode);
			int barcode_type = RelativeLayout.GONE;
			if (member.getIs_temp() != null && member.getIs_temp().equals("0")) {
				this.rel_barcode.removeAllViews();
				int imgSize = this.filemanager.getDisplayWidth() / 5;
				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(imgSize, imgSize);
				parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// The badge is one fifth of the display width and sits 10 px above the
				// bottom-right of the pager. With a 1080 px width and an 810 px pager that gives
				// 216 px and a 584 px top margin.
				parms.topMargin = this.findViewById(R.id.top_images).getLayoutParams().height - imgSize - 10;
				parms.rightMargin = 10;

				// In the icon-bar layout the badge moves up by one tile height, for example 270
				// px, so it sits above the bar.
				if (mymakeapp.getItems().getMenu_type().equals("3")) {
					int size = 4;
					int width = this.filemanager.getDisplayWidth();
					if ((width % size) != 0) {
						width += (size - (width % size));
					}
					int iconpx = width / size;
					parms.topMargin = parms.topMargin - iconpx;
				}

				// The barcode badge is preferred when that option is on and the member has a card
				// number. Otherwise the member-card badge is used when its option is on.
				if (mymakeapp.getUse_csdelight() != null && mymakeapp.getUse_csdelight().equals("1") && member.getCard_number() != null && !member.getCard_number().equals("")) {
					barcode_type = RelativeLayout.VISIBLE;
					ImageView img_barcode = new ImageView(this);
					img_barcode.setImageResource(R.drawable.barcode);
					this.rel_barcode.addView(img_barcode, parms);
					img_barcode.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View view) {
							TopActivity.this.CreateDialogBarcode();
						}
					});
				} else if (mymakeapp.getUse_top_member_card() != null && mymakeapp.getUse_top_member_card().equals("1")) {
					barcode_type = RelativeLayout.VISIBLE;
					ImageView img_member_card = new ImageView(this);
					img_member_card.setImageResource(R.drawable.top_member_card);
					this.rel_barcode.addView(img_member_card, parms);
					img_member_card.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View view) {
							TopActivity.this.CreateDialogMemberCard();
						}
					});
				}
			}
			// Stays GONE for non-temporary members without either option, and for members whose
			// is_temp is not "0".
			this.rel_barcode.setVisibility(barcode_type);

			final RelativeLayout main_lay = (RelativeLayout) this.findViewById(R.id.maintenance);
			if (main_lay != null) {
				main_lay.setVisibility(RelativeLayout.GONE);
			}
		} else {
			final TextView txt_line = (TextView) this.findViewById(R.id.txt_maintenance);

			// メンテナンス時のメッセージ
			String message = "メンテナンス中";
			if (mymakeapp != null && mymakeapp.getMaintenance_msg() != null) {
				message = mymakeapp.getMaintenance_msg();
			}
			// The maintenance text from the definition is used when present, otherwise the
			// built-in message.
			txt_line.setText(this.filemanager.removeCR(message));

			final RelativeLayout main_lay = (RelativeLayout) this.findViewById(R.id.maintenance);
			main_lay.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	/**
	 * 会員情報シリアライズ
	 */
	public static void saveCurrentMembers() {
		// These file names match those getCurrentMembers reads back. Any exception is only logged,
		// so a partial save is possible.
		try {
			new XmlManager("Members").serializeMembers(TopActivity.member);
			new XmlManager("MemberOption").serializeMemberOption(TopActivity.member_option);
			new XmlManager("MemberType").serializeMemberType(TopActivity.member_type);
			new XmlManager("MemberParseSegment").serializeMemberParseSegment(TopActivity.member_parse_segment);
			new XmlManager("c.txt").setCtxt(TopActivity.member);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 会員情報デシリアライズ
	 */
	private void getCurrentMembers() {
		// Fills the static member fields from the saved XML; an exception leaves the fields that
		// were not yet read unchanged.
		try {
			TopActivity.member = new XmlManager("Members").deserializeMembers();
			TopActivity.member_option = new XmlManager("MemberOption").deserializeMemberOption();
			TopActivity.member_type = new XmlManager("MemberType").deserializeMemberType();
			TopActivity.member_parse_segment = new XmlManager("MemberParseSegment").deserializeMemberParseSegment();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

    // メンバー取得
    private void getMember() {
        // ダイアログを表示
        if(this.Dialog.isShowing()) {
            // Shows the loading dialog, then sends the saved member code and geofence code with
            // the reload. A missing file sends an empty value.
            this.Dialog.dismiss();
        }
        this.Dialog.setMessage("Now Loading");
        this.Dialog.setCancelable(false);
        this.Dialog.show();
        String text = "";
        if (this.filemanager.getStringToText(getString(R.string.c)) != null) {
            text = this.filemanager.getStringToText(getString(R.string.c)).get(0);
        }
        this.postData.put("c", text);
        text ="";
        if(this.filemanager.fileExists(getString(R.string.geo_member_code))) {
            text = this.filemanager.getStringToText(getString(R.string.geo_member_code)).get(0);
        }
        this.postData.put("e", text);
        // メンバー取得APIをコール
        new GetDataTask().execute(this.sendurl);
    }

    private void CreateDialogMemberCard() {
        // The registration item found during layout is passed to the dialog; the no-mail mode is
        // set when the definition marks member mail as unused.
        Items item = mymakeapp.getItems().getSections().get(this.memberSectionIndex).getItems().get(this.memberItemIndex);

        boolean noMailFlg = false;
        if (mymakeapp.getNouse_member_mail() != null && mymakeapp.getNouse_member_mail().equals("1")) {
            noMailFlg = true;
        }

        this.memberCardDialog = new MemberCardDialogFragment();
        ((MemberCardDialogFragment) this.memberCardDialog).context = TopActivity.this;
        ((MemberCardDialogFragment) this.memberCardDialog).item = item;
        ((MemberCardDialogFragment) this.memberCardDialog).member = member;
        ((MemberCardDialogFragment) this.memberCardDialog).member_type = member_type;
        ((MemberCardDialogFragment) this.memberCardDialog).isNoMailMode = noMailFlg;
        ((MemberCardDialogFragment) this.memberCardDialog).httpFlg = false;
        ((MemberCardDialogFragment) this.memberCardDialog).fileNm = null;
        this.memberCardDialog.show(TopActivity.this.getSupportFragmentManager(), "member card");
        this.memberCardDialog.setCancelable(false);
    }

    private void CreateDialogBarcode() {
        // The barcode dialog shows the member's card number; unlike the member-card dialog it can
        // be cancelled.
        this.memberBarcodeDialog = new MemberBarcodeDialogFragment();
        ((MemberBarcodeDialogFragment) this.memberBarcodeDialog).context = TopActivity.this;
        ((MemberBarcodeDialogFragment) this.memberBarcodeDialog).barcodeNumber = member.getCard_number();
        this.memberBarcodeDialog.show(TopActivity.this.getSupportFragmentManager(), "member barcode");
    }

    /**
     * Undoes the push-launch state when the item could not be opened: the loading dialog goes and
     * the menu shows again.
     */
    private void pushDisplayErr() {
        if (this.Dialog.isShowing()) {
            this.Dialog.dismiss();
        }
        this.mPullRefreshScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Writes geo_list ("key/latitude/longitude/radius", comma-separated) from the geofencing list
     * and starts the workers that register the fences and ask for location updates.
     */
    private void setGeofencingProcess() {
    	// An empty geofence list writes an empty string.
    	final StringBuilder geoList = new StringBuilder();
    	for (final GeofencingData data : mymakeapp.getGeofencing_list().getGeofencing_data()) {
    		if (geoList.length() > 0) {
    			geoList.append(",");
    		}
    		geoList.append(data.getGeo_key()).append("/").append(data.getGeo_latitude()).append("/")
    				.append(data.getGeo_longitude()).append("/").append(data.getGeo_radius());
    	}
    	this.filemanager.setStringToText(geoList.toString(), getString(R.string.geo_list));
    	// Both workers are queued as separate one-time requests, so WorkManager gives them no
    	// order relative to each other.
    	WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(GeofencingSettingJobService.class));
    	WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(LocationInformationJobService.class));
    }
}
