package jp.co.raldatro.bluetus.ble.library.type;

/**
 * スキャン失敗の理由 (ScanCallback.SCAN_FAILED_* の 1 から 4 と、それ以外)
 */
public enum ScanFailedReason {
    AlreadyStarted,
    ApplicationRegistrationFailed,
    InternalError,
    FeatureUnsupported,
    Unknown
}
