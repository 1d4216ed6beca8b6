package jp.co.raldatro.bluetus.ble.library.parser;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import jp.co.raldatro.bluetus.ble.library.codec.HexCodec;

public final class LegacyPacketParser extends PacketParser {

    private final String className = getClass().getSimpleName();

    public LegacyPacketParser(byte[] key) {
        super(key);
    }

    public static boolean isLegacyPacket(byte[] data) {
        if (data.length != 25) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, 2);
        return buffer.getShort() == 16986;
    }

    public final SensorReading parse(byte[] data) {
        byte length = data[4];
        if (length != 0) {
            Object[] logArgs = {Byte.valueOf(length), Integer.valueOf(0), HexCodec.toHexString(data)};
            return null;
        }
        int actual = data[2] & 255;
        int sum = checksum(data);
        if (actual != sum) {
            Object[] logArgs = {Integer.valueOf(actual), Integer.valueOf(sum), HexCodec.toHexString(data)};
            return null;
        }
        byte[] extracted = Arrays.copyOfRange(data, 9, 25);
        byte[] decoded = decrypt(extracted);
        if (decoded == null) {
            Object[] logArgs = {HexCodec.toHexString(extracted), HexCodec.toHexString(data)};
            return null;
        }
        // The plain module id must match the one inside the encrypted part.
        byte[] modulePartOfData = Arrays.copyOfRange(data, 6, 9);
        byte[] modulePartOfDecoded = Arrays.copyOfRange(decoded, 13, 16);
        if (!Arrays.equals(modulePartOfData, modulePartOfDecoded)) {
            Object[] logArgs = {HexCodec.toHexString(modulePartOfData), HexCodec.toHexString(modulePartOfDecoded), HexCodec.toHexString(data)};
            return null;
        }
        String hexText = HexCodec.toHexString(modulePartOfDecoded);
        int numeric = 0;
        try {
            numeric = Integer.parseInt(hexText, 16);
        } catch (NumberFormatException e) {
            Object[] logArgs = {hexText, HexCodec.toHexString(data)};
            return null;
        }
        this.data.reset();
        SensorReading sensorReading = this.data;
        sensorReading.peripheralId = String.format(Locale.US, "%02X%06d", Byte.valueOf(data[5]), Integer.valueOf(numeric));
        this.data.version = (byte) ((data[3] >> 4) & 15);
        parseLocation(decoded);
        parseName(Arrays.copyOfRange(decoded, 8, 13));
        return this.data;
    }
}
