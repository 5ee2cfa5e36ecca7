package com.telvitor.jutai_christmas;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.ble.BleService;
import com.telvitor.jutai_christmas.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Executors;

/** Starts the app as a person would: Bluetooth on, the BLE service bindable, the launcher intent. */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A loopback port that nothing listens on: the firmware server check fails at once. */
    public static final String CLOSED_SERVER_URL = "http://127.0.0.1:1/index.php";

    /**
     * Prepares the host: Bluetooth LE present and on (or off), BleService bindable, the firmware
     * server setting pointed at this machine (a closed port; a test may point it at a stand-in).
     */
    public static void prepare(boolean bluetoothOn) {
        Application app = app();
        // The support library's broadcast manager is a static singleton that outlives a test:
        // drop it so no receiver of an earlier test's screens hears this one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask's serial executor is shared too: a fresh one keeps an earlier test's tasks
        // from holding up this one's.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fw_server_url", CLOSED_SERVER_URL).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(new Intent(app, BleService.class)));
    }

    /** Launches the manifest's MAIN/LAUNCHER activity. */
    public static ActivityController<MainActivity> launch() {
        Application app = app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    public static ActivityController<MainActivity> start() {
        prepare(true);
        return launch();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's clock run on by the given time, in steps of 50 ms, with real time in
     * between for the app's own threads (AsyncTask sleeps, java.util.Timer).
     */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
