/*
 * Runs a time-limited BLE scan through the adapter's LeScanCallback API and passes each device
 * that has both a name and an address to the subclass's findOne. start begins a scan and schedules
 * a stop after getScanTime milliseconds. stop, whether called by that timer or by the caller,
 * cancels the timer, stops the adapter scan and calls onPostExecute. The mScanning flag is the
 * shared state: it decides whether start restarts a running scan and whether stop has anything to
 * do.
 */
package com.telvitor.jutai_christmas.ttc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.telvitor.jutai_christmas.util.Ulog;

public abstract class TtcBleScan {
    private Context mContext;
    private boolean mScanning;
    /**
     * Created on the constructor's thread, so the stop timer fires on that thread's looper.
     */
    private Handler mHandler;

    private BluetoothAdapter mBluetoothAdapter;

    public TtcBleScan(Context context) {
        mHandler = new Handler();
        mContext = context;
    }

    /**
     * 开始执行时被回调
     */
    public void onPreExecute() {
    }

    /**
     * 找到一个设备时被回调
     */
    abstract public void findOne(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * 搜索完成后被回调
     */
    public void onPostExecute() {
    }

    /**
     * 搜索设置，单位毫秒
     */
    public long getScanTime() {
        // Subclasses override this to change the scan length; the default is 6000 ms.
        return 6 * 1000;      //默认6秒
    }

    /**
     * 开始搜索
     *
     * @param force true表示先停止正在进行的搜索再重新开始
     */
    private void startScan(boolean force) {
        onPreExecute();//调用回调

        // When a scan is already running, the old scan is stopped and its timer removed first, so
        // only one stop is pending and the new timeout counts from now.
        if (force) {   //如果执行则本次立即生效
            scanStop(mLeCallback);
            mHandler.removeCallbacks(mStopScanRunnable);
        }

        Ulog.i("startScan...");
        // The flag is set even when scanStart finds no adapter, or finds it off, and starts
        // nothing; stop and the timer then still call onPostExecute.
        mScanning = true;
        scanStart(mLeCallback); //开始搜索

        //到达指定的超时后自动停止
        mHandler.postDelayed(mStopScanRunnable, getScanTime());
    }

    /**
     * 取消搜索
     */
    private void stopScan() {
        Ulog.i("stopScan...");

        mScanning = false;

        //结束搜索
        scanStop(mLeCallback);
    }

    /**
     * 开始搜索
     */
    public void start() {
        // Passing the flag as force makes start restart a running scan rather than start a second
        // one.
        startScan(mScanning);
    }

    /**
     * 停止搜索
     */
    public void stop() {
        // Once the timer or a caller has stopped the scan, later stop calls do nothing, so
        // onPostExecute runs once per scan.
        if (isScanning()) {
            mHandler.removeCallbacks(mStopScanRunnable);    //移除停止搜索的延时命令
            stopScan();
            onPostExecute();//调用回调
        }
    }

    /**
     * 是否正在搜索中
     */
    public boolean isScanning() {
        return mScanning;
    }

    /**
     * 开始BLE扫描，蓝牙未开启时请求开启
     */
    private void scanStart(BluetoothAdapter.LeScanCallback callback) {
        // The adapter is looked up lazily and cached. It stays null on devices without BLE, and
        // the lookup is tried again on the next start.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = TtcBleUtil.getBluetoothAdapterInstance(mContext);
        }

        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.startLeScan(callback);
            } else {
                Ulog.e("-------> bluetoothAdapter is not enable!");
                // The enable dialog can be launched only from an Activity context; with any other
                // context, the scan is just skipped after the log.
                if (mContext instanceof Activity) {
                    TtcBleUtil.requestEnableBluetooth((Activity) mContext, TtcBle.REQUEST_CODE_ENABLE_BLUETOOTH);
                }
            }
        } else {
            Ulog.e("-------> bluetoothAdapter is null!");
        }
    }

    /**
     * 停止BLE扫描
     */
    private void scanStop(BluetoothAdapter.LeScanCallback callback) {
        // Stopping is skipped when the adapter is off or was never obtained.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    /**
     * 找到设备
     */
    private BluetoothAdapter.LeScanCallback mLeCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            String mac = device.getAddress();

            Ulog.v("find ---> name:" + name + " --->mac:" + mac);
            // Devices missing a name or an address are logged and not passed to findOne.
            if (mac != null && name != null) {
                findOne(device, rssi, scanRecord);
            } else {
                Ulog.e("invalid  ---> name:" + name + " --->mac:" + mac);
            }
        }
    };

    /**
     * 时间到达后停止搜索
     */
    private Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Calls stop, which clears the flag and calls onPostExecute.
            stop();
        }
    };
}
