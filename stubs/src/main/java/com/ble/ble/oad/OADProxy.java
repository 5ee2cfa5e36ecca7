// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.gatt.GattAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Programs one light with a TI OAD image over BleService. prepare writes the image header to
 * Image Identify: bytes 4..11 of the image (version, length, user id), as a CC2541 target expects.
 * startProgramming then writes the image in 16-byte blocks to Image Block, each as a 2-byte
 * little-endian block index followed by the 16 bytes (the last one padded with 0xFF), the next
 * block intervalMs after the previous write ended. Call from the main thread.
 */
public class OADProxy {
    private static final String TAG = "OADProxy";
    private static final int BLOCK_SIZE = 16;

    private final BleService mService;
    private final OADListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.idle;
    private String mMac;
    private byte[] mImage;
    private int mBlock;
    private long mInterval;
    private long mStartTime;

    OADProxy(BleService service, OADListener listener, OADType type) {
        mService = service;
        mListener = listener;
        mService.addBleCallBack(mCallBack);
    }

    public State getState() {
        return mState;
    }

    /** Reads the image file and writes its header to the light; onPrepared follows. */
    public void prepare(String mac, String filePath, boolean unused) {
        byte[] image = readFile(filePath);
        if (image == null || image.length < 12) {
            Log.e(TAG, "prepare() - no image in " + filePath);
            return;
        }
        mMac = mac;
        mImage = image;
        if (mService.write(mac, GattAttributes.TI_OAD_Service, GattAttributes.TI_OAD_Image_Identify, Arrays.copyOfRange(image, 4, 12))) {
            mState = State.preparing;
        }
    }

    public void startProgramming(long intervalMs) {
        if (mState != State.preparing || mImage == null) {
            return;
        }
        mState = State.programming;
        mInterval = intervalMs;
        mBlock = 0;
        mStartTime = SystemClock.elapsedRealtime();
        writeBlock();
    }

    /** Stops any programming and forgets the image; the proxy is idle again. */
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mService.removeBleCallBack(mCallBack);
        mState = State.idle;
        mImage = null;
    }

    private int sent() {
        return Math.min(mBlock * BLOCK_SIZE, mImage.length);
    }

    private long escaped() {
        return SystemClock.elapsedRealtime() - mStartTime;
    }

    private final Runnable mWriteBlock = new Runnable() {
        @Override
        public void run() {
            writeBlock();
        }
    };

    private void writeBlock() {
        if (mState != State.programming) {
            return;
        }
        byte[] data = new byte[2 + BLOCK_SIZE];
        data[0] = (byte) mBlock;
        data[1] = (byte) (mBlock >> 8);
        Arrays.fill(data, 2, data.length, (byte) 0xFF);
        int from = mBlock * BLOCK_SIZE;
        System.arraycopy(mImage, from, data, 2, Math.min(BLOCK_SIZE, mImage.length - from));
        if (!mService.write(mMac, GattAttributes.TI_OAD_Service, GattAttributes.TI_OAD_Image_Block, data)) {
            interrupted();
        }
    }

    private void interrupted() {
        mState = State.interrupted;
        mHandler.removeCallbacks(mWriteBlock);
        mListener.onInterrupted(mMac, sent(), mImage.length, escaped());
    }

    private final BleCallBack mCallBack = new BleCallBack() {
        @Override
        public void onCharacteristicWrite(String mac, BluetoothGattCharacteristic ch, int status) {
            if (!mac.equals(mMac)) {
                return;
            }
            if (mState == State.preparing && GattAttributes.TI_OAD_Image_Identify.equals(ch.getUuid())
                    && Arrays.equals(ch.getValue(), Arrays.copyOfRange(mImage, 4, 12))) {
                mListener.onPrepared(mac);
            } else if (mState == State.programming && GattAttributes.TI_OAD_Image_Block.equals(ch.getUuid())) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mListener.onStatusChange(mac, status);
                }
                mListener.onBlockWrite(ch.getValue());
                mBlock++;
                if (sent() >= mImage.length) {
                    mState = State.finished;
                    mListener.onFinished(mac, mImage.length, escaped());
                } else {
                    mListener.onProgressChanged(mac, sent(), mImage.length, escaped());
                    mHandler.postDelayed(mWriteBlock, mInterval);
                }
            }
        }

        @Override
        public void onDisconnected(String mac) {
            if (mac.equals(mMac) && (mState == State.preparing || mState == State.programming)) {
                interrupted();
            }
        }
    };

    private static byte[] readFile(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    return null;
                }
                n += r;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
