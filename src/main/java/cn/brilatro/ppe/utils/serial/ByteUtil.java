package cn.brilatro.ppe.utils.serial;

public class ByteUtil {

    /** Upper-case hex, two digits a byte. */
    public static String bytes2HexStr(byte[] src, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X", src[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Writes value big-endian into length bytes of dest from offset. */
    public static void long2bytes(long value, byte[] dest, int offset, int length) {
        for (int i = length - 1; i >= 0; i--) {
            dest[offset + i] = (byte) value;
            value >>>= 8;
        }
    }
}
