/*
 * Base activity whose static fields hold push-registration state shared by every subclass in the
 * process: device id, registration ids, cookies and introduction-code settings. While resumed it
 * keeps the WebView cookie sync running. fetchDeviceId handles the Android 13 notification
 * permission, then getDeviceIdProcess picks an identifier (an FCM token when READ_PHONE_STATE is
 * granted, otherwise Build.SERIAL) and saves it through FileManager. sendRegistrationIdToAppServer
 * fills postData, and RegistIDTask posts it on a background thread. Depending on the server's
 * reply, it then saves the registration id and an OK or NG status.
 */
package k.k.maruichi.Maruichi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import k.k.maruichi.Maruichi.xmlclass.Members;
import k.k.maruichi.Maruichi.xmlclass.MyMakeApp;

public class BaseActivity extends FragmentActivity {

	/**
	 * Request codes must differ from one another so that onRequestPermissionsResult can match each
	 * result to its request.
	 */
	public static final int PERMISSION_ACCESS_COARSE_LOCATION = 3; // ACCESS_COARSE_LOCATIONの結果コード
	public static final int PERMISSION_ACCESS_FINE_LOCATION = 1; // ACCESS_FINE_LOCATIONの結果コード

	public static final int PERMISSION_READ_PHONE_STATE = 0; // READ_PHONE_STATE(←デバイスID取得のため)の結果コード
	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2; // WRITE_EXTERNAL_STORAGEの結果コード

	public static final int PERMISSION_BLUETOOTH = 4; // BLUETOOTHの結果コード

	public static final int PERMISSION_POST_NOTIFICATION = 5; // 通知パーミッション

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000; // Google Play Serviceのリクエストコード
	private static final String PROPERTY_REG_ID = "registration_id"; // 登録IDのLABEL
	private static final String PROPERTY_APP_VERSION = "appVersion"; // バージョンキーのLABEL



	/**
	 * These fields are static, so every subclass instance in the process shares one value that
	 * persists across activities. deviceId is also written from the FCM completion callback.
	 */
	public static String deviceId = ""; // デバイスID
	public static String registrationId = ""; // 登録ID
	private static Context context; // コンテキスト
	public static List<HttpCookie> cookies = null; // セッションID
	public static int retry = 0; // リトライ回数

	public static boolean isRegistSuccess = false; // 登録成功

	private static final int RETRY_MAX = 5;
	public static boolean fromTopActivity = false; // TOPActivityからの遷移かどうか

	protected static final int INTRODUCE_MODE_INIT = 0; // 紹介モード初期
	protected static final int INTRODUCE_MODE_AFTER = 1; // 紹介トルーモード後
	protected static final int INTRODUCE_MODE_USED = 2; // 紹介コード使用済み
	/**
	 * Starts at 0, which equals INTRODUCE_MODE_INIT.
	 */
	protected static int introduceMode = 0; // 紹介モード
	/**
	 * Set to registrationId only after the server accepts a registration. It is sent as field f
	 * alongside the new id on the next request.
	 */
	protected static String preRegistrationId = ""; // 前回登録した登録ID
	protected static boolean useIntroduction = false; // 紹介コードOPEN設定かどうか
	protected static String memberInfoExists = "0"; // 会員情報の存在確認
	protected static final String MEMBER_INFO_EXISTS = "1"; // 会員情報が存在する場合の情報
	protected static final String MEMBER_INFO_NOT_EXISTS = "0"; // 会員情報が存在しない場合の情報
	protected static String introduceCode = ""; // 紹介コード

	// send post data
	private HashMap<String, String> postData = new HashMap<String, String>(); // プッシュ通知情報



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * アクティビティがアクティブになる<br>
	 * (CookieSyncManagerの同期を開始)<br>
	 * <br>
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Cookieの同期
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * アクティビティが停止する<br>
	 * (CookieSyncManagerを止める)<br>
	 * <br>
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Cookieの同期
		CookieSyncManager.getInstance().stopSync();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The READ_PHONE_STATE and POST_NOTIFICATION results are acted on. Results for any other
		// request code are ignored.
		FileManager filemanager = new FileManager(this.getApplicationContext());
		switch (requestCode) {

		//デバイスIDを取得するか、取得できない場合はシリアル番号を取得
		case PERMISSION_READ_PHONE_STATE:

			// grantResults can be empty when the request is interrupted, so its length is checked
			// before index 0 is read.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				getDeviceIdProcess();
			} else {
				// 許可が降りなかった場合の処理
				deviceId = Build.SERIAL;
				// デバイスIDが取れない場合は、シリアル番号をデバイスIDとして保持する
				if ((deviceId != null) && (!deviceId.equals(""))) {
					// The serial is written only when it is non-empty, so a blank value never
					// overwrites a saved id.
					filemanager.setStringToText(this.deviceId, this.getString(R.string.save_device_id));
				}
			}

			break;

		//通知が許可されたらデバイスIDを取得する
		case PERMISSION_POST_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				getDeviceIdProcess();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * デバイスIDを取得する(Android13以降は通知パーミッションを確認する)
	 */
	public void fetchDeviceId() {

		// Android13対応
		if(Build.VERSION.SDK_INT >= 33) {
			// Android 13 (API 33) added the POST_NOTIFICATIONS runtime permission. When it is
			// already granted the id is fetched now; otherwise fetching waits for
			// onRequestPermissionsResult. The two remaining branches make the same request.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
				getDeviceIdProcess();
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_POST_NOTIFICATION);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_POST_NOTIFICATION);
			}
		}else{
			// Releases before API 33 have no notification permission to request.
			getDeviceIdProcess();
		}

	}

	/**
	 * FCMトークンをデバイスIDとして取得し保存する<br>
	 * 取得できない場合はシリアル番号を使用する<br>
	 */
	private void getDeviceIdProcess(){

		final FileManager filemanager = new FileManager(this.getApplicationContext());
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// READ_PHONE_STATEが許可されている場合はFCMトークンを取得する
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			// getToken completes asynchronously, so deviceId is set after this method returns. The
			// check below sees the value from before this call, so the token is saved when it
			// arrives, in place of the serial saved for now.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(@NonNull Task<String> task) {
					if(task.isSuccessful()) {
						String token = task.getResult();
						deviceId = token;
						filemanager.setStringToText(deviceId, getString(R.string.save_device_id));
					}
				}
			});
		}

		// If deviceId already holds a value (a token from an earlier callback, or a serial), it is
		// written again unchanged. Otherwise Build.SERIAL is tried and stored only when non-empty.
		if ((deviceId == null) || (deviceId.equals(""))) {
			deviceId = Build.SERIAL;
			if ((deviceId != null) && (!deviceId.equals(""))) {
				filemanager.setStringToText(this.deviceId, this.getString(R.string.save_device_id));
			}
		} else {
			filemanager.setStringToText(this.deviceId, this.getString(R.string.save_device_id));
		}
	}

	/**
	 * 保存済みの登録IDを取得する<br>
	 * <br>
	 * @return String 登録ID<br>
	 */
	protected String getRegistrationId() {
		String rId = "";

		FileManager filemanager = new FileManager(this.getApplicationContext());
		// Returns the first line of the saved file, or an empty string when the file is missing or
		// has no lines.
		if (filemanager.fileExists(this.getApplicationContext().getString(R.string.save_registration_id))) {
			ArrayList<String> registrationLis = filemanager.getStringToText(this.getString(R.string.save_registration_id));
			if ((registrationLis != null) && (registrationLis.size() > 0)) {
				rId = registrationLis.get(0);
			}
		}
		return rId;
	}

	private void setRegistrationId() {
		FileManager filemanager = new FileManager(this.getApplicationContext());

		if (registrationId != null) {
			filemanager.setStringToText(registrationId, this.getApplicationContext().getString(R.string.save_registration_id));
		}
	}

	protected void sendRegistrationIdToAppServer() {
		// Fields a to h become the push-registration request. a, b and d come from string
		// resources, c is fixed, and e and f are the current and previous static ids.
		postData.put("a", this.getString(R.string.a));
		postData.put("b", this.getString(R.string.b));
		postData.put("c", "a"); // OS(アンドロイド)
		postData.put("d", this.getString(R.string.push_regist_type)); // プッシュリストタイプ
		postData.put("e", registrationId); // 登録ID

		postData.put("f", preRegistrationId); // プリレジストレーションID

		Members members_cd_key = null;
		try {
			// g is added only when saved member data with a non-null code can be read. Any
			// exception while reading it is caught, and the request is sent without g.
			XmlManager xmlManager = new XmlManager("Members");
			members_cd_key = xmlManager.deserializeMembers(); // 過去情報の読み込み

			if(members_cd_key != null){
				if (members_cd_key.getCd() != null) {

					// 会員のカスタマーコードがnullで登録されるのを回避
					postData.put("g", members_cd_key.getCd()); // 会員コード
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		// fetchDeviceId may only start a permission request or an asynchronous token fetch. h
		// therefore carries whatever deviceId holds at this moment, which can be a value from an
		// earlier call.
		this.fetchDeviceId(); // デバイスIDの取得
		postData.put("h", this.deviceId); // デバイス情報
		(new RegistIDTask()).execute();
	}

	/**
	 * プッシュ通知用登録IDをサーバーへ送信する<br>
	 * <br>
	 */
	private void registRegistrationID() {
		FileManager filemanager = new FileManager(this.getApplicationContext());

		// The access point is looked up only while TopActivity.accessPoint is empty.
		SendServer.knowAccessPoint(this.getApplicationContext());

		// Without a connection nothing is sent, and NG is recorded.
		if (filemanager.isConnect()) {

			SendServer server1 = new SendServer(this.getApplicationContext(), this.getString(R.string.xml_send_push), postData);
			MyMakeApp myMakeApp = server1.getGenericXml();

			if ((myMakeApp != null) && (myMakeApp.getResult() != null)) {
				// Only a result of "0" counts as success. In that case the id is saved, becomes
				// preRegistrationId, and OK is stored. Any other result, or no parsed reply,
				// stores NG.
				if (myMakeApp.getResult().equals("0")) {
					this.setRegistrationId(); // レジストレーションIDを保存
					preRegistrationId = registrationId;
					this.setRegistStatus(true); // 登録成功
				} else {
					this.setRegistStatus(false); // 登録失敗
				}
			} else {
				this.setRegistStatus(false); // 登録失敗
			}
		} else {
			this.setRegistStatus(false); // 登録失敗
		}
	}

	/**
	 * 登録結果を保存する<br>
	 * <br>
	 * @param flg boolean flg<br>
	 */
	private void setRegistStatus(final boolean flg) {
		String result = "";
		if (flg) {
			result = "OK";
		} else {
			result = "NG";
		}

		// Writes through the application-wide context from RepeatAppApplication rather than this
		// activity.
		FileManager filmanager = new FileManager(RepeatAppApplication.getContext());
		filmanager.setStringToText(result, this.getString(R.string.save_registration_success));
	}



	/**
	 * 登録IDのサーバー送信を別スレッドで実行するAsyncTask<br>
	 * <br>
	 */
	private class RegistIDTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(final Void... params) {
			// Runs on a background thread because registRegistrationID performs network I/O.
			// Nothing is reported back to the UI thread.
			registRegistrationID();
			return null;
		}
	}

}
