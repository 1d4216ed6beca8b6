/*
 * Runs a BLE scan through the adapter's older startLeScan API and forwards each reported device,
 * RSSI and raw scan record to the peripheral listener, if one is set. setScanning starts or stops
 * the scan with the same callback object, so a stop matches the earlier start. A refused start is
 * reported to the error listener as Unknown through the handler.
 */
package jp.co.raldatro.bluetus.ble.library.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import jp.co.raldatro.bluetus.ble.library.type.ScanFailedReason;

public final class LegacyScanner extends BaseScanner {

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the scanner.
     */
    private Handler handler = new Handler();
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (LegacyScanner.this.peripheralListener != null) {
                LegacyScanner.this.peripheralListener.onFoundPeripheral(device, rssi, scanRecord);
            }
        }
    };

    public LegacyScanner(BluetoothAdapter adapter, PeripheralCallback callback) {
        super(adapter, callback);
    }

    @Override
    public final void setScanning(boolean enable) {
        if (this.adapter == null) {
            return;
        }
        if (enable) {
            if (!this.adapter.startLeScan(this.scanCallback) && this.errorListener != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        LegacyScanner.this.errorListener.onHappenScanningError(ScanFailedReason.Unknown);
                    }
                });
            }
            return;
        }
        this.adapter.stopLeScan(this.scanCallback);
    }
}
