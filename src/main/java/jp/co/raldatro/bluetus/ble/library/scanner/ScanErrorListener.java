/*
 * Receives the reason a BLE scan failed, as a ScanFailedReason value.
 */
package jp.co.raldatro.bluetus.ble.library.scanner;

import jp.co.raldatro.bluetus.ble.library.type.ScanFailedReason;

/**
 * スキャンエラーを受け取るリスナー
 */
public interface ScanErrorListener {
    void onHappenScanningError(ScanFailedReason failedReason);
}
