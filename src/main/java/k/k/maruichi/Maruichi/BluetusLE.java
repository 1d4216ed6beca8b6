/*
 * Same Handler-driven loop as the classic receiver, built on BleReceive: startLeScan repeats until
 * its callbacks are removed, and found messages go to the constructing context, which must
 * implement OnBluetusListener. chkSupportBluetooth succeeds only when an adapter exists and
 * checkBleLibrary also returns true, and it sets the adapter that chkEnableBluetooth reads.
 * stopBluts cancels the loop and also calls stopLeScan. There is no searchStop callback here.
 */
package k.k.maruichi.Maruichi;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import jp.co.raldatro.bluetus.ble.library.BleReceive;

/**
 *
 * BluetusLE.java Bluetus用ファイル
 */
public class BluetusLE extends BleReceive {

	/**
	 * 定数
	 */
	private final int INTERVAL = 100;

	public static final int REQUEST_ENABLE_BT = 7;	// Bluetooth有効化リクエストコード
	private BluetoothAdapter bluetoothAdapter;
	private OnBluetusListener bluetusListener;
	private Handler hanbler;
	private Runnable runnable;
	private Context context;

	public BluetusLE(final Context context, final String dataFileName) {
		super(context, dataFileName);
		// A context that does not implement OnBluetusListener makes this cast throw
		// ClassCastException during construction.
		bluetusListener = (OnBluetusListener) context;
		this.context = context;
		setRunnable();
	}

	/**
	 * Bluetoothが使用可能か<br>
	 * @return true:使用可能　false：使用不可能<br>
	 */
	public boolean chkSupportBluetooth(){
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null){
			//Bluetoothモジュールが使用できない
			createDialog();
			return false;
		}
		// An adapter alone is not enough here; the BLE library check must also pass.
		return checkBleLibrary();
	}

	/**
	 * Bluetoothが有効化か<br>
	 * @return true:有効　false：無効<br>
	 */
	public boolean chkEnableBluetooth(){
		boolean flg = false;
		if (bluetoothAdapter.isEnabled() && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
		    //Bluetoothが使用中
			flg = true;
		} else {
		    //Bluetoothが使用中ではない
			flg = false;
		}
		return flg;
	}

	/**
	 * Bluetoothの破棄<br>
	 * <br>
	 */
	public void setDestroyBluetooth(){
		hanbler.removeCallbacks(runnable);
		// Callbacks are removed before the runnable is dropped, so no queued scan starts after
		// release.
		runnable = null;
		releaseBleReceive();
	}



	/**
	 * Bluetooth検索開始<br>
	 * <br>
	 */
	public void startBluts(){
		hanbler.post(runnable);
	}

	/**
	 * Bluetooth検索終了<br>
	 * <br>
	 */
	public void stopBluts(){
		hanbler.removeCallbacks(runnable);
		// Removing the callbacks only prevents future runs, so the scan already in progress is
		// stopped explicitly.
		stopLeScan();
	}


	// **************************************************
	// private
	// **************************************************
	/**
	 * runnnableの設定<br>
	 * <br>
	 */
	private void setRunnable(){
		// Handler() binds to the constructing thread's Looper, so every scan starts on that
		// thread.
		hanbler = new Handler();

		runnable = new Runnable() {

			@Override
			public void run() {
				try {

					startLeScan();
					// Rescheduled every INTERVAL ms (100) until the callbacks are removed. If
					// startLeScan throws, the exception is logged and the loop stops.
					hanbler.postDelayed(this, INTERVAL);

				} catch (Exception e) {
					Log.e("BleReceive", "startLeScan", e);
				}
			}
		};
	}

	/**
	 * メッセージを受信<br>
	 * <br>
	 * @param msg 受信メッセージ<br>
	 */
	@Override
	public void discoveredMsg(String[] msg) {
		// Forwards the received messages unchanged to the listener.
		bluetusListener.bluetusReceive(msg);
	}

	/**
	 * エラー表示ダイアログ作成<br>
	 *
	 */
	private void createDialog() {
		AlertDialog.Builder creater = new AlertDialog.Builder(context);
		creater.setTitle(context.getString(R.string.msg_err_bluetooth_ussupport_title));
		creater.setMessage(context.getString(R.string.msg_err_bluetooth_ussupport_detail));
		creater.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				//ダイアログの終了処理
			}
		});
		creater.show();
	}

}
