/*
 * Shows and edits up to eight on/off schedules for the connected lights, keeping a screen row, a
 * slide switch and a shared-preference visibility flag for each slot. onResume, and a 6-second
 * handler loop started by the picker callbacks, reload the slots from the stored record of the
 * first connected device, switch off expired one-shot entries and sync the switches. In edit mode
 * a tapped row opens a time picker chosen by the connected device type. Accepted values are
 * checked for same-minute collisions with the other shown slots, then written into the row's text
 * and tag. The rows then act as the source of truth: a slide-switch change flagged as made by the
 * user runs save(), which rebuilds every Timer from the rows, stores them for each connected light
 * and sends the clock and all eight timers over Bluetooth, while mLock keeps that background send
 * apart from the main-thread reload and delete.
 */
package com.telvitor.jutai_christmas.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.app.MyApplication;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.constans.FunMode;
import com.telvitor.jutai_christmas.constans.FunTenMode;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.dialog.ProgressTipsDialog;
import com.telvitor.jutai_christmas.dialog.TimePickerDialog;
import com.telvitor.jutai_christmas.dialog.TimePickerTenDialog;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.entity.Timer;
import com.telvitor.jutai_christmas.ttc.LeUtil;
import com.telvitor.jutai_christmas.util.Logger;
import com.telvitor.jutai_christmas.util.Parameter;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.Udata;
import com.telvitor.jutai_christmas.util.Udate;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.Utoast;
import com.telvitor.jutai_christmas.util.ViewUtil;
import com.telvitor.jutai_christmas.widget.SlideButton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 定时界面
 */
public class TimerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TimerActivity";

    /**
     * Message code the handler treats as reload the slots; only mToUpdateUIRunnable sends it.
     */
    private static final int UPDATE_TIMER = 101;
    /**
     * Milliseconds between reloads: the first comes 6000 ms after refresh(true), then one every
     * 6000 ms.
     */
    private static final int DELAY_TIME = 6000;
    /**
     * Shared-preference keys for the per-slot visibility flags, index i for slot i (0-based); 1
     * means the row is shown, 0 hidden. They mirror mLight's visibility string and are read by
     * hideOrShowTimer, addOneTimer, deleteOneTimer and getSettedTimerListsWithout.
     */
    private static final String[] EXISTSTRS = new String[]{
            "timer1Exist", "timer2Exist", "timer3Exist", "timer4Exist",
            "timer5Exist", "timer6Exist", "timer7Exist", "timer8Exist"
    };

    /**
     * Record of the first connected light, chosen in initViewWithFirstConnectedDevice; null when
     * nothing is connected or no record is stored. Picker callbacks, save() and the collision
     * check read its timers.
     */
    private Light mLight;
    /**
     * Read once in onCreate; equal to Constants.DEVICE_TYPE_EIGHT selects TimePickerDialog and
     * FunMode, any other value TimePickerTenDialog and FunTenMode.
     */
    private String mConnectDeviceType;
    private FunMode[] mFunModes = FunMode.values();
    /**
     * Per-slot views, each array indexed 0 to 7 in slot order; the texts of mTvTimes, mTvSwitches
     * and mTvModes and the tag of mTvRepeats are what save() reads back.
     */
    private TextView[] mTvModes;
    private TextView[] mTvSwitches;
    private TextView[] mTvRepeats;
    private TextView[] mTvTimes;
    private RelativeLayout[] mRlytTimers;
    private TextView[] mDelTvs;

    /**
     * Checked state per slot becomes the Timer status in save(), checked giving 1.
     */
    private final SlideButton[] mSlideBtnArr = new SlideButton[8];
    private TextView[] mTvDesc = new TextView[8];
    private CheckBox mEditCb;
    /**
     * Row containers: disabled outside edit mode, so a row opens the picker only while mEditCb is
     * checked.
     */
    private LinearLayout mLlytTime1, mLlytTime2, mLlytTime3, mLlytTime4;
    private LinearLayout mLlytTime5, mLlytTime6, mLlytTime7, mLlytTime8;

    Activity mContext = this;
    private FunTenMode[] mFunTenModes = FunTenMode.values();

    private void initAmPmStrings() {
        try {
            Class<?> c = Class.forName("android.widget.TimePickerSpinnerDelegate");
            Method m = c.getDeclaredMethod("getAmPmStrings", Context.class);
            amPmStr = (String[]) m.invoke(null, this);
            for (int i = 0; i < amPmStr.length; i++) {
                Log.e(TAG, "amPmStr[" + i + "]=" + amPmStr[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 灯设置时间相关数据
     */
    private static final int REPEAT_COUNT = 7;

    /**
     * Only binds views and reads the device type; slot data is first loaded in onResume, which
     * follows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer3);

        mConnectDeviceType = SharePreferencesUtil.getConnectDeviceType(TimerActivity.this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen; if edit mode was left on, delete buttons and row
        // clicks are applied again.
        initViewWithFirstConnectedDevice();
        if (mEditCb.isChecked()) {
            changeTimerEditable();
        }
    }

    /**
     * 更新页面指示线程的开关
     */
    private void refresh(boolean start) {
        // Removing first keeps at most one pending runnable, so repeated refresh(true) calls
        // restart the 6-second wait instead of starting a second loop.
        if (start) {
            Ulog.e(TAG, "启动刷新");
            mHandler.removeCallbacks(mToUpdateUIRunnable);
            mHandler.postDelayed(mToUpdateUIRunnable, DELAY_TIME);
        } else {
            Ulog.e(TAG, "停止刷新。。。");
            // Removes only the pending runnable; an UPDATE_TIMER message already in the queue
            // still runs.
            mHandler.removeCallbacks(mToUpdateUIRunnable);
        }
    }

    /**
     * Created on the main thread, so reloads run there; taking mLock makes a reload wait while
     * save() is sending in the background, so rows are not redrawn from the stored record
     * mid-send.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_TIMER) {
                synchronized (mLock) {
                    Ulog.i("TimerActivity$mHandler.handleMessage() - 更新界面");
                    initViewWithFirstConnectedDevice();
                }
            }
        }
    };
    /**
     * 刷新数据
     */
    private Runnable mToUpdateUIRunnable = new Runnable() {
        // Sends the reload message, then reschedules itself, so reloads repeat every DELAY_TIME
        // until refresh(false) removes it.
        public void run() {
            mHandler.sendEmptyMessage(UPDATE_TIMER);
            mHandler.postDelayed(mToUpdateUIRunnable, DELAY_TIME);
        }
    };

    /**
     * 同步锁
     */
    private final Object mLock = new Object();

    /**
     * 初始化第一个连接的设置
     */
    private void initViewWithFirstConnectedDevice() {
        // mLight becomes the record for the address from LeUtil.getFirstConnectedDevice if one is
        // stored, otherwise the record for the first entry of the connected list; it stays null
        // with no device or no stored record.
        List<BluetoothDevice> bluetoothDevices = MainActivity.sTtcBle.getConnectedDevices();
        int size = bluetoothDevices.size();
        if (size == 0) {
            mLight = null;
        } else {
            LeUtil leUtil = new LeUtil(MainActivity.sTtcBle.getBleService());
            String address = leUtil.getFirstConnectedDevice(this);
            Ulog.e("========address======   " + address);
            if (address != null) {
                Light light = LightDB.query(mContext, address);
                if (light != null) {
                    mLight = light;
                    Ulog.e("======= light  -- " + mLight.toString() + " =========");
                } else {
                    mLight = LightDB.query(mContext, bluetoothDevices.get(0).getAddress());
                }
            } else {
                mLight = LightDB.query(mContext, bluetoothDevices.get(0).getAddress());
                if (mLight != null) {
                    Ulog.e("======= mLight  -- " + mLight.toString() + " =========");
                }
            }
        }

        if (mLight != null) {
            Log.e(TAG, "第一个连接的设备：" + mLight.getMac() + ", " + mLight.getCustomName());
            // Each character of the visibility string sets one slot's flag: '1' shows it, anything
            // else hides it. Slots past the string's length keep their previous flag, and a string
            // longer than eight characters would run past EXISTSTRS.
            char[] timerExists = mLight.getTimerHideOrShow().toCharArray();
            for (int i = 0; i < timerExists.length; i++) {
                int shown = timerExists[i] == '1' ? 1 : 0;
                Parameter.savaToSharedInt(mContext, EXISTSTRS[i], shown);
            }
            Timer[] timers = {mLight.getTimer1(), mLight.getTimer2(),
                    mLight.getTimer3(), mLight.getTimer4(),
                    mLight.getTimer5(), mLight.getTimer6(),
                    mLight.getTimer7(), mLight.getTimer8()
            };

            // Only enabled one-shot entries (repeat 0 or 0x80) can expire. When both Timer expiry
            // checks pass, the entry's status becomes 0 and mLight's eight timers are copied into
            // the stored record of every connected light.
            for (int i = 0; i < timers.length; i++) {
                Timer timer = timers[i];
                if (timer.getStatus() == 1 && (timer.getRepeat() == 0 || timer.getRepeat() == 0x80)) {//一次性的才有过期
                    if (Timer.expiredTime(Timer.getTimeStrByTimer(timer)) && Timer.expiredDate(timer.getDate())) {
                        Logger.e(TAG, "expired1 " + i + "--> date = " + timer.getDateString());
                        Ulog.i(TAG, "时间已过");
                        timer.setStatus(0);
                        for (BluetoothDevice d : bluetoothDevices) {
                            Light light = LightDB.query(mContext, d.getAddress());
                            //--------------------灯的开关闹钟状态要同步-----------------
                            if (light != null) {
                                light.setTimer1(mLight.getTimer1());
                                light.setTimer2(mLight.getTimer2());
                                light.setTimer3(mLight.getTimer3());
                                light.setTimer4(mLight.getTimer4());
                                light.setTimer5(mLight.getTimer5());
                                light.setTimer6(mLight.getTimer6());
                                light.setTimer7(mLight.getTimer7());
                                light.setTimer8(mLight.getTimer8());
                                Logger.e(TAG, "initViewWithFirstConnectedDevice --> ");
                                LightDB.update(mContext, light);
                            }
                        }
                    }
                }
            }
//           -----------开关状态设置成与muc一致-------------
            for (int i = 0; i < timers.length; i++) {
                if (timers[i].getStatus() == 1) {
                    if (!mSlideBtnArr[i].isChecked()) {
                        mSlideBtnArr[i].setChecked(true, false);
                    }
                } else {
                    if (mSlideBtnArr[i].isChecked()) {
                        mSlideBtnArr[i].setChecked(false, false);
                    }
                }
            }

            // updateTimerUI takes 1-based rows; a timer mode of 0 is drawn as on.
            for (int i = 1; i <= 8; i++) {
                Ulog.i("====timers[i-1].getMode()====  " + timers[i - 1].getMode());
                updateTimerUI(i, timers[i - 1].getTimerMode() == 0, timers[i - 1].getHour(), timers[i - 1].getMinute(), timers[i - 1].getRepeat(), timers[i - 1].getMode());
            }
        } else {
            // Without a light every flag is cleared, so hideOrShowTimer hides all eight rows;
            // their text stays as last drawn.
            for (int i = 0; i < 8; i++) {
                Parameter.savaToSharedInt(mContext, EXISTSTRS[i], 0);
            }
        }

        hideOrShowTimer();
    }


    /**
     * A flag never written defaults to 0, so that slot's row is hidden.
     */
    private void hideOrShowTimer() {
        int[] timerExists = new int[8];
        for (int i = 0; i < timerExists.length; i++) {
            timerExists[i] = Parameter.getToShareInt(mContext, EXISTSTRS[i], 0);
        }

        for (int i = 0; i < timerExists.length; i++) {
            if (timerExists[i] == 0) {
                mRlytTimers[i].setVisibility(View.GONE);
            } else {
                mRlytTimers[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 点击是否有效
     */
    public void enableViewClick(View view, boolean enableOrDisable) {
        // Disabling applies no effect; only enabling adds the alpha press effect from ViewUtil.
        view.setEnabled(enableOrDisable);
        if (enableOrDisable) {
            ViewUtil.clickEffectWithBgByAlpha(this, view);
        }
    }

    public void enableViewClick(boolean enable, View... views) {
        for (View view : views) {
            enableViewClick(view, enable);
        }
    }

    /**
     * Index 0 is the AM marker and 1 the PM marker. updateTimerUI writes amPmStr[hour / 12] into
     * the row and getTimer searches the text for these same strings, so both must see the same
     * values.
     */
    private String[] amPmStr = {"AM", "PM"};

    private void initView() {
        // Description views and slide buttons are found by building names such as
        // timer_description1 and sbtn_timer_1 at run time, so each of the eight names must exist
        // in the layout.
        for (int i = 0; i < mTvDesc.length; i++) {
            int id = getResources().getIdentifier("timer_description" + (i + 1), "id", getPackageName());
            mTvDesc[i] = findViewById(id);
        }

        mTvModes = new TextView[]{
                findViewById(R.id.timer_mode1_tv),
                findViewById(R.id.timer_mode2_tv),
                findViewById(R.id.timer_mode3_tv),
                findViewById(R.id.timer_mode4_tv),
                findViewById(R.id.timer_mode5_tv),
                findViewById(R.id.timer_mode6_tv),
                findViewById(R.id.timer_mode7_tv),
                findViewById(R.id.timer_mode8_tv)};

        mTvSwitches = new TextView[]{
                findViewById(R.id.timer_switch1_tv),
                findViewById(R.id.timer_switch2_tv),
                findViewById(R.id.timer_switch3_tv),
                findViewById(R.id.timer_switch4_tv),
                findViewById(R.id.timer_switch5_tv),
                findViewById(R.id.timer_switch6_tv),
                findViewById(R.id.timer_switch7_tv),
                findViewById(R.id.timer_switch8_tv)};

        mTvRepeats = new TextView[]{
                findViewById(R.id.timer_repeat1_tv),
                findViewById(R.id.timer_repeat2_tv),
                findViewById(R.id.timer_repeat3_tv),
                findViewById(R.id.timer_repeat4_tv),
                findViewById(R.id.timer_repeat5_tv),
                findViewById(R.id.timer_repeat6_tv),
                findViewById(R.id.timer_repeat7_tv),
                findViewById(R.id.timer_repeat8_tv)};

        mTvTimes = new TextView[]{
                findViewById(R.id.timer_time1_tv),
                findViewById(R.id.timer_time2_tv),
                findViewById(R.id.timer_time3_tv),
                findViewById(R.id.timer_time4_tv),
                findViewById(R.id.timer_time5_tv),
                findViewById(R.id.timer_time6_tv),
                findViewById(R.id.timer_time7_tv),
                findViewById(R.id.timer_time8_tv)};

        mRlytTimers = new RelativeLayout[]{
                findViewById(R.id.timer_timer1_rlyt),
                findViewById(R.id.timer_timer2_rlyt),
                findViewById(R.id.timer_timer3_rlyt),
                findViewById(R.id.timer_timer4_rlyt),
                findViewById(R.id.timer_timer5_rlyt),
                findViewById(R.id.timer_timer6_rlyt),
                findViewById(R.id.timer_timer7_rlyt),
                findViewById(R.id.timer_timer8_rlyt)};

        mDelTvs = new TextView[]{
                findViewById(R.id.timer_del1_tv),
                findViewById(R.id.timer_del2_tv),
                findViewById(R.id.timer_del3_tv),
                findViewById(R.id.timer_del4_tv),
                findViewById(R.id.timer_del5_tv),
                findViewById(R.id.timer_del6_tv),
                findViewById(R.id.timer_del7_tv),
                findViewById(R.id.timer_del8_tv)};

        for (int i = 0; i < mSlideBtnArr.length; i++) {
            int id = getResources().getIdentifier("sbtn_timer_" + (i + 1), "id", getPackageName());
            mSlideBtnArr[i] = findViewById(id);
        }

        mLlytTime1 = findViewById(R.id.timer_timer1_llyt);
        mLlytTime2 = findViewById(R.id.timer_timer2_llyt);
        mLlytTime3 = findViewById(R.id.timer_timer3_llyt);
        mLlytTime4 = findViewById(R.id.timer_timer4_llyt);
        mLlytTime5 = findViewById(R.id.timer_timer5_llyt);
        mLlytTime6 = findViewById(R.id.timer_timer6_llyt);
        mLlytTime7 = findViewById(R.id.timer_timer7_llyt);
        mLlytTime8 = findViewById(R.id.timer_timer8_llyt);
        // Rows start disabled; changeTimerEditable enables them only while edit mode is on.
        enableViewClick(false,
                mLlytTime1, mLlytTime2, mLlytTime3, mLlytTime4,
                mLlytTime5, mLlytTime6, mLlytTime7, mLlytTime8
        );

        mEditCb = findViewById(R.id.timer_edit_btn);
        View addTimerBtn = findViewById(R.id.timer_add_btn);
        // The edit checkbox and add button stay enabled and clickable throughout.
        enableViewClick(true, mEditCb, addTimerBtn);

        setSbtnListener();
        ViewUtil.clickEffectByAlpha(this, findViewById(R.id.tv_return));
    }

    /**
     * Each switch calls save() only for changes flagged byUser, so syncing switches during a
     * reload sends nothing.
     */
    private void setSbtnListener() {
        for (SlideButton sbtn : mSlideBtnArr) {
            sbtn.setOnCheckedChangeListener(new SlideButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChange(SlideButton slideButton, boolean isChecked, boolean byUser) {
                    Logger.e(TAG, "setSbtnListener --> " + isChecked);
                    if (byUser) {
                        save();
                    }
                }
            });
        }
    }

    private void clickTimer(int index) {
        // Stops the reload loop so a 6-second reload cannot redraw rows while the picker is open;
        // cancel and an accepted ok start it again.
        refresh(false);
        // Start values come from the row text, not from mLight; getTimer and getTimerRepeat take
        // 0-based indexes, hence index - 1, and getTimerRepeat turns a stored 0 into 0x80.
        int oldHour = getTimer(index - 1)[0];
        int oldMinute = getTimer(index - 1)[1];
        boolean isOn = mTvSwitches[index - 1].getText().toString().equals(getString(R.string.on));
        int oldRepeat = getTimerRepeat(index - 1);
        // The device type picks the picker and the mode list; both branches otherwise follow the
        // same steps.
        if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_EIGHT)) {
            TimePickerDialog.show(mContext, oldHour, oldMinute, isOn, oldRepeat, getLightMode(mTvModes[index - 1]), new TimePickerDialog.TimePickerDialogOkListener() {
                @Override
                public void cancel() {
                    refresh(true);
                }

                @Override
                public boolean ok(int hour, int minute, boolean isOn, int weekRepeat, int mode) {
                    // No light found: a toast is shown and false is returned, nothing is changed.
                    if (mLight == null) {
                        Utoast.show(mContext, R.string.no_device_connected);
                        return false;
                    }
                    Log.e(TAG, "### " + String.format("%02d:%02d", hour, minute));
                    // With hour, minute and repeat all unchanged the collision check is skipped;
                    // otherwise this slot is left out and the other shown slots must not share any
                    // minute with the new schedule.
                    boolean unchanged = hour == oldHour && oldMinute == minute && weekRepeat == oldRepeat;
                    if (!unchanged && !timerIsValid(index, hour, minute, weekRepeat)) {
                        Utoast.show(mContext, R.string.timer_add_tips_abort);
                        return false;
                    }
                    Log.e(TAG, "mode = " + mode);
                    // Writes the new values into the row; save() later reads them back from there.
                    updateTimerUI(index, isOn, hour, minute, weekRepeat, mode);

                    // True as the second argument, unlike the reload sync; the listener runs
                    // save() only for byUser changes.
                    mSlideBtnArr[index - 1].setChecked(true, true);
                    refresh(true);
                    // Leaves edit mode: the checkbox is cleared, delete buttons hidden and,
                    // through changeTimerEditable, row clicks disabled again.
                    mEditCb.setText(getString(R.string.timer_edit));
                    mEditCb.setChecked(false);

                    for (TextView tv : mDelTvs) {
                        tv.setVisibility(View.GONE);
                        enableViewClick(false, tv);
                    }
                    changeTimerEditable();

                    return true;
                }
            });

        } else {
            // Same flow with the other picker; the start mode is taken through getLightTenMode.
            TimePickerTenDialog.show(mContext, oldHour, oldMinute, isOn, oldRepeat, getLightTenMode(mTvModes[index - 1]), new TimePickerTenDialog.TimePickerDialogOkListener() {

                @Override
                public void cancel() {
                    refresh(true);
                }

                @Override
                public boolean ok(int hour, int minute, boolean isOn, int weekRepeat, int mode) {
                    if (mLight == null) {
                        Utoast.show(mContext, R.string.no_device_connected);
                        return false;
                    }
                    Log.e(TAG, "### " + String.format("%02d:%02d", hour, minute));
                    boolean unchanged = (hour == oldHour) && (oldMinute == minute) && (weekRepeat == oldRepeat);
                    if (!unchanged && !timerIsValid(index, hour, minute, weekRepeat)) {
                        Utoast.show(mContext, R.string.timer_add_tips_abort);
                        return false;
                    }
                    Log.e(TAG, "mode = " + mode);
                    updateTimerUI(index, isOn, hour, minute, weekRepeat, mode);

                    mSlideBtnArr[index - 1].setChecked(true, true);
                    refresh(true);
                    mEditCb.setText(getString(R.string.timer_edit));
                    mEditCb.setChecked(false);

                    for (TextView tv : mDelTvs) {
                        tv.setVisibility(View.GONE);
                        enableViewClick(false, tv);
                    }
                    changeTimerEditable();

                    return true;
                }
            });

        }


    }


    /**
     * slot is the 0-based index to fill. The picker opens at the current time, switched on,
     * repeating on all seven days (0x7F), with mode 1.
     */
    private void addClickTimer(int index, final int slot) {
        // The picker starts from the current clock time, not from any stored value.
        refresh(false);
        Date date = new Date();
        int hour = Udate.getHour24(date);
        int minute = Udate.getMinute(date);
        if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_EIGHT)) {
            TimePickerDialog.show(mContext, hour, minute, true, 0x7F, 1, new TimePickerDialog.TimePickerDialogOkListener() {
                @Override
                public void cancel() {
                    refresh(true);
                }

                @Override
                public boolean ok(int hour, int minute, boolean isOn, int weekRepeat, int mode) {
                    if (mLight == null) {
                        Utoast.show(mContext, R.string.no_device_connected);
                        return false;
                    }
                    // Index 0 makes getSettedTimerListsWithout leave out no slot (0 - 1 = -1), so
                    // the new schedule is checked against every shown slot; the slot being filled
                    // is still hidden and so not among them.
                    if (!timerIsValid(0, hour, minute, weekRepeat)) {
                        Utoast.show(mContext, R.string.timer_add_tips_abort);
                        return false;
                    }
                    // Shows the row and records the slot both in preferences and in mLight's
                    // visibility string, which save() copies to each connected light's record.
                    mRlytTimers[slot].setVisibility(View.VISIBLE);
                    Parameter.savaToSharedInt(mContext, EXISTSTRS[slot], 1);

                    mLight.setTimerHideOrShow(slot, 1);
                    updateTimerUI(slot + 1, isOn, hour, minute, weekRepeat, mode);
                    mSlideBtnArr[slot].setChecked(true, true);
                    refresh(true);
                    return true;
                }
            });

        } else {
            TimePickerTenDialog.show(mContext, hour, minute, true,
                    0x7F, 1
                    , new TimePickerTenDialog.TimePickerDialogOkListener() {

                        @Override
                        public void cancel() {
                            refresh(true);
                        }

                        @Override
                        public boolean ok(int hour, int minute, boolean isOn, int weekRepeat, int mode) {
                            if (mLight == null) {
                                Utoast.show(mContext, R.string.no_device_connected);
                                return false;
                            }
                            if (!timerIsValid(0, hour, minute, weekRepeat)) {
                                Utoast.show(mContext, R.string.timer_add_tips_abort);
                                return false;
                            }
                            mRlytTimers[slot].setVisibility(View.VISIBLE);
                            Parameter.savaToSharedInt(mContext, EXISTSTRS[slot], 1);

                            mLight.setTimerHideOrShow(slot, 1);
                            updateTimerUI(slot + 1, isOn, hour, minute, weekRepeat, mode);
                            mSlideBtnArr[slot].setChecked(true, true);
                            refresh(true);
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Minute-precision key used by timerIsValid, so two entries collide only on the same day, hour
     * and minute; formatted with the default locale.
     */
    public static String getDateTimeString(Date d) {
        return Udate.format(d, "yyyyMMddHHmm", Locale.getDefault());
    }

    /**
     * Reused by every timerIsValid call and cleared at its start.
     */
    final List<String> dateTimes = new ArrayList<String>();//当前闹钟 日期+时间列表
    final List<String> settedDateTimes = new ArrayList<String>();//已设闹钟 日期+时间列表
    /**
     * Set when the activity object is created, so timerIsValid takes now and the current weekday
     * from that moment, not from the time of the check.
     */
    final Date currentDate = new Date();

    /**
     * Returns true when the schedule (hour, minute, weekRepeat) shares no minute with the next
     * occurrences of the other shown slots; index is the 1-based slot to leave out. Both sides are
     * expanded to yyyyMMddHHmm strings within the coming week and compared with
     * Collections.disjoint.
     */
    private boolean timerIsValid(int index, int hour, int minute, int weekRepeat) {
        dateTimes.clear();
        settedDateTimes.clear();

        // The day-of-week field runs from Sunday as 1 to Saturday as 7, so subtracting 1 gives 0
        // for Sunday through 6 for Saturday, matching the repeat flag order.
        int weekCurrent = Udate.getField(currentDate, Calendar.DAY_OF_WEEK) - 1;
        Ulog.e("timerIsValid: currentWeek=" + weekCurrent);
        // Only hour and minute are replaced; seconds and milliseconds stay those of currentDate.
        Calendar c = Udate.calendar(currentDate);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        Date dateTime = c.getTime();
        // Example: with currentDate at 14:30:20, a 09:00 entry moves to 09:00 tomorrow, and a
        // 14:30 entry becomes 14:30:20 today, which is not later than now, so it too moves to
        // tomorrow.
        if ((weekRepeat == 0 || weekRepeat == 0x80)) {//一次性
            //日期使用过了 则所设置的日期时间是明天的
            if (dateTime.getTime() <= currentDate.getTime()) {
                c.setTimeInMillis(dateTime.getTime() + 24 * 60 * 60 * 1000);
                dateTime = c.getTime();
            }
            dateTimes.add(getDateTimeString(dateTime));
        } else {//非一次性
            boolean[] repeats = Udata.int2BooleanArray(weekRepeat, REPEAT_COUNT);
            for (int i = 0; i < REPEAT_COUNT; i++) {
                if (repeats[i]) {
                    // Days from today to weekday i: with today Wednesday (3) and i = 1 (Monday),
                    // (7 + 1 - 3) % 7 = 5; i = 3 gives 0, so today's date is used even when that
                    // time has already passed today.
                    long delaydays = 7 + i - weekCurrent;
                    delaydays = delaydays % 7;
                    long timeInMillis = dateTime.getTime() + delaydays * 24 * 60 * 60 * 1000;
                    c.setTimeInMillis(timeInMillis);
                    dateTimes.add(getDateTimeString(c.getTime()));
                }
            }
        }
        Ulog.e("\ntimerIsValid: 当前闹钟的日期时间：\n" + dateTimes);

        // The other slots come from mLight's stored timers and the preference flags, not from the
        // row texts.
        List<Timer> settedTimerList = getSettedTimerListsWithout(index);//获取除去当前正在设置的闹钟之外的已设闹钟的列表
        Ulog.e("\ntimerIsValid:获取已设闹钟列表：\n" + settedTimerList);
        for (Timer t : settedTimerList) {
            int settedHour = t.getHour();
            int settedMinute = t.getMinute();
            int settedRepeat = t.getRepeat();

            // The calendar is reset to currentDate for each stored timer, since the previous step
            // left it on another day.
            c.setTime(currentDate);
            c.set(Calendar.HOUR_OF_DAY, settedHour);
            c.set(Calendar.MINUTE, settedMinute);
            Date settedDateTime = c.getTime();
            if ((settedRepeat == 0 || settedRepeat == 0x80)) {//一次性
                //日期使用过了 则所设置的日期时间是明天的
                if (settedDateTime.getTime() <= currentDate.getTime()) {
                    c.setTimeInMillis(settedDateTime.getTime() + 24 * 60 * 60 * 1000);
                    settedDateTime = c.getTime();
                }
                settedDateTimes.add(getDateTimeString(settedDateTime));
            } else {//非一次性
                boolean[] repeats = Udata.int2BooleanArray(settedRepeat, REPEAT_COUNT);
                for (int i = 0; i < REPEAT_COUNT; i++) {
                    if (repeats[i]) {
                        long delaydays = 7 + i - weekCurrent;
                        delaydays = delaydays % 7;
                        long timeInMillis = settedDateTime.getTime() + delaydays * 24 * 60 * 60 * 1000;
                        c.setTimeInMillis(timeInMillis);
                        settedDateTimes.add(getDateTimeString(c.getTime()));
                    }
                }
            }
        }
        Ulog.e("\ntimerIsValid: 已设闹钟的日期时间：\n" + settedDateTimes);
//       返回值：
//       false:有交集；
//       true:没有交集）
        boolean valid = Collections.disjoint(dateTimes, settedDateTimes);
        Ulog.e("\ntimerIsValid: 交集(false:有交集； true:没有交集)" + valid);
        return valid;
    }

    /**
     * 编辑或删除或增加了闹钟后存储修改 发送给灯
     */
    private void save() {

        // doInBackground returns 0 on success and 1 if anything throws, including a null mLight
        // once a stored light is found; onPostExecute turns 1 into the failure toast.
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Same lock as the reload handler and deleteOneTimer, so the stored records are
                // not reloaded or changed from the main thread while this block writes and sends
                // them.
                synchronized (mLock) {
                    try {
                        // First step: copy mLight's timers and visibility string into the stored
                        // record of each connected light that has one; devices without a record
                        // are skipped. With no such records nothing is sent and 0 is returned.
                        List<BluetoothDevice> bluetoothDevices = MainActivity.sTtcBle.getConnectedDevices();
                        List<Light> lights = new ArrayList<Light>();
                        for (BluetoothDevice d : bluetoothDevices) {
                            Light light = LightDB.query(mContext, d.getAddress());
                            if (light != null) {
                                light.setTimer1(mLight.getTimer1());
                                light.setTimer2(mLight.getTimer2());
                                light.setTimer3(mLight.getTimer3());
                                light.setTimer4(mLight.getTimer4());
                                light.setTimer5(mLight.getTimer5());
                                light.setTimer6(mLight.getTimer6());
                                light.setTimer7(mLight.getTimer7());
                                light.setTimer8(mLight.getTimer8());
                                light.setTimerHideOrShow(mLight.getTimerHideOrShow());
                                Logger.e(TAG, "doInBackground1 --> ");
                                LightDB.update(mContext, light);
                                lights.add(light);
                            }
                        }
                        for (int i = 0; i < lights.size(); i++) {
                            // Reports the 0-based position of the light about to be sent and the
                            // total count.
                            publishProgress(i, lights.size());
                            Light light = lights.get(i);
                            // Second step: rebuild all eight timers from the rows, so the values
                            // on screen are the values sent; each is stamped with today's date.
                            Timer[] timers = new Timer[8];
                            for (int j = 0; j < timers.length; j++) {
                                Date date = new Date();
                                String today = Udate.format(date, "yyyyMMdd", Locale.getDefault());
                                int mode = 0;
                                if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_EIGHT)) {
                                    mode = getLightMode(mTvModes[j]);
                                } else {
                                    mode = getLightTenMode(mTvModes[j]);
                                }
                                timers[j] = new Timer(timerStatus(mSlideBtnArr[j]), timerMode(mTvSwitches[j]),
                                        getTimer(j)[0], getTimer(j)[1], getTimerRepeat(j),
                                        today, mode
                                );
                                Timer timer = timers[j];
                                // An enabled one-shot entry whose time and date both count as
                                // passed is rebuilt with tomorrow's date instead of today's.
                                if (timer.getStatus() == 1 &&
                                        (timer.getRepeat() == 0 || timer.getRepeat() == 0x80)) {
                                    if (Timer.expiredTime(Timer.getTimeStrByTimer(timer)) && Timer.expiredDate(timer.getDate())) {//时间和日期已过
                                        //则日期时间是明天的
                                        long tomorrowTime = date.getTime() + 24 * 60 * 60 * 1000;
                                        Date tomorrow = new Date(tomorrowTime);
                                        String tomorrowDate = Udate.format(tomorrow, "yyyyMMdd", Locale.getDefault());
                                        int tomorrowMode = 0;
                                        if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_EIGHT)) {
                                            tomorrowMode = getLightMode(mTvModes[j]);
                                        } else {
                                            tomorrowMode = getLightTenMode(mTvModes[j]);
                                        }
                                        timers[j] = new Timer(timerStatus(mSlideBtnArr[j]), timerMode(mTvSwitches[j]),
                                                getTimer(j)[0], getTimer(j)[1], getTimerRepeat(j),
                                                tomorrowDate, tomorrowMode);
                                        Ulog.i(TAG, "日子加1咯咯咯：" + timers[j]);
                                    }
                                }
                            }
                            // The same rebuilt timers go into this light's record and into mLight,
                            // so the next reload shows them.
                            light.setTimer1(timers[0]);
                            light.setTimer2(timers[1]);
                            light.setTimer3(timers[2]);
                            light.setTimer4(timers[3]);
                            light.setTimer5(timers[4]);
                            light.setTimer6(timers[5]);
                            light.setTimer7(timers[6]);
                            light.setTimer8(timers[7]);

                            // ------本地保存
                            mLight.setTimer1(timers[0]);
                            mLight.setTimer2(timers[1]);
                            mLight.setTimer3(timers[2]);
                            mLight.setTimer4(timers[3]);
                            mLight.setTimer5(timers[4]);
                            mLight.setTimer6(timers[5]);
                            mLight.setTimer7(timers[6]);
                            mLight.setTimer8(timers[7]);

                            /*灯 同步时间*/
                            MainActivity.sTtcBle.send(light.getMac(), Msg.rtc());

                            Logger.e(TAG, "doInBackground2 --> ");
                            // After the clock message, each of the eight timers goes out as its
                            // own message, each preceded by a 30 ms pause; brightness comes from
                            // preferences with 100 as default.
                            for (int j = 0; j < timers.length; j++) {
                                Thread.sleep(30);
                                MainActivity.sTtcBle.send(light.getMac(), Msg.timer(j, timers[j],
                                        SharePreferencesUtil.getValue(TimerActivity.this, Constants.BRIGHTNESS, 100), mConnectDeviceType));
                            }
                            // Stored again so the record holds the rebuilt timers that were just
                            // sent.
                            LightDB.update(mContext, light);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 1;
                    }
                }
                return 0;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // values[0] is the 0-based light being sent, so two lights show Sending 0/2 and
                // then Sending 1/2.
                ProgressTipsDialog.changeTips("Sending " + values[0] + "/" + values[1]);
            }

            @Override
            protected void onPostExecute(Integer result) {
                switch (result) {
                    case 2:
                        Utoast.show(mContext, R.string.no_device_connected);
                        break;
                    case 1:
                        Utoast.show(mContext, R.string.operate_failed);
                        break;
                }
                // The progress dialog is hidden for every result.
                ProgressTipsDialog.hideProgress();
            }
        }.execute();

    }

    /**
     * 更新TimerUI数据
     *
     * @param index
     * @param hour
     * @param minute
     * @param repeat
     */
    private void updateTimerUI(int index, boolean isOn, int hour, int minute, int repeat, int mode) {
        // index is 1-based. Hours 12 to 23 get the PM marker and 0 to 11 AM, each shown on the
        // 12-hour clock. So 13:05 shows "01:05 PM", 12:00 "12:00 PM" and 00:15 "12:15 AM".
        // getTimer reads the hour from characters 0-1 and the minute from 3-4, so the text must
        // keep two digits, a colon, then two digits.
        mTvTimes[index - 1].setText(formatTwoDigits((hour + 11) % 12 + 1) + ":" + formatTwoDigits(minute) + " " + amPmStr[hour / 12]);
        // The mode text comes from the command through findByCmd; getModeString falls back to the
        // first FunMode when the command has no match.
        String modeStr = null;
        if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_EIGHT)) {
            modeStr = getModeString(FunMode.findByCmd(mode));
        } else {
            modeStr = getModeTenString(FunTenMode.findByCmd(mode));
        }
        String switchStr = getString(isOn ? R.string.on : R.string.off);

        String repeatStr = getStrByRepeatNum(repeat);
        // When isOn is true, the "on" text is shown and the mode is included.
        // Otherwise the mode is hidden and left out of the description.
        String descStr = isOn ? modeStr + ", " + switchStr + ", "
                + repeatStr : switchStr + ", " + repeatStr;

        mTvDesc[index - 1].setText(descStr);
        mTvSwitches[index - 1].setText(switchStr);
        mTvModes[index - 1].setText(modeStr);
        if (isOn) {
            mTvModes[index - 1].setVisibility(View.VISIBLE);
        } else {
            mTvModes[index - 1].setVisibility(View.GONE);
        }
        // The raw repeat value is kept as the tag for getTimerRepeat to read back, so a row must
        // pass through here before that read.
        mTvRepeats[index - 1].setTag(repeat);
        mTvRepeats[index - 1].setText(repeatStr);
    }


    /**
     * Returns mLight's timers for shown slots except slot idx - 1 (idx 1-based), so idx 0 keeps
     * all of them; mLight must be non-null.
     */
    private List<Timer> getSettedTimerListsWithout(int idx) {
        Ulog.e("-----》去除了：" + idx);
        int[] timerExists = new int[8];
        for (int i = 0; i < timerExists.length; i++) {
            timerExists[i] = Parameter.getToShareInt(mContext, EXISTSTRS[i], 0);
        }
        Timer[] timers = {mLight.getTimer1(), mLight.getTimer2(),
                mLight.getTimer3(), mLight.getTimer4(),
                mLight.getTimer5(), mLight.getTimer6(),
                mLight.getTimer7(), mLight.getTimer8()
        };
        ArrayList<Timer> timerArrayList = new ArrayList<>();
        for (int i = 0; i < timerExists.length; i++) {
            if (timerExists[i] == 1 && i != (idx - 1)) {
                timerArrayList.add(timers[i]);
            }
        }
        return timerArrayList;
    }

    /**
     * Counts the set weekday flags and picks a word for the common patterns: none gives never, all
     * seven everyday, otherwise the cases below.
     */
    private String getStrByRepeatNum(int repeatNum) {
        boolean[] repeats = Udata.int2BooleanArray(repeatNum, REPEAT_COUNT);
        int count = 0;
        for (boolean repeat : repeats) {
            if (repeat) {
                count++;
            }
        }

        if (count == 0) {//没有重复
            return getString(R.string.never);
        } else if (count == REPEAT_COUNT) {//7天都重复
            return getString(R.string.everyday);
        } else if (count == 2 && repeats[0] && repeats[6]) {//周六周日重复
            return getString(R.string.weekend);
        } else if (count == 5 && (false == repeats[0]) && (false == repeats[6])) {//周一到周五重复
            return getString(R.string.weekday);
        }

        // Other patterns list the day names Sunday first, each preceded by a space; trim removes
        // the leading one, so Monday and Wednesday give the two names with one space between.
        StringBuilder sb = new StringBuilder();
        String day;
        for (int i = 0; i < REPEAT_COUNT; i++) {
            if (repeats[i]) {
                switch (i) {
                    case 0:
                        day = getString(R.string.sunday);
                        sb.append(" " + day);
                        break;
                    case 1:
                        day = getString(R.string.monday);
                        sb.append(" " + day);
                        break;
                    case 2:
                        day = getString(R.string.tuesday);
                        sb.append(" " + day);
                        break;
                    case 3:
                        day = getString(R.string.wednesday);
                        sb.append(" " + day);
                        break;
                    case 4:
                        day = getString(R.string.thursday);
                        sb.append(" " + day);
                        break;
                    case 5:
                        day = getString(R.string.friday);
                        sb.append(" " + day);
                        break;
                    case 6:
                        day = getString(R.string.saturday);
                        sb.append(" " + day);
                        break;
                }
            }
        }
        return sb.toString().trim();
    }

    /**
     * Locale.US keeps the digits ASCII and pads to two places, so 5 becomes 05 and 12 stays 12.
     */
    private String formatTwoDigits(int n) {
        return String.format(Locale.US, "%02d", n);
    }

    /**
     * index is 0-based. Returns {hour, minute} parsed from the row text on the 12-hour clock: 12
     * counts as 0 and PM adds 12. So "01:05 PM" gives {13, 5} and "12:00 AM" gives {0, 0}. With
     * neither marker present the hour stays 0. The AM marker is tested first.
     */
    private int[] getTimer(int index) {
        int[] time = new int[2];
        String text = mTvTimes[index].getText().toString();
        if (text.contains(amPmStr[0])) {
            time[0] = tvToInt(text.substring(0, 2)) % 12;
        } else if (text.contains(amPmStr[1])) {
            time[0] = tvToInt(text.substring(0, 2)) % 12 + 12;
        } else {
            Log.e(TAG, "Hour parse error: " + text);
        }
        // Characters 3 and 4 are the minute, so the text must be at least five characters long;
        // shorter or non-numeric text throws.
        time[1] = tvToInt(text.substring(3, 5));

        return time;
    }

    /**
     * Integer.valueOf accepts leading zeros, so 05 gives 5, and throws NumberFormatException on
     * text that is not a number.
     */
    private int tvToInt(String s) {
        return Integer.valueOf(s);
    }

    /**
     * A tag of 0 is returned as 0x80; both values count as one-shot in timerIsValid, save() and
     * the reload. An untagged row makes the int cast throw.
     */
    private int getTimerRepeat(int index) {
        int repeat = (int) mTvRepeats[index].getTag();
        return repeat == 0 ? 0x80 : repeat;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消刷新
        refresh(false);
    }

    /**
     * Add needs a connected device and edit needs mLight; row taps reach clickTimer with a 1-based
     * slot, delete taps reach deleteOneTimer with a 0-based one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.timer_add_btn:
                if (MainActivity.sTtcBle.getConnectedDevices().size() == 0) {
                    Utoast.show(mContext, R.string.timer_add_tips);
                } else {
                    addOneTimer();
                }
                break;
            case R.id.timer_del1_tv:
                deleteOneTimer(0);
                break;
            case R.id.timer_del2_tv:
                deleteOneTimer(1);
                break;
            case R.id.timer_del3_tv:
                deleteOneTimer(2);
                break;
            case R.id.timer_del4_tv:
                deleteOneTimer(3);
                break;
            case R.id.timer_del5_tv:
                deleteOneTimer(4);
                break;
            case R.id.timer_del6_tv:
                deleteOneTimer(5);
                break;
            case R.id.timer_del7_tv:
                deleteOneTimer(6);
                break;
            case R.id.timer_del8_tv:
                deleteOneTimer(7);
                break;
            case R.id.timer_edit_btn:
                if (mLight == null) {
                    Utoast.show(mContext, R.string.timer_add_tips);
                } else {
                    changeTimerEditable();
                }
                break;

            case R.id.timer_timer1_llyt:
                clickTimer(1);
                break;
            case R.id.timer_timer2_llyt:
                clickTimer(2);
                break;
            case R.id.timer_timer3_llyt:
                clickTimer(3);
                break;
            case R.id.timer_timer4_llyt:
                clickTimer(4);
                break;
            case R.id.timer_timer5_llyt:
                clickTimer(5);
                break;
            case R.id.timer_timer6_llyt:
                clickTimer(6);
                break;
            case R.id.timer_timer7_llyt:
                clickTimer(7);
                break;
            case R.id.timer_timer8_llyt:
                clickTimer(8);
                break;
            case R.id.tv_return:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Fills the lowest-numbered hidden slot, passing it both 1-based and 0-based; with all eight
     * shown, a message dialog appears instead.
     */
    private void addOneTimer() {
        int[] timerExists = new int[8];
        ArrayList<Integer> existList = new ArrayList<>();
        for (int i = 0; i < timerExists.length; i++) {
            timerExists[i] = Parameter.getToShareInt(mContext, EXISTSTRS[i], 0);
        }

        for (int i = 0; i < timerExists.length; i++) {
            if (timerExists[i] == 0) {
                existList.add(i);
            }
        }

        if (existList.size() > 0) {
            addClickTimer(existList.get(0) + 1, existList.get(0));
        } else {
            showMessageDialog(getString(R.string.timer_del_tip));
        }
    }

    /**
     * 删除一个定时器
     */
    private void deleteOneTimer(int index) {
        // Runs under mLock, so on the main thread it waits while save() is sending; mLight must be
        // non-null.
        synchronized (mLock) {
            mRlytTimers[index].setVisibility(View.GONE);
            Parameter.savaToSharedInt(mContext, EXISTSTRS[index], 0);
            // Only the visibility is changed here; this method leaves the slot's timer values as
            // they are.
            mLight.setTimerHideOrShow(index, 0);
            Logger.e(TAG, "deleteOneTimer");
            LightDB.update(mContext, mLight);
            int[] timerExists = new int[8];
            for (int i = 0; i < timerExists.length; i++) {
                timerExists[i] = Parameter.getToShareInt(mContext, EXISTSTRS[i], 0);
            }
            ArrayList<Integer> existList = new ArrayList<>();
            for (int i = 0; i < timerExists.length; i++) {
                if (timerExists[i] == 0) {
                    existList.add(i);
                }
            }

            // All eight rows now hidden: edit mode is left, with delete buttons hidden and row
            // clicks disabled.
            if (existList.size() == 8) {
                mEditCb.setText(getString(R.string.timer_edit));
                mEditCb.setChecked(false);
                for (TextView tv : mDelTvs) {
                    tv.setVisibility(View.GONE);
                    enableViewClick(false, tv);
                }
                changeTimerEditable();
            }

            // An enabled slot is switched off with true as the second argument, the case in which
            // the listener runs save(); a slot already off is not resent from here.
            if (mSlideBtnArr[index].isChecked()) {
                mSlideBtnArr[index].setChecked(false, true);
            }
        }
    }

    /**
     * One-button dialog showing msg; the OK text dismisses it and, being cancelable, it can also
     * be closed with back.
     */
    private void showMessageDialog(String msg) {
        final Dialog dialog = new Dialog(mContext, R.style.dialog_alpha);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_show_msg);
        dialog.setCancelable(true);
        TextView msgTv = dialog.findViewById(R.id.msg_tv_showmsg_dialog);
        TextView okTv = dialog.findViewById(R.id.ok_tv_showmsg_dialog);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.ok_tv_showmsg_dialog) {
                    dialog.dismiss();
                }
            }
        });
        msgTv.setText(msg);
        dialog.show();
    }

    /**
     * The checkbox state drives everything: checked shows the finish text, shows and enables
     * delete buttons and makes rows clickable; unchecked reverses all three.
     */
    private void changeTimerEditable() {
        if (mEditCb.isChecked()) {
            mEditCb.setText(getString(R.string.timer_finish));
            for (TextView tv : mDelTvs) {
                tv.setVisibility(View.VISIBLE);
                enableViewClick(true, tv);
            }
        } else {
            mEditCb.setText(getString(R.string.timer_edit));
            for (TextView tv : mDelTvs) {
                tv.setVisibility(View.GONE);
                enableViewClick(false, tv);
            }
        }
        enableViewClick(mEditCb.isChecked(),
                mLlytTime1, mLlytTime2, mLlytTime3, mLlytTime4,
                mLlytTime5, mLlytTime6, mLlytTime7, mLlytTime8
        );
    }


    /**
     * Checked gives status 1 and unchecked 0, the value save() puts into each Timer.
     */
    private int timerStatus(SlideButton sbtn) {
        return sbtn.isChecked() ? 1 : 0;
    }

    /**
     * Text equal to the on string gives 0, anything else 1; the reload treats timer mode 0 as on,
     * so the value survives the round trip.
     */
    private int timerMode(TextView tv) {
        String on = getString(R.string.on);
        return tv.getText().toString().equals(on) ? 0 : 1;

    }

    /**
     * Display string for a FunMode; a null mode shows the first FunMode's name.
     */
    private String getModeString(FunMode fm) {
        return fm == null ? MyApplication.getString(this, FunMode.values()[0].nameStrId) : MyApplication.getString(this, fm.nameStrId);
    }

    /**
     * Display string for a FunTenMode, used both to draw rows and, in getLightTenMode, to map row
     * text back to a command.
     */
    private String getModeTenString(FunTenMode fm) {
        return MyApplication.getString(this, fm.nameStrId);
    }

    /**
     * Maps the row's mode text back to a command by comparing it with each FunMode's display
     * string; when nothing matches, such as an empty row, FunMode.Combination's command is
     * returned.
     */
    private int getLightMode(TextView tv) {
        String text = tv.getText().toString();
        for (FunMode fm : mFunModes) {
            if (getModeString(fm).equals(text))
                return fm.cmd;
        }

        return FunMode.Combination.cmd;
    }

    /**
     * Same reverse lookup over FunTenMode; when no display string matches, the FunMode.Combination
     * command is returned.
     */
    private int getLightTenMode(TextView tv) {
        String text = tv.getText().toString();
        for (FunTenMode fm : mFunTenModes) {
            if (getModeTenString(fm).equals(text))
                return fm.cmd;
        }
        return FunMode.Combination.cmd;
    }
}
