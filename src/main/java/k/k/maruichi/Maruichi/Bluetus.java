/*
 * Wraps BluReceive so that searchStart runs repeatedly on a Handler loop, and forwards received
 * messages and the end of a search to the constructing context. That context must implement
 * OnBluetusListener, because the constructor casts it. chkSupportBluetooth must run before
 * chkEnableBluetooth, since it sets the adapter the latter reads. startBluts and stopBluts post
 * and remove the loop, and setDestroyBluetooth also releases the receiver.
 */
package k.k.maruichi.Maruichi;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import jp.co.raldatro.bluetus.library.BluReceive;

/**
 *
 * Bluetus.java Bluetus用ファイル
 */
public class Bluetus extends BluReceive {

	/**
	 * 定数
	 */
	private final int MAXTIME = 1;
	private final int MAXNUM = 1;
	private final int INTERVAL = 100;


	public static final int MESSAGE_BLUETUS_INFO = 1; // Bluetus情報受信
	public static final int MESSAGE_BLUETUS_END = 2;	// Bluetus検索終了
	public static final int REQUEST_ENABLE_BT = 7;	// Bluetooth有効化リクエストコード
	private BluetoothAdapter bluetoothAdapter;
	private OnBluetusListener bluetusListener;
	private Handler hanbler;
	private Runnable runnable;
	private Context context;

	public Bluetus(final Context context, final String dataFileName) {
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
		// Must be called before chkEnableBluetooth, which uses bluetoothAdapter without a null
		// check. When no adapter exists, an error dialog is shown and false is returned.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null){
			//Bluetoothモジュールが使用できない
			createDialog();
			return false;
		}
		return true;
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
		// Callbacks are removed before the runnable is dropped, so no queued search runs after the
		// receiver is released.
		hanbler.removeCallbacks(runnable);
		runnable = null;
		releaseBluReceive();
	}



	/**
	 * Bluetooth検索開始<br>
	 * <br>
	 */
	public void startBluts(){
		// The first search runs on the next pass of the handler's looper, and the runnable then
		// reschedules itself.
		hanbler.post(runnable);
	}

	/**
	 * Bluetooth検索終了<br>
	 * <br>
	 */
	public void stopBluts(){
		hanbler.removeCallbacks(runnable);
	}


	// **************************************************
	// private
	// **************************************************
	/**
	 * runnnableの設定<br>
	 * <br>
	 */
	private void setRunnable(){
		// Handler() binds to the constructing thread's Looper, so every search runs on that
		// thread.
		hanbler = new Handler();

		runnable = new Runnable() {

			@Override
			public void run() {
				try {

					searchStart(MAXTIME, MAXNUM);
					// searchStart repeats every INTERVAL ms (100) until the callbacks are removed.
					// If it throws, the exception is logged and the loop is not rescheduled.
					hanbler.postDelayed(this, INTERVAL);

				} catch (Exception e) {
					Log.e("Bluetus", "searchStart", e);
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
		bluetusListener.bluetusReceive(msg);
	}

	/**
	 * 受信終了<br>
	 * <br>
	 */
	@Override
	public void searchStop() {
		bluetusListener.bluetusStop();
	}

	/**
	 * エラー表示ダイアログ作成<br>
	 *
	 */
	private void createDialog() {
		AlertDialog.Builder creater = new AlertDialog.Builder(context);
		creater.setTitle(context.getString(R.string.msg_err_bluetooth_ussupport_title));
		creater.setMessage(context.getString(R.string.msg_err_bluetooth_ussupport_detail));
		// The OK button has no action beyond the dialog's default dismissal.
		creater.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				//ダイアログの終了処理
			}
		});
		creater.show();
	}

}
