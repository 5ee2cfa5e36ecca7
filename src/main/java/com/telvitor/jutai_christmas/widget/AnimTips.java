package com.telvitor.jutai_christmas.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitor.jutai_christmas.util.ScreenUtil;

/**
 * Message bar that grows from 0 to 32dp tall when shown and shrinks back to 0 when hidden, with an
 * optional spinner after the text.
 */
public class AnimTips extends LinearLayout {

	private final int mHeight;
	private TextView mTvMessage;
	private ProgressBar mProgressBar;
	// True while the hide animation runs; a show then animates in again.
	private boolean mHiding;

	public AnimTips(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeight = ScreenUtil.dp2Px(context, 32);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		// 文字
		mTvMessage = new TextView(context);
		mTvMessage.setTextColor(Color.parseColor("#ffffffff"));

		// 圈圈
		mProgressBar = new ProgressBar(context);
		int dp24 = ScreenUtil.dp2Px(context, 24);
		mProgressBar.setLayoutParams(new LayoutParams(dp24, dp24));

		addView(mTvMessage);
		addView(mProgressBar);
	}

	public void setTextColor(int color) {
		mTvMessage.setTextColor(color);
	}

	public void show(String msg, boolean showProgress) {
		mTvMessage.setText(msg);
		mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		// A GONE or hiding bar animates in; while it is shown or INVISIBLE, the text and spinner
		// are updated in place.
		if (getVisibility() == View.GONE || mHiding) {
			visibilityAnim(true);
		}
	}

	public void show(int msgId, boolean showProgress) {
		String msg = getContext().getString(msgId);
		show(msg, showProgress);
	}

	public void hide() {
		// Only a VISIBLE bar animates out, so calling hide repeatedly or on a GONE bar does
		// nothing.
		if (getVisibility() == View.VISIBLE) {
			visibilityAnim(false);
		}
	}

	private void visibilityAnim(final boolean toShow) {
		mHiding = !toShow;
		final ValueAnimator animator;
		if (toShow) {
			animator = ValueAnimator.ofInt(0, mHeight);
		} else {
			animator = ValueAnimator.ofInt(mHeight, 0);
		}

		// The view must already be attached to a parent, so that these params exist; the same
		// object is resized on every frame.
		final ViewGroup.LayoutParams layoutParams = getLayoutParams();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				layoutParams.height = (Integer) animation.getAnimatedValue();
				setLayoutParams(layoutParams);
				AnimTips.this.requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Become visible at the start so the growing height is seen; when hiding, go GONE
				// only at the end so the shrink stays on screen, unless a show came since.
				if (toShow) {
					setVisibility(View.VISIBLE);
				}
				super.onAnimationStart(animation);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (!toShow && mHiding) {
					setVisibility(View.GONE);
				}
			}
		});
		animator.setDuration(400);
		animator.start();
	}
}
