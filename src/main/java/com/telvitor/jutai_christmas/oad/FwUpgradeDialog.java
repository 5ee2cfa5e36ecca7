/*
 * Drives an over-the-air firmware write to one BLE light from a full-screen bottom dialog.
 * Construction registers a GATT callback and an OAD proxy and reads the two stored image paths.
 * onCreate then starts a timer task that writes 0x00 and then 0x01 to the image-identify
 * characteristic. The light's notification tells which image it holds, so the callback prepares
 * the other file; onPrepared starts programming, and the progress callbacks pass a percentage to
 * the UI through the handler. dismiss undoes the registrations and clears the static showing flag.
 */
package com.telvitor.jutai_christmas.oad;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ble.api.DataUtil;
import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADManager;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.ble.ble.oad.State;
import com.ble.ble.util.GattUtil;
import com.ble.gatt.GattAttributes;
import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.util.DimensUtil;
import com.telvitor.jutai_christmas.util.Ulog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

class FwUpgradeDialog extends Dialog implements OADListener {
	private static final String TAG = "FwUpgradeDialog";
	
	private static final String OAD_FILE_A = "firmware/ImageA_JT_02_20180704_V1.1.1.bin";
	private static final String OAD_FILE_B = "firmware/ImageB_JT_02_20180704_V1.1.1.bin";
	
	private static final int MSG_OAD_PREPARED = 1;
	private static final int MSG_OAD_PROGRESS_CHANGED = 2;
	private static final int MSG_OAD_INTERRUPTED = 3;
	private static final int MSG_OAD_COMPLETE = 4;
	
	/**
	 * Shared with UpgradeTipDialog: it is true from onCreate until dismiss, so no second upgrade
	 * prompt opens meanwhile.
	 */
	static boolean showing = false;
	private final String mMac;
	
	private OADProxy mOADProxy;
	private BleService mBleService;
	private final Handler mHandler;
	private final String[] mFilePathArr;
	
	private TextView mTvProgress;
	private ProgressBar mProgressBar;
	/**
	 * Written by the OAD callbacks as current*100/total and read by MyHandler when it redraws.
	 */
	private int mProgress;
	private Timer mTimer;
	
	FwUpgradeDialog(final Context context, final String mac) {
		super(context);
		
		mMac = mac;
		mHandler = new MyHandler(FwUpgradeDialog.this);
		
		mBleService = MainActivity.sTtcBle.getBleService();
		mBleService.addBleCallBack(mBleCallBack);
		mOADProxy = OADManager.getOADProxy(mBleService, FwUpgradeDialog.this, OADType.cc2541_oad);
		// Stored as "pathA#pathB" by OADUtil's download thread, so index 0 is the A image and
		// index 1 is the B image.
		mFilePathArr = OADUtil.getOADFilepath(context).split("#");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.dialog_oad);
		// The back key and outside taps cannot close it; only the cancel text view calls dismiss.
		setCancelable(false);
		initView();

		mTimer = new Timer();
		// The first run comes after 200 ms and later runs every 200 ms; the task cancels itself on
		// its third run.
		mTimer.schedule(new GetTargetImgTypeTask(), 200, 200);

		showing = true;
	}
	
	private void initView() {
		Window window = getWindow();
		window.setWindowAnimations(R.style.anim_bottom);
		
		int white = Color.parseColor("#FFfefefe");
		window.setBackgroundDrawable(new ColorDrawable(white));
		window.setDimAmount(0.0f);			// 背景不变暗
		window.setGravity(Gravity.BOTTOM);
		
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = DimensUtil.getScreenWidth(this.getContext());
		layoutParams.height = DimensUtil.getScreenHeight(this.getContext());
		
		mTvProgress = findViewById(R.id.percent_progress);
		mProgressBar = findViewById(R.id.progress);
		findViewById(R.id.tv_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Undoes the constructor's registrations and stops the identify timer in case dismiss
		// comes before the task has cancelled itself.
		mOADProxy.release();
		mBleService.removeBleCallBack(mBleCallBack);
		mTimer.cancel();
		
		showing = false;
	}
	
	@Override
	public void onPrepared(final String mac) {
		// Programming starts only once the proxy reports the image prepared for this light's
		// address; events for other addresses are ignored here and in the other callbacks.
		if (mMac.equals(mac)) {
			Ulog.i(TAG, "onPrepared() - " + mac);
			mOADProxy.startProgramming(20);
			mHandler.sendEmptyMessage(MSG_OAD_PREPARED);
		}
	}
	
	@Override
	public void onBlockWrite(byte[] data) {
	}
	
	@Override
	public void onProgressChanged(final String mac, int current, int total, long escapedTime) {
		if (mMac.equals(mac)) {
			// Integer percentage, e.g. block 512 of 2048 gives 51200 / 2048 = 25.
			mProgress = current * 100 / total;
			mHandler.sendEmptyMessage(MSG_OAD_PROGRESS_CHANGED);
		}
	}
	
	@Override
	public void onInterrupted(final String mac, int index, int totalSize, long escapedTime) {
		if (mMac.equals(mac)) {
			Ulog.e(TAG, "onInterrupted() - " + mac);
			mProgress = index * 100 / totalSize;
			mHandler.sendEmptyMessage(MSG_OAD_INTERRUPTED);
		}
	}
	
	@Override
	public void onStatusChange(String mac, int status) {
	}
	
	@Override
	public void onFinished(final String mac, int fileLength, long escapedTime) {
		if (mMac.equals(mac)) {
			Ulog.i(TAG, "onFinished() - " + mac);
			mProgress = 100;
			mHandler.sendEmptyMessage(MSG_OAD_COMPLETE);
		}
	}
	
	/**
	 * The Handler uses the looper of the thread that built the dialog. The weak reference lets the
	 * dialog be collected while messages are pending, and such messages are then dropped. The
	 * interrupted, progress and complete messages all just redraw mProgress.
	 */
	private static class MyHandler extends Handler {
		final WeakReference<FwUpgradeDialog> dialogWeakReference;
		
		MyHandler(FwUpgradeDialog dialog) {
			dialogWeakReference = new WeakReference<>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			FwUpgradeDialog dialog = dialogWeakReference.get();
			if (dialog == null) {
				return;
			}
			switch (msg.what) {
				case MSG_OAD_PREPARED:
					// nothing to do.
					break;
				case MSG_OAD_INTERRUPTED:
				case MSG_OAD_PROGRESS_CHANGED:
				case MSG_OAD_COMPLETE:
					dialog.mTvProgress.setText(dialog.mProgress + "%");
					dialog.mProgressBar.setProgress(dialog.mProgress);
					break;
			}
		}
	}
	
	private final BleCallBack mBleCallBack = new BleCallBack() {
		@Override
		public void onCharacteristicChanged(final String mac, BluetoothGattCharacteristic characteristic) {
			if (FwUpgradeDialog.this.mMac.equals(mac)) {
				String uuid = characteristic.getUuid().toString();
				if (GattAttributes.TI_OAD_Image_Identify.toString().equals(uuid)) {
					byte[] value = characteristic.getValue();
					// Only bit 0 of the 16-bit value built from the first two notified bytes
					// matters: 1 means the light reports B, 0 means A.
					int imageTypeBit = DataUtil.buildUint16(value[1], value[0]) & 0x01;
					final Character targetImgType = (imageTypeBit == 1 ? 'B' : 'A');
					Log.e(TAG, mac + " targetImgType=" + targetImgType);
					// After 1 s this prepares the file for the other slot: a light reporting A
					// gets mFilePathArr[1], the B image. It runs only while the proxy is idle,
					// which skips the prepare if the reply to the other identify write already
					// moved the proxy out of idle.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mOADProxy.getState() == State.idle) {
								if (targetImgType == 'A') {
									mOADProxy.prepare(mac, mFilePathArr[1], false);
								} else {
									mOADProxy.prepare(mac, mFilePathArr[0], false);
								}
							}
						}
					}, 1000);
				} else if (GattAttributes.TI_OAD_Image_Block.toString().equals(uuid)) {
					Log.i(TAG, mac + " Request Block: " + DataUtil.byteArrayToHex(characteristic.getValue()));
				}
			}
		}
	};

	/**
	 * Timer task that asks the light for its image type. The constructor looks up the identify
	 * characteristic and enables notifications on it, so the replies reach mBleCallBack.
	 */
	private class GetTargetImgTypeTask extends TimerTask {
		int step = 0;
		BluetoothGatt gatt;
		BluetoothGattCharacteristic charIdentify;

		GetTargetImgTypeTask() {
			super();
			gatt = mBleService.getBluetoothGatt(mMac);
			charIdentify = GattUtil.getGattCharacteristic(gatt, GattAttributes.TI_OAD_Service, GattAttributes.TI_OAD_Image_Identify);
			if (charIdentify != null) {
				charIdentify.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			}
			mBleService.setCharacteristicNotification(gatt, charIdentify, true);
		}

		@Override
		public void run() {
			// With no connection or no identify characteristic, each run returns here without
			// writing.
			if (gatt == null || charIdentify == null) {
				return;
			}
			switch (step) {
				case 0:
					charIdentify.setValue(new byte[]{0x00});
					Log.i(TAG, "write 0: " + gatt.writeCharacteristic(charIdentify));
					break;

				case 1:
					charIdentify.setValue(new byte[]{0x01});
					Log.i(TAG, "write 1: " + gatt.writeCharacteristic(charIdentify));
					break;

				default:
					// Step 2 and later cancel the task, so it writes at most twice and then stops.
					Log.w(TAG, "$GetTargetImgInfoTask.cancel(): " + cancel());
					break;
			}
			step++;
		}
	}
}
