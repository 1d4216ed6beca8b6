/*
 * Converts each parsed String array into a typed SparseArray and forwards it to an optional
 * BluetusReceiverCallback, along with Bluetooth state changes and scan failures. Every hook
 * returns early while no callback is set, so readings that arrive then are dropped without
 * conversion. Setting a callback reports the current Bluetooth state to it at once. Release clears
 * the callback before the base class tears down scanning.
 */
package jp.co.raldatro.bluetus.ble.library;

import android.content.Context;
import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.raldatro.bluetus.ble.library.parser.PacketParser;
import jp.co.raldatro.bluetus.ble.library.codec.HexCodec;
import jp.co.raldatro.bluetus.ble.library.type.BluetoothState;
import jp.co.raldatro.bluetus.ble.library.type.ScanFailedReason;

/**
 * BLEのアドバタイジングパケットをスキャンすることで、BluetUSから受信したデータを処理するためのクラスです。
 */
public class BluetusReceiver extends BleReceive {

	/**
	 * Shared by all instances, so convertToSparseArrayFrom can read back strings in the format
	 * that formatDate writes.
	 */
	private static final SimpleDateFormat dateFormat = PacketParser.getDateFormat();

	private BluetusReceiverCallback callback;

	/**
	 * コンストラクタ<br>
	 * コールバックの設定は後から任意のタイミングで行います
	 */
	public BluetusReceiver(Context context, String decryptKeyForLegacyDevice){
		this(context, decryptKeyForLegacyDevice, null);
	}

	/**
	 * コンストラクタ
	 */
	public BluetusReceiver(Context context, String decryptKey, BluetusReceiverCallback callback){
		super(context, decryptKey);
		// The callback is assigned after super returns; the base constructor only posts its
		// listener registration, so no state update arrives before this field is set.
		this.callback = callback;
	}

	/**
	 * SparseArrayに情報の格納します
	 */
	public static SparseArray<Object> convertToSparseArrayFrom(String[] src){
		// Optional values become keys only when present: empty strings are skipped, and low
		// battery is stored as true only for "1". A missing key therefore means the value was
		// absent, which BluetusInfoStorage.update relies on when merging.
		SparseArray<Object> result = new SparseArray<>();
		Date target = null;
		result.put(BleReceive.KEY_FOR_ID, src[BleReceive.KEY_FOR_ID]);
		result.put(BleReceive.KEY_FOR_RSSI, Integer.parseInt(src[BleReceive.KEY_FOR_RSSI]));
		try{
			target = dateFormat.parse(src[BleReceive.KEY_FOR_RECEIVED_TIME]);
		} catch(ParseException e){
			target = new Date(System.currentTimeMillis());
		}
		result.put(BleReceive.KEY_FOR_RECEIVED_TIME, target);
		if(src[BleReceive.KEY_FOR_LOW_BATTERY].equals("1")){
			result.put(BleReceive.KEY_FOR_LOW_BATTERY, true);
		}
		result.put(BleReceive.KEY_FOR_TX_POWER_INDEX, Integer.parseInt(src[BleReceive.KEY_FOR_TX_POWER_INDEX]));
		if(!src[BleReceive.KEY_FOR_ADV_CHANNEL].equals("")){
			result.put(BleReceive.KEY_FOR_ADV_CHANNEL, Integer.parseInt(src[BleReceive.KEY_FOR_ADV_CHANNEL]));
		}
		result.put(BleReceive.KEY_FOR_ERROR_STATUS, Integer.parseInt(src[BleReceive.KEY_FOR_ERROR_STATUS]));

		if(src[BleReceive.KEY_FOR_LATITUDE].length() != 0){
			result.put(BleReceive.KEY_FOR_LATITUDE, Double.parseDouble(src[BleReceive.KEY_FOR_LATITUDE]));
		}
		if(src[BleReceive.KEY_FOR_LONGITUDE].length() != 0){
			result.put(BleReceive.KEY_FOR_LONGITUDE, Double.parseDouble(src[BleReceive.KEY_FOR_LONGITUDE]));
		}
		if(src[BleReceive.KEY_FOR_URL].length() != 0){
			result.put(BleReceive.KEY_FOR_URL, src[BleReceive.KEY_FOR_URL]);
		}

		try{
			// An empty local-time string makes parse throw ParseException; it is swallowed, so the
			// key is left out.
			target = dateFormat.parse(src[BleReceive.KEY_FOR_LOCAL_TIME]);
			result.put(BleReceive.KEY_FOR_LOCAL_TIME, target);
		} catch(ParseException e){}

		if(src[BleReceive.KEY_FOR_ELAPSED_HOUR].length() != 0){
			result.put(BleReceive.KEY_FOR_ELAPSED_HOUR, Integer.parseInt(src[BleReceive.KEY_FOR_ELAPSED_HOUR]));
		}
		if(src[BleReceive.KEY_FOR_BATTERY_VOLTAGE].length() != 0){
			result.put(BleReceive.KEY_FOR_BATTERY_VOLTAGE, Double.parseDouble(src[BleReceive.KEY_FOR_BATTERY_VOLTAGE]));
		}
		if(src[BleReceive.KEY_FOR_ADV_COUNT].length() != 0){
			result.put(BleReceive.KEY_FOR_ADV_COUNT, Integer.parseInt(src[BleReceive.KEY_FOR_ADV_COUNT]));
		}
		// Each byte takes two hex characters, so "0a1b" gives 2 bytes.
		int hexLength = src[BleReceive.KEY_FOR_FREE_BYTES].length();
		if(hexLength != 0){
			result.put(BleReceive.KEY_FOR_FREE_BYTES, HexCodec.fromHexString(src[BleReceive.KEY_FOR_FREE_BYTES], hexLength / 2));
		}
		return result;
	}
	/**
	 * 時間をフォーマットした文字列に置き換えます
	 */
	public static String formatDate(Date now){
		return dateFormat.format(now);
	}

	@Override
	protected void discoveredMsg(String[] src){
		if(callback == null){ return; }
		SparseArray<Object> notice = convertToSparseArrayFrom(src);
		String address = (String)notice.get(BleReceive.KEY_FOR_ID);
		// convertToSparseArrayFrom always stores these three keys, with these types, so the casts
		// hold.
		int rssi = (Integer)notice.get(BleReceive.KEY_FOR_RSSI);
		Date receiveTime = (Date)notice.get(BleReceive.KEY_FOR_RECEIVED_TIME);
		callback.onDiscoverBluetus(this, address, rssi, receiveTime, notice);
	}

	@Override
	protected void onScanFailed(ScanFailedReason failedReason){
		if(callback == null){ return; }
		callback.onFailToStartScanning(this, failedReason);
	}

	@Override
	protected void onUpdateBluetoothState(BluetoothState bluetoothState){
		if(callback == null){ return; }
		callback.onUpdateBluetoothState(this, bluetoothState);
	}

	@Override
	public void releaseBleReceive(){
		// Clearing the callback first means the state report that setCallback triggers goes
		// nowhere, and no hook reaches the old callback during teardown.
		setCallback(null);
		super.releaseBleReceive();
	}

	/**
	 * 現在のBluetoothの状態で onUpdateBluetoothState() をコールする
	 */
	public void requestToUpdateBluetoothState(){
		onUpdateBluetoothState(getBluetoothState());
	}

	/**
	 * BluetUSデータ受信用のコールバックを登録する。
	 * コールバックを登録すると、直ちに onUpdateBluetoothState() が実行されるので注意。
	 * @param callback コールバックとして設定する
	 */
	public void setCallback(BluetusReceiverCallback callback){
		this.callback = callback;
		// The new callback receives the current state at once; with null, nothing is reported
		// because onUpdateBluetoothState returns early.
		requestToUpdateBluetoothState();
	}

}
