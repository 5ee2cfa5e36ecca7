// A test stand-in for the light device: plays one BLE light through Robolectric's Bluetooth shadows.
package com.telvitor.jutai_christmas.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ble.api.EncodeUtil;
import com.ble.gatt.GattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import static org.robolectric.Shadows.shadowOf;

/**
 * A light as the app sees it over the air, for Robolectric tests:
 * it advertises its name and MAC to every LE scan, accepts GATT connections and offers the data
 * service (GattAttributes.Data_Service / Data_Characteristic), Device Information (0x180A, firmware
 * revision 0x2A26) and the TI OAD service (Image Identify, Image Block).
 * <ul>
 * <li>Each write to the data characteristic is decoded with EncodeUtil and kept (received()).</li>
 * <li>Password check (byte 1 = 0x04, bytes 2..5 the password as a big-endian int): notifies
 * BC 04 01 01 on a match, BC 04 01 00 otherwise (encoded, on the data characteristic).</li>
 * <li>Password set (byte 1 = 0x03, same layout): takes the new password.</li>
 * <li>Image Identify: a write shorter than 8 bytes (a probe) is answered with a notification of
 * its image type {type, 0x00} (bit 0: 0 = image A, 1 = image B); a longer one is an image header
 * and is kept (oadHeader()), and the blocks that follow on Image Block are kept too (oadBlocks()).</li>
 * </ul>
 * Notifications go out only after the app wrote 0x2902 to enable them, one main-looper turn after
 * the write, as a real light answers later. Bluetooth must be on before add()
 * (shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)).
 */
public class StandInLight {
    private final String mName;
    private final String mMac;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final EncodeUtil mEncodeUtil = new EncodeUtil();
    private final List<byte[]> mReceived = new CopyOnWriteArrayList<>();
    private final List<byte[]> mOadBlocks = new CopyOnWriteArrayList<>();
    private final Set<UUID> mNotifying = new CopyOnWriteArraySet<>();
    private volatile String mPassword;
    private volatile String mFirmware;
    private volatile int mImageType;
    private volatile byte[] mOadHeader;
    private volatile boolean mConnectable = true;
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mAppCallback;

    /** Puts a light in range: it shows up in every LE scan from now on and accepts connections. */
    public static StandInLight add(String name, String mac, String password, String firmware) {
        return new StandInLight(name, mac, password, firmware);
    }

    private StandInLight(String name, String mac, String password, String firmware) {
        mName = name;
        mMac = mac;
        mPassword = password;
        mFirmware = firmware;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(mac);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("turn Bluetooth on before StandInLight.add");
        }
        shadowOf(scanner).addScanResult(new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement(name)), -50, SystemClock.elapsedRealtimeNanos()));
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getFirmware() {
        return mFirmware;
    }

    /** The firmware revision string answered from a later GATT connection on. */
    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    /** 0 = image A, 1 = image B (bit 0 of the Image Identify answer). */
    public int getImageType() {
        return mImageType;
    }

    public void setImageType(int imageType) {
        mImageType = imageType;
    }

    /** False: new GATT connections are not answered (the app's connect times out). */
    public void setConnectable(boolean connectable) {
        mConnectable = connectable;
    }

    /** True while a GATT link to the app is up. */
    public boolean isConnected() {
        BluetoothGatt gatt = mGatt;
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The light drops the link: the app gets onConnectionStateChange(STATE_DISCONNECTED). */
    public void disconnect() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mMac);
        }
    }

    /** Every command written to the data characteristic, decoded, oldest first. */
    public List<byte[]> received() {
        return new ArrayList<>(mReceived);
    }

    /** The decoded commands whose function code (byte 1) is functionCode, oldest first. */
    public List<byte[]> received(int functionCode) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] command : mReceived) {
            if (command.length > 1 && (command[1] & 0xFF) == functionCode) {
                list.add(command);
            }
        }
        return list;
    }

    /** The newest decoded command with this function code, or null. */
    public byte[] lastReceived(int functionCode) {
        List<byte[]> list = received(functionCode);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void clearReceived() {
        mReceived.clear();
    }

    /** The last image header written to Image Identify, or null. */
    public byte[] oadHeader() {
        return mOadHeader;
    }

    /** The Image Block writes since that header (2-byte little-endian index + 16 bytes each). */
    public List<byte[]> oadBlocks() {
        return new ArrayList<>(mOadBlocks);
    }

    /** The blocks' data bytes joined in the order received. */
    public byte[] oadImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : mOadBlocks) {
            out.write(block, 2, block.length - 2);
        }
        return out.toByteArray();
    }

    private static byte[] advertisement(String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[3 + 2 + n.length];
        adv[0] = 0x02;
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (n.length + 1);
        adv[4] = 0x09;
        System.arraycopy(n, 0, adv, 5, n.length);
        return adv;
    }

    private void onNewGattConnection(final BluetoothGatt gatt) {
        if (!mConnectable) {
            return;
        }
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService data = new BluetoothGattService(GattAttributes.Data_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data.addCharacteristic(notifying(GattAttributes.Data_Characteristic));
        BluetoothGattService info = new BluetoothGattService(GattAttributes.Device_Information, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(GattAttributes.Firmware_Revision,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmware.setValue(mFirmware.getBytes(StandardCharsets.UTF_8));
        info.addCharacteristic(firmware);
        BluetoothGattService oad = new BluetoothGattService(GattAttributes.TI_OAD_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        oad.addCharacteristic(notifying(GattAttributes.TI_OAD_Image_Identify));
        oad.addCharacteristic(notifying(GattAttributes.TI_OAD_Image_Block));
        for (BluetoothGattService service : new BluetoothGattService[]{data, info, oad}) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(ch);
                }
            }
        }
        mNotifying.clear();
        mAppCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Air(mAppCallback));
        mGatt = gatt;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGatt == gatt && !shadow.isClosed()) {
                    shadow.notifyConnection(mMac);
                }
            }
        });
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(GattAttributes.Client_Characteristic_Configuration,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    /** What the light does with a write it received. Any thread. */
    private void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        UUID uuid = ch.getUuid();
        if (GattAttributes.Data_Characteristic.equals(uuid)) {
            byte[] command = mEncodeUtil.decodeMessage(value);
            mReceived.add(command);
            if (command.length >= 6 && command[1] == 0x04) {
                boolean match = passwordOf(command) == Integer.parseInt(mPassword);
                notify(gatt, ch, mEncodeUtil.encodeMessage(new byte[]{(byte) 0xBC, 0x04, 0x01, (byte) (match ? 1 : 0)}));
            } else if (command.length >= 6 && command[1] == 0x03) {
                mPassword = String.format("%06d", passwordOf(command));
            }
        } else if (GattAttributes.TI_OAD_Image_Identify.equals(uuid)) {
            if (value.length < 8) {
                notify(gatt, ch, new byte[]{(byte) (mImageType & 0x01), 0x00});
            } else {
                mOadHeader = value;
                mOadBlocks.clear();
            }
        } else if (GattAttributes.TI_OAD_Image_Block.equals(uuid)) {
            mOadBlocks.add(value);
        }
    }

    private static int passwordOf(byte[] command) {
        return ((command[2] & 0xFF) << 24) | ((command[3] & 0xFF) << 16) | ((command[4] & 0xFF) << 8) | (command[5] & 0xFF);
    }

    /** Sends a notification on the next main-looper turn, if the app enabled them and the link is up. */
    private void notify(final BluetoothGatt gatt, final BluetoothGattCharacteristic ch, final byte[] value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGatt == gatt && shadowOf(gatt).isConnected() && mNotifying.contains(ch.getUuid())) {
                    ch.setValue(value);
                    mAppCallback.onCharacteristicChanged(gatt, ch, value);
                }
            }
        });
    }

    /** Sits between the shadow and the app's callback: the light sees each write before the app hears it ended. */
    private class Air extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Air(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue();
            onWrite(gatt, ch, value == null ? new byte[0] : value.clone());
            app.onCharacteristicWrite(gatt, ch, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (value != null && value.length > 0 && (value[0] & 0x01) != 0) {
                mNotifying.add(uuid);
            } else {
                mNotifying.remove(uuid);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(gatt, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            app.onCharacteristicRead(gatt, ch, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(gatt, ch);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            app.onCharacteristicChanged(gatt, ch, value);
        }
    }
}
