/*
 * Robolectric tests for the BLE receiving path. They build encrypted advertisements, queue them on
 * the shadow scanner, start a scan and check what reaches the callback. The helpers nest: modern
 * passes a body to frame, which encrypts and checksums it; record then wraps the frame into
 * advertising data for advertise. The cipher settings are borrowed from the parser by reflection,
 * so both sides match. Other tests call BluetusParser and BluetusInfoStorage directly to check
 * per-type decoding and the merging of readings.
 */
package jp.co.raldatro.bluetus.ble.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.SparseArray;


import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.raldatro.bluetus.ble.library.codec.HexCodec;
import jp.co.raldatro.bluetus.ble.library.parser.PacketParser;
import jp.co.raldatro.bluetus.ble.library.type.BluetoothState;
import jp.co.raldatro.bluetus.ble.library.type.ScanFailedReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetusReceiverTest {

	/**
	 * 32 hex digits, turned into a 16-byte key wherever HexCodec reads it here.
	 */
	static final String KEY = "000102030405060708090A0B0C0D0E0F";

	/** 受信した ID、RSSI、データと状態を記録するコールバック */
	static class Recorder implements BluetusReceiverCallback {
		final List<SparseArray<Object>> found = new ArrayList<>();
		final List<BluetoothState> states = new ArrayList<>();
		ScanFailedReason failed;

		/**
		 * address must equal the ID stored in data, so the callback's address is the decoded
		 * device ID, not the radio address. The RSSI entry must also match the rssi argument.
		 */
		@Override
		public void onDiscoverBluetus(BluetusReceiver receiver, String address, int rssi, Date receiveTime, SparseArray<Object> data){
			assertEquals(data.get(BleReceive.KEY_FOR_ID), address);
			assertEquals(data.get(BleReceive.KEY_FOR_RSSI), rssi);
			found.add(data);
		}

		@Override
		public void onFailToStartScanning(BluetusReceiver receiver, ScanFailedReason reason){
			failed = reason;
		}

		@Override
		public void onUpdateBluetoothState(BluetusReceiver receiver, BluetoothState state){
			states.add(state);
		}
	}

	Application app;
	BluetoothAdapter adapter;
	/**
	 * JUnit builds a fresh test instance per test, so each test starts with an empty recorder.
	 */
	Recorder recorder = new Recorder();

	/**
	 * Must run before any receiver is built: it gives the shadow package manager the BLE feature,
	 * grants fine location and turns the adapter on.
	 */
	@Before
	public void setUp(){
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
	}

	BluetusReceiver receiver(){
		BluetusReceiver receiver = new BluetusReceiver(app, KEY, recorder);
		// Drains the main looper after construction, so anything the receiver queued there has run
		// before the recorder is checked.
		shadowOf(Looper.getMainLooper()).idle();
		return receiver;
	}

	/** 暗号の変換名はパーサのものを使う */
	static byte[] encrypt(byte[] plain, String key) throws Exception{
		PacketParser parser = new PacketParser(HexCodec.fromHexString(key, 16));
		// Reading the parser's private transformation and algorithm keeps the test's encryption in
		// step with the parser's decryption if either changes.
		String transformation = (String)field(parser, "transformation");
		String algorithm = (String)field(parser, "algorithm");
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexCodec.fromHexString(key, 16), algorithm));
		return cipher.doFinal(plain);
	}

	static Object field(Object target, String name) throws Exception{
		Field f = PacketParser.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** header に暗号文を続け、チェックサムを入れたフレーム */
	static byte[] frame(byte[] header, byte[] plain, String key) throws Exception{
		byte[] cipher = encrypt(plain, key);
		byte[] frame = new byte[header.length + cipher.length];
		System.arraycopy(header, 0, frame, 0, header.length);
		System.arraycopy(cipher, 0, frame, header.length, cipher.length);
		// Sums the bytes as signed values. The cast at slot 2 keeps only the low 8 bits, which
		// equal those of an unsigned sum. Example: bytes 0B 01 _ 32 alone give 11+1+50 = 62, which
		// is stored as 0x3E.
		int sum = 0;
		for(int i = 0; i < frame.length; i++){
			// Slot 2 holds the checksum itself, so it is left out of the sum.
			if(i != 2){ sum += frame[i]; }
		}
		frame[2] = (byte)sum;
		return frame;
	}

	/** flags, manufacturer data の広告 (service UUID なし) */
	static byte[] record(byte[] frame){
		// Two AD structures: a 3-byte flags entry, then a manufacturer-specific (0xFF) entry. Its
		// length byte counts the type byte plus the frame, so a 22-byte frame gives 23.
		byte[] head = {2, 1, 6, (byte)(frame.length + 1), (byte)0xFF};
		byte[] record = new byte[head.length + frame.length];
		System.arraycopy(head, 0, record, 0, head.length);
		System.arraycopy(frame, 0, record, head.length, frame.length);
		return record;
	}

	static byte[] bytes(String hex){
		return HexCodec.fromHexString(hex.replace(" ", ""), hex.replace(" ", "").length() / 2);
	}

	/** A modern advertisement of device 01012345: message type, the 9 body bytes in hex, the 32-hex key. */
	public static byte[] modern(int type, String body, String key) throws Exception{
		// Header slot 2 is the checksum placeholder and slot 5 the message type. The 9-byte body
		// plus the fixed 7-byte tail gives 16 plain bytes before encryption.
		return record(frame(new byte[]{0x0B, 0x01, 0, 0x32, 0, (byte)type}, bytes(body + "01 00 30 39 9C DC 6B"), key));
	}

	public static final String TOKYO = "02 20 73 D4 08 54 AD 55 00 ";

	void advertise(byte[] record, int rssi) throws Exception{
		advertise(adapter, record, rssi);
	}

	/** Hands an advertisement to Robolectric's scanner, as the radio would. */
	public static void advertise(BluetoothAdapter adapter, byte[] record, int rssi) throws Exception{
		// Reflection reaches ScanRecord.parseFromBytes to turn the raw bytes into a record. Every
		// result comes from the same remote device with timestamp 0.
		Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
		BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		ScanResult result = new ScanResult(device, (ScanRecord)parse.invoke(null, record), rssi, 0L);
		// Each test here queues its results before startLeScan and expects the callback to have
		// fired by the time startLeScan returns.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
	}

	@Test
	public void modernAdvertisementReachesTheCallback() throws Exception{
		BluetusReceiver receiver = receiver();
		advertise(modern(0x81, TOKYO, KEY), -60);
		// startLeScan returns true while the adapter is on, and the asserted ID comes from the
		// encrypted frame.
		assertTrue(receiver.startLeScan());
		assertEquals(1, recorder.found.size());
		SparseArray<Object> data = recorder.found.get(0);
		assertEquals("01012345", data.get(BleReceive.KEY_FOR_ID));
		assertEquals(-60, data.get(BleReceive.KEY_FOR_RSSI));
		assertEquals(35.681236, (Double)data.get(BleReceive.KEY_FOR_LATITUDE), 1e-9);
		assertEquals(139.767125, (Double)data.get(BleReceive.KEY_FOR_LONGITUDE), 1e-9);
		assertEquals(38, data.get(BleReceive.KEY_FOR_ADV_CHANNEL));
		assertEquals(3, data.get(BleReceive.KEY_FOR_TX_POWER_INDEX));
		assertEquals(true, data.get(BleReceive.KEY_FOR_LOW_BATTERY));
	}

	@Test
	public void legacyAdvertisementReachesTheCallback() throws Exception{
		BluetusReceiver receiver = receiver();
		byte[] legacy = bytes("1A FF 42 5A FD 50 00 AB 00 30 39 7E E2 5B A8 4F D6 60 BA 74 9D C1 B7 7A 54 05 FF");
		// The legacy record starts with a 16-bit service UUID structure, which the modern record
		// lacks, followed by its own manufacturer entry.
		byte[] uuid = {3, 3, 0x0F, 0x18};
		byte[] record = new byte[uuid.length + legacy.length];
		System.arraycopy(uuid, 0, record, 0, uuid.length);
		System.arraycopy(legacy, 0, record, uuid.length, legacy.length);
		advertise(record, -70);
		receiver.startLeScan();
		assertEquals(1, recorder.found.size());
		SparseArray<Object> data = recorder.found.get(0);
		assertEquals("AB012345", data.get(BleReceive.KEY_FOR_ID));
		assertEquals(-33.8685, (Double)data.get(BleReceive.KEY_FOR_LATITUDE), 1e-9);
		assertEquals(151.2093, (Double)data.get(BleReceive.KEY_FOR_LONGITUDE), 1e-9);
		assertEquals("AB", data.get(BleReceive.KEY_FOR_URL));
		assertEquals(5, data.get(BleReceive.KEY_FOR_TX_POWER_INDEX));
	}

	@Test
	public void wrongChecksumOrKeyGivesNothing() throws Exception{
		BluetusReceiver receiver = receiver();
		byte[] broken = modern(0x01, TOKYO, KEY);
		// Flipping one bit of the last byte leaves the sum off by one, so the checksum fails.
		broken[broken.length - 1] ^= 1;
		advertise(broken, -60);
		// This frame's checksum is right, because frame computes it after encrypting, so only the
		// wrong key can make it fail.
		advertise(modern(0x01, TOKYO, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"), -60);
		receiver.startLeScan();
		assertTrue(recorder.found.isEmpty());
	}

	@Test
	public void bluetoothStateAndScanFailureReachTheCallback(){
		BluetusReceiver receiver = receiver();
		// The enable done in setUp is already reported as PoweredOn when receiver() returns.
		assertEquals(BluetoothState.PoweredOn, recorder.states.get(recorder.states.size() - 1));
		receiver.startLeScan();
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
		callback.onScanFailed(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);
		assertEquals(ScanFailedReason.FeatureUnsupported, recorder.failed);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		// The state broadcast is handled only once the main looper is drained.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothState.PoweredOff, recorder.states.get(recorder.states.size() - 1));
		assertTrue(!receiver.startLeScan());
	}

	@Test
	public void storageMergesReadingsOfOneId() throws Exception{
		BluetusParser parser = new BluetusParser(KEY);
		BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		BluetusInfoStorage storage = new BluetusInfoStorage();
		// parse yields strings indexed by BleReceive keys, while convertToSparseArrayFrom gives
		// typed values, so latitude reads back as a Double and RSSI as an Integer.
		storage.update(BluetusReceiver.convertToSparseArrayFrom(parser.parse(modern(0x81, TOKYO, KEY), -60, device)));
		storage.update(BluetusReceiver.convertToSparseArrayFrom(parser.parse(modern(0x05, "41 42 43 20 20 20 20 20 20 ", KEY), -50, device)));
		// Both readings share one device ID, so they end up in one entry. The later RSSI wins, the
		// URL is added and the earlier latitude stays, but the low-battery entry is absent
		// afterwards.
		assertEquals(1, storage.getItemCount());
		SparseArray<Object> merged = storage.search("01012345");
		assertEquals(-50, merged.get(BleReceive.KEY_FOR_RSSI));
		assertEquals("ABC", merged.get(BleReceive.KEY_FOR_URL));
		assertEquals(35.681236, (Double)merged.get(BleReceive.KEY_FOR_LATITUDE), 1e-9);
		assertNull(merged.get(BleReceive.KEY_FOR_LOW_BATTERY));
	}

	@Test
	public void parserRules() throws Exception{
		BluetusParser parser = new BluetusParser(KEY);
		BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		// 型 4: 日時、連番、電圧、状態
		String[] date = parser.parse(modern(0x04, "18 05 07 09 05 01 02 C8 03 ", KEY), -60, device);
		assertEquals("2024-05-07 09:05:00.000", date[BleReceive.KEY_FOR_LOCAL_TIME]);
		assertEquals("258", date[BleReceive.KEY_FOR_ELAPSED_HOUR]);
		assertEquals("2.823529", date[BleReceive.KEY_FOR_BATTERY_VOLTAGE]);
		assertEquals("3", date[BleReceive.KEY_FOR_ADV_COUNT]);
		// 型 6: 自由データ
		assertEquals("0102030405060708FF", parser.parse(modern(0x06, "01 02 03 04 05 06 07 08 FF ", KEY), -60, device)[BleReceive.KEY_FOR_FREE_BYTES]);
		// 範囲外の位置はエラー -1 で座標なし
		String[] far = parser.parse(modern(0x01, "7F 00 00 00 00 00 00 00 00 ", KEY), -60, device);
		assertEquals("-1", far[BleReceive.KEY_FOR_ERROR_STATUS]);
		assertEquals("", far[BleReceive.KEY_FOR_LATITUDE]);
		// 知らない型は捨てる
		assertNull(parser.parse(modern(0x02, TOKYO, KEY), -60, device));
	}
}
