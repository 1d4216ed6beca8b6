/*
 * Serves as the base for both packet formats: it keeps the key, a cipher transformation built once
 * in the constructor and one SensorReading that every parse resets and refills. Subclasses check a
 * packet with checksum, get plaintext from decrypt and pass slices of it to the parse helpers.
 * Each helper sets its has flag and its fields on that shared reading, so the values from one
 * parse are overwritten by the next.
 */
package jp.co.raldatro.bluetus.ble.library.parser;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PacketParser {

    private byte[] key;
    private String algorithm;
    private String transformation;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    protected SensorReading reading = new SensorReading();

    public PacketParser(byte[] key) {
        this.key = key;
        this.transformation = decodeString();
        // The key spec's algorithm name is the first three characters of the transformation.
        this.algorithm = this.transformation.substring(0, 3);
    }

    // Each character of the encoded text is shifted up by one.
    private static String decodeString() {
        String s = "";
        for (int i = 0; i < 17; i++) {
            s = s + ((char) ("BFT0FDC0OpQbeejoh".charAt(i) - 1));
        }
        return s;
    }

    // Sums all bytes except index 2, which carries the checksum itself.
    protected static int checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            if (i != 2) {
                sum += data[i];
            }
        }
        // Bytes are added as signed values and masked to eight bits to match data[2] & 255; for
        // example, 0x10 and 0xF5 (-11) give 5.
        return sum & 255;
    }

    public static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    protected final void parseLocation(byte[] payload) {
        this.reading.hasLocation = true;
        ByteBuffer buffer = ByteBuffer.wrap(payload, 0, 8);
        ((Buffer) buffer).position(0);
        // Reads two big-endian ints, latitude then longitude, in millionths of a degree; for
        // example, 35681236 becomes 35.681236.
        int lat = buffer.getInt();
        int lon = buffer.getInt();
        if (lat <= 90000000 && lat >= -90000000 && lon <= 180000000 && lon >= -180000000) {
            this.reading.latitude = lat / 1000000.0d;
            this.reading.longitude = lon / 1000000.0d;
            return;
        }
        // Out-of-range values leave both coordinates at zero with errorCode -1, while hasLocation
        // stays true.
        this.reading.errorCode = -1;
    }

    protected final byte[] decrypt(byte[] payload) {
        SecretKeySpec key = new SecretKeySpec(this.key, this.algorithm);
        try {
            Cipher cipher = Cipher.getInstance(this.transformation);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Every cipher failure is printed and becomes null, which each subclass treats as a
            // rejected packet.
            return cipher.doFinal(payload);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected final void parseUrl(byte[] payload) {
        this.reading.hasUrl = true;
        // Decodes with the platform default charset; trim also strips zero bytes at either end,
        // since they fall below U+0020.
        this.reading.url = new String(payload).trim();
    }

    protected final void parseFreeBytes(byte[] payload) {
        this.reading.hasFreeBytes = true;
        this.reading.freeBytes = payload;
    }

    protected final void parseDateTime(byte[] payload) {
        this.reading.hasDateTime = true;
        Date localTime = null;
        ByteBuffer buffer = ByteBuffer.wrap(payload, 0, 9);
        ((Buffer) buffer).position(0);
        // The nine bytes hold the year since 2000, month, day, hour, minute, a big-endian 16-bit
        // hour count, a voltage byte and a count byte.
        int year = (buffer.get() & 255) + 2000;
        int month = buffer.get() & 255;
        int day = buffer.get() & 255;
        int hour = buffer.get() & 255;
        int minute = buffer.get() & 255;
        try {
            localTime = dateFormat.parse(String.format(Locale.US, "%4d-%2d-%2d %2d:%2d:00.000", year, month, day, hour, minute));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.reading.localTime = localTime;
        this.reading.elapsedHour = buffer.getShort() & 65535;
        // Scales the byte to 0..3.6; for example, 200 gives 200 * 3.6 / 255 ≈ 2.82.
        this.reading.voltage = ((buffer.get() & 255) * 3.6d) / 255.0d;
        this.reading.advCount = buffer.get() & 255;
    }
}
