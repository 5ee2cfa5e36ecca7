package com.telvitor.jutai_christmas.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView with a pull-down header. Dragging down from the top of the list past the header's
 * height and releasing calls the listener's loadData(). Header states given to changeStatus:
 * 0 pull, 1 release, 2 running, 3 done.
 */
public class PullToRefreshView extends ListView {
    public static final int STATUS_PULL = 0;
    public static final int STATUS_RELEASE = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_DONE = 3;

    private View mHeadView;
    private int mHeadHeight;
    private int mStatus = STATUS_PULL;
    private float mStartY = -1;
    private boolean mPulled;
    private OnChangeStatusListener mListener;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the header from layoutRes, hidden above the list.
     */
    public void setHeadView(int layoutRes) {
        mHeadView = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        mHeadView.measure(0, 0);
        mHeadHeight = mHeadView.getMeasuredHeight();
        showHead(false);
        addHeaderView(mHeadView, null, false);
    }

    public View getHeadView() {
        return mHeadView;
    }

    public void setOnChangeStatusListener(OnChangeStatusListener listener) {
        mListener = listener;
    }

    /**
     * Shows the header in its running state.
     */
    public void initRunning() {
        showHead(true);
        setStatus(STATUS_RUNNING);
    }

    /**
     * Hides the header; finished true reports the done state, otherwise the idle one.
     */
    public void recover(boolean finished) {
        showHead(false);
        setStatus(finished ? STATUS_DONE : STATUS_PULL);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mHeadView != null && mStatus != STATUS_RUNNING) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mStartY = atTop() ? ev.getY() : -1;
                    mPulled = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mStartY < 0 && atTop()) mStartY = ev.getY();
                    if (mStartY >= 0) {
                        // Half the finger's distance, so the header lags behind it.
                        int pull = (int) ((ev.getY() - mStartY) / 2);
                        if (pull > 0) {
                            mHeadView.setPadding(0, pull - mHeadHeight, 0, 0);
                            setStatus(pull >= mHeadHeight ? STATUS_RELEASE : STATUS_PULL);
                            mPulled = true;
                            return true;
                        }
                        showHead(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mStartY = -1;
                    // A gesture that pulled the header ends as a cancel, so the list sees no click.
                    if (mPulled) ev.setAction(MotionEvent.ACTION_CANCEL);
                    if (mStatus == STATUS_RELEASE) {
                        initRunning();
                        if (mListener != null) mListener.loadData();
                    } else {
                        showHead(false);
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void showHead(boolean show) {
        mHeadView.setPadding(0, show ? 0 : -mHeadHeight, 0, 0);
    }

    private void setStatus(int status) {
        if (status == mStatus) return;
        int oldStatus = mStatus;
        mStatus = status;
        if (mListener != null) mListener.changeStatus(status, oldStatus);
    }

    public interface OnChangeStatusListener {
        void changeStatus(int status, int oldStatus);

        void loadData();
    }
}
