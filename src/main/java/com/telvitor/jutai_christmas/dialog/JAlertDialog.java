/*
 * Non-cancelable two-button alert built on the dialog_confirm layout, with the tip and OK label
 * resolved from string resources at construction. A click on either button dismisses the dialog
 * first, then reports ok or cancel to the optional listener, passing the dialog itself.
 */
package com.telvitor.jutai_christmas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;

public class JAlertDialog extends Dialog implements View.OnClickListener {
    private String mTipTxt;
    private String mOkBtnTxt;
    private OnListener mOnListener;

    /**
     * Strings are resolved here; onCreate binds them once the layout exists.
     */
    public JAlertDialog(Context context, int tipResId, int okBtnTxtResId, OnListener
            listener) {
        super(context, R.style.dialog_long_click);
        mTipTxt = context.getString(tipResId);
        mOkBtnTxt = context.getString(okBtnTxtResId);
        mOnListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        // Back and outside touches do not close it, so only the two buttons end it.
        setCancelable(false);
        ((TextView) findViewById(R.id.tv_dialog_tips)).setText(mTipTxt);
        ((TextView) findViewById(R.id.tv_dialog_ok)).setText(mOkBtnTxt);
        findViewById(R.id.tv_dialog_ok).setOnClickListener(this);
        findViewById(R.id.tv_dialog_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before either callback runs; with a null listener a click just
        // closes it.
        dismiss();
        if (view.getId() == R.id.tv_dialog_ok) {
            if (mOnListener != null) {
                mOnListener.ok(this);
            }
        }
        if (view.getId() == R.id.tv_dialog_cancel) {
            if (mOnListener != null) {
                mOnListener.cancel(this);
            }
        }
    }

    /**
     * Callbacks for the two buttons, each given the dismissed dialog.
     */
    public interface OnListener {
        void ok(JAlertDialog dialog);
        void cancel(JAlertDialog dialog);
    }
}
