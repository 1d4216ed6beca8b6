/*
 * Scan power modes, from lowest power to lowest latency; BaseScanner defaults to Balanced.
 */
package jp.co.raldatro.bluetus.ble.library.type;

/**
 * スキャンモード
 */
public enum ScanMode {
    LowPower,
    Balanced,
    LowLatency
}
