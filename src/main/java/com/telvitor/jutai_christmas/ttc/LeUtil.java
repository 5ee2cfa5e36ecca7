/*
 * Stores and reads back one device MAC under a single shared-preferences key, and the getter
 * returns null when nothing has been stored yet.
 */
package com.telvitor.jutai_christmas.ttc;

import android.content.Context;

import com.ble.ble.BleService;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;

public class LeUtil {
    private BleService service;

    public LeUtil(BleService service) {
        this.service = service;
    }

    /**
     * Both methods use this one key, so each update replaces the MAC stored before it.
     */
    private static final String KEY_FIRST_DEVICE = "key_first_connected_device";

    public void updateFirstConnectedDevice(Context context, String mac) {
        SharePreferencesUtil.putValue(context, KEY_FIRST_DEVICE, mac);
    }

    public String getFirstConnectedDevice(Context context) {
        return SharePreferencesUtil.getValue(context, KEY_FIRST_DEVICE, null);
    }
}
