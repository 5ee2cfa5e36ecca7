// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.api;

public class DataUtil {
    private DataUtil() {}

    /** "BC 04 01 01": upper-case hex, one space between bytes; "" for null. */
    public static String byteArrayToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Unsigned 16-bit value of a high and a low byte. */
    public static int buildUint16(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }
}
