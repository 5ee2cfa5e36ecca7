// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble.scan;

/** LeScanner's events, on the main thread: onScanStart, then onLeScan for each advertisement, then onScanStop. */
public interface OnLeScanListener {
    void onScanStart();

    void onLeScan(LeScanResult result);

    void onScanFailed(int errorCode);

    void onScanStop();
}
