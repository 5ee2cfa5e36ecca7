/*
 * Shows eight slide switches, one per light mode, and keeps at most one of them on. The switches
 * sit in mStatusList in layout order, so list index i stands for mode i+1. That mode number is
 * sent to connected devices through Msg.control together with the stored brightness, and is saved
 * under Constants.LIGHT_MODE. onCreate builds the list and reads the saved mode, onResume redraws
 * the switches from it, and onCheckedChange sends, saves and turns the other switches off when one
 * is picked. The on/off state is shared with other screens through MainActivity.isOn and setOn.
 */
package com.telvitor.jutai_christmas.ui;

import android.os.Bundle;
import android.view.View;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.ViewUtil;
import com.telvitor.jutai_christmas.widget.SlideButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 模式选择八种功能
 */
public class ModeEightFunctionActivity extends BaseActivity implements SlideButton.OnCheckedChangeListener{
    private final String TAG = getClass().getSimpleName();

    private SlideButton mSbtnCombination;
    private SlideButton mSbtnInwaves;
    private SlideButton mSbtnSequential;
    private SlideButton mSbtnSloglo;
    private SlideButton mSbtnChasingflash;
    private SlideButton mSbtnSlowfade;
    private SlideButton mSbtnTwinkleflash;
    private SlideButton mSbtnSteadyon;
    /**
     * Holds the eight switches in layout order; every index lookup here, and so every mode number
     * sent, depends on this order.
     */
    private List<SlideButton> mStatusList;
    /**
     * Zero-based index of the last chosen mode in mStatusList; the value saved under LIGHT_MODE is
     * this plus one.
     */
    private int mLastPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_eight_function);
        mStatusList = new ArrayList<>();
        // initView has to run first, because initLastPosition and onResume both index into the
        // list it fills.
        initView();
        initLastPosition();

    }

    /**
     * 界面恢复的状态
     * */
    @Override
    protected void onResume() {
//        通过MainActivity的静态变量确定设备状态
        doEnter();
        super.onResume();
    }

    /**
     * Clears every switch, then, only when MainActivity reports the lights on, checks the
     * remembered one and writes it back to LIGHT_MODE, so the screen matches state that may have
     * changed while it was hidden.
     */
    private void doEnter() {
        Ulog.e("==============mLastPosition==================" + mLastPosition);
        for (int i = 0; i < mStatusList.size(); i++) {
            mStatusList.get(i).resetCheckStatusWithoutListener(false);
        }
        if (MainActivity.isOn()) {
            mStatusList.get(mLastPosition).resetCheckStatusWithoutListener(true);
            SharePreferencesUtil.putValue(ModeEightFunctionActivity.this, Constants.LIGHT_MODE, mLastPosition+1);
        }
    }

    private void initView() {
        mSbtnCombination = findViewById(R.id.function_sbtn_combination);
        mSbtnInwaves = findViewById(R.id.function_sbtn_inwaves);
        mSbtnSequential = findViewById(R.id.function_sbtn_sequential);
        mSbtnSloglo = findViewById(R.id.function_sbtn_sloglo);
        mSbtnChasingflash = findViewById(R.id.function_sbtn_chasingflash);
        mSbtnSlowfade = findViewById(R.id.function_sbtn_slowfade);
        mSbtnTwinkleflash = findViewById(R.id.function_sbtn_twinkleflash);
        mSbtnSteadyon = findViewById(R.id.function_sbtn_steadyon);
        mStatusList.add(mSbtnCombination);
        mStatusList.add(mSbtnInwaves);
        mStatusList.add(mSbtnSequential);
        mStatusList.add(mSbtnSloglo);
        mStatusList.add(mSbtnChasingflash);
        mStatusList.add(mSbtnSlowfade);
        mStatusList.add(mSbtnTwinkleflash);
        mStatusList.add(mSbtnSteadyon);
        // Every switch reports to this activity, and setIsBlockTouch is applied to all eight.
        for (int i = 0; i < mStatusList.size(); i++) {
            mStatusList.get(i).setOnCheckedChangeListener(this);
            mStatusList.get(i).setIsBlockTouch();
        }
        View tvReturn = findViewById(R.id.tv_return);
        ViewUtil.clickEffectByAlpha(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, tvReturn);
    }

    /**
     * Turns the saved one-based mode into an index: a stored 3 gives mLastPosition 2, the third
     * switch, while a stored 9 is above the eight modes and falls back to index 0. If the lights
     * are on, the restored mode is sent at once so the devices match the screen.
     */
    private void initLastPosition() {
        int mode = SharePreferencesUtil.getValue(ModeEightFunctionActivity.this, Constants.LIGHT_MODE, 1);
        if (mode > 8) {
            mLastPosition = 0;
        } else {
            mLastPosition = mode-1;
        }
        if (MainActivity.isOn()) {
            sendMsgWithMode(mLastPosition+1);
        }

    }

    /**
     * With null, turns every switch off; with a button, turns off all the others by comparing view
     * ids and marks the lights on, since one mode is now selected.
     */
    private void offOtherSwitch(SlideButton sbtn) {
        if (sbtn == null) {
            for (int i = 0; i < mStatusList.size(); i++) {
                mStatusList.get(i).setChecked(false, true);
            }
        } else {
            for (int i = 0; i < mStatusList.size(); i++) {
                if (mStatusList.get(i).getId() != sbtn.getId()) {
                    mStatusList.get(i).setChecked(false, true);
                }
            }
            MainActivity.setOn(true);
        }
    }

    @Override
    public void onCheckedChange(SlideButton button, boolean isCheck,boolean isNeedDelay) {
        // The group switch id is handled apart from the mode switches: off clears them all, on
        // re-checks the last mode and saves it.
        if (button.getId() == R.id.function_sbtn_groupswitch) {
            MainActivity.setOn(isCheck);
            if (!isCheck) {
                offOtherSwitch(null);
            } else {
                mStatusList.get(mLastPosition).setChecked(true, true);
                SharePreferencesUtil.putValue(ModeEightFunctionActivity.this, Constants.LIGHT_MODE, mLastPosition+1);
            }
            return;
        }
        // Only a switch being turned on acts here, so switches turned off by offOtherSwitch send
        // and save nothing.
        if (isCheck) {
            // The matched position gives the mode number: the fifth switch, index 4, sends mode 5.
            int mode = 0;
            for (int i = 0 ; i<mStatusList.size() ; i++){
                if (mStatusList.get(i).getId() == button.getId()) {
                    mode = i + 1;
                    break;
                }
            }
            sendMsgWithMode(mode);

            //            往SharePreference中保存这次点击的按钮
            for (int i = 0; i < mStatusList.size(); i++) {
                if (mStatusList.get(i).getId() == button.getId()) {
                    mLastPosition = i;
                    SharePreferencesUtil.putValue(ModeEightFunctionActivity.this, Constants.LIGHT_MODE, mLastPosition+1);
                    break;
                }
            }
            offOtherSwitch(button);
        }

    }



    /**
     * Brightness comes from preferences, 100 when nothing is stored, and is sent with the mode to
     * every connected device through MainActivity.sTtcBle.
     */
    private void sendMsgWithMode(int mode) {
        int brightness = SharePreferencesUtil.getValue(ModeEightFunctionActivity.this, Constants.BRIGHTNESS, 100);

        MainActivity.sTtcBle.sendToConnectedDevices(Msg.control(mode, brightness));
    }
}
