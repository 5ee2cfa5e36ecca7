package com.telvitor.jutai_christmas.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Parameter
 */
public class Parameter {
	private static final String TAG = "Parameter";

	/**
	 * Values live in the "types" preferences file, not the one SharePreferencesUtil uses, so keys
	 * written here are not visible there.
	 */
	public static void savaToSharedStr(Context context, String filed, String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("types",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(filed, value);
		// commit() writes synchronously on the calling thread, and its success flag is dropped.
		editor.commit();
	}

	public static void savaToSharedInt(Context context, String filed, int value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("types",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(filed, value);
		editor.commit();
	}

	public static String getToShareStr(Context context, String filed, String defualtStr) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("types",
				Context.MODE_PRIVATE);
		return sharedPreferences.getString(filed, defualtStr);
	}

	public static int getToShareInt(Context context, String filed, int defualtStr) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("types",
				Context.MODE_PRIVATE);
		return sharedPreferences.getInt(filed, defualtStr);
	}

}
