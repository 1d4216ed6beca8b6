/*
 * Decodes 22-byte payloads whose first two bytes, read little-endian, give 267. parse checks byte
 * 4, the checksum at byte 2 and the message type, decrypts bytes 6..21 and accepts the result only
 * when decoded bytes 13..15 equal magic. The id comes from decoded bytes 9..12 and the radio
 * details from plain byte 3. The type picks which inherited helper reads the first nine decoded
 * bytes.
 */
package jp.co.raldatro.bluetus.ble.library.parser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

import jp.co.raldatro.bluetus.ble.library.codec.HexCodec;

public final class ModernPacketParser extends PacketParser {

    private static final byte[] magic = {-100, -36, 107};

    public ModernPacketParser(byte[] key) {
        super(key);
    }

    public static boolean isModernPacket(byte[] data) {
        if (data.length != 22) {
            return false;
        }
        return ByteBuffer.wrap(data, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() == 267;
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
        // Bit 7 of this byte is the low-battery flag, so it is masked off here; for example, 0x84
        // gives type 4 with lowBattery true.
        int messageType = data[5] & 0x7F;
        if (messageType != 1 && messageType != 4 && messageType != 5 && messageType != 6) {
            return null;
        }
        byte[] extracted = Arrays.copyOfRange(data, 6, 22);
        byte[] decoded = decrypt(extracted);
        if (decoded == null) {
            return null;
        }
        byte[] modulePartOfDecoded = Arrays.copyOfRange(decoded, 13, 16);
        if (!Arrays.equals(magic, modulePartOfDecoded)) {
            return null;
        }
        String hexText = HexCodec.toHexString(Arrays.copyOfRange(decoded, 10, 13));
        int numeric = 0;
        try {
            numeric = Integer.parseInt(hexText, 16);
        } catch (NumberFormatException e) {
            return null;
        }
        this.reading.reset();
        // The low nibble of byte 3 maps 1, 2 and 3 to channels 37, 38 and 39; any other value
        // gives -1, the same as the reset default.
        int channel = data[3] & 15;
        switch (channel) {
            case 1:
                channel = 37;
                break;
            case 2:
                channel = 38;
                break;
            case 3:
                channel = 39;
                break;
            default:
                channel = -1;
                break;
        }
        this.reading.peripheralId = String.format(Locale.US, "%02X%06d", decoded[9], numeric);
        this.reading.channel = channel;
        // Masking before the shift keeps the result in 0..15 even for negative bytes; for example,
        // 0xA5 gives 10.
        this.reading.txPowerIndex = (byte) ((data[3] & 240) >> 4);
        this.reading.lowBattery = ((data[5] >> 7) & 1) == 1;
        byte[] body = Arrays.copyOfRange(decoded, 0, 9);
        switch (messageType) {
            case 1:
                parseLocation(body);
                break;
            case 4:
                parseDateTime(body);
                break;
            case 5:
                parseUrl(body);
                break;
            case 6:
                parseFreeBytes(body);
                break;
        }
        return this.reading;
    }
}
