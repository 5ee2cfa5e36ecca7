/*
 * Stores one device's settings: MAC, hardware name, user-facing name, group id, connection status,
 * connection password and eight Timer slots. It also keeps an eight-character string of '0'/'1'
 * flags, one per timer. The two-argument constructor fills in defaults for a newly found device,
 * and the long constructor rebuilds a device from saved values. getDeviceType maps the hardware
 * name to a type constant. setTimerHideOrShow(int, int) rewrites a single flag character in place.
 */
package com.telvitor.jutai_christmas.entity;

import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.util.Udata;

public class Light {

    private String mac;
    private String realName;
    private String customName;
    private String groupId;
    private int status;
    private String password; //连接密码
    private Timer timer1;
    private Timer timer2;
    private Timer timer3;
    private Timer timer4;
    private String timerHideOrShow;
    private Timer timer5;
    private Timer timer6;
    private Timer timer7;
    private Timer timer8;
    /**
     * Passed as the date of every default timer; its eight characters satisfy the length check in
     * Timer's constructor.
     */
    private static final String DATE_STR = "20160811";

    public Light(String mac, String realName) {
        this.setMac(mac);
        this.realName = realName;
        // The custom name starts as the hardware name and differs only after setCustomName.
        this.customName = realName;
        // An empty string rather than null, so callers comparing group ids do not hit a null here.
        this.groupId = "";
        this.status = 0;
        password = "123456";
        // Each slot gets its own Timer (status 0, timerMode 0, 09:00, repeat 127, mode 1), so
        // editing one slot never changes another.
        timer1 = new Timer(0, 0, 9, 0, 127, DATE_STR, 1);
        timer2 = new Timer(0, 0, 9, 0, 127, DATE_STR, 1);
        timer3 = new Timer(0, 0, 9, 0, 127, DATE_STR, 1);
        timer4 = new Timer(0, 0, 9, 0, 127, DATE_STR, 1);
        timer5 = new Timer(0, 0, 9, 0, 127, DATE_STR, 1);
        timer6 = new Timer(0, 0, 9, 0, 127, DATE_STR, 1);
        timer7 = new Timer(0, 0, 9, 0, 127, DATE_STR, 1);
        timer8 = new Timer(0, 0, 9, 0, 127, DATE_STR, 1);
        // setTimerHideOrShow(int, int) indexes characters 0 to 7 of this string, so it must hold
        // at least eight characters.
        timerHideOrShow = Udata.getBitString(0, 8);
    }

    /**
     * Compares realName against the two device-name constants; any other name yields "", and a
     * null realName throws NullPointerException.
     */
    public String getDeviceType() {
        if (realName.equals(Constants.DEVICE_NAME)) {
            return Constants.DEVICE_TYPE_EIGHT;
        } else if (realName.equals(Constants.DOUBLE_COLOR_DEVICE_NAME)) {
            return Constants.DEVICE_TYPE_TEN;
        }

        return "";
    }

    public String getTimerHideOrShow() {
        return timerHideOrShow;
    }

    public void setTimerHideOrShow(String timerHideOrShow) {
        this.timerHideOrShow = timerHideOrShow;
    }

    /**
     * index selects a timer flag from 0 to 7 and bit must be 0 or 1; anything else throws
     * IllegalArgumentException before the string is touched. Adding 0x30 turns the bit into the
     * digit character, so bit 1 gives '1'. For example, index 2 on "00000000" yields "00100000". A
     * string shorter than index+1 throws ArrayIndexOutOfBoundsException, and a null one throws
     * NullPointerException.
     */
    public void setTimerHideOrShow(int index, int bit) {
        if (index < 0 || index > 7) {
            throw new IllegalArgumentException("index 越界");
        }

        if (bit > 1 || bit < 0) {
            throw new IllegalArgumentException("value 错误");
        }

        char[] timerHideOrShowBits = this.timerHideOrShow.toCharArray();
        timerHideOrShowBits[index] = (char) (bit + 0x30);
        this.timerHideOrShow = String.valueOf(timerHideOrShowBits);
    }

    public Timer getTimer5() {
        return timer5;
    }

    public void setTimer5(Timer timer5) {
        this.timer5 = timer5;
    }

    public Timer getTimer6() {
        return timer6;
    }

    public void setTimer6(Timer timer6) {
        this.timer6 = timer6;
    }

    public Timer getTimer7() {
        return timer7;
    }

    public void setTimer7(Timer timer7) {
        this.timer7 = timer7;
    }

    public Timer getTimer8() {
        return timer8;
    }

    public void setTimer8(Timer timer8) {
        this.timer8 = timer8;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Timer getTimer1() {
        return timer1;
    }

    public void setTimer1(Timer timer1) {
        this.timer1 = timer1;
    }

    public Timer getTimer2() {
        return timer2;
    }

    public void setTimer2(Timer timer2) {
        this.timer2 = timer2;
    }

    public Timer getTimer3() {
        return timer3;
    }

    public void setTimer3(Timer timer3) {
        this.timer3 = timer3;
    }

    public Timer getTimer4() {
        return timer4;
    }

    public void setTimer4(Timer timer4) {
        this.timer4 = timer4;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /**
     * Rebuilds a saved device: status is always reset to 0 whatever was stored, and the other
     * arguments are kept as given without null or length checks.
     */
    public Light(String mac, String realName, String customName, String groupId, String password, Timer timer1, Timer timer2, Timer timer3, Timer timer4, Timer timer5, Timer timer6, Timer timer7, Timer timer8, String timerHideOrShow) {
        this.setMac(mac);
        this.realName = realName;
        this.status = 0; // 初始化时把所有装置设为未连接状态
        this.customName = customName;
        this.groupId = groupId;
        this.password = password;
        this.timer1 = timer1;
        this.timer2 = timer2;
        this.timer3 = timer3;
        this.timer4 = timer4;
        this.timer5 = timer5;
        this.timer6 = timer6;
        this.timer7 = timer7;
        this.timer8 = timer8;
        this.timerHideOrShow =timerHideOrShow;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Each nested Timer's toString begins with a newline, so the timers print one per line.
     */
    @Override
    public String toString() {
        return "Light{" +
                "mac='" + mac + '\'' +
                ", realName='" + realName + '\'' +
                ", customName='" + customName + '\'' +
                ", groupId='" + groupId + '\'' +
                ", status=" + status +
                ", password='" + password + '\'' +
                ", timer1=" + timer1 +
                ", timer2=" + timer2 +
                ", timer3=" + timer3 +
                ", timer4=" + timer4 +
                ", timer5=" + timer5 +
                ", timer6=" + timer6 +
                ", timer7=" + timer7 +
                ", timer8=" + timer8 +
                ", timerHideOrShow='" + timerHideOrShow + '\'' +
                '}';
    }
}
