/*
 * Wraps Bluetooth LE scanning for subclasses. The constructor builds a parser from the hex key and
 * a state monitor. When the device supports BLE, it also builds a scanner whose found-peripheral
 * callback runs each scan record through the parser and passes every non-null String array to
 * discoveredMsg. State changes and scan errors reach the protected hooks onUpdateBluetoothState
 * and onScanFailed, which do nothing here. startLeScan and stopLeScan check permission and power
 * state before touching the scanner, and after releaseBleReceive scanning cannot start again.
 */
package jp.co.raldatro.bluetus.ble.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import jp.co.raldatro.bluetus.ble.library.adapter.BluetoothStateMonitor;
import jp.co.raldatro.bluetus.ble.library.scanner.BaseScanner;
import jp.co.raldatro.bluetus.ble.library.scanner.ModernScanner;
import jp.co.raldatro.bluetus.ble.library.scanner.ScanErrorListener;
import jp.co.raldatro.bluetus.ble.library.type.BluetoothState;
import jp.co.raldatro.bluetus.ble.library.type.ScanFailedReason;
import jp.co.raldatro.bluetus.ble.library.type.ScanMode;

public abstract class BleReceive {

	/**
	 * 状態リスナーの登録をメインスレッドで行うためのハンドラ
	 */
	private Handler handler;

	private BluetusParser parser;

	/**
	 * Bluetooth関連のユーティリティクラス
	 */
	private BluetoothStateMonitor stateMonitor;

	/**
	 * BLEのスキャンクラス
	 */
	private BaseScanner scanner;

	/**
	 * BluetoothStateMonitorからのコールバックを受け取るリスナークラス
	 */
	private BluetoothStateMonitor.StateListener stateListener = new BluetoothStateMonitor.StateListener(){
		@Override
		public void onUpdateBluetoothState(BluetoothState bluetoothState){
			BleReceive.this.onUpdateBluetoothState(bluetoothState);
		}
	};

	/**
	 * BaseScannerからのコールバックを受け取るリスナークラス
	 */
	private BaseScanner.PeripheralCallback scanCallback = new BaseScanner.PeripheralCallback(){
		@Override
		public void onFoundPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord){
			// parse returns null for records that fail frame decoding or match neither packet
			// format, and those are dropped here.
			String[] data = parser.parse(scanRecord, rssi, device);
			if(data == null){
				return;
			}
			discoveredMsg(data);
		}
	};

	/**
	 * These are indexes into the String array that BluetusParser builds, and keys of the
	 * SparseArray built from it; the parser's array has 17 slots, 0 through 16.
	 */
	public static final int KEY_FOR_ID = 0;
	public static final int KEY_FOR_RSSI = 1;
	public static final int KEY_FOR_RECEIVED_TIME = 2;
	public static final int KEY_FOR_ADV_CHANNEL = 3;
	public static final int KEY_FOR_TX_POWER_INDEX = 4;
	public static final int KEY_FOR_LOW_BATTERY = 5;
	public static final int KEY_FOR_ERROR_STATUS = 6;
	public static final int KEY_FOR_LATITUDE = 7;
	public static final int KEY_FOR_LONGITUDE = 8;
	public static final int KEY_FOR_URL = 9;
	public static final int KEY_FOR_LOCAL_TIME = 10;
	public static final int KEY_FOR_ELAPSED_HOUR = 11;
	public static final int KEY_FOR_BATTERY_VOLTAGE = 12;
	public static final int KEY_FOR_ADV_COUNT = 13;
	public static final int KEY_FOR_FREE_BYTES = 14;

	/**
	 * The older names share values with current keys: 7 is also KEY_FOR_LATITUDE and 5 is also
	 * KEY_FOR_LOW_BATTERY, while 15 and 16 are where the parser writes the clock-time string and
	 * the device address.
	 */
	@Deprecated
	public static final int KEY_FOR_ERROR = 7;
	@Deprecated public static final int KEY_FOR_TXPOWER = 5;
	@Deprecated public static final int KEY_FOR_TIME = 15;
	@Deprecated public static final int KEY_FOR_ADDRESS = 16;

	/**
	 * 送信出力インデックスを dBm に変換します
	 *  0 : 4  [dBm]
	 *  2 :-4  [dBm]
	 *  3 :-8  [dBm]
	 *  4 :-12 [dBm]
	 *  5 :-16 [dBm]
	 *  6 :-20 [dBm]
	 *  7 :-30 [dBm]
	 *  その他 : 0
	 */
	public static int convertToTxPower(int txPowerIndex){
		// Any index not listed, including 1 and negatives, leaves the result at 0; for example 3
		// gives -8 and 1 gives 0.
		int result = 0;
		switch(txPowerIndex){
			case 0: result = 4;
				break;
			case 2: result = -4;
				break;
			case 3: result = -8;
				break;
			case 4: result = -12;
				break;
			case 5: result = -16;
				break;
			case 6: result = -20;
				break;
			case 7: result = -30;
				break;
		}
		return result;
	}

	public static int convertToTxPower(String txPowerIndex) throws NumberFormatException{
		return convertToTxPower(Integer.parseInt(txPowerIndex));
	}


	public BleReceive(Context context, String decryptKey) {
		parser = new BluetusParser(decryptKey);
		stateMonitor = new BluetoothStateMonitor(context);
		// When BLE is not supported the scanner stays null, so startLeScan returns false and
		// setScanMode and stopLeScan do nothing.
		if(stateMonitor.isBleSupported()){
			BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager == null){
				throw new IllegalStateException("bluetoothManager == null");
			}
			scanner = new ModernScanner(bluetoothManager.getAdapter(), scanCallback);
			scanner.setScanErrorListener(new ScanErrorListener(){
				@Override
				public void onHappenScanningError(ScanFailedReason failedReason){
					onScanFailed(failedReason);
				}
			});
		}
		// new Handler() binds to the constructing thread's Looper. Registration is posted rather
		// than done inline, so it runs only after this constructor and any subclass constructor
		// have returned, and subclass fields are already assigned when the first state update
		// arrives.
		handler = new Handler();
		handler.post(new Runnable(){
			@Override
			public void run(){
				stateMonitor.setListener(stateListener);
			}
		});
	}

	public static String getVersion(){
		return "2.8.1.0";
	}

	public boolean checkBleLibrary(){
		return stateMonitor.isBleSupported();
	}

	public boolean checkRuntimePermission(){
		stateMonitor.checkLocationPermission();
		return stateMonitor.locationPermitted;
	}

	protected abstract void discoveredMsg(String[] dataArray);

	public BluetoothState getBluetoothState(){
		return stateMonitor.getState();
	}

	protected void onScanFailed(ScanFailedReason reason){
	}

	protected void onUpdateBluetoothState(BluetoothState bluetoothState){
	}

	/**
	 * Once released, scanner is null, so startLeScan returns false from then on. The state monitor is
	 * unregistered even if no scanner was ever created.
	 */
	public void releaseBleReceive(){
		scanCallback = null;
		if(scanner != null){
			scanner.release();
			scanner = null;
		}
		stateMonitor.unregister();
	}

	public void setScanMode(ScanMode mode){
		if(scanner != null){
			scanner.setScanMode(mode);
		}
	}

	public boolean startLeScan(){
		// The checks run in order: a scanner must exist, location permission must be granted, and
		// Bluetooth must be PoweredOn. The first failing check returns false without starting the
		// scanner.
		if(scanner == null){ return false; }
		if(!checkRuntimePermission()){ return false; }
		if(stateMonitor.getState() != BluetoothState.PoweredOn){ return false; }
		scanner.setScanning(true);
		return true;
	}

	public void stopLeScan(){
		if(scanner == null){ return; }
		// Unlike startLeScan, this makes no permission check; when Bluetooth is not PoweredOn it
		// returns without asking the scanner to stop.
		if(stateMonitor.getState() != BluetoothState.PoweredOn){ return; }
		scanner.setScanning(false);
	}


	/**
	 * ENON is the error code BluetusParser compares against to decide whether to emit latitude and
	 * longitude.
	 */
	public static final int ENON = 0;
	public static final int EINFODATA = -1;
}
