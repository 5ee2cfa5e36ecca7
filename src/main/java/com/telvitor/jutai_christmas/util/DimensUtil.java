package com.telvitor.jutai_christmas.util;

/**
 * Same members as ScreenUtil.
 */
public class DimensUtil extends ScreenUtil {
}
