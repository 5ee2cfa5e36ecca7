// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ble.api.EncodeUtil;
import com.ble.ble.util.GattUtil;
import com.ble.gatt.GattAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GATT links to the lights over android.bluetooth. Each link has one queue of GATT operations
 * (writes, reads, notification switches) run one at a time on the main thread; the public
 * methods may be called from any thread. Every BleCallBack event is delivered on the main thread.
 */
public class BleService extends Service {
    /**
     * Keeps one Link per device address. connect opens a GATT link, up to the maximum count, and
     * posts a timeout that drops a link still connecting and reopens it when its address is in the
     * auto-connect set. Bluetooth's callbacks copy each characteristic and repost the event to the
     * main thread, where state changes, service discovery and operation completion run under the
     * service's lock. send, write, readDeviceInfo and the notification switches post an Op that
     * joins the link's queue. pump starts a queued Op only after discovery and while none is
     * running, and onOpDone clears the running Op when a completion arrives for the same
     * characteristic UUID. A notification on the data characteristic reaches the callbacks twice:
     * first decoded with EncodeUtil, then as the raw characteristic copy.
     */
    private static final int OP_WRITE = 0;
    private static final int OP_READ = 1;
    private static final int OP_NOTIFY = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new LocalBinder();
    private final List<BleCallBack> mCallBacks = new CopyOnWriteArrayList<>();
    private final Map<String, Link> mLinks = new ConcurrentHashMap<>();
    private final Set<String> mAutoConnect = Collections.synchronizedSet(new HashSet<String>());
    private final EncodeUtil mEncodeUtil = new EncodeUtil();
    private BluetoothAdapter mAdapter;
    private int mMaxConnected = 4;
    private long mConnectTimeout = 10000;

    public class LocalBinder extends Binder {
        public BleService getService(BleCallBack callBack) {
            addBleCallBack(callBack);
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        for (Link link : mLinks.values()) {
            link.gatt.close();
        }
        mLinks.clear();
    }

    public void addBleCallBack(BleCallBack callBack) {
        if (callBack != null && !mCallBacks.contains(callBack)) {
            mCallBacks.add(callBack);
        }
    }

    public void removeBleCallBack(BleCallBack callBack) {
        mCallBacks.remove(callBack);
    }

    /** 0 when the device has a Bluetooth adapter, 1 when it has none. */
    public int initialize() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        return mAdapter == null ? 1 : 0;
    }

    public void setMaxConnectedNumber(int max) {
        mMaxConnected = max;
    }

    public void setConnectTimeout(long millis) {
        mConnectTimeout = millis;
    }

    /** Opens a link; autoConnect true also reconnects it after each drop. False when full or not possible. */
    public boolean connect(String mac, boolean autoConnect) {
        if (autoConnect) {
            mAutoConnect.add(mac);
        }
        return openLink(mac);
    }

    /** Opens a link to each device (as room allows) and keeps reconnecting them. */
    public void connect(List<String> macs) {
        for (String mac : new ArrayList<>(macs)) {
            connect(mac, true);
        }
    }

    public void setAutoConnect(String mac, boolean autoConnect) {
        if (autoConnect) {
            mAutoConnect.add(mac);
        } else {
            mAutoConnect.remove(mac);
        }
    }

    /** Ends the link; onDisconnected follows. No reconnection. */
    public synchronized void disconnect(String mac) {
        mAutoConnect.remove(mac);
        Link link = mLinks.get(mac);
        if (link == null) {
            return;
        }
        if (link.state == BluetoothProfile.STATE_CONNECTED) {
            link.state = BluetoothProfile.STATE_DISCONNECTING;
            link.gatt.disconnect();
        } else {
            closeBluetoothGatt(mac);
        }
    }

    /** Closes the link at once, without a callback. */
    public synchronized void closeBluetoothGatt(String mac) {
        Link link = mLinks.get(mac);
        if (link != null) {
            drop(link);
        }
    }

    public BluetoothGatt getBluetoothGatt(String mac) {
        Link link = mLinks.get(mac);
        return link == null ? null : link.gatt;
    }

    /** One of BluetoothProfile.STATE_*. */
    public int getConnectionState(String mac) {
        Link link = mac == null ? null : mLinks.get(mac);
        return link == null ? BluetoothProfile.STATE_DISCONNECTED : link.state;
    }

    /** The devices whose link is up; never null. */
    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (Link link : mLinks.values()) {
            if (link.state == BluetoothProfile.STATE_CONNECTED) {
                devices.add(link.gatt.getDevice());
            }
        }
        return devices;
    }

    /** Queues a write of a copy of data to the light's data characteristic, EncodeUtil-encoded when encode is true. */
    public boolean send(String mac, byte[] data, boolean encode) {
        if (data == null) {
            return false;
        }
        byte[] value = encode ? mEncodeUtil.encodeMessage(data) : data.clone();
        return enqueue(mac, new Op(OP_WRITE, GattAttributes.Data_Service, GattAttributes.Data_Characteristic, value));
    }

    /** Queues a write of a copy of value to any characteristic (used by the OAD proxy). */
    public boolean write(String mac, UUID service, UUID characteristic, byte[] value) {
        return enqueue(mac, new Op(OP_WRITE, service, characteristic, value.clone()));
    }

    /** Turns on the data characteristic's notifications. */
    public boolean enableNotification(String mac) {
        return enqueue(mac, new Op(OP_NOTIFY, GattAttributes.Data_Service, GattAttributes.Data_Characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
    }

    /** Turns a characteristic's notifications on or off (local switch and its 0x2902 descriptor). */
    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic ch, boolean enable) {
        if (gatt == null || ch == null || ch.getService() == null) {
            return false;
        }
        byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        return enqueue(gatt.getDevice().getAddress(), new Op(OP_NOTIFY, ch.getService().getUuid(), ch.getUuid(), value));
    }

    /** Reads a Device Information characteristic (e.g. DeviceInfo.Firmware_Revision); onCharacteristicRead answers. */
    public boolean readDeviceInfo(String mac, UUID characteristic) {
        return enqueue(mac, new Op(OP_READ, GattAttributes.Device_Information, characteristic, null));
    }

    private synchronized boolean openLink(final String mac) {
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        if (mLinks.containsKey(mac)) {
            return true;
        }
        if (mLinks.size() >= mMaxConnected) {
            return false;
        }
        final Link link = new Link(mac);
        link.gatt = mAdapter.getRemoteDevice(mac).connectGatt(this, false, new LinkCallback(link));
        if (link.gatt == null) {
            return false;
        }
        mLinks.put(mac, link);
        link.timeout = new Runnable() {
            @Override
            public void run() {
                onConnectTimeout(link);
            }
        };
        mHandler.postDelayed(link.timeout, mConnectTimeout);
        return true;
    }

    private synchronized void onConnectTimeout(Link link) {
        if (mLinks.get(link.mac) != link || link.state != BluetoothProfile.STATE_CONNECTING) {
            return;
        }
        drop(link);
        for (BleCallBack cb : mCallBacks) {
            cb.onConnectTimeout(link.mac);
        }
        if (mAutoConnect.contains(link.mac)) {
            openLink(link.mac);
        }
    }

    private void drop(Link link) {
        mLinks.remove(link.mac);
        mHandler.removeCallbacks(link.timeout);
        link.ops.clear();
        link.current = null;
        link.gatt.close();
    }

    private synchronized void onStateChange(Link link, int newState) {
        if (mLinks.get(link.mac) != link) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mHandler.removeCallbacks(link.timeout);
            link.state = BluetoothProfile.STATE_CONNECTED;
            for (BleCallBack cb : mCallBacks) {
                cb.onConnected(link.mac);
            }
            link.gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            drop(link);
            for (BleCallBack cb : mCallBacks) {
                cb.onDisconnected(link.mac);
            }
            if (mAutoConnect.contains(link.mac)) {
                openLink(link.mac);
            }
        }
    }

    private synchronized void onDiscovered(Link link, int status) {
        if (mLinks.get(link.mac) != link) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            link.gatt.disconnect();
            return;
        }
        link.ready = true;
        for (BleCallBack cb : mCallBacks) {
            cb.onServicesDiscovered(link.mac);
        }
        pump(link);
    }

    private boolean enqueue(final String mac, final Op op) {
        final Link link = mac == null ? null : mLinks.get(mac);
        if (link == null) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BleService.this) {
                    if (mLinks.get(mac) == link) {
                        link.ops.add(op);
                        pump(link);
                    }
                }
            }
        });
        return true;
    }

    /** Starts the next queued operation when none is running. Main thread. */
    private void pump(Link link) {
        while (link.ready && link.current == null && !link.ops.isEmpty()) {
            Op op = link.ops.poll();
            BluetoothGattCharacteristic ch = GattUtil.getGattCharacteristic(link.gatt, op.service, op.characteristic);
            if (ch == null) {
                continue;
            }
            link.current = op;
            if (!start(link.gatt, ch, op)) {
                link.current = null;
                if (op.type == OP_WRITE) {
                    for (BleCallBack cb : mCallBacks) {
                        cb.onCharacteristicWrite(link.mac, snapshot(ch), BluetoothGatt.GATT_FAILURE);
                    }
                }
            }
        }
    }

    private static boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic ch, Op op) {
        switch (op.type) {
            case OP_WRITE:
                ch.setValue(op.value);
                return gatt.writeCharacteristic(ch);
            case OP_READ:
                return gatt.readCharacteristic(ch);
            default:
                gatt.setCharacteristicNotification(ch, op.value[0] != 0);
                BluetoothGattDescriptor cccd = ch.getDescriptor(GattAttributes.Client_Characteristic_Configuration);
                if (cccd == null) {
                    return false;
                }
                cccd.setValue(op.value);
                return gatt.writeDescriptor(cccd);
        }
    }

    /** The running operation on this characteristic has ended: start the next one. Main thread. */
    private synchronized void onOpDone(Link link, UUID characteristic) {
        if (mLinks.get(link.mac) == link && link.current != null && link.current.characteristic.equals(characteristic)) {
            link.current = null;
            pump(link);
        }
    }

    /** A detached copy of the characteristic with a copy of its current value, for callbacks run later. */
    private static BluetoothGattCharacteristic snapshot(BluetoothGattCharacteristic ch) {
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(ch.getUuid(), ch.getProperties(), ch.getPermissions());
        byte[] value = ch.getValue();
        copy.setValue(value == null ? new byte[0] : value.clone());
        return copy;
    }

    private static class Op {
        final int type;
        final UUID service;
        final UUID characteristic;
        final byte[] value;

        Op(int type, UUID service, UUID characteristic, byte[] value) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    private static class Link {
        final String mac;
        final LinkedList<Op> ops = new LinkedList<>();
        volatile BluetoothGatt gatt;
        volatile int state = BluetoothProfile.STATE_CONNECTING;
        boolean ready;
        Op current;
        Runnable timeout;

        Link(String mac) {
            this.mac = mac;
        }
    }

    /** Called on Bluetooth's threads: hands each event to the main thread. */
    private class LinkCallback extends BluetoothGattCallback {
        private final Link link;

        LinkCallback(Link link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStateChange(link, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDiscovered(link, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final BluetoothGattCharacteristic ch = snapshot(characteristic);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BleCallBack cb : mCallBacks) {
                        cb.onCharacteristicWrite(link.mac, ch, status);
                    }
                    onOpDone(link, ch.getUuid());
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final BluetoothGattCharacteristic ch = snapshot(characteristic);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BleCallBack cb : mCallBacks) {
                        cb.onCharacteristicRead(link.mac, ch, status);
                    }
                    onOpDone(link, ch.getUuid());
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onOpDone(link, descriptor.getCharacteristic().getUuid());
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final BluetoothGattCharacteristic ch = snapshot(characteristic);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (GattAttributes.Data_Characteristic.equals(ch.getUuid())) {
                        byte[] value = mEncodeUtil.decodeMessage(ch.getValue());
                        for (BleCallBack cb : mCallBacks) {
                            cb.onCharacteristicChanged(link.mac, value);
                        }
                    }
                    for (BleCallBack cb : mCallBacks) {
                        cb.onCharacteristicChanged(link.mac, ch);
                    }
                }
            });
        }
    }
}
