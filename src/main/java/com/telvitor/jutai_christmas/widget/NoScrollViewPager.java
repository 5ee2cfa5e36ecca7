/*
 * A ViewPager whose swipe paging can be switched off, and it starts with swiping disabled. While
 * scrollDisabled is true, both touch methods return false, so the pager neither intercepts nor
 * consumes touches and swipes do not change pages.
 */
package com.telvitor.jutai_christmas.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {

	private boolean scrollDisabled = true;

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 禁止Viewpager滚动
		if (!scrollDisabled) {
			return super.onTouchEvent(ev);
		} else {
			return false;
		}

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 禁止Viewpager滚动
		if (!scrollDisabled) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}

	public boolean isScrollDisabled() {
		return scrollDisabled;
	}

	/**
	 * Takes effect from the next touch event.
	 */
	public void setScrollDisabled(boolean scrollDisabled) {
		this.scrollDisabled = scrollDisabled;
	}
}
