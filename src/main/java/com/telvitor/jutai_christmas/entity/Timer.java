/*
 * One scheduled action on a device: on/off status, timer mode, hour, minute, repeat value, an
 * eight-character date and a mode. getNumStringByTimer and getTimerByNumString convert a Timer to
 * and from a fixed-width digit string. The fields sit at offsets 0, 1, 2–3, 4–5, 6–9, 10–17 and
 * 18–19. The expired helpers check whether a date, a time or both have already been reached,
 * measured against the current clock at the same precision.
 */
package com.telvitor.jutai_christmas.entity;

import android.util.Log;

import com.telvitor.jutai_christmas.app.MyApplication;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.Udate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Timer {

    //定时器状态
    private int status;
    //定时模式
    private int timerMode;

    private int hour;
    private int minute;
    /**
     * 重复模式
     */
    private int repeat;
    private String date;

    private int mode;

    /**
     * Appended to DATE_PATTERN, this gives the yyyyMMddHHmm form that getDateString produces and
     * expired(String) parses.
     */
    private static final String TIME_PATTERN = "HHmm";
    public static final String DATE_PATTERN = "yyyyMMdd";

    @Override
    public String toString() {
        return "\nTimer{" +
                "status=" + status +
                ", timerMode=" + timerMode +
                ", hour=" + hour +
                ", minute=" + minute +
                ", repeat=" + repeat +
                ", date='" + date + '\'' +
                ", mode=" + mode +
                '}';
    }

    public Timer(int status, int timerMode, int hour, int minute, int repeat, String date, int mode) {
        // Rejects a date only when its length is not 8 and it parses to a number above 0. Any
        // eight-character string passes unparsed, "0" passes, and "123" throws
        // IllegalArgumentException. A wrong-length non-numeric string throws NumberFormatException
        // from parseInt.
        if (date.length() != 8 && Integer.parseInt(date) > 0) {
            throw new IllegalArgumentException("日期格式不对：" + date);
        }
        this.status = status;
        this.timerMode = timerMode;
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
        this.date = date;
        this.mode = mode;
    }

    public String getDate() {
        return date;
    }

    /**
     * Appends zero-padded HHmm to the date, so hour 9 and minute 5 add "0905", matching the
     * pattern expired(String) parses.
     */
    public String getDateString() {
        return String.format(Locale.getDefault(), "%s%02d%02d", date, hour, minute);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getTimerMode() {
        return timerMode;
    }

    public void setTimerMode(int timerMode) {
        this.timerMode = timerMode;
    }

    /**
     * The input must follow the layout written by getNumStringByTimer. For example, the default
     * Timer in Light encodes as "0", "0", "09", "00", "0127", its date, then "01", which is twenty
     * characters in total.
     */
    public static Timer getTimerByNumString(String numString) {
        int status = numToInt(numString, 0, 1);
        int timerMode = numToInt(numString, 1, 2);
        int hour = numToInt(numString, 2, 4);
        int minute = numToInt(numString, 4, 6);
        int repeat = numToInt(numString, 6, 10);
        // Unlike numToInt, this substring is not clamped, so input shorter than 18 characters
        // throws StringIndexOutOfBoundsException.
        String date = numString.substring(10, 18);
        int mode = numToInt(numString, 18, 20);
        return new Timer(status, timerMode, hour, minute, repeat, date, mode);
    }

    /**
     * status and timerMode are written unpadded, so they must stay within 0–9; otherwise later
     * offsets shift and getTimerByNumString misreads the string.
     */
    public static String getNumStringByTimer(Timer timer) {
        String timeString = "";
        timeString += timer.getStatus();
        timeString += timer.getTimerMode();
        timeString += formatTwoDigits(timer.getHour());
        timeString += formatTwoDigits(timer.getMinute());
        timeString += formatFourDigits(timer.getRepeat());
        timeString += timer.getDate();
        timeString += formatTwoDigits(timer.getMode());
        return timeString;
    }

    private static String formatTwoDigits(int i) {
        return String.format(Locale.US, "%02d", i);
    }

    private static String formatFourDigits(int i) {
        return String.format(Locale.US, "%04d", i);
    }

    private static int numToInt(String numString, int start, int end) {
        SharePreferencesUtil.isBeforeUpdateDB(MyApplication.getContext()).booleanValue();
        // Clamping end lets a string cut short inside the last field still parse, so a
        // 19-character string reads mode from its final digit alone. A start past the end still
        // throws.
        end = end>numString.length() ? numString.length() : end;
        return Integer.parseInt(numString.substring(start, end));
    }

    public static boolean expired(String dateTime) {
        return expired(dateTime, DATE_PATTERN + TIME_PATTERN);
    }

    public static boolean expiredDate(String date) {
        return expired(date, DATE_PATTERN);
    }

    public static boolean expiredTime(String time) {
        return expired(time, TIME_PATTERN);
    }

    /**
     * Gives the same HHmm form that expiredTime expects.
     */
    public static String getTimeStrByTimer(Timer timer) {
        String timeString = "";
        timeString += formatTwoDigits(timer.getHour());
        timeString += formatTwoDigits(timer.getMinute());
        return timeString;
    }

    /**
     * The current time is formatted and re-parsed with the same pattern, so both sides share one
     * precision. A time-only check therefore compares only the time of day. A value equal to now,
     * to the minute, counts as expired. Unparseable text is logged and reported as not expired.
     */
    private static boolean expired(String text, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            Date date = sdf.parse(text);
            String now = Udate.format(new Date(), pattern, Locale.getDefault());
            Date nowDate = sdf.parse(now); // 当前时间
            boolean expired = date.getTime() - nowDate.getTime() <= 0;
            Log.e("Timer", "expired() - 当前时间：" + now + ", " + text + "是否过时：" + expired);
            return expired;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
