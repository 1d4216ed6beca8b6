/*
 * Holds the adapter, result callback, error listener and scan mode that a concrete scanner uses
 * when its setScanning starts or stops a scan. After release, the adapter and both listeners are
 * null.
 */
package jp.co.raldatro.bluetus.ble.library.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import jp.co.raldatro.bluetus.ble.library.type.ScanMode;

/**
 * BLEスキャンの基底クラス
 */
public abstract class BaseScanner {

    /**
     * 受信したアドバタイズを受け取るコールバック
     */
    public interface PeripheralCallback {
        void onFoundPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    protected BluetoothAdapter adapter;
    protected PeripheralCallback peripheralListener;
    protected ScanErrorListener errorListener;
    protected ScanMode scanMode = ScanMode.Balanced;

    public BaseScanner(BluetoothAdapter adapter, PeripheralCallback callback) {
        this.adapter = adapter;
        this.peripheralListener = callback;
    }

    public abstract void setScanning(boolean enable);

    public void setScanErrorListener(ScanErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * 次にスキャンを開始したときから有効
     */
    public void setScanMode(ScanMode mode) {
        this.scanMode = mode;
    }

    /**
     * スキャンを止めて、以後の通知を行わない
     */
    public void release() {
        // Scanning is stopped while the adapter reference still exists. An IllegalStateException
        // from that stop is swallowed, so the references are cleared anyway.
        try {
            setScanning(false);
        } catch (IllegalStateException e) {
            // Bluetoothがオフのとき
        }
        this.peripheralListener = null;
        this.errorListener = null;
        this.adapter = null;
    }
}
