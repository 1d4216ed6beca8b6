/*
 * Decodes 25-byte payloads whose first two bytes, read big-endian, give 16986. parse checks byte 4
 * and the checksum, decrypts bytes 9..24 and requires the plain id bytes 6..8 to match decoded
 * bytes 13..15. It then fills the shared reading with the id, the tx power index, a location from
 * decoded bytes 0..7 and text from decoded bytes 8..12.
 */
package jp.co.raldatro.bluetus.ble.library.parser;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import jp.co.raldatro.bluetus.ble.library.codec.HexCodec;

public final class LegacyPacketParser extends PacketParser {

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
        if (data[4] != 0) {
            return null;
        }
        int actual = data[2] & 255;
        int sum = checksum(data);
        if (actual != sum) {
            return null;
        }
        byte[] extracted = Arrays.copyOfRange(data, 9, 25);
        byte[] decoded = decrypt(extracted);
        if (decoded == null) {
            return null;
        }
        // The plain module id must match the one inside the encrypted part.
        byte[] modulePartOfData = Arrays.copyOfRange(data, 6, 9);
        byte[] modulePartOfDecoded = Arrays.copyOfRange(decoded, 13, 16);
        if (!Arrays.equals(modulePartOfData, modulePartOfDecoded)) {
            return null;
        }
        String hexText = HexCodec.toHexString(modulePartOfDecoded);
        int numeric = 0;
        try {
            numeric = Integer.parseInt(hexText, 16);
        } catch (NumberFormatException e) {
            return null;
        }
        this.reading.reset();
        // For example, hex text 01E240 parses to 123456, so with data[5] = 0x1A the id is
        // 1A123456.
        this.reading.peripheralId = String.format(Locale.US, "%02X%06d", data[5], numeric);
        // The mask drops the sign bits that the shift copies in for negative bytes; for example,
        // 0xA5 gives 10.
        this.reading.txPowerIndex = (byte) ((data[3] >> 4) & 15);
        parseLocation(decoded);
        parseUrl(Arrays.copyOfRange(decoded, 8, 13));
        return this.reading;
    }
}
