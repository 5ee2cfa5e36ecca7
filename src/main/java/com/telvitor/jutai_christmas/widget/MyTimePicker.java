/*
 * A TimePicker whose AM/PM labels are overwritten with the literal strings AM and PM right after
 * construction, by using reflection to reach the private string array that the picker holds.
 */
package com.telvitor.jutai_christmas.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class MyTimePicker extends TimePicker {
	private final static String TAG = "MyTimePicker";

	public MyTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAmPmStrings();
	}

	public MyTimePicker(Context context) {
		super(context);
		initAmPmStrings();
	}

	/**
	 * Above API 20 the array lives in the picker's mDelegate object, and below that in TimePicker
	 * itself; getSuperclass only finds TimePicker while this class extends it directly. Any
	 * exception is printed and leaves the labels unchanged.
	 */
	private void initAmPmStrings() {
		try {
			String[] strings;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				Field delegateField = getClass().getSuperclass()
						.getDeclaredField("mDelegate");
				delegateField.setAccessible(true);
				Object delegate = delegateField.get(this);
				Field amPmStringsField = delegate.getClass()
						.getDeclaredField("mAmPmStrings");
				amPmStringsField.setAccessible(true);
				strings = (String[]) amPmStringsField.get(delegate);
			} else {
				Field field = getClass().getSuperclass().getDeclaredField(
						"mAmPmStrings");
				field.setAccessible(true);
				strings = (String[]) field.get(this);
			}
			Log.d(TAG,
					"initAmPmStrings() - " + strings[0] + "/" + strings[1]);
			strings[0] = "AM";
			strings[1] = "PM";
			Log.d(TAG,
					"initAmPmStrings() - " + strings[0] + "/" + strings[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
