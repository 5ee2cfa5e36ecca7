package com.telvitor.jutai_christmas.util;

/**
 * Logger with one-argument forms that log under TAG; the two-argument forms are Logger's.
 */
public class Ulog extends Logger {
    private static final String TAG = "Ulog";

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }
}
