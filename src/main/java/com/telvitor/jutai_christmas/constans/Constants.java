/*
 * Shared app settings: the package name, a save folder on external storage, device names,
 * connection limits, preference keys for the current song and light state, device-type tags and
 * the database name.
 */
package com.telvitor.jutai_christmas.constans;

import android.os.Environment;

/**
 * <p>ClassName:Constants</p>
 * <p>相关设置常量</p>
 */
public class Constants {

    /*** 主设备包名 */
    public static final String PACKAGE_NAME = "com.telvitor.jutai_christmas";

    /**
     * 文件保存的路径
     */
    public static final String SAVED_DIRS = Environment.getExternalStorageDirectory().getAbsolutePath() + "/JuTai/";

    public static final String DEVICE_NAME = "JuTai";

    public static final String DOUBLE_COLOR_DEVICE_NAME = "jutai double color";

    /**
     * Upper limit on simultaneously connected devices.
     */
    public static final int MAX_CONNECTED_NUM = 4;

    public static final String LIGHT_MODE = "LIGHT_MODE";

    public static final String FLASH_MODE = "FLASH_MODE";

    /**
     * 默认密码
     */
    public final static int DEFAULT_PASSWORD = 123456;

    /**
     * Preference keys; MusicListAdapter resets MUSIC_PATH, MUSIC_SINGER, MUSIC_DURATION and
     * MUSIC_ALBUM when the current song is deleted.
     */
    public static final String MUSIC_ALBUM = "MUSIC_ALBUM";
    public static final String MUSIC_PATH = "MUSIC_PATH";
    public static final String MUSIC_NAME = "MUSIC_NAME";
    public static final String MUSIC_SINGER = "MUSIC_SINGER";
    public static final String MUSIC_DURATION = "MUSIC_DURATION";
    public static final String BRIGHTNESS = "BRIGHTNESS";
    public static final String FLASH = "FLASH";

    /**
     * Msg.timer uses the eight-channel layout only when the type equals DEVICE_TYPE_EIGHT; any
     * other value gets the ten-channel layout.
     */
    public static final String DEVICE_TYPE_EIGHT = "DEVICE_TYPE_EIGHT";
    public static final String DEVICE_TYPE_TEN = "DEVICE_TYPE_TEN";

    public static final String DB_NAME = "JuTai";

}
