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

    private final String className = getClass().getSimpleName();
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public final void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (!(ModernScanner.this.errorListener == null)) {
                ModernScanner.this.errorListener.onHappenScanningError(errorCode != 1 ? errorCode != 2 ? errorCode != 3 ? errorCode != 4 ? ScanFailedReason.Unknown : ScanFailedReason.FeatureUnsupported : ScanFailedReason.InternalError : ScanFailedReason.ApplicationRegistrationFailed : ScanFailedReason.AlreadyStarted);
            }
        }

        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord record = result.getScanRecord();
            if ((record == null) || record == null) {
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

    public ModernScanner(BluetoothAdapter adapter, ScanCallback2 callback) {
        super(adapter, callback);
    }

    @Override
    public final void setScanning(boolean enable) {
        if (this.adapter == null) {
            return;
        }
        BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        if (enable) {
            int modeNumber = 1;
            switch (this.scanMode) {
                case LowLatency:
                    modeNumber = 2;
                    break;
                case LowPower:
                    modeNumber = 0;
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
