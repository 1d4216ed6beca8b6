/*
 * Delivers three kinds of events from a BluetusReceiver: a discovered device with its signal
 * strength, receive time and converted data, a failure to start scanning, and Bluetooth adapter
 * state changes.
 */
package jp.co.raldatro.bluetus.ble.library;

import android.util.SparseArray;

import java.util.Date;

import jp.co.raldatro.bluetus.ble.library.type.BluetoothState;
import jp.co.raldatro.bluetus.ble.library.type.ScanFailedReason;

/**
 * BluetusReceiver からの通知を受け取るコールバック
 */
public interface BluetusReceiverCallback {

	/**
	 * @param address BluetUSのID (KEY_FOR_ID)
	 * @param data BluetusReceiver.convertToSparseArrayFrom で変換した受信データ
	 */
	void onDiscoverBluetus(BluetusReceiver receiver, String address, int rssi, Date receiveTime, SparseArray<Object> data);

	void onFailToStartScanning(BluetusReceiver receiver, ScanFailedReason reason);

	void onUpdateBluetoothState(BluetusReceiver receiver, BluetoothState state);
}
