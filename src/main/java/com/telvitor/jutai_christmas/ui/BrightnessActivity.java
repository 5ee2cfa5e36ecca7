/*
 * Lets the user set the lights' brightness with a custom seek bar or with four preset buttons (25,
 * 50, 75 and 100), then sends it to the connected devices. The saved brightness is restored into
 * the bar when the page opens. When a drag ends, the value is clamped, saved and adjusted to the
 * current light mode on ten-lamp devices. It is sent 100 ms later, together with a speed derived
 * from the saved flash setting. A brightness change also sets MainActivity's shared on flag.
 */
package com.telvitor.jutai_christmas.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.ViewUtil;
import com.telvitor.jutai_christmas.widget.BrightnessSeekBar;

/**
 * 亮度页面
 */
public class BrightnessActivity extends BaseActivity implements View.OnClickListener, BrightnessSeekBar
        .OnProgressChangeListener {

    private final String TAG = getClass().getSimpleName();
    private BrightnessSeekBar mBsb;
    private int mSpeed;
    private boolean mIsTenDeviceType;

    private boolean isClickButton = false;
    private long mTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brightness);

        // initView runs before mIsTenDeviceType and mSpeed are assigned, so nothing it triggers
        // may depend on those two fields.
        initView();
        //如果是 10 灯的设备
        mIsTenDeviceType = SharePreferencesUtil.getConnectDeviceType(this).equals(Constants.DEVICE_TYPE_TEN);
        // Speed is the inverse of the saved flash value. Flash 50 gives speed 50, and flash 97
        // gives 3, which the check below lifts to 4. Every result under 5 ends up as 4.
        mSpeed = 100 - SharePreferencesUtil.getValue(this, Constants.FLASH, 50);
        if (mSpeed < 5) {
            mSpeed = 4;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        //设置点击效果
        ViewUtil.clickEffectByAlpha(this, findViewById(R.id.brightness_iv_brightness_25),
                findViewById(R.id.brightness_iv_brightness_50),
                findViewById(R.id.brightness_iv_brightness_75),
                findViewById(R.id.brightness_iv_brightness_100));

        this.mBsb = findViewById(R.id.brightness_bsb);
        //获取保存的亮度
        int brightness = SharePreferencesUtil.getValue(this, Constants.BRIGHTNESS, 100);
        mBsb.setProgress(brightness, mBsb);
        mBsb.setOnProgressChangeListener(this);
        ViewUtil.clickEffectByAlpha(this, findViewById(R.id.tv_return));
    }

    @Override
    public void onClick(View v) {
        // The presets only move the seek bar here. Saving and sending the value are done in
        // onStopTrackingTouch.
        switch (v.getId()) {
            case R.id.tv_return:
                finish();
                break;
            case R.id.brightness_iv_brightness_25:
                isClickButton = true;
                mBsb.setProgress(25, mBsb);
                break;
            case R.id.brightness_iv_brightness_50:
                isClickButton = true;
                mBsb.setProgress(50, mBsb);
                break;
            case R.id.brightness_iv_brightness_75:
                isClickButton = true;
                mBsb.setProgress(75, mBsb);
                break;
            case R.id.brightness_iv_brightness_100:
                isClickButton = true;
                mBsb.setProgress(100, mBsb);
                break;
        }
    }

    @Override
    public void onProgressChange(int progress) {
        //如果亮度改变了，说明灯光是打开的
        if (!MainActivity.isOn()) { // 打开
            MainActivity.setOn(true);
        }
        isClickButton = false;
    }

    @Override
    public void onStopTrackingTouch(BrightnessSeekBar seekBar) {
        if (!MainActivity.isOn()) {
            MainActivity.setOn(true);
        }
        int progress = seekBar.getProgress();
        // Progress below 10 is raised to 10, and this clamped value is the one saved. A drag to 5
        // stores 10 and also sends 10, unless the mode mapping below replaces it.
        if (progress < 10) {
            progress = 10;
        }
        SharePreferencesUtil.putValue(this, Constants.BRIGHTNESS, progress);
        // The mode falls back to 8 when none has been saved.
        final int mode = SharePreferencesUtil.getValue(this, Constants.LIGHT_MODE, 8);
        final int brightness = getBrightness(mode, progress);

        // The command goes out 100 ms later through a Handler on the current thread's looper. mode
        // and brightness are captured as finals, while mSpeed is read only when the Runnable runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.sTtcBle.sendToConnectedDevices(Msg.control(mode, brightness, mSpeed));
            }
        }, 100);
    }

    /**
     * 根据灯光模式和亮度值 获取对应 硬件识别的 亮度值
     *
     * @param mode  模式
     * @param value 当前亮度值
     * @return 用于发送给硬件 识别的 亮度值
     */
    private int getBrightness(int mode, int value) {
        // Only a ten-lamp device overrides the value: modes 8, 9 and 10 send fixed values of 42,
        // 80 and 78 whatever the slider says. For example, a ten-lamp device in mode 9 with value
        // 30 returns 80. Any other mode or device returns the value unchanged.
        int brightValue;
        //10 灯设备的部分模式使用固定亮度值
        if (mIsTenDeviceType) {
            if (mode == 8) {
                brightValue = 42;
            } else if (mode == 9) {
                brightValue = 80;
            } else if (mode == 10) {
                brightValue = 78;
            } else {
                brightValue = value;
            }
        } else {
            brightValue = value;
        }
        return brightValue;
    }

}
