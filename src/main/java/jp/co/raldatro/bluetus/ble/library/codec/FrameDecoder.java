package jp.co.raldatro.bluetus.ble.library.codec;

import java.util.Arrays;

/**
 *
 * 長さ・タイプ・データ形式のレコード列のデコーダ
 * <pre>
 *
 * レコード形式
 *|+－－－－－－+－－－－－－+－－－－－－－－－－－－－－+
 *||  長さ(L)   |   タイプ   |  データ (L-1バイト)          |
 *|+－－－－－－+－－－－－－+－－－－－－－－－－－－－－+
 * 長さはタイプとデータを合わせたバイト数
 *</pre>
 */
public final class FrameDecoder {

    /**
     * タイプが0xFFのレコードのデータ部を取得
     *
     * @param value 解析する値
     * @return byte[] 分解後のデータ（見つからない場合はnull）
     */
    public static byte[] decodeFrame(byte[] value) {
        byte[] ret = null;
        int encDataCount = -1;

        try {
            for (int i = 0; i < value.length; i++){
                if (encDataCount < 0) {
                    // The length byte is read as unsigned, 0 to 255.
                    encDataCount = value[i] & 0xff;
                    // A zero length ends parsing with null.
                    if (encDataCount == 0) { return ret; }
                }
                else {
                    if ((value[i] & 0xff) == 0xff) {
                        // Takes the bytes after the type up to the record end: {0x03, 0xFF, 0x01,
                        // 0x02} gives {0x01, 0x02}. A record cut short gives null.
                        ret = i+encDataCount <= value.length ? Arrays.copyOfRange(value, i+1, i+encDataCount) : null;
                        break;
                    }
                    else {
                        // Skips the rest of this record, so the loop's i++ lands on the next
                        // length byte.
                        i+=(encDataCount-1);
                        encDataCount = -1;
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

}
