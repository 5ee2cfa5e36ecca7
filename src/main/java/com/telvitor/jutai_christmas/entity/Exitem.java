/*
 * A list entry for the device list: either one device, identified by its MAC, or a group, which
 * has an empty MAC. Each entry carries an id, a display name, a checked flag and one of three
 * connection states. valueOf converts Light records into entries, reading each entry's connection
 * state from MainActivity.sTtcBle at the moment it is built.
 */
package com.telvitor.jutai_christmas.entity;

import android.text.TextUtils;

import com.telvitor.jutai_christmas.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Exitem {
    public static final int STATUS_DISCONNECTED = 0; // 断开连接 
    public static final int STATUS_CONNECTED = 1; // 已连接
    public static final int STATUS_CONNECTING = 2; // 正在连接
    /**
     * Starts as STATUS_DISCONNECTED and changes only through setStatus; the three constants above
     * are the values the code assigns.
     */
    private int mStatus = STATUS_DISCONNECTED; // 连接状态
    private UUID mId;
    private String mName;
    private String mMac;
    private boolean mChecked;
    
    /**
     * Draws a fresh random UUID on every call, so two entries built from the same Light get
     * different ids.
     */
    public Exitem(String name, String mac) {
        mId = UUID.randomUUID();
        mName = name;
        mChecked = false;
        mMac = mac;
    }
    
    /**
     * UUID.fromString throws IllegalArgumentException if the text is not a valid UUID string.
     */
    public Exitem(String uuid, String name, String mac) {
        mId = UUID.fromString(uuid);
        mName = name;
        mChecked = false;
        mMac = mac;
    }
    
    public int getStatus() {
        return mStatus;
    }
    
    public boolean isConnected() {
        return mStatus == STATUS_CONNECTED ? true : false;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getId() {
        return mId.toString();
    }

    /** 是否是组 */
    public boolean isGroup() {
        // TextUtils.isEmpty is true for both null and "", so an entry with no MAC counts as a
        // group.
        return TextUtils.isEmpty(mMac);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public static Exitem valueOf(Light light) {
        Exitem exitem = new Exitem(light.getCustomName(), light.getMac());
        // The connection state is read once, here; later connects or disconnects show up only if
        // setStatus is called again.
        exitem.setStatus(MainActivity.sTtcBle.isConnected(exitem.getMac()) ? STATUS_CONNECTED : STATUS_DISCONNECTED);
        return exitem;
    }

    /**
     * Keeps the input order, one entry per Light; a null list throws NullPointerException.
     */
    public static List<Exitem> valueOf(ArrayList<Light> lights) {
        List<Exitem> exitems = new ArrayList<Exitem>();
        for (Light light : lights) {
            exitems.add(valueOf(light));
        }
        return exitems;
    }

    @Override
    public String toString() {
        return "Exitem{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mMac='" + mMac + '\'' +
                ", mChecked=" + mChecked +
                ", mStatus=" + mStatus +
                '}';
    }
}
