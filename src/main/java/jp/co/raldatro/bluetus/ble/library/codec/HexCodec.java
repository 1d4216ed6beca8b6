/*
 * Converts between byte arrays and uppercase hex text, two characters per byte in both directions.
 */
package jp.co.raldatro.bluetus.ble.library.codec;

/**
 *
 * 16進数文字のエンコード/デコード
 *
 */
public final class HexCodec {

    /**
     * バイト列を16進数文字に変換
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) { return ""; }
        StringBuilder builder = new StringBuilder();
        for (byte b: bytes) {
            // Each byte is formatted as two uppercase digits, treating negative bytes as unsigned:
            // -1 gives "FF", 10 gives "0A".
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * 16進数文字をバイト列に変換
     *
     * @throws NumberFormatException
     * @throws IndexOutOfBoundsException
     * @throws IllegalArgumentException
     */
    public static byte[] fromHexString(String strHex, int nDesiredBytesLength)
            throws NumberFormatException, IndexOutOfBoundsException, IllegalArgumentException {

        if (nDesiredBytesLength <= 0) {
            throw new IllegalArgumentException("desiredLength <= 0");
        }

        // The array is zero-filled, so a short string leaves trailing zeros ("0A" with length 3
        // gives {0x0A, 0, 0}), while a string longer than two characters per byte overruns the
        // array.
        byte[] bytes = new byte[nDesiredBytesLength];
        for (int i = 0; i < strHex.length(); i+=2) {
            char upperChar = strHex.charAt(i);
            // An odd-length string fails here on the missing low digit, and a non-hex character
            // fails in parseInt.
            char lowerChar = strHex.charAt(i+1);
            int upper = Integer.parseInt(String.valueOf(upperChar), 16) * 16;
            int lower = Integer.parseInt(String.valueOf(lowerChar), 16);
            // "FF" gives 15*16 + 15 = 255, which the cast wraps to -1.
            bytes[i/2] = (byte)(upper + lower);
        }
        return bytes;
    }

}
