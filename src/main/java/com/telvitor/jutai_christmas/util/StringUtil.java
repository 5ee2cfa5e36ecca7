/*
 * Adds a leading "0" to any number below ten, so 7 gives "07" and 12 gives "12".
 */
package com.telvitor.jutai_christmas.util;

/**
 * 字符串处理相关工具类
 */
public class StringUtil {
    /**
     * 小于10时前面补0
     */
    public static String addZeroToString(int n) {
        return (n < 10) ? ("0" + n) : ("" + n);
    }
}
