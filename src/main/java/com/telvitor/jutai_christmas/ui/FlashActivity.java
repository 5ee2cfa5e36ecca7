/*
 * Controls the flash speed of the lights and switches between the alternating and the synchronous
 * effect. The seek bar value is saved as the flash setting and turned into a speed of 100 minus
 * that value, with a minimum of 4. Each bar change sends a control command with the current mode,
 * the saved brightness and that speed, and saves both flash and mode. The radio group picks the
 * mode, whose numbers depend on the connected device type: 9/10 by default and 11/12 for ten-lamp
 * devices. Each mode change is also sent and saved. Four images blink at different rates.
 */
package com.telvitor.jutai_christmas.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.ViewUtil;
import com.telvitor.jutai_christmas.widget.BrightnessSeekBar;

/**
 * 闪烁、跳变 模式页面.
 */
public class FlashActivity extends BaseActivity implements View.OnClickListener {

    private BrightnessSeekBar mSeekBar;
    /**
     * Holds the last seek bar value. The radio listener derives its speed from this field, so it
     * has to follow the bar.
     */
    private int mProgress = 50;
    /**
     * The mode sent in every command. It stays 9 when the device type is neither eight nor ten
     * lamps.
     */
    private int mMode = 9; // 默认
    private String mConnectDeviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);
        //获取当前 进度值
        mProgress = SharePreferencesUtil.getValue(this, Constants.FLASH, 50);
        Ulog.e("====mProgress=====" + mProgress);
        //初始化 界面
        initView();
    }

    private void initView() {
        mConnectDeviceType = SharePreferencesUtil.getConnectDeviceType(this);
        // A saved mode is kept only if it is valid for the device. An eight-lamp device accepts 9
        // or 10, and anything else becomes 9; for example, a saved 11 left over from a ten-lamp
        // device turns into 9 here.
        if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_EIGHT)) {
            int lightMode = SharePreferencesUtil.getValue(this, Constants.LIGHT_MODE, 9);
            lightMode = lightMode == 9 || lightMode == 10 ? lightMode :
                    9;
            mMode = lightMode;
        } else if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_TEN)) {
            // A ten-lamp device accepts only 11 or 12; any other saved mode becomes 11.
            int lightMode = SharePreferencesUtil.getValue(this, Constants.LIGHT_MODE, 11);
            lightMode = lightMode == 11 || lightMode == 12 ? lightMode :
                    11;
            mMode = lightMode;
        }
        ViewUtil.clickEffectByAlpha(this, findViewById(R.id.tv_return));
        initAnimation();
        ViewUtil.clickEffectByAlpha(this, findViewById(R.id.frame_bg_1),
                findViewById(R.id.frame_bg_2),
                findViewById(R.id.frame_bg_3), findViewById(R.id.frame_bg_4));
        mSeekBar = findViewById(R.id.flash_bsb);
        int progress = SharePreferencesUtil.getValue(this, Constants.FLASH, 50);

        // The saved value is put into the bar before the listener below is attached.
        mSeekBar.setProgress
                (progress, mSeekBar);
        mSeekBar.setOnProgressChangeListener(new BrightnessSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChange(int progress) {
                // Brightness is read from preferences on every change, defaulting to 100, so a
                // value saved on the brightness page is used here.
                int brightness = SharePreferencesUtil.getValue(FlashActivity.this, Constants.BRIGHTNESS, 100);
                Ulog.e("===progress====" + progress);
                mProgress = progress;
                // For example, progress 80 gives speed 20, and progress 98 gives 2, which is
                // raised to 4.
                int speed = 100 - mProgress;
                if (speed < 5) {
                    speed = 4;
                }
                MainActivity.sTtcBle.sendToConnectedDevices(Msg.control(mMode, brightness, speed));
                SharePreferencesUtil.putValue(FlashActivity.this, Constants.FLASH, mProgress);
                SharePreferencesUtil.putValue(FlashActivity.this, Constants.LIGHT_MODE, mMode);
            }

            // A drag end does nothing here, because every progress change is already sent straight
            // away.
            @Override
            public void onStopTrackingTouch(BrightnessSeekBar seekBar) {
            }
        });
        RadioGroup group = findViewById(R.id.rg_flash);
        // The listener is registered before the group.check calls at the end of initView. A
        // selection made there therefore runs this callback, which sends the mode and saves it.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int speed = 100 - mProgress;
                if (speed < 5) {
                    speed = 4;
                }
                int brightness = SharePreferencesUtil.getValue(FlashActivity.this, Constants.BRIGHTNESS, 100);
                switch (checkedId) {
                    // Any device other than ten-lamp, including an unknown type, gets 9 for
                    // alternating and 10 for synchronous.
                    case R.id.radio_alternating: // 跳变
                        if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_TEN)) {
                            mMode = 11;
                        } else {
                            mMode = 9;
                        }
                        SharePreferencesUtil.putValue(FlashActivity.this, Constants.LIGHT_MODE, mMode);
                        MainActivity.sTtcBle.sendToConnectedDevices(Msg.control(mMode, brightness, speed));
                        break;
                    case R.id.radio_synchronous: //闪烁
                        if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_TEN)) {
                            mMode = 12;
                        } else {
                            mMode = 10;
                        }
                        SharePreferencesUtil.putValue(FlashActivity.this, Constants.LIGHT_MODE, mMode);
                        MainActivity.sTtcBle.sendToConnectedDevices(Msg.control(mMode, brightness, speed));
                        break;
                }
            }
        });
        // Checks the radio button that matches mMode. For any other device type, no button is
        // checked.
        if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_EIGHT)) {
            if (mMode == 9) {
                group.check(R.id.radio_alternating);
            } else {
                group.check(R.id.radio_synchronous);
            }
        } else if (mConnectDeviceType.equals(Constants.DEVICE_TYPE_TEN)) {
            if (mMode == 11) {
                group.check(R.id.radio_alternating);
            } else {
                group.check(R.id.radio_synchronous);
            }
        }
    }

    private void initAnimation() {
        // Each image fades from full to 10% opacity and restarts forever. The durations of 800,
        // 600, 400 and 200 ms make the 25 image blink slowest and the 100 image fastest.
        Animation animation_25 = new AlphaAnimation(1.0f, 0.1f);
        Animation animation_50 = new AlphaAnimation(1.0f, 0.1f);
        Animation animation_75 = new AlphaAnimation(1.0f, 0.1f);
        Animation animation_100 = new AlphaAnimation(1.0f, 0.1f);

        animation_25.setDuration(800);  //设置动画持续时间
        animation_50.setDuration(600);
        animation_75.setDuration(400);
        animation_100.setDuration(200);

        animation_25.setRepeatCount(Animation.INFINITE);
        animation_50.setRepeatCount(Animation.INFINITE);
        animation_75.setRepeatCount(Animation.INFINITE);
        animation_100.setRepeatCount(Animation.INFINITE);

        ImageView iv_25 = findViewById(R.id.flash_iv_flash_25);
        ImageView iv_50 = findViewById(R.id.flash_iv_flash_50);
        ImageView iv_75 = findViewById(R.id.flash_iv_flash_75);
        ImageView iv_100 = findViewById(R.id.flash_iv_flash_100);

        iv_25.setAnimation(animation_25);
        iv_50.setAnimation(animation_50);
        iv_75.setAnimation(animation_75);
        iv_100.setAnimation(animation_100);

        animation_25.start();
        animation_50.start();
        animation_75.start();
        animation_100.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_return:
                finish();
                break;
            // The four frames only move the bar to 25, 50, 75 or 100. Sending is left to the bar's
            // change listener.
            case R.id.frame_bg_1:
                mSeekBar.setProgress(25, mSeekBar);
                break;
            case R.id.frame_bg_2:
                mSeekBar.setProgress(50, mSeekBar);
                break;
            case R.id.frame_bg_3:
                mSeekBar.setProgress(75, mSeekBar);
                break;
            case R.id.frame_bg_4:
                mSeekBar.setProgress(100, mSeekBar);
                break;
        }
    }
}
