/*
 * Reads calendar fields from a Date and formats dates with a pattern. Each getter builds a fresh
 * Calendar through calendar() and reads one field from it.
 */
package com.telvitor.jutai_christmas.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Udate {

    public static Calendar calendar(Date date) {
        // Uses the default time zone and locale, so the fields are those of the device's zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    public static int getField(Date date, int field) {
        return calendar(date).get(field);
    }

    public static int getYear(Date date) {
        return getField(date, Calendar.YEAR);
    }

    /**
     * 0 for January, as in Calendar.
     */
    public static int getMonth(Date date) {
        return getField(date, Calendar.MONTH);
    }

    /**
     * 1 for the first day of the month, unlike getMonth, which starts at 0.
     */
    public static int getDay(Date date) {
        return getField(date, Calendar.DAY_OF_MONTH);
    }

    /**
     * 0 to 23.
     */
    public static int getHour24(Date date) {
        return getField(date, Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date) {
        return getField(date, Calendar.MINUTE);
    }

    public static int getSecond(Date date) {
        return getField(date, Calendar.SECOND);
    }

    public static String format(Date date, String pattern, Locale locale) {
        // A new SimpleDateFormat is built on each call, so no formatter is shared between callers.
        return new SimpleDateFormat(pattern, locale).format(date);
    }
}
