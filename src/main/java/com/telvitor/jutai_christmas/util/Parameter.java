/*
 * Stores and reads string and int values in the private preferences file "types", which is
 * separate from the file SharePreferencesUtil uses. The save methods use commit, so the write
 * reaches disk before the method returns. The getters return the given default when the key is
 * absent.
 */
package com.telvitor.jutai_christmas.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Parameter
 */
public class Parameter {
	private static final String TAG = "Parameter";

	public static void savaToSharedStr(Context context, String key, String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("types",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void savaToSharedInt(Context context, String key, int value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("types",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * A key saved as a string must be read with this getter; SharedPreferences throws
	 * ClassCastException when the stored type differs.
	 */
	public static String getToShareStr(Context context, String key, String defaultValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("types",
				Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, defaultValue);
	}

	public static int getToShareInt(Context context, String key, int defaultValue) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("types",
				Context.MODE_PRIVATE);
		return sharedPreferences.getInt(key, defaultValue);
	}

}
