/*
 * Extends the library's BLE callback to log connection, data and write events, and turns two of
 * those events into simpler hooks for subclasses. Service discovery and disconnection are posted
 * as messages to a handler: connected is called 320 ms later, and disconnected is called at once.
 * Incoming notification bytes go to notify, which subclasses may override.
 */
package com.telvitor.jutai_christmas.ttc;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;

import com.ble.api.DataUtil;
import com.ble.api.EncodeUtil;
import com.ble.ble.BleCallBack;
import com.telvitor.jutai_christmas.util.Ulog;

public abstract class TtcBleCallBack extends BleCallBack {
    /**
     * Used only to decode written values for the write log.
     */
    private final EncodeUtil mEncodeUtil = new EncodeUtil();

    protected static final int WHAT_DEVICE_DISCOVERED = 666001;
    protected static final int WHAT_DEVICE_DISCONNECTED = 666002;

    @Override
    public void onCharacteristicChanged(String mac, byte[] rawValue) {
        Ulog.i("onCharacteristicChanged:" + mac);
        super.onCharacteristicChanged(mac, rawValue);

        // The raw bytes reach notify after the superclass has handled them; notify does nothing
        // unless a subclass overrides it.
        notify(mac, rawValue);
    }

    @Override
    public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic ch) {
        Ulog.i("onCharacteristicChanged() - " + mac + ", <- " + DataUtil.byteArrayToHex(ch.getValue()));
        super.onCharacteristicChanged(mac, ch);
    }

    @Override
    public void onConnectTimeout(String mac) {
        Ulog.w("onConnectTimeout:" + mac);
        super.onConnectTimeout(mac);
    }

    @Override
    public void onConnected(String mac) {
        Ulog.i("onConnected:" + mac);
        super.onConnected(mac);
    }

    @Override
    public void onDisconnected(String mac) {
        Ulog.e("onDisconnected:" + mac);
        // The message is queued before super runs, but the disconnected hook itself runs later,
        // when the handler processes it.
        sendMsg(WHAT_DEVICE_DISCONNECTED, mac);
        super.onDisconnected(mac);
    }

    @Override
    public void onServicesDiscovered(String mac) {
        Ulog.i("onServicesDiscovered:" + mac);
        sendMsg(WHAT_DEVICE_DISCOVERED, mac);
        super.onServicesDiscovered(mac);
    }

    @Override
    public void onCharacteristicWrite(String mac, BluetoothGattCharacteristic ch, int status) {
        // The decoded bytes are used only for logging; status decides whether the line is logged
        // at debug level or as an error with the status code.
        byte[] decoded = mEncodeUtil.decodeMessage(ch.getValue());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Ulog.d("onCharacteristicWrite() - " + mac + " -> " + DataUtil.byteArrayToHex(decoded));
        } else {
            Ulog.e("onCharacteristicWrite() - " + mac + " -> " + DataUtil.byteArrayToHex(decoded) + ", status=" + status);
        }
    }

    private void sendMsg(int what, String mac) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = mac;
        mHandler.sendMessage(msg);
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates this callback, and connected and disconnected run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            final String mac = (String) msg.obj;
            switch (msg.what) {
                case WHAT_DEVICE_DISCOVERED:
                    // connected runs 320 ms after services are discovered, while disconnected is
                    // called as soon as its message is handled.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connected(mac);
                        }
                    }, 320);
                    break;
                case WHAT_DEVICE_DISCONNECTED:
                    disconnected(mac);
                    break;
            }
            // The delayed Runnable also comes through here, with what 0 and no obj, so it matches
            // no case, and only this super call runs it.
            super.dispatchMessage(msg);
        }
    };

    protected abstract void connected(String mac);

    protected abstract void disconnected(String mac);

    protected void notify(String mac, byte[] rawValue) {

    }
}
