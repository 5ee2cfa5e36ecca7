// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble.scan;

import android.bluetooth.BluetoothDevice;

/** One advertisement seen by LeScanner. */
public class LeScanResult {
    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final byte[] mScanRecord;

    public LeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    /** The raw advertisement bytes, or null when the scanner gave none. */
    public byte[] getScanRecord() {
        return mScanRecord;
    }
}
