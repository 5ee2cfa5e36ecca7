/*
 * Wraps one private preferences file, named after TAG, with typed put and get overloads and with
 * named accessors. The accessors cover device type, device-choice flags, a background index, a
 * database-update flag and the UI language. Writes use apply, so the in-memory copy updates at
 * once and disk later. Reads return the given default for absent keys, and getLocale turns the
 * stored language ordinal into a Locale.
 */
package com.telvitor.jutai_christmas.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvitor.jutai_christmas.constans.Language;

import java.util.Locale;

/**
 * 存储相关
 */
public class SharePreferencesUtil {
    public static final String TAG = "SharePreferencesUtil";
    private static final String KEY_IS_TWO_DEVICE_TYPE = "KEY_IS_TWO_DEVICE_TYPE";
    private static final String KEY_CONNECT_DEVICE_TYPE = "KEY_CONNECT_DEVICE_TYPE";
    private static final String KEY_GB_INDEX = "key_gb_index";
    private static final String KEY_HAS_DEVICE_CHECKED = "KEY_HAS_DEVICE_CHECKED";
    private static final String KEY_BEFORE_UPDATE_DB = "KEY_BEFORE_UPDATE_DB";

    // 存储相关
    public static void putValue(Context context, String key, int value) {
        // A key must be read with the type it was written with; SharedPreferences throws
        // ClassCastException otherwise, for example when an int key is read through the boolean
        // getValue.
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putValue(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putValue(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putValue(Context context, String key, float value) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static int getValue(Context context, String key, int defValue) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getInt(key, defValue);
    }

    public static boolean getValue(Context context, String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static String getValue(Context context, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static float getValue(Context context, String key, float defValue) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getFloat(key, defValue);
    }

    public static Locale getLocale(Context context) {
        // The stored value is a Language ordinal, and English is used when nothing is stored. A
        // value outside Language.values() throws ArrayIndexOutOfBoundsException.
        int index = SharePreferencesUtil.getValue(context, Language.Key, Language.English.ordinal());
        Language language = Language.values()[index];
        return getLocale(language);
    }

    private static Locale getLocale(Language language) {
        // German and French map to country locales, Swedish maps to the bare language code "sv",
        // and any other constant falls back to English.
        Locale locale = Locale.ENGLISH;
        switch (language) {
            case German:
                locale = Locale.GERMANY;
                break;
            case French:
                locale = Locale.FRANCE;
                break;
            case Swedish:
                locale = new Locale("sv");
                break;
            case English:
                locale = Locale.ENGLISH;
                break;
            default:
                break;
        }
        return locale;
    }

    //是否是两个类型的设备选择
    public static void putIsTwoTypeDeviceChoose(Context context, boolean isTwoTypeDeviceChoose) {
        SharePreferencesUtil.putValue(context, KEY_IS_TWO_DEVICE_TYPE, isTwoTypeDeviceChoose);
    }

    //是否是两个类型的设备选择
    public static Boolean isTwoTypeDeviceChoose(Context context) {
        // The primitive getter supplies false by default, so the boxed result is never null.
        return SharePreferencesUtil.getValue(context, KEY_IS_TWO_DEVICE_TYPE, false);
    }

    //连接设备的类型
    public static void putConnectDeviceType(Context context, String deviceType) {
        SharePreferencesUtil.putValue(context, KEY_CONNECT_DEVICE_TYPE, deviceType);
    }

    //连接的设备类型
    public static String getConnectDeviceType(Context context) {
        // Returns an empty string when nothing is stored. RecordManager reads this once per
        // instance to choose control modes.
        return SharePreferencesUtil.getValue(context, KEY_CONNECT_DEVICE_TYPE, "");
    }

    public static void putHasDeviceChecked(Context context, boolean hasDeviceChecked) {
        SharePreferencesUtil.putValue(context, KEY_HAS_DEVICE_CHECKED, hasDeviceChecked);
    }

    public static Boolean isHasDeviceChecked(Context context) {
        return SharePreferencesUtil.getValue(context, KEY_HAS_DEVICE_CHECKED, false);
    }

    public static void putBg(Context context, int bgIndex) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Written directly rather than through putValue, but to the same file; getBg defaults to
        // 0.
        editor.putInt(KEY_GB_INDEX, bgIndex).apply();
    }

    public static int getBg(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getInt(KEY_GB_INDEX, 0);
    }

    public static void putBeforeUpdateDB(Context context, boolean isBeforeUpdateDB) {
        SharePreferencesUtil.putValue(context, KEY_BEFORE_UPDATE_DB, isBeforeUpdateDB);
    }

    public static Boolean isBeforeUpdateDB(Context context) {
        // Defaults to true, so this reports true until false is stored.
        return SharePreferencesUtil.getValue(context, KEY_BEFORE_UPDATE_DB, true);
    }

}
