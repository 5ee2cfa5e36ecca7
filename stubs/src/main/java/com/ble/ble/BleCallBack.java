// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/** BleService's events, all delivered on the main thread. Override what you need. */
public class BleCallBack {
    public void onConnected(String mac) {}

    public void onConnectTimeout(String mac) {}

    /** The link is up and its services are known: the device is ready for commands. */
    public void onServicesDiscovered(String mac) {}

    public void onDisconnected(String mac) {}

    /** A notification of the data characteristic, decoded with EncodeUtil. */
    public void onCharacteristicChanged(String mac, byte[] value) {}

    /** Any notification, the data characteristic's too (its value as received). */
    public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic) {}

    /** A write ended; the characteristic carries the bytes written. */
    public void onCharacteristicWrite(String mac, BluetoothGattCharacteristic characteristic, int status) {}

    public void onCharacteristicRead(String mac, BluetoothGattCharacteristic characteristic, int status) {}
}
