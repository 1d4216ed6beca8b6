/*
 * Scans through the adapter's BluetoothLeScanner and hands each result's device, RSSI and raw
 * advertisement bytes to the peripheral listener, the same three values the legacy scanner passes.
 * setScanning turns the inherited scanMode into a ScanSettings mode and starts an unfiltered scan,
 * or stops it with the same callback. Platform failure codes are mapped to ScanFailedReason values
 * for the error listener.
 */
package jp.co.raldatro.bluetus.ble.library.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;


import jp.co.raldatro.bluetus.ble.library.type.ScanFailedReason;

public final class ModernScanner extends BaseScanner {

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public final void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (ModernScanner.this.errorListener != null) {
                // Maps ALREADY_STARTED, APPLICATION_REGISTRATION_FAILED, INTERNAL_ERROR and
                // FEATURE_UNSUPPORTED to the matching reasons; any other code becomes Unknown.
                ModernScanner.this.errorListener.onHappenScanningError(errorCode != SCAN_FAILED_ALREADY_STARTED ? errorCode != SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ? errorCode != SCAN_FAILED_INTERNAL_ERROR ? errorCode != SCAN_FAILED_FEATURE_UNSUPPORTED ? ScanFailedReason.Unknown : ScanFailedReason.FeatureUnsupported : ScanFailedReason.InternalError : ScanFailedReason.ApplicationRegistrationFailed : ScanFailedReason.AlreadyStarted);
            }
        }

        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord record = result.getScanRecord();
            // Results without a parsed scan record are dropped, since there are no raw bytes to
            // forward.
            if (record == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            byte[] scanRecord = record.getBytes();
            if (ModernScanner.this.peripheralListener != null) {
                ModernScanner.this.peripheralListener.onFoundPeripheral(device, rssi, scanRecord);
            }
        }
    };

    public ModernScanner(BluetoothAdapter adapter, PeripheralCallback callback) {
        super(adapter, callback);
    }

    @Override
    public final void setScanning(boolean enable) {
        if (this.adapter == null) {
            return;
        }
        BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
        // When no scanner is available, both start and stop do nothing and no error is reported.
        if (scanner == null) {
            return;
        }
        if (enable) {
            // Balanced is the fallback for any scanMode other than LowLatency and LowPower.
            int modeNumber = ScanSettings.SCAN_MODE_BALANCED;
            switch (this.scanMode) {
                case LowLatency:
                    modeNumber = ScanSettings.SCAN_MODE_LOW_LATENCY;
                    break;
                case LowPower:
                    modeNumber = ScanSettings.SCAN_MODE_LOW_POWER;
                    break;
            }
            // No filter: every advertiser is reported, as with the legacy scanner.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(modeNumber).build();
            scanner.startScan(null, settings, this.scanCallback);
        } else {
            scanner.stopScan(this.scanCallback);
        }
    }
}
