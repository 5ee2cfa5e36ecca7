/*
 * Wraps a bound BleService so an activity can connect to, disconnect from and send bytes to BLE
 * devices, and keeps a static list of the app's own device MACs. newInstance clears that list, and
 * the constructor asks the user to enable Bluetooth. setBleService must then be called with the
 * service binder before any connect, send or query does work, because each of these returns early
 * or skips the service call while the service is null. A registered receiver watches the adapter
 * state; when Bluetooth is turned off it sends a local broadcast and asks again to enable
 * Bluetooth. The connect helpers add MACs to the list, and disconnect removes them.
 */
package com.telvitor.jutai_christmas.ttc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.ble.ble.constants.DeviceInfo;
import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.app.MyApplication;
import com.telvitor.jutai_christmas.constans.Actions;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.util.Logger;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.Utoast;

import java.util.ArrayList;
import java.util.List;

public class TtcBle {
    private static final String TAG = "TtcBle";

    /**
     * 请求打开蓝牙
     */
    final static int REQUEST_CODE_ENABLE_BLUETOOTH = 101;

    private BleService mBleService;
    private Activity mContext;
    private TtcBleCallBack mBleCallBack;

    //自己的设备列表
    private static final List<String> MACS_LIST = new ArrayList<>();

    private TtcBle(Activity context, TtcBleCallBack callBack) {
        mContext = context;
        mBleCallBack = callBack;
        // The system enable dialog appears only if an adapter exists and is off; otherwise nothing
        // is shown.
        TtcBleUtil.requestEnableBluetooth(mContext, REQUEST_CODE_ENABLE_BLUETOOTH);
    }

    public void registerBtReceiver(MainActivity activity) {
        // Pair this with unregisterBtReceiver on the same activity; the filter lets through only
        // adapter state changes.
        activity.registerReceiver(mBluetoothReceiver, makeBluetoothStatusFilter());
    }

    public void unregisterBtReceiver(MainActivity activity) {
        // Unregistering a receiver that was never registered throws IllegalArgumentException; it
        // is caught and printed here so teardown continues.
        try {
            activity.unregisterReceiver(mBluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static TtcBle newInstance(Activity context, TtcBleCallBack callBack) {
        // Because the list is static, clearing it also empties the list seen by any older instance
        // that is still alive.
        MACS_LIST.clear();
        return new TtcBle(context, callBack);
    }

    public void setBleService(IBinder service) {

        // The callback is handed to getService, so the service reports connection and data events
        // to it.
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.setMaxConnectedNumber(Constants.MAX_CONNECTED_NUM);

        mBleService.setConnectTimeout(3000);

        // Only a return of 0 is logged as success; with any other value the service is still
        // stored and used.
        if (mBleService.initialize() == 0) {
            Ulog.i("init ble service successful");
        }
    }

    public boolean isConnected(String mac) {
        // Returns false until setBleService has run, so callers can query before the service is
        // bound.
        return mBleService != null && mBleService.getConnectionState(mac) == BluetoothProfile.STATE_CONNECTED;
    }

    public BleService getBleService() {
        return mBleService;
    }

    /**
     * 请求打开蓝牙，当权限修改后的返回处理
     */
    public void requestEnableBluetoothResult(int resultCode, boolean finish, boolean hasMac) {
        // Only RESULT_CANCELED is handled; any other result code, including RESULT_OK, does
        // nothing.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:  //0 用户取消了当前请求
                // With finish set and a MAC known, all activities are finished through
                // MyApplication. With finish set and no MAC, the home screen is opened and the
                // process ends with System.exit(0). Without finish, only a toast is shown.
                if (finish) {
                    if (hasMac) {
                        MyApplication.finishAll();
                    } else {
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(home);
                        System.exit(0);
                    }
                } else {
                    Utoast.show(mContext, R.string.bluetooth_not_available);
                }
                break;
        }
    }

    /**
     * 接收蓝牙开关的广播
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default of 0 matches neither STATE_ON nor STATE_OFF, so an intent
                    // missing the extra is ignored, and the turning-on and turning-off states also
                    // fall to default.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_ON:
                            Ulog.i("mBluetoothReceiver --> STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Ulog.i("mBluetoothReceiver --> STATE_OFF");
                            whenTurnOffBluetooth();
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };

    private IntentFilter makeBluetoothStatusFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * 当关闭了蓝牙
     */
    private void whenTurnOffBluetooth() {
        //发送到Main页面，拦截Main后退事件
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Actions.BLUETOOTH_OFF));
        // Asks the user to turn Bluetooth back on right after the off event.
        TtcBleUtil.requestEnableBluetooth(mContext, REQUEST_CODE_ENABLE_BLUETOOTH);
    }

    /**
     * 连接蓝牙(1个)
     * @param mac       设备MAC
     * @param autoConnect 是否自动重连
     */
    private void connect(String mac, boolean autoConnect) {
        // The MAC is recorded even when the service is null, so the list can hold devices that no
        // connect request was ever sent for.
        if (!doList_isContain(mac)) {
            MACS_LIST.add(mac);
        }

        Ulog.i("--> connect:" + mac);
        if (mBleService != null) {
            // With autoConnect, the single MAC is wrapped in a one-element list and passed to the
            // list overload of connect; otherwise connect(mac, false) is called.
            if (autoConnect) {
                List<String> list = new ArrayList<>();
                list.add(mac);
                mBleService.connect(list);
            } else {
                mBleService.connect(mac, false);
            }
        }
    }

    /**
     * 连接蓝牙
     *
     * @param macs 设备列表
     */
    private void connect(List<String> macs) {
        // Only new MACs are added to the shared list, but the whole macs list, including MACs
        // already known, goes to the service.
        for (String mac : macs) {
            if (!doList_isContain(mac)) {
                MACS_LIST.add(mac);
            }
        }

        if (mBleService != null) {
            mBleService.connect(macs);
        }
    }

    /**
     * 断开设备
     *
     * @param mac 只是断开该设备
     */
    private void disconnect(String mac) {
        if (mBleService != null) {
            // A connected device gets a normal disconnect; any other device has auto-connect
            // turned off and its GATT closed instead.
            if (isConnected(mac)) {
                //只有已连接的才执行
                mBleService.disconnect(mac);
            } else {
                //如果未连接，就直接执行关闭
                mBleService.setAutoConnect(mac, false);
                mBleService.closeBluetoothGatt(mac);
            }
            Ulog.e("disconnect() - APP发起断开" + mac);
            // The MAC is removed only when the service exists; if the service is null, the MAC
            // stays in the list.
            MACS_LIST.remove(mac);
            try {
                // Blocks the calling thread for 16 ms after each disconnect, so back-to-back
                // disconnects are spaced at least that far apart.
                Thread.sleep(16);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送数据
     *
     * @param mac   设备MAC
     * @param order 发送指令
     */
    public void send(String mac, final byte[] order) {
        // The public single-device send always passes needDecode as true.
        send(mac, order, true);
    }

    private void send(String mac, final byte[] order, boolean needDecode) {
        if (mBleService != null) {
            mBleService.send(mac, order, needDecode);
        }
    }

    private void sendToConnectedDevices(byte[] order, boolean unused, boolean needDecode) {
        if (mBleService == null) {
            return;
        }
        List<BluetoothDevice> devices = mBleService.getConnectedDevices();

        // A null or empty connected list sends nothing. Otherwise each connected device gets the
        // same order bytes, and the hex is logged after each send.
        if (devices != null && devices.size() > 0) {
            Log.e(TAG, "### 已连接设备数：" + devices.size());
            for (int i = 0; i < devices.size(); i++) {
                send(devices.get(i).getAddress(), order, needDecode);
                Log.e(TAG, "### mac = " + devices.get(i).getAddress() + "######order = " + DataUtil.byteArrayToHex(order));
            }
        }
    }

    private void sendToConnectedDevices(byte[] order, boolean needDecode) {
        sendToConnectedDevices(order, needDecode, true);
    }

    /**
     * 发送到所有已连接设备
     *
     * @param order     发送指令
     */
    public void sendToConnectedDevices(final byte[] order) {
        // Traced through both overloads, this reaches send with needDecode true for every
        // connected device.
        sendToConnectedDevices(order, true);
    }


    /**
     * 获取已连接设备列表
     *
     * @return 返回已连接设备列表
     */
    public List<BluetoothDevice> getConnectedDevices() {
        // Returns an empty list when no service is set; otherwise it returns the service's list as
        // given.
        List<BluetoothDevice> devices = new ArrayList<>();
        if (mBleService != null) {
            devices = mBleService.getConnectedDevices();
        }
        Logger.e(TAG, "getConnectedDevices() - 已连接设备数：" + devices.size());
        return devices;
    }

    /**
     * 专属：添加MAC到设备列表，并设置是否连接
     */
    public void doList_addMacToList(String mac, boolean doAutoConnect, boolean isScanning) {
        //把MAC添加到列表中
        if (!doList_isContain(mac)) {
            // Duplicates are skipped, so adding the same MAC twice leaves one entry.
            MACS_LIST.add(mac);
        }

        //进行连接
        if (doAutoConnect) {
            // isScanning is passed as connect's autoConnect flag: true goes through the list-based
            // connect, and false through connect(mac, false).
            connect(mac, isScanning);
        }
    }

    /**
     * 专属：添加MAC到设备列表
     */
    public void doList_addMacsToList(List<String> macs, boolean doAutoConnect) {
        //把MAC添加到列表中
        for (String mac : macs) {
            // Each MAC is added with connecting turned off; then, if requested, the whole list is
            // connected in one call.
            doList_addMacToList(mac, false, false);
        }

        //进行连接
        if (doAutoConnect) {
            connect(macs);
        }
    }

    /**
     * 专属：是否已经包含该设备
     *
     * @return true：已经包含该设备
     */
    public boolean doList_isContain(String mac) {
        return MACS_LIST.contains(mac);
    }

    /**
     * 专属：返回所有的设备MAC
     */
    public List<String> doList_getAllMacs() {
        // Returns the shared static list itself, not a copy, so any change the caller makes alters
        // the device list for everyone.
        return MACS_LIST;
    }

    /**
     * 专属：获取设备总数
     */
    public int doList_getAllMacsCount(){
        return MACS_LIST.size();
    }

    /**
     * 专属：获取设备列表中的未连接设备
     */
    public List<String> doList_getNoConnectedMacs() {
        List<String> macs = new ArrayList<>();
        // Works on a copy so that removing connected addresses leaves the shared list untouched.
        // Example: with [A, B, C] listed and A connected, the result is [B, C]. Without a service,
        // every listed MAC is returned.
        macs.addAll(MACS_LIST);

        if (mBleService != null) {
            List<BluetoothDevice> connectedList = mBleService.getConnectedDevices();
            for (BluetoothDevice d : connectedList) {
                macs.remove(d.getAddress());
            }
        }

        return macs;
    }

    /**
     * 专属：让所有列表中的设备进行连接
     */
    public void doList_connectedAll() {
        if (mBleService != null) {
            List<BluetoothDevice> connectedList = mBleService.getConnectedDevices();
            for (BluetoothDevice d : connectedList) {
                // Devices that are already connected only have auto-connect turned on. The listed
                // MACs that are not connected are then passed to connect.
                doList_setAutoConnectToMac(d.getAddress(), true);
            }
        }

        connect(doList_getNoConnectedMacs());
    }

    /**
     * 启用Notification
     */
    public void enableNotification(String mac) {
        if (mBleService != null) {
            mBleService.enableNotification(mac);
        }
    }

    /**
     * 专属：设置该mac的自动重连功能
     */
    public void doList_setAutoConnectToMac(String mac, boolean autoConnect) {
        if (mBleService != null) {
            mBleService.setAutoConnect(mac, autoConnect);
        }
    }

    /**
     * 专属：设置所有在列表中的自动重连功能
     */
    public void doList_setAutoConnectToAll(boolean autoConnect) {
        if (mBleService != null) {
            for (String mac : MACS_LIST) {
                mBleService.setAutoConnect(mac, autoConnect);
            }
        }
    }

    /**
     * 专属：从列表中踢出该设备
     */
    public void doList_removeMac(String mac) {
        // Goes through disconnect, which drops the MAC from the list only when the service is set.
        disconnect(mac);
    }

    /**
     * 读取固件版本号
     */
    public void readFirmwareRevision(String mac) {
        if (mBleService != null) {
            // Nothing is returned here; the firmware revision is requested from the service.
            mBleService.readDeviceInfo(mac, DeviceInfo.Firmware_Revision);
        }
    }

}
