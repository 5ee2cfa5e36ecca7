package com.telvitor.jutai_christmas.util;

public class Udata {

    /**
     * For example {0x01, 0xAB} with " " gives "01 AB".
     */
    public static String byteArray2HexStringWithSeparator(byte[] data, String separator) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Flag i is bit i of value (bit 0 first).
     */
    public static boolean[] int2BooleanArray(int value, int count) {
        boolean[] bools = new boolean[count];
        for (int i = 0; i < count; i++) {
            bools[i] = ((value >> i) & 1) == 1;
        }
        return bools;
    }

    /**
     * Inverse of int2BooleanArray: flag i sets bit i.
     */
    public static int booleanArray2Int(boolean[] bools) {
        int value = 0;
        for (int i = 0; i < bools.length; i++) {
            if (bools[i]) value |= 1 << i;
        }
        return value;
    }

    /**
     * value in binary, padded with '0' on the left to length characters, e.g. (5, 8) gives
     * "00000101".
     */
    public static String getBitString(int value, int length) {
        StringBuilder sb = new StringBuilder(Integer.toBinaryString(value));
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
