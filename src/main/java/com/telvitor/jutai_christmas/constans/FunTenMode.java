/*
 * Light modes for the ten-channel device; each one pairs a command byte with a string resource for
 * its label, and findByCmd maps a received byte back to its mode. The values run from 1 to 11.
 */
package com.telvitor.jutai_christmas.constans;

import com.telvitor.jutai_christmas.R;

public enum FunTenMode {
    Combination(1, R.string.mode_ten_1_combination),
    Led1SteadyOn(2, R.string.mode_ten_2_led1_steady_on),
    Led2SteadyOn(3, R.string.mode_ten_3_led2_steady_on),
    Led1Flash(4, R.string.mode_ten_4_led1_flash),
    Led2Flash(5, R.string.mode_ten_5_led2_flash),
    Sequential(6, R.string.mode_ten_6_sequential),
    Twinkle(7, R.string.mode_ten_7_twinkle),
    SLowFade(8, R.string.mode_ten_8_slow_fade),
    SloGlo(9, R.string.mode_ten_9_slo_glo),
    GradualChange(10, R.string.mode_ten_10_gradual_change),

    /**
     * Keep has cmd 11, which Msg.timer sends as mode 0 for ten-channel devices.
     */
    Keep(11, R.string.keep);

    public byte cmd;
    public int nameStrId;

    private FunTenMode(int cmd, int nameStrId) {
        this.cmd = (byte)cmd;
        this.nameStrId = nameStrId;
    }

    /**
     * The input is cut to a byte first, so 256 + 6 finds Sequential; a value with no mode, such as
     * 0 or 12, gives null.
     */
    public static FunTenMode findByCmd(int cmd) {
        byte b = (byte)cmd;
        for(FunTenMode o : FunTenMode.values()) {
            if(o.cmd == b) {
                return o;
            }
        }

        return null;
    }
}
