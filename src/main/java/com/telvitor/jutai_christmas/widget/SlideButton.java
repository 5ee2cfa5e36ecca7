/*
 * A toggle switch View drawn entirely on a Canvas. onMeasure picks a width of at most 250 px and a
 * height of width/9*5, then derives the thumb radius and marker padding from them. onDraw moves
 * the origin to the view centre and paints the track, then the thumb; both read mIsCheck and,
 * while dragging, mThumbX. onTouchEvent updates that state and invalidates after every event.
 * Changes reach the OnCheckedChangeListener on touch release and through setChecked, while
 * resetCheckStatusWithoutListener changes the state silently.
 */
package com.telvitor.jutai_christmas.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlideButton extends View {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * getWidth uses this as the largest width the switch takes, not a floor.
     */
    private static final int MIN_WIDTH = 250;
    private OnCheckedChangeListener mListener;
    private int mTrunkOnColor;
    private int mTrunkOffColor;
    private int mThumbOffStrokeColor;
    private int mThumbColor;
    private int mHeight;
    private int mWidth;
    private int mThumbSpace;
    private int mThumbRadius;
    /**
     * Centre of the thumb relative to the view centre, read only while mIsMove is true and clamped
     * in ACTION_MOVE.
     */
    private float mThumbX;// thumb位于中间
    private boolean mIsCheck;
    private Paint mPaint;
    private RectF mRectF;
    /**
     * True from the first ACTION_MOVE until ACTION_UP or ACTION_CANCEL; it selects the drag
     * drawing branch and the drag-based decision on release.
     */
    private boolean mIsMove;
    private int mHorizontalPadding;

    /**
     * Nothing in this class sets it back to false, so once blocked, a checked switch ignores moves
     * and releases for good.
     */
    public boolean mIsBlockTouch = false;

    public void setIsBlockTouch(){
        this.mIsBlockTouch = true;
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrunkOnColor = Color.parseColor("#00EE00");
        mTrunkOffColor = Color.parseColor("#fefefe");
        mThumbOffStrokeColor = Color.parseColor("#bbbbbb");
        mThumbColor = Color.WHITE;
        mThumbX = 0;
        mIsCheck = false;
        mIsMove = false;
        initPaint();
    }

    public SlideButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideButton(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every later coordinate is relative to the centre; at 250x135 the origin moves to (125,
        // 67).
        canvas.translate(mWidth / 2, mHeight / 2);
        drawTrunk(canvas);
        drawThumb(canvas);
    }

    private void drawTrunk(Canvas canvas) {
        if (mIsCheck) {
            mPaint.setColor(mTrunkOnColor);
            mRectF.set(-mWidth / 2, -mHeight / 2, mWidth / 2, mHeight / 2);
            canvas.drawRoundRect(mRectF, mHeight / 2, mHeight / 2, mPaint);
        } else {
            mPaint.setColor(mThumbOffStrokeColor);
            // The unchecked track is a gray full-size pill with a lighter pill inset 3 px sideways
            // and 2 px vertically on top, leaving a thin gray outline.
            mRectF.set(-mWidth / 2, -mHeight / 2, mWidth / 2, mHeight / 2);
            canvas.drawRoundRect(mRectF, mHeight / 2, mHeight / 2, mPaint);
            mPaint.setColor(mTrunkOffColor);
            mRectF.set(-mWidth / 2 + 3, -mHeight / 2 + 2,
                    mWidth / 2 - 3, mHeight / 2 - 2);
            canvas.drawRoundRect(mRectF, mHeight / 2, mHeight / 2, mPaint);
        }


        if (mIsCheck) {
            mPaint.setColor(Color.WHITE);
            // With a width of 250 the padding is 50, so the checked bar spans x = -75 to -63 and
            // the unchecked ring is centred at x = 75.
            float x = -(mWidth / 2 - mHorizontalPadding);
            canvas.drawRect(x, -mHeight / 4, x + 12, mHeight / 4, mPaint);
        } else {
            mPaint.setColor(mThumbOffStrokeColor);
            canvas.drawCircle(mWidth / 2 - mHorizontalPadding, 0, 14, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(mWidth / 2 - mHorizontalPadding, 0, 11, mPaint);
        }
    }

    private void drawThumb(Canvas canvas) {

        mPaint.setColor(mThumbColor);

        // At rest the thumb sits at an end, ±(mWidth/2 - mThumbSpace - mThumbRadius); at 250x135
        // the radius is 61 and the centre is ±58.
        if (!mIsMove && mIsCheck) {
            canvas.drawCircle(mWidth / 2 - mThumbSpace - mThumbRadius, 0, mThumbRadius, mPaint);
        } else if (!mIsMove && !mIsCheck) {
            mPaint.setColor(mThumbOffStrokeColor);
            canvas.drawCircle(-(mWidth / 2 - mThumbSpace - mThumbRadius), 0, mThumbRadius, mPaint);
            mPaint.setColor(mThumbColor);
            canvas.drawCircle(-(mWidth / 2 - mThumbSpace - mThumbRadius), 0, mThumbRadius - 3, mPaint);
        } else {
            // While dragging, the thumb follows mThumbX, and the gray outline is only drawn when
            // the state is still unchecked.
            if (!mIsCheck) {
                mPaint.setColor(mThumbOffStrokeColor);
                canvas.drawCircle(mThumbX, 0, mThumbRadius, mPaint);
            }
            mPaint.setColor(mThumbColor);
            canvas.drawCircle(mThumbX, 0, mThumbRadius - 2, mPaint);
        }
    }

    /**
     * Paint initialization
     */
    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(1);
        mRectF = new RectF();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shifted to centre-relative coordinates so it compares directly with the translated
        // drawing positions.
        float x = event.getX() - mWidth / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture, such as one a scrolling parent takes over, only ends the
                // drag; the state stays and no callback fires.
                mIsMove = false;
                break;
            case MotionEvent.ACTION_UP:
                if(mIsBlockTouch && mIsCheck){
                    break;
                }
                // A drag decides the state by which half the finger ends in. A plain tap toggles.
                if (mIsMove) {
                    mIsMove = false;
                    // Releasing at x = 10 checks the switch and at x = -10 unchecks it; the
                    // listener below fires even when the side is unchanged.
                    mIsCheck = x > 0;
                } else {
                    mIsCheck = !mIsCheck;
                }

                if (mListener != null) {
                    mListener.onCheckedChange(this, mIsCheck, true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(mIsBlockTouch && mIsCheck){
                    break;
                }
                mIsMove= true;
                // Clamps to the two rest positions so the dragged thumb never runs past the track
                // ends.
                if (x <= -(mWidth / 2 - mThumbSpace - mThumbRadius)) {
                    mThumbX = -(mWidth / 2 - mThumbSpace - mThumbRadius);
                } else if (x >= mWidth / 2 - mThumbSpace - mThumbRadius) {
                    mThumbX = mWidth / 2 - mThumbSpace - mThumbRadius;
                } else {
                    mThumbX = x;
                }
                break;
        }
        invalidate();
        // Consuming ACTION_DOWN is what makes the later move and up events arrive here.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer division happens before multiplying: 250 gives 27*5 = 135, and 100 gives 11*5 =
        // 55.
        setMeasuredDimension(getWidth(widthMeasureSpec), getWidth(widthMeasureSpec) / 9 * 5);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mThumbSpace = 6;
        // Leaves mThumbSpace pixels between the thumb and the top and bottom edges.
        mThumbRadius = mHeight / 2 - mThumbSpace;
        mHorizontalPadding = (int) (mWidth * 0.2f);
    }

    /**
     * EXACTLY and AT_MOST both give the smaller of the spec size and 250, UNSPECIFIED gives 250,
     * and any other mode gives 0.
     */
    private int getWidth(int widthMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        int result = 0;
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = specSize < MIN_WIDTH ? specSize : MIN_WIDTH;
                break;
            case MeasureSpec.AT_MOST:
                result = MIN_WIDTH < specSize ? MIN_WIDTH : specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = MIN_WIDTH;
                break;
        }
        return result;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Only stores a listener while none is held, so a later call never replaces an earlier
        // listener, though a null argument leaves the slot open.
        if (mListener == null) {
            mListener = listener;
        }
    }

    /**
     * Notifies the listener with the caller's isFromTouch even when the value does not change.
     */
    public void setChecked(boolean isCheck, boolean isFromTouch) {
        mIsCheck = isCheck;
        if (mListener != null) {
            mListener.onCheckedChange(this, mIsCheck, isFromTouch);
        }
        invalidate();
    }

    public void resetCheckStatusWithoutListener(boolean isCheck) {
        mIsCheck = isCheck;
        invalidate();
    }

    public boolean isChecked() {
        return mIsCheck;
    }

    /**
     * Effect like android.widget.CompoundButton.OnCheckedChangeListener.
     * You should call the method onCheckedChange after done of the thumb
     * scrolling.
     */
    public interface OnCheckedChangeListener {
        /**
         * @param button your slide button
         * @param isCheck if it is checked
         * @param isFromTouch if fired by touch event
         */
        void onCheckedChange(SlideButton button, boolean isCheck, boolean isFromTouch);
    }
}
