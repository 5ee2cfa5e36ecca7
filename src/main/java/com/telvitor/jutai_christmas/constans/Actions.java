/*
 * String constants for broadcast-style action names and their matching extra keys; connection,
 * disconnection and cancel actions carry the package name as a prefix, while the other four
 * actions are bare words.
 */
package com.telvitor.jutai_christmas.constans;

/**
 * <p>Actions</p>
 * <p>Action常量</p>
 */
public class Actions {

    public final static String BLUETOOTH_OFF = "BLUETOOTH_OFF";

    public final static String APP_LOCALE_CHANGED = "APP_LOCALE_CHANGED";

    public final static String STOP_PLAY = "STOP_PLAY";

    public final static String FINISH_MUSIC_ACTIVITY = "FINISH_MUSIC_ACTIVITY";

    /**
     * 已连接
     */
    public final static String ACTION_CONNECTED = "com.telvitor.jutai_christmas.ACTION_CONNECTED";

    /**
     * Extra key paired with ACTION_CONNECTED; each ACTION_ below has a matching EXTRA_ key.
     */
    public final static String EXTRA_CONNECTED = "EXTRA_CONNECTED";

    /**
     * 断开连接
     */
    public static final String ACTION_DISCONNECTED = "com.telvitor.jutai_christmas.ACTION_DISCONNECTED";

    public final static String EXTRA_DISCONNECTED = "EXTRA_DISCONNECTED";

    /**
     * 已取消
     */
    public static final String ACTION_CANCELED = "com.telvitor.jutai_christmas.ACTION_CANCELED";

    public final static String EXTRA_CANCELED = "EXTRA_CANCELED";

    /**
     * Carries the package prefix like the connection actions.
     */
    public final static String ACTION_UPDATE_LIGHT_AND_GROUP = "com.telvitor.jutai_christmas.ACTION_UPDATE_LIGHT_AND_GROUP";

}
