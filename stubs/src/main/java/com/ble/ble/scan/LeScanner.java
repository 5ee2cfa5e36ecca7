// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble.scan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

/**
 * LE scan through BluetoothLeScanner, one scan at a time. A scan stops by itself after
 * SCAN_PERIOD ms. Call from the main thread; the listener is called on it.
 */
public class LeScanner {
    public static final long SCAN_PERIOD = 5000;
    public static final int REQUEST_ENABLE_BLUETOOTH = 1;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static OnLeScanListener sListener;
    private static BluetoothLeScanner sScanner;

    private LeScanner() {}

    private static final ScanCallback sScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            OnLeScanListener listener = sListener;
            if (listener != null) {
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                listener.onLeScan(new LeScanResult(result.getDevice(), result.getRssi(), record));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            OnLeScanListener listener = sListener;
            if (listener != null) {
                listener.onScanFailed(errorCode);
            }
            stopScan();
        }
    };

    private static final Runnable sStart = new Runnable() {
        @Override
        public void run() {
            if (sScanner != null) {
                sScanner.startScan(sScanCallback);
            }
        }
    };

    private static final Runnable sStop = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /** Starts a scan (ending one that runs): onScanStart now, results after it, onScanStop at the end. */
    public static void startScan(OnLeScanListener listener) {
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        sListener = listener;
        sScanner = scanner;
        listener.onScanStart();
        sHandler.post(sStart);
        sHandler.postDelayed(sStop, SCAN_PERIOD);
    }

    /** Ends the running scan, if any, with onScanStop. */
    public static void stopScan() {
        OnLeScanListener listener = sListener;
        if (listener == null) {
            return;
        }
        sHandler.removeCallbacks(sStart);
        sHandler.removeCallbacks(sStop);
        try {
            sScanner.stopScan(sScanCallback);
        } catch (IllegalStateException ignored) {
            // Bluetooth was turned off meanwhile: the scan is over anyway.
        }
        sListener = null;
        sScanner = null;
        listener.onScanStop();
    }

    public static void requestEnableBluetooth(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    public static boolean hasFineLocationPermission(Context context) {
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void requestEnableLocation(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void startAppDetailsActivity(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
