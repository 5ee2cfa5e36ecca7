/*
 * Main screen that shows three tab fragments and runs the connect-and-verify flow for BLE lights.
 * When a light connects, notifications are enabled and, 300 ms later, the stored password is sent.
 * A password-result notification reaches doMatch. On success the light is counted, the connection
 * is broadcast, the clock and eight timers are sent, and the firmware revision is read, which may
 * lead to an upgrade prompt. On failure mHandler opens a password dialog. The static sTtcBle, the
 * verified-device map and the count of verified devices are shared by these callbacks; mLeUtil
 * exists only once the bound service has connected.
 */
package com.telvitor.jutai_christmas.ui;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ble.ble.BleService;
import com.ble.gatt.GattAttributes;
import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.app.MyApplication;
import com.telvitor.jutai_christmas.constans.Actions;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.dialog.TipsDialog;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.fragment.FunctionFragment;
import com.telvitor.jutai_christmas.fragment.LightGroupFragment;
import com.telvitor.jutai_christmas.fragment.SettingFragment;
import com.telvitor.jutai_christmas.oad.OADUtil;
import com.telvitor.jutai_christmas.oad.UpgradeTipDialog;
import com.telvitor.jutai_christmas.ttc.LeUtil;
import com.telvitor.jutai_christmas.ttc.TtcBle;
import com.telvitor.jutai_christmas.ttc.TtcBleCallBack;
import com.telvitor.jutai_christmas.ttc.TtcDialog;
import com.telvitor.jutai_christmas.ttc.TtcReceiver;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.Udata;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.Utoast;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();
    /**
     * Static, so setOn can reach it without an activity instance; each onCreate replaces it
     * through initBle.
     */
    public static TtcBle sTtcBle;
    /**
     * Set only in onServiceConnected, and the verify-success path dereferences it, so the service
     * must be bound before any light passes its password check.
     */
    private LeUtil mLeUtil;

    //========================= 连接相关 =============================
    private Activity mContext;
    /**
     * Stays false while the dialog only reflects automatic stored-password attempts, and becomes
     * true once the user submits a password, so the wrong-password toast appears only after the
     * user's own entry.
     */
    private boolean mShowError;
    private TtcDialog mInputPasswordDialog;
    /**
     * Mac whose failed check opened the dialog; a later success from any other mac leaves the
     * dialog open.
     */
    private String mCurrentErrorDialogMac;
    private LayoutInflater mInflater;

    private static boolean sOn;
    private RadioGroup mNavigation;

    /**
     * Stores the state at once, then sends it to every connected device 100 ms later on a new
     * Timer thread; if sTtcBle is null, the state is only stored.
     */
    public static void setOn(boolean isOn) {
        MainActivity.sOn = isOn;
        if (sTtcBle != null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Reads sOn when the timer fires, not when it was scheduled, so two calls
                    // within 100 ms both send the later value.
                    sTtcBle.sendToConnectedDevices(Msg.on(sOn));
                }
            }, 100);
        }
    }

    public static boolean isOn() {
        return sOn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ulog.e(TAG, "onCreate()");
        // Window features must be requested before setContentView, or the platform rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mContext = this;
        // Must run before registerBtReceiver below, because it creates the sTtcBle instance that
        // call uses.
        initBle();
        mInflater = LayoutInflater.from(mContext);

        initView();
        // Binding completes asynchronously, and onServiceConnected later supplies the service to
        // sTtcBle and creates mLeUtil.
        bindService(new Intent(this, BleService.class), conn, Context.BIND_AUTO_CREATE);
        sTtcBle.registerBtReceiver(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(Actions.APP_LOCALE_CHANGED));
        OADUtil.getFirmwareRevisionFromServer(this);

    }

    private void initBle() {
        Log.e(TAG, "initBle");
        // Routes the link events to doConnected and doDisconnected, and routes notifications and
        // characteristic reads to the password and firmware checks.
        sTtcBle = TtcBle.newInstance(mContext, new TtcBleCallBack() {
            @Override
            protected void disconnected(String mac) {
                Ulog.e("disconnected--one--mac:" + mac);
                doDisconnected(mac);
            }

            @Override
            protected void connected(String mac) {
                Ulog.e("connected--one--mac:" + mac);
                doConnected(mac);
            }

            @Override
            protected void notify(String mac, byte[] value) {
                Ulog.e("### notify() - " + mac + " value:" + Udata.byteArray2HexStringWithSeparator(value, " "));
                // A notification of at least 4 bytes whose bytes 1 and 2 are 0x04 and 0x01 is taken
                // as the password check result, and byte 3 equal to 0x01 means a match.
                if (value.length >= 4 && value[1] == 0x04 && value[2] == 0x01) {
                    doMatch(mac, value[3] == 0x01);
                }
                // The base callback still gets every notification, whether or not it was a
                // password result.
                super.notify(mac, value);
            }

            @Override
            public void onCharacteristicRead(String mac, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(mac, characteristic, status);
                String uuid = characteristic.getUuid().toString();
                // Only the firmware revision characteristic is handled; the value bytes are
                // decoded with the platform default charset.
                if (GattAttributes.Firmware_Revision.toString().equals(uuid)) {
                    String version = new String(characteristic.getValue());
                    Ulog.i(TAG, mac + " Firmware Revision: " + version);
                    if (OADUtil.isUpgrade(mContext, version)) {
                        // The upgrade prompt is posted through mHandler so the dialog is shown
                        // from the handler's thread and not from the BLE callback.
                        Message msg = new Message();
                        msg.what = MSG_FW_UPGRADE;
                        msg.obj = mac;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Undoes, in turn, the service binding and the two receiver registrations made in
        // onCreate.
        super.onDestroy();
        unbindService(conn);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        sTtcBle.unregisterBtReceiver(this);
    }

    /**
     * 校验结果
     *
     * @param mac
     * @param match
     */
    protected void doMatch(String mac, boolean match) {
        // Success is handled directly, but failure goes through mHandler because the failure path
        // builds and shows a dialog.
        if (match) {
            Ulog.i("### Verify Success");
            doResultWithVerifySuccessful(mac);
            if (mInputPasswordDialog != null) {
                // Only the dialog opened for this same mac is dismissed; one open for another
                // light stays up.
                if (mInputPasswordDialog.isShowing() && mac.equals(mCurrentErrorDialogMac)) {
                    mInputPasswordDialog.dismiss();
                }
            }
        } else {
            Ulog.e("### Verify failed");
            Message msg = Message.obtain();
            msg.what = VERIFY_FAILED;
            msg.obj = mac;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 设备断开连接
     *
     * @param mac
     */
    protected void doDisconnected(String mac) {
        // Only a light recorded as verified lowers the count, so the counter tracks verified
        // lights: with two verified, one disconnect leaves 1, and a light that never verified
        // leaves it unchanged.
        Boolean verified = mRealStateMap.get(mac);
        if (verified != null && verified == true) {
            mRealConnectedCount--;
            mRealStateMap.remove(mac);
        }
        // The disconnect broadcast is sent for every light, verified or not.
        TtcReceiver.send(mContext, Actions.ACTION_DISCONNECTED, Actions.EXTRA_DISCONNECTED, mac);
    }

    /**
     * 设备连接成功，输入密码
     *
     * @param mac
     */
    protected void doConnected(final String mac) {
        // Notifications are enabled first so the password-result notification can reach notify();
        // the 300 ms delay spaces the password write after it.
        sTtcBle.enableNotification(mac);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Light light = LightDB.query(mContext, mac);
                // A light with no stored record gets no password here and no dialog, so it stays
                // unverified.
                if (light != null) {
                    String password = light.getPassword();
                    Ulog.i("password:" + password);
                    sTtcBle.send(mac, Msg.password_input(password));
                }
            }
        }, 300);
    }

    //========================= 统一处理连接结果 =============================
    // 连接成功的设备数量
    private int mRealConnectedCount;

    /**
     * 校验成功后，再发送设置命令
     *
     * @param mac
     */
    private synchronized void doResultWithVerifySuccessful(String mac) {
        // Synchronized because the count, the map and the first-device record are updated together
        // for each verified light.
        TtcReceiver.send(mContext, Actions.ACTION_CONNECTED, Actions.EXTRA_CONNECTED, mac);
        mRealConnectedCount++;
        mRealStateMap.put(mac, true);
        // The light whose verification moves the count from 0 to 1 is stored as the first device;
        // if every light disconnects, the next light to verify becomes the first device again.
        if (mRealConnectedCount == 1) {
            //保存第一个连接成功的设备的mac
            mLeUtil.updateFirstConnectedDevice(mContext, mac);
        } else {
            Log.e(TAG, "doResultWithVerifySuccessful() - mRealConnectedCount=" + mRealConnectedCount);
        }
        // The clock is sent after 300 ms, while the timer task below waits 400 ms first, so the
        // clock normally goes out before the timers.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sTtcBle.send(mac, Msg.rtc());
                Ulog.i(TAG, "--------------》同步时间完成");
            }
        }, 300);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Light light = LightDB.query(mContext, mac);
                    if (light == null) return null;
                    Thread.sleep(400);
                    String firstDeviceMac = mLeUtil.getFirstConnectedDevice(mContext);
                    Ulog.i(TAG, "开始同步闹钟--------------》 firstDevice=" + firstDeviceMac);
                    // A light other than the first device takes the first device's eight timers
                    // and its hide/show flag and stores them, so all lights share one schedule;
                    // the first device keeps its own timers.
                    if (firstDeviceMac != null && !mac.equals(firstDeviceMac)) {
                        Light first = LightDB.query(mContext, firstDeviceMac);
                        // A first device that is no longer stored leaves this light's own timers.
                        if (first == null) first = light;
                        Log.e(TAG, "第一个连接成功的灯：" + first.getCustomName() + ", " + first.getMac());

                        light.setTimer1(first.getTimer1());
                        light.setTimer2(first.getTimer2());
                        light.setTimer3(first.getTimer3());
                        light.setTimer4(first.getTimer4());
                        light.setTimer5(first.getTimer5());
                        light.setTimer6(first.getTimer6());
                        light.setTimer7(first.getTimer7());
                        light.setTimer8(first.getTimer8());
                        light.setTimerHideOrShow(first.getTimerHideOrShow());

                        LightDB.update(mContext, light);
                    }
                    //同步闹钟
                    com.telvitor.jutai_christmas.entity.Timer[] timers = new com.telvitor.jutai_christmas.entity.Timer[8];
                    timers[0] = light.getTimer1();
                    timers[1] = light.getTimer2();
                    timers[2] = light.getTimer3();
                    timers[3] = light.getTimer4();
                    timers[4] = light.getTimer5();
                    timers[5] = light.getTimer6();
                    timers[6] = light.getTimer7();
                    timers[7] = light.getTimer8();

                    String deviceType = SharePreferencesUtil.getConnectDeviceType(MainActivity.this);

                    for (int i = 0; i < timers.length; i++) {
                        sTtcBle.send(light.getMac(), Msg.timer(i, timers[i], SharePreferencesUtil.getValue(MainActivity.this, Constants.BRIGHTNESS, 100), deviceType));
                        Thread.sleep(50);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread after the timers; the revision arrives later in
                // onCharacteristicRead.
                sTtcBle.readFirmwareRevision(mac);
            }
        }.execute();
    }

    /**
     * If a dialog is already showing, only the toast is shown, and only once the user has
     * submitted a password; otherwise a fresh dialog is built for this mac.
     */
    protected void doResultWithVerifyFailed(String mac) {
        if (mInputPasswordDialog != null && mInputPasswordDialog.isShowing()) {
            if (mShowError) {
                Utoast.show(mContext, R.string.wrong_password);
            }
            return;
        }
        mShowError = false;
        mCurrentErrorDialogMac = mac;
        mInputPasswordDialog = TtcDialog.newInstance(mContext, R.layout.dialog_input_password, R.style.dialog_input_password)
                .setDimAmount(0.3f).setCancelable(false);

        TextView tvOk = (TextView) mInputPasswordDialog.getView(R.id.tv_dialog_scan_input_password_ok);
        EditText et = (EditText) mInputPasswordDialog.getView(R.id.et_scan_input_password);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only at exactly 6 characters; for example, 5 or 7 characters leave
                // it disabled and dimmed at 0.4 alpha.
                if (s.length() == 6) {
                    tvOk.setEnabled(true);
                    tvOk.setAlpha(1f);
                } else {
                    tvOk.setEnabled(false);
                    tvOk.setAlpha(0.4f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The field starts empty, so OK starts disabled to match the watcher's rule.
        tvOk.setEnabled(false);
        tvOk.setAlpha(0.4f);
        mInputPasswordDialog.putClickListenerToViewArray(new TtcDialog.DialogClickListener() {
            @Override
            public void click(View v) {
                switch (v.getId()) {
                    case R.id.tv_dialog_scan_input_password_cancel:
                        // Cancel tells listeners this light was abandoned and closes the dialog;
                        // the light stays connected but unverified.
                        TtcReceiver.send(mContext, Actions.ACTION_CANCELED, Actions.EXTRA_CANCELED, mac);
                        mInputPasswordDialog.dismiss();
                        break;
                    case R.id.tv_dialog_scan_input_password_ok:
                        // The entered password is sent and stored before the result is known, so a
                        // wrong entry replaces the stored one. The dialog stays open until doMatch
                        // dismisses it on success.
                        String password = et.getText().toString();
                        sTtcBle.send(mac, Msg.password_input(password));
                        LightDB.updatePassword(mContext, mac, password);
                        mShowError = true;
                        break;
                }
            }
        }, false, new int[]{
                R.id.tv_dialog_scan_input_password_cancel,
                R.id.tv_dialog_scan_input_password_ok});
        // The text is cleared before showing, which also resets OK to disabled through the
        // watcher.
        if (!mInputPasswordDialog.isShowing()) {
            et.setText(null);
            mInputPasswordDialog.show();
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only logs; super is not called, so nothing is written into outState here.
        Log.e(TAG, "### onSaveInstanceState()");
    }


    private static final int VERIFY_FAILED = 101;
    private static final int MSG_FW_UPGRADE = 102;

    /**
     * Moves the failed-verify dialog and the upgrade prompt onto the handler's thread; calling
     * super afterwards still lets normal message handling and posted Runnables run.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case VERIFY_FAILED:
                    String mac = (String) msg.obj;
                    doResultWithVerifyFailed(mac);
                    break;

                case MSG_FW_UPGRADE:
                    UpgradeTipDialog.show(mContext, (String) msg.obj);
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

    /**
     * Macs that passed the password check; doDisconnected uses it to decide whether to lower
     * mRealConnectedCount.
     */
    private final Map<String, Boolean> mRealStateMap = new HashMap<>();

    private long exitTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            long now = System.currentTimeMillis();
            // Two back presses within 2000 ms close the whole app. For example, a press at 0 ms
            // shows the toast, a press at 1500 ms exits, and a press at 2500 ms would only show
            // the toast again.
            if (now - exitTime > 2000) {
                Utoast.show(mContext, R.string.press_again_to_exit);
                exitTime = now;
            } else {
                MyApplication.finishAll();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Created once per activity; indices 0 to 2 match mRadioButtonId and the tab order used by
     * selectFragment.
     */
    private Fragment[] mFragments = new Fragment[]{
            new LightGroupFragment(),
            new FunctionFragment(),
            new SettingFragment()
    };

    private void initView() {
        // 默认显示主界面
        selectFragment(0);

        mNavigation = findViewById(R.id.main_radio_group);
        mNavigation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.main_radio_lightgroup:
                        selectFragment(0);
                        mSelectPosition = 0;
                        break;
                    case R.id.main_radio_function:
                        if (SharePreferencesUtil.isHasDeviceChecked(MainActivity.this)) {
                            //两种设备不能同时选中
                            if (SharePreferencesUtil.isTwoTypeDeviceChoose(MainActivity.this)) {
                                new TipsDialog(MainActivity.this, R.string.dialog_can_not_choose_two_type_device, false).show();
                                // Re-checking the previous button fires this listener again with
                                // that button's id, and selectFragment then returns early because
                                // that tab is already current.
                                mNavigation.check(mRadioButtonId[mSelectPosition]);
                            } else {
                                selectFragment(1);
                                mSelectPosition = 1;
                            }
                        } else {
                            new TipsDialog(MainActivity.this, R.string.dialog_connect_device_first, false).show();
                            mNavigation.check(mRadioButtonId[mSelectPosition]);
                        }
                        break;
                    case R.id.main_radio_settings:
                        selectFragment(2);
                        mSelectPosition = 2;
                        break;
                }
            }
        });
    }

    private int[] mRadioButtonId = {R.id.main_radio_lightgroup, R.id.main_radio_function, R.id.main_radio_settings};

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Actions.APP_LOCALE_CHANGED.equals(action)) {
                changeLocale();
            }
        }
    };

    /**
     * Assumes the radio group's first three children are RadioButtons in tab order, and resets
     * their labels from the new locale.
     */
    private void changeLocale() {
        String text = MyApplication.getString(this, R.string.main_tab_group);
        RadioButton button = (RadioButton) mNavigation.getChildAt(0);
        button.setText(text);

        text = MyApplication.getString(this, R.string.main_tab_function);
        button = (RadioButton) mNavigation.getChildAt(1);
        button.setText(text);

        text = MyApplication.getString(this, R.string.main_tab_setting);
        button = (RadioButton) mNavigation.getChildAt(2);
        button.setText(text);
    }

    private int mSelectPosition = 0;

    /**
     * Tabs are hidden and shown rather than replaced, so each fragment keeps its views; mCurTabIdx
     * of -1 means nothing is shown yet, so the first call for 0 only adds fragment 0.
     */
    private void selectFragment(int position) {
        if (position == mCurTabIdx)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mCurTabIdx != -1) {
            ft.hide(mFragments[mCurTabIdx]);
        }
        if (mFragments[position].isAdded()) {
            ft.show(mFragments[position])
                    .commit();
        } else {
            ft.add(R.id.content, mFragments[position]).commit();
        }
        mCurTabIdx = position;
    }

    private int mCurTabIdx = -1;

    /**
     * Inflates one view per tab from its own layout, in the same order as mFragments, with no
     * parent.
     */
    private View[] getTabItemView() {
        View[] tabItems = new View[3];
        tabItems[0] = mInflater.inflate(R.layout.item_main_tab_group, null);
        tabItems[1] = mInflater.inflate(R.layout.item_main_tab_function, null);
        tabItems[2] = mInflater.inflate(R.layout.item_main_tab_setting, null);
        return tabItems;
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Ulog.i("onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Ulog.i("onServiceConnected()");
            // The binder is handed to sTtcBle first, because LeUtil is built from the service that
            // sTtcBle then returns.
            sTtcBle.setBleService(service);
            mLeUtil = new LeUtil(sTtcBle.getBleService());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded as the Bluetooth-enable result, whatever the request
        // code.
        sTtcBle.requestEnableBluetoothResult(resultCode, true, false);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
