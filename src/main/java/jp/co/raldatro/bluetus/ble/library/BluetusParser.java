/*
 * Turns a raw advertising record into the String array that BleReceive passes to discoveredMsg.
 * FrameDecoder unwraps the record first. It then goes to the modern parser if it matches that
 * format, otherwise to the legacy one; both parsers share one 16-byte key. The resulting
 * SensorReading is flattened into 17 strings indexed by the BleReceive KEY_FOR constants, and an
 * empty string marks an absent value.
 */
package jp.co.raldatro.bluetus.ble.library;

import android.bluetooth.BluetoothDevice;

import java.util.Calendar;
import java.util.Locale;

import jp.co.raldatro.bluetus.ble.library.parser.LegacyPacketParser;
import jp.co.raldatro.bluetus.ble.library.parser.ModernPacketParser;
import jp.co.raldatro.bluetus.ble.library.parser.SensorReading;
import jp.co.raldatro.bluetus.ble.library.codec.FrameDecoder;
import jp.co.raldatro.bluetus.ble.library.codec.HexCodec;

public class BluetusParser {

	private LegacyPacketParser legacyParser;
	private ModernPacketParser modernParser;

	public BluetusParser(String decryptKey){
		// The key is hex text at two characters per byte, so 32 characters give the 16 (0x10)
		// bytes both parsers use; a null key throws NullPointerException here.
		if(decryptKey.length() != 32){
			throw new IllegalArgumentException(String.format("decryptKey is wrong length(%d).", decryptKey.length()));
		}
		byte[] decryptKeyAsBytes = HexCodec.fromHexString(decryptKey, 0x10);
		legacyParser = new LegacyPacketParser(decryptKeyAsBytes);
		modernParser = new ModernPacketParser(decryptKeyAsBytes);
	}

	public String[] parse(byte[] scanRecord, int rssi, BluetoothDevice device){
		scanRecord = FrameDecoder.decodeFrame(scanRecord);
		if(scanRecord == null){
			return null;
		}
		SensorReading sensorReading = null;
		// The modern test runs first, so a record that passes both checks is parsed as modern.
		if(ModernPacketParser.isModernPacket(scanRecord)){
			sensorReading = modernParser.parse(scanRecord);
		} else if(LegacyPacketParser.isLegacyPacket(scanRecord)){
			sensorReading = legacyParser.parse(scanRecord);
		}
		if(sensorReading == null){
			return null;
		}
		// The 17 slots cover indexes 0 through 16, including the deprecated 15 and 16, and each
		// path below assigns every slot.
		String[] dataArray = new String[17];
		Calendar nowTime = Calendar.getInstance();
		nowTime.setTimeInMillis(System.currentTimeMillis());

		dataArray[BleReceive.KEY_FOR_ID] = sensorReading.peripheralId;
		// Only values that fit a signed byte are kept, so -70 gives "-70" and -200 gives "".
		dataArray[BleReceive.KEY_FOR_RSSI] = rssi >= -128 && rssi <= 127 ? String.valueOf(rssi) : "";
		dataArray[BleReceive.KEY_FOR_RECEIVED_TIME] = sensorReading.dateFormat.format(nowTime.getTime());
		dataArray[BleReceive.KEY_FOR_ADV_CHANNEL] = sensorReading.channel < 0 ? "" : String.valueOf(sensorReading.channel);
		dataArray[BleReceive.KEY_FOR_TX_POWER_INDEX] = String.valueOf(sensorReading.txPowerIndex);
		// Low battery is "1" when set and empty otherwise.
		dataArray[BleReceive.KEY_FOR_LOW_BATTERY] = sensorReading.lowBattery ? "1" : "";
		dataArray[BleReceive.KEY_FOR_ERROR_STATUS] = String.valueOf(sensorReading.errorCode);
		// Hours, minutes and seconds are not zero-padded, so 9:05:03 becomes "9時5分3秒".
		dataArray[BleReceive.KEY_FOR_TIME] = String.format(Locale.US, "%d時%d分%d秒", nowTime.get(Calendar.HOUR_OF_DAY), nowTime.get(Calendar.MINUTE), nowTime.get(Calendar.SECOND));
		dataArray[BleReceive.KEY_FOR_ADDRESS] = device.getAddress();

		if(sensorReading.hasLocation){
			// Coordinates are emitted only when there is a location and the error code equals ENON
			// (0). "%+.6f" always writes a sign, so 35.5 becomes "+35.500000".
			if(sensorReading.errorCode != BleReceive.ENON){
				dataArray[BleReceive.KEY_FOR_LATITUDE] = "";
				dataArray[BleReceive.KEY_FOR_LONGITUDE] = "";
			} else {
				dataArray[BleReceive.KEY_FOR_LATITUDE] = String.format(Locale.US, "%+.6f", sensorReading.latitude);
				dataArray[BleReceive.KEY_FOR_LONGITUDE] = String.format(Locale.US, "%+.6f", sensorReading.longitude);
			}
		} else {
			dataArray[BleReceive.KEY_FOR_LATITUDE] = "";
			dataArray[BleReceive.KEY_FOR_LONGITUDE] = "";
		}

		if(sensorReading.hasUrl){
			dataArray[BleReceive.KEY_FOR_URL] = sensorReading.url;
		} else {
			dataArray[BleReceive.KEY_FOR_URL] = "";
		}

		if(sensorReading.hasFreeBytes){
			dataArray[BleReceive.KEY_FOR_FREE_BYTES] = HexCodec.toHexString(sensorReading.freeBytes);
		} else {
			dataArray[BleReceive.KEY_FOR_FREE_BYTES] = "";
		}

		if(sensorReading.hasDateTime){
			// A null time, a negative elapsed hour, a negative voltage or a negative advertising
			// count is treated as absent and becomes an empty string.
			dataArray[BleReceive.KEY_FOR_LOCAL_TIME] = sensorReading.localTime == null ? "" : sensorReading.dateFormat.format(sensorReading.localTime);
			dataArray[BleReceive.KEY_FOR_ELAPSED_HOUR] = sensorReading.elapsedHour < 0 ? "" : String.valueOf(sensorReading.elapsedHour);
			dataArray[BleReceive.KEY_FOR_BATTERY_VOLTAGE] = sensorReading.voltage < 0.0 ? "" : String.format(Locale.US, "%.6f", sensorReading.voltage);
			dataArray[BleReceive.KEY_FOR_ADV_COUNT] = sensorReading.advCount < 0 ? "" : String.valueOf(sensorReading.advCount);
		} else {
			dataArray[BleReceive.KEY_FOR_LOCAL_TIME] = "";
			dataArray[BleReceive.KEY_FOR_ELAPSED_HOUR] = "";
			dataArray[BleReceive.KEY_FOR_BATTERY_VOLTAGE] = "";
			dataArray[BleReceive.KEY_FOR_ADV_COUNT] = "";
		}

		return dataArray;
	}
}
