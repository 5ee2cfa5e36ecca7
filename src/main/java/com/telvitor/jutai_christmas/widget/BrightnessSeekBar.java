/*
 * Draws a horizontal brightness slider and maps touches on it to a progress value from 0 to 100.
 * The slider is a rounded track, gray or in a custom color, with a draggable thumb that is either
 * a circle or a bitmap from the progressBar attribute. onMeasure sets the size and the left and
 * right limits in coordinates centered on the view, and both onDraw and onTouchEvent depend on
 * them, so they only hold real values after a measure pass. The listener hears of each change
 * while the thumb is dragged, and again when the finger lifts.
 */
package com.telvitor.jutai_christmas.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvitor.jutai_christmas.R;

public class BrightnessSeekBar extends View {

	private final String TAG = getClass().getSimpleName();

	private static final int MIN_WIDTH = 100;
	private static final int HEIGHT = 50;
	private static final int DEFAULT_PROGRESS = 100;
	private static final int PROGRESS_HEIGHT = 20;
	private static final int PROGRESS_BODY_COLOR = Color.rgb(201, 201, 201);

	private Paint mPaint;
	private Bitmap mProgressBar; // 拖动的圆点

	private int mWidth;
	private int mHeight;

	private int mProgressColor; // 拖动条颜色

	/**
	 * Set in onMeasure relative to the view center, half the view height in from each edge so the
	 * thumb stays inside the view; width 300 and height 50 give -125 and 125.
	 */
	private float mLeftLimit; // 左边边界值
	private float mRightLimit; // 右边边界值

	/**
	 * Always twice mRightLimit, so 250 in that example.
	 */
	private float mProgressLength; // 进度条长度

	/**
	 * 0 puts the thumb at the left limit and 100 at the right, so the default 100 starts it at the
	 * right end.
	 */
	private int mProgress = DEFAULT_PROGRESS; // 当前进度值
	private OnProgressChangeListener mListener; // 监听

	public interface OnProgressChangeListener {
		void onProgressChange(int progress);

		void onStopTrackingTouch(BrightnessSeekBar seekBar);
	}

	public BrightnessSeekBar(Context context) {
		super(context);
		initPaint();
	}

	public BrightnessSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaint();

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.BrightnessSeekBar);
		int progressDrawResId = a.getResourceId(R.styleable.BrightnessSeekBar_progressBar, 0);
		if (progressDrawResId != 0) {
			mProgressBar = BitmapFactory.decodeResource(getResources(),
					progressDrawResId);
		}
		// A color of 0, which is also the value when the attribute is absent, makes drawBody fall
		// back to PROGRESS_BODY_COLOR.
		mProgressColor = a.getColor(R.styleable.BrightnessSeekBar_progressColor, 0);
		a.recycle();
	}

	public BrightnessSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Moves the origin to the view center so that drawing uses the same centered coordinates
		// as the limits.
		canvas.translate(mWidth / 2, mHeight / 2);
		drawBody(canvas);
		drawBar(canvas);
	}

	/**
	 * 画拖动条
	 */
	private void drawBody(Canvas canvas) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(1);
		if (mProgressColor == 0)
			mPaint.setColor(PROGRESS_BODY_COLOR);
		else
			mPaint.setColor(mProgressColor);

		// The track is narrower than the view by the thumb width, e.g. 300 - 50 = 250, which
		// matches mProgressLength when the thumb is the 50-pixel circle.
		int targetWidth;
		if (mProgressBar == null) {
			targetWidth = mWidth - HEIGHT;
		} else {
			targetWidth = mWidth - mProgressBar.getWidth();
		}
		RectF rect = new RectF(-targetWidth / 2, -PROGRESS_HEIGHT / 2,
				targetWidth / 2, PROGRESS_HEIGHT / 2);
		canvas.drawRoundRect(rect, PROGRESS_HEIGHT / 2, PROGRESS_HEIGHT / 2,
				mPaint);
	}

	/**
	 * 画拖动点
	 */
	private void drawBar(Canvas canvas) {
		// Clears the track color and style that drawBody set before the circle paint is
		// configured.
		mPaint.reset();
		if (mProgressBar == null) {
			mPaint.setColor(Color.GRAY);
			mPaint.setStrokeWidth(1);
			mPaint.setStyle(Paint.Style.FILL);
			// Progress 50 with length 250 gives 125 - 125 = 0, the center; progress 0 gives -125,
			// the left limit.
			float retPointX = (mProgress * 1.0f / 100) * mProgressLength
					- mRightLimit;
			canvas.drawCircle(retPointX, 0, HEIGHT / 2, mPaint);
		} else {
			// Shifted left by half the bitmap width because drawBitmap takes the left edge rather
			// than the center.
			float retPointX = (mProgress * 1.0f / 100) * mProgressLength
					- mProgressBar.getWidth() / 2 - mRightLimit;

			canvas.drawBitmap(mProgressBar, retPointX,
					-mProgressBar.getHeight() / 2, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Converted from view coordinates to the centered coordinates that the limits use.
		float eventX = event.getX() - mWidth / 2;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (eventX < mLeftLimit) {
				eventX = mLeftLimit;
			} else if (eventX > mRightLimit)
				eventX = mRightLimit;
			// A touch at x 150 on a 300-wide view gives eventX 0 and progress (0 + 125) / 250 *
			// 100 = 50; the int cast truncates.
			mProgress = (int) (((eventX + mRightLimit) / mProgressLength) * 100);
			if (mListener != null) {
				mListener.onProgressChange(mProgress); // 通知进度改变
			}

			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			invalidate();
			break;
		default:
			invalidate();
		}
		return true;
	}

	public void setOnProgressChangeListener(
			OnProgressChangeListener onProgressChangeListener) {
		mListener = onProgressChangeListener;
	}

	/**
	 * Unlike a drag, this reports both a change and a stop, passes the given seekBar rather than
	 * this view, and does not clamp the value.
	 */
	public void setProgress(int progress, BrightnessSeekBar seekBar) {
		mProgress = progress;
		if (mListener != null) {
			mListener.onProgressChange(mProgress);
			mListener.onStopTrackingTouch(seekBar);
		}
		invalidate();
	}

	/**
	 * Does not notify the listener.
	 */
	public void resetProgress() {
		mProgress = DEFAULT_PROGRESS;
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height comes from the thumb, either the bitmap height or HEIGHT, and the height spec
		// is ignored.
		setMeasuredDimension(getMeaWidth(widthMeasureSpec),
				mProgressBar != null ? mProgressBar.getHeight() : HEIGHT);

		// 得到控件的宽和高
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		// 进度条左右限制设定
		mLeftLimit = -(mWidth / 2 - mHeight / 2);
		mRightLimit = -mLeftLimit;
		mProgressLength = mRightLimit - mLeftLimit;

	}

	/**
	 * EXACTLY uses the given size, AT_MOST caps the width at MIN_WIDTH pixels, and any other mode
	 * gets exactly MIN_WIDTH.
	 */
	private int getMeaWidth(int widthMeasureSpec) {

		int result = 0;
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int size = MeasureSpec.getSize(widthMeasureSpec);

		switch (mode) {
		case MeasureSpec.EXACTLY:
			result = size;
			break;
		case MeasureSpec.AT_MOST: // 最多
			result = Math.min(MIN_WIDTH, size);
			break;
		default:
			result = MIN_WIDTH;
			break;
		}

		return result;
	}

	private void initPaint() {
		// 消除锯齿
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

}
