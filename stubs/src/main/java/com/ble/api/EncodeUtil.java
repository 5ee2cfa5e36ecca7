// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.api;

/**
 * The link encoding of this replacement: each byte is XORed with a fixed 8-byte key, repeated.
 * XOR undoes itself, so decodeMessage(encodeMessage(b)) gives b back. Both return a new array.
 */
public class EncodeUtil {
    private static final byte[] KEY = {0x4E, 0x6F, 0x65, 0x6C, 0x2A, 0x13, (byte) 0xC5, (byte) 0x98};

    public byte[] encodeMessage(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    public byte[] decodeMessage(byte[] data) {
        return encodeMessage(data);
    }
}
