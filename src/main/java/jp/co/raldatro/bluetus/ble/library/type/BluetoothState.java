/*
 * Adapter states, including Unknown and NotSupported besides powered on and off.
 */
package jp.co.raldatro.bluetus.ble.library.type;

/**
 * Bluetoothアダプタの状態
 */
public enum BluetoothState {
    Unknown,
    NotSupported,
    PoweredOn,
    PoweredOff
}
