/*
 * A ScrollView that never intercepts ACTION_DOWN, so every touch sequence first reaches the child
 * under the finger. Later events go through ScrollView's own interception, which can still take
 * over a drag to scroll.
 */
package com.telvitor.jutai_christmas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	private final String TAG = getClass().getSimpleName();

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			return false; // 不拦截ACTION_DOWN，交给子View处理
		}
		return super.onInterceptTouchEvent(ev);
	}

}
