package jp.co.raldatro.bluetus.ble.library;

public final class R {
}
