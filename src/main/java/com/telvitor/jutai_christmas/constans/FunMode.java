/*
 * Light modes for the eight-channel device; each one pairs the command byte sent to the device
 * with a string resource for its label, and findByCmd maps a byte back to its mode.
 */
package com.telvitor.jutai_christmas.constans;

import com.telvitor.jutai_christmas.R;

public enum FunMode {
    Combination(1, R.string.function_tv_combination), 
    InWaves(2, R.string.function_tv_inwaves),
    Sequential(3, R.string.function_tv_sequential),
    SloGlo(4, R.string.function_tv_sloglo),
    Chasing(5, R.string.function_tv_chasingflash),
    SlowFade(6, R.string.function_tv_slowfade),
    Twinkle(7, R.string.function_tv_twinkleflash),
    SteadyOn(8, R.string.function_tv_steadyon), 
    
    /**
     * Keep has cmd 9, which Msg.timer sends as mode 0 for eight-channel devices.
     */
    Keep(9,R.string.keep);

    public byte cmd;
    public int nameStrId;

    private FunMode(int cmd, int nameStrId) {
        this.cmd = (byte)cmd;
        this.nameStrId = nameStrId;
    }

    /**
     * The input is cut to a byte before matching, so 257 finds Combination; a value with no mode,
     * such as 0 or 10, gives null.
     */
    public static FunMode findByCmd(int cmd) {
        byte b = (byte)cmd;
        for(FunMode o : FunMode.values()) {
            if(o.cmd == b) {
                return o;
            }
        }

        return null;
    }
}
