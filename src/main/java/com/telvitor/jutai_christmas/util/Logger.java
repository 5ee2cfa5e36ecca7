/*
 * Forwards each tagged message to the matching android.util.Log level unless SHOW is false.
 */
package com.telvitor.jutai_christmas.util;

import android.util.Log;

public class Logger {

	/**
	 * Setting this to false silences all five methods at once.
	 */
	private static final boolean SHOW = true;

	public static final void d(String tag, String msg) {
		if (!SHOW)
			return;
		Log.d(tag, msg);
	}

	public static final void v(String tag, String msg) {
		if (!SHOW)
			return;
		Log.v(tag, msg);
	}

	public static final void i(String tag, String msg) {
		if (!SHOW)
			return;
		Log.i(tag, msg);
	}

	public static final void e(String tag, String msg) {
		if (!SHOW)
			return;
		Log.e(tag, msg);
	}

	public static final void w(String tag, String msg) {
		if (!SHOW)
			return;
		Log.w(tag, msg);
	}
}
