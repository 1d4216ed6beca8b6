/*
 * Tracks whether the Bluetooth adapter is on and reports each change to one optional listener. The
 * constructor registers a receiver for adapter state broadcasts and records the location
 * permission. It then seeds the state from the adapter, or NotSupported when the manager, the
 * adapter or the BLE feature is absent. Every change passes through setState, which drops repeats,
 * and setListener replays the current state at once. unregister releases the receiver and clears
 * the context, after which isBleSupported returns false and checkLocationPermission leaves the
 * flag false.
 */
package jp.co.raldatro.bluetus.ble.library.adapter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.co.raldatro.bluetus.ble.library.type.BluetoothState;

/**
 *
 * Bluetoothアダプタの状態をモニタする
 *
 */
public final class BluetoothStateMonitor {

    // コンテキスト
    protected Context context;

    // Bluetoothの状態リスナー
    protected StateListener listener;

    // Bluetoothの状態
    protected BluetoothState state;

    /**
     * Bluetoothの状態変更を通知するBroadcastReceiver
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts without an action are ignored rather than compared, so equals below never
            // sees null.
            if (action == null) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                // A missing EXTRA_STATE reads as 0, which is not STATE_ON, so such a broadcast
                // reports PoweredOff.
                int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                // BluetoothAdapter.STATE_OFF/STATE_TURNING_ON/STATE_ON/STATE_TURNING_OFF/
                // 区別せずオンかのみ判断
                if (state != BluetoothAdapter.STATE_ON) {
                    setState(BluetoothState.PoweredOff);
                }
                else {
                    setState(BluetoothState.PoweredOn);
                }
            }
        }
    };

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public BluetoothStateMonitor(Context context) {
        this.context = context;
        // Starting from Unknown guarantees the first setState below differs and is stored, since
        // st is always NotSupported, PoweredOn or PoweredOff.
        state = BluetoothState.Unknown;

        // ブロードキャストの登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);

        // 位置情報の許可状態を確認
        checkLocationPermission();

        // 初期値をセット
        BluetoothState st = BluetoothState.NotSupported;
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            // The adapter alone is not enough: without the BLE system feature the state stays
            // NotSupported even if the adapter is enabled.
            if ((adapter != null) && isBleSupported()) {
                st = adapter.isEnabled() ? BluetoothState.PoweredOn : BluetoothState.PoweredOff;
            }
        }
        setState(st);
    }

    /**
     * Bluetoothの状態取得
     *
     * @return 状態
     */
    public final BluetoothState getState() {
        return state;
    }

    /**
     * 位置情報の権限が許可されているか
     */
    public boolean locationPermitted = false;

    /**
     * 位置情報の権限状態を確認
     */
    public final void checkLocationPermission () {
        // Reset first so that a permission revoked since the last check clears the flag instead of
        // leaving it true.
        locationPermitted = false;
        if (context != null) {
            // Either coarse or fine location counts as permitted.
            if ((context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                    || (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                locationPermitted = true;
            }
        }
    }

    /**
     * 変更リスナー設定
     *
     * @param listener リスナー
     */
    public final void setListener(StateListener listener) {
        this.listener = listener;
        // The current state is delivered immediately, so a listener attached late does not wait
        // for the next broadcast.
        if (this.listener != null) {
            this.listener.onUpdateBluetoothState(state);
        }
    }

    /**
     * 変更リスナー
     */
    public interface StateListener {
        void onUpdateBluetoothState(BluetoothState state);
    }

    /**
     * 状態のセットと通知
     *
     * @param state 状態
     */
    public final void setState(BluetoothState state) {
        // Equal states are dropped, so the listener hears only transitions: STATE_TURNING_OFF
        // followed by STATE_OFF both map to PoweredOff, and only the first notifies.
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (listener != null) {
            listener.onUpdateBluetoothState(state);
        }
    }

    /**
     * BLEをサポートしているか
     *
     * @return true:サポートしている
     */
    public final boolean isBleSupported() {
        if (context == null) {
            return false;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 解放
     */
    public final void unregister() {

        if (context == null) {
            return;
        }
        // Assigned directly instead of through setState, so the listener is not told about the
        // reset to Unknown.
        state = BluetoothState.Unknown;

        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        // With context null, a second unregister returns at the first check and never unregisters
        // the receiver twice.
        context = null;
    }
}
