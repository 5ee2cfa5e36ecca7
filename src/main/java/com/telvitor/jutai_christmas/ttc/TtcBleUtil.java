/*
 * Static helpers that return the Bluetooth adapter only when the device reports BLE support, and
 * that open the system enable-Bluetooth dialog when an adapter exists but is off.
 */
package com.telvitor.jutai_christmas.ttc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

class TtcBleUtil {
    /**
     * 获取蓝牙适配器
     *
     * @return 如果用户的设备不支持BLE，将返回null
     */
    static BluetoothAdapter getBluetoothAdapterInstance(Context context) {
        // Without the BLE feature, BluetoothManager is never queried and callers get null.
        if (!isSupportBle(context)) {
            return null;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    private static boolean isSupportBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 如果蓝牙不可用，弹出请求启用对话框
     */
    static void requestEnableBluetooth(Activity context, int requestCode) {
        BluetoothAdapter adapter = getBluetoothAdapterInstance(context);

        // 确保蓝牙可以在本设备上使用
        if (adapter != null && !adapter.isEnabled()) {
            // 弹出系统对话框，请求使用蓝牙
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back to the activity's onActivityResult with this
            // requestCode. Nothing is launched if Bluetooth is already on or there is no adapter.
            context.startActivityForResult(enableBtIntent, requestCode);
        }
    }
}
