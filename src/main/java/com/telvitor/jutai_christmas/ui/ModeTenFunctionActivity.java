/*
 * Lets the user pick one of ten light modes with slide switches, at most one on at a time. Switch
 * position in mStatusList gives the mode number (position plus one), which is sent to connected
 * devices with a brightness and saved under Constants.LIGHT_MODE. onCreate fills the list and
 * restores the saved mode, onResume redraws the switches, and onCheckedChange handles each new
 * pick. Whether the lights are on is read from and written to MainActivity's static state. Modes
 * 8, 9 and 10 send fixed brightness values instead of the stored one.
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
 * 模式选择十种功能
 */
public class ModeTenFunctionActivity extends BaseActivity implements SlideButton.OnCheckedChangeListener{
    private final String TAG = getClass().getSimpleName();

    /**
     * The ten switches in layout order; mode numbers and mLastPosition are both positions in this
     * list.
     */
    private List<SlideButton> mStatusList;
    /**
     * Zero-based index into mStatusList. LIGHT_MODE stores it one-based, as mLastPosition+1.
     */
    private int mLastPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_ten_function);
        mStatusList = new ArrayList<>();
        initView();
        // Needs the list filled by initView, since it indexes into it when the lights are on.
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
     * Unchecks all ten switches, then, if the lights are on, checks the remembered position and
     * saves it again, so the screen follows state changed elsewhere.
     */
    private void doEnter() {
        Ulog.e("==============mLastPosition==================" +mLastPosition);
        for (int i = 0; i < mStatusList.size(); i++) {
            mStatusList.get(i).resetCheckStatusWithoutListener(false);
        }
        if (MainActivity.isOn()) {
            mStatusList.get(mLastPosition).resetCheckStatusWithoutListener(true);
            SharePreferencesUtil.putValue(ModeTenFunctionActivity.this, Constants.LIGHT_MODE, mLastPosition+1);
        }


    }

    private void initView() {
        SlideButton sbtn1 = findViewById(R.id.function_ten_sbtn_1);
        SlideButton sbtn2 = findViewById(R.id.function_ten_sbtn_2);
        SlideButton sbtn3 = findViewById(R.id.function_ten_sbtn_3);
        SlideButton sbtn4 = findViewById(R.id.function_ten_sbtn_4);
        SlideButton sbtn5 = findViewById(R.id.function_ten_sbtn_5);
        SlideButton sbtn6 = findViewById(R.id.function_ten_sbtn_6);
        SlideButton sbtn7 = findViewById(R.id.function_ten_sbtn_7);
        SlideButton sbtn8 = findViewById(R.id.function_ten_sbtn_8);
        SlideButton sbtn9 = findViewById(R.id.function_ten_sbtn_9);
        SlideButton sbtn10 = findViewById(R.id.function_ten_sbtn_10);
        mStatusList.add(sbtn1);
        mStatusList.add(sbtn2);
        mStatusList.add(sbtn3);
        mStatusList.add(sbtn4);
        mStatusList.add(sbtn5);
        mStatusList.add(sbtn6);
        mStatusList.add(sbtn7);
        mStatusList.add(sbtn8);
        mStatusList.add(sbtn9);
        mStatusList.add(sbtn10);
        // All ten switches share this activity as their listener and each gets setIsBlockTouch.
        for (int i = 0; i < mStatusList.size(); i++) {
            mStatusList.get(i).setOnCheckedChangeListener(this);
            mStatusList.get(i).setIsBlockTouch();
        }
        View tvReturn = findViewById(R.id.tv_return);
        ViewUtil.clickEffectByAlpha(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModeTenFunctionActivity.this.finish();
            }
        }, tvReturn);
    }

    /**
     * A saved mode of 1 to 10 becomes index 0 to 9, for example 10 gives 9; anything above 10
     * resets to the first switch. When the lights are on, the restored mode is re-sent right away.
     */
    private void initLastPosition() {
        int mode = SharePreferencesUtil.getValue(ModeTenFunctionActivity.this, Constants.LIGHT_MODE, 1);
        if (mode > 10) {
            mLastPosition = 0;
        } else {
            mLastPosition = mode-1;
        }
        if (MainActivity.isOn()) {
            sendMsgWithMode(mLastPosition+1);
        }

    }

    /**
     * Passing null switches everything off; passing a button keeps that one, turns off the rest by
     * id and records the lights as on.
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
        // Off events are ignored, so turning the others off in offOtherSwitch does not send or
        // save again.
        if (isCheck) {
            // Finds the switch's position by view id; the third switch yields mode 3.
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
                    SharePreferencesUtil.putValue(ModeTenFunctionActivity.this, Constants.LIGHT_MODE, mLastPosition+1);
                    break;
                }
            }
            offOtherSwitch(button);
        }

    }

    /**
     * Starts from the saved brightness, 100 by default, then replaces it for the three highest
     * modes before sending: for example, mode 9 always goes out with brightness 80, whatever is
     * stored.
     */
    private void sendMsgWithMode(int mode) {
        int brightness = SharePreferencesUtil.getValue(ModeTenFunctionActivity.this, Constants.BRIGHTNESS, 100);
        if (mode == 8 ) {
            brightness = 42;
        } else if (mode == 9) {
            brightness = 80;
        } else if (mode == 10) {
            brightness = 78;
        }
        MainActivity.sTtcBle.sendToConnectedDevices(Msg.control(mode, brightness));
    }
}
