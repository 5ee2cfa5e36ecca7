/*
 * Builds command packets for the device. Each builder except timer resets a shared nine-byte
 * buffer through init (first byte -68, the rest zero), writes a function code at index 1 and its
 * arguments after it, and returns that same buffer. Because the buffer is shared, each call
 * overwrites the array returned by the previous call, so a result must be sent or copied before
 * the next one is built. The timer path instead returns a new ten-byte array.
 */
package com.telvitor.jutai_christmas.constans;

import com.telvitor.jutai_christmas.entity.Timer;
import com.telvitor.jutai_christmas.util.Udate;

import java.util.Date;

public class Msg {
    private Msg() {}

    /**
     * Shared buffer returned by on, control, rtc and both password builders.
     */
    private static final byte[] sDatas = new byte[9];// 命令字节

    /**
     * Must run before each builder writes, so no bytes are left over from the previous packet.
     */
    private static void init() {
        // 首字节，其余清零
        sDatas[0] = -68;
        for(int i = 1; i < sDatas.length; i++)
            sDatas[i] = 0;
    }

    /**
     * ● 全局LED开关
     * 
     */
    public static byte[] on(boolean open) {
        // Function code 1, then 1 for on and 0 for off.
        init();
        sDatas[1] = 1;
        // 开关值
        sDatas[2] = (byte)(open ? 1 : 0);

        return sDatas;
    }

    /**
     * 通道值控制-固定值
     * 
     * @param group
     *            分组
     * @param value
     *            值
     */
    public static byte[] control(int group, int value) {
        // Single-value form accepts groups 0..10 and values 0..100 and throws
        // IllegalArgumentException otherwise; the remaining bytes stay zero.
        if(group < 0 || group > 10) {
            throw new IllegalArgumentException();
        }

        if(value < 0 || value > 100) {
            throw new IllegalArgumentException();
        }

        init();
        // 功能码
        sDatas[1] = 2;
        // 分组及通道值
        sDatas[2] = (byte)group;
        sDatas[3] = (byte)value;

        return sDatas;
    }

    /**
     * Two-value form allows groups 0..12 and two values of 0..100 each, in bytes 3 and 4, under
     * the same function code 2.
     */
    public static byte[] control(int group, int r, int w) {
        if(group < 0 || group > 12) {
            throw new IllegalArgumentException();
        }

        if(r < 0 || r > 100) {
            throw new IllegalArgumentException();
        }

        if(w < 0 || w > 100) {
            throw new IllegalArgumentException();
        }

        init();
        // 功能码
        sDatas[1] = 2;
        // 分组及通道值
        sDatas[2] = (byte)group;
        sDatas[3] = (byte)r;
        sDatas[4] = (byte)w;

        return sDatas;
    }

    /**
     * 定时器
     * @param timerGroup
     *      定时器编号
     * @param timer
     *      定时器相关数据
     * @param group
     *      分组值
     * @param deviceType
     *      设备类型
     */
    public static byte[] timer(int timerGroup, Timer timer, int group, String deviceType) {
        // Uses the eight-channel check; any other deviceType is built as ten-channel, and a null
        // deviceType throws NullPointerException.
        byte[] cmd = null;
        if(deviceType.equals(Constants.DEVICE_TYPE_EIGHT)) {
            // 8路协议
            if(timer.getMode() == 9) {
                cmd = timer(timerGroup, (timer.getStatus() == 1), timer.getTimerMode(), timer.getHour(), timer.getMinute(),
                        timer.getRepeat(), 0, group);
            } else {
                cmd = timer(timerGroup, (timer.getStatus() == 1), timer.getTimerMode(), timer.getHour(), timer.getMinute(),
                        timer.getRepeat(), timer.getMode(), group);
            }
        } else {
            // 10路协议
            if(timer.getMode() == 11) {
                cmd = timer(timerGroup, (timer.getStatus() == 1), timer.getTimerMode(), timer.getHour(), timer.getMinute(),
                        timer.getRepeat(), 0, group);
            } else {
                cmd = timer(timerGroup, (timer.getStatus() == 1), timer.getTimerMode(), timer.getHour(), timer.getMinute(),
                        timer.getRepeat(), timer.getMode(), group);
            }
        }
        
        return cmd;
    }
    
    /**
     * ● RTC——设置BLE模块RTC时间
     * 
     */
    public static byte[] rtc() {
        // Function code 6 followed by the current second, minute, hour in 24-hour form, day, month
        // plus one, then the year split into two bytes.
        init();

        Date date = new Date();

        sDatas[1] = 0x06;

        // 秒
        sDatas[2] = (byte)Udate.getSecond(date);
        // 分
        sDatas[3] = (byte)Udate.getMinute(date);
        // 时
        sDatas[4] = (byte)Udate.getHour24(date);
        // 日
        sDatas[5] = (byte)Udate.getDay(date);
        // 月
        sDatas[6] = (byte)(Udate.getMonth(date) + 1);
        // 年
        String year = String.format("%04x", Udate.getYear(date));
        // 年（低地址）
        int yearLow = Integer.parseInt(year.substring(2, 4), 16);
        // 年（高地址）
        int yearHigh = Integer.parseInt(year.substring(0, 2), 16);
        // 年（低地址）
        sDatas[7] = (byte)yearLow;
        // 年（高地址）
        sDatas[8] = (byte)yearHigh;

        return sDatas;
    }

    /**
     * ● ● 密码功能
     * 
     * @param pwd
     *            密码
     */
    public static byte[] password_set(String pwd) {
        // The string must have exactly six characters; Integer.parseInt throws
        // NumberFormatException for non-digits.
        if(pwd.length() != 6)
            throw new IllegalArgumentException();

        int p = Integer.parseInt(pwd);

        init();

        // Function code 3 followed by the number as four big-endian bytes, e.g. "000100" gives
        // 100, which becomes "00000064" and then 00 00 00 64.
        sDatas[1] = 0x03;
        String hexString = String.format("%08x", p);
        sDatas[2] = (byte)Integer.parseInt(hexString.substring(0, 2), 16);
        sDatas[3] = (byte)Integer.parseInt(hexString.substring(2, 4), 16);
        sDatas[4] = (byte)Integer.parseInt(hexString.substring(4, 6), 16);
        sDatas[5] = (byte)Integer.parseInt(hexString.substring(6, 8), 16);

        return sDatas;
    }

    /**
     * ● ● 密码功能
     * 
     * @param pwd
     *            密码
     */
    public static byte[] password_input(String pwd) {
        // Same six-character check and byte layout as password_set, but with function code 4.
        if(pwd.length() != 6)
            throw new IllegalArgumentException();

        int p = Integer.parseInt(pwd);

        init();

        sDatas[1] = 0x04;
        String hexString = String.format("%08x", p);
        sDatas[2] = (byte)Integer.parseInt(hexString.substring(0, 2), 16);
        sDatas[3] = (byte)Integer.parseInt(hexString.substring(2, 4), 16);
        sDatas[4] = (byte)Integer.parseInt(hexString.substring(4, 6), 16);
        sDatas[5] = (byte)Integer.parseInt(hexString.substring(6, 8), 16);

        return sDatas;
    }
    
    /**
     * 定时器
     * @param timerGroup
     *      定时器编号
     * @param enable
     *      定时器是否有效
     * @param delayFlag
     *      定时模式
     * @param hour
     *      定时器--小时
     * @param minute
     *      定时器--分钟
     * @param repeat
     *      定时器--重复
     * @param mode
     *      定时器--灯模式
     * @param group
     *      分组值
     */
    private static byte[] timer(int timerGroup, boolean enable, int delayFlag, int hour, int minute, int repeat, int mode, int group) {
        // New ten-byte packet: header -68, code 5, timer number, delay flag, enabled 1 or 0, hour,
        // minute, repeat, mode and group.
        return new byte[] {-68, 5, (byte)timerGroup, (byte)delayFlag, (byte)(enable ? 1 : 0), (byte)hour, (byte)minute, (byte)repeat, (byte)mode, (byte)group};
    }

}
