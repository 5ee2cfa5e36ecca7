/*
 * Wraps an android.app.Dialog built from a theme and a content layout. The setters either change
 * its Window attributes or find views in the content by id. The click helpers run a caller's
 * listener and then may dismiss. The dialog exists from newInstance on, so views can be set before
 * or after show().
 */
package com.telvitor.jutai_christmas.ttc;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Builder around a Dialog showing one layout. The setters return this, so calls chain.
 */
public class TtcDialog {
    /**
     * Created once in the constructor; every setter acts on this same dialog.
     */
    private final Dialog mDialog;

    private TtcDialog(Context context, int layoutRes, int styleRes) {
        // styleRes is the dialog theme. The layout is set here, so getView works right after
        // newInstance.
        mDialog = new Dialog(context, styleRes);
        mDialog.setContentView(layoutRes);
    }

    public static TtcDialog newInstance(Context context, int layoutRes, int styleRes) {
        return new TtcDialog(context, layoutRes, styleRes);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public View getView(int id) {
        // Returns null when the id is not in the layout, so putText, setVisible and
        // putClickListener then throw NullPointerException.
        return mDialog.findViewById(id);
    }

    public TtcDialog setDimAmount(float dimAmount) {
        mDialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public TtcDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public TtcDialog setWindowAnimation(int styleRes) {
        mDialog.getWindow().setWindowAnimations(styleRes);
        return this;
    }

    /**
     * Window width and height in px, or WindowManager.LayoutParams.MATCH_PARENT / WRAP_CONTENT.
     */
    public TtcDialog setWH(int width, int height) {
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.height = height;
        // The edited attributes apply only once they are set back on the window.
        window.setAttributes(lp);
        return this;
    }

    public TtcDialog setPositionAndAlpha(int gravity, int x, int y, float alpha) {
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // x and y offset the window from the edge that gravity names, for example a bottom gravity
        // with y = 20 lifts it 20 px.
        lp.gravity = gravity;
        lp.x = x;
        lp.y = y;
        lp.alpha = alpha;
        window.setAttributes(lp);
        return this;
    }

    public TtcDialog putText(int id, String text) {
        ((TextView) getView(id)).setText(text);
        return this;
    }

    public TtcDialog setVisible(int id, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view also frees its space in the layout.
        getView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * listener gets the click first; then the dialog is dismissed when dismiss is true.
     */
    public TtcDialog putClickListener(int id, final DialogClickListener listener, final boolean dismiss) {
        getView(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.click(v);
                // Runs after the listener returns, so the listener can still read the dialog's
                // views before it closes.
                if (dismiss) dismiss();
            }
        });
        return this;
    }

    /**
     * Same as the form with dismiss = true.
     */
    public TtcDialog putClickListenerToViewArray(DialogClickListener listener, int... ids) {
        return putClickListenerToViewArray(listener, true, ids);
    }

    public TtcDialog putClickListenerToViewArray(DialogClickListener listener, boolean dismiss, int... ids) {
        for (int id : ids) {
            // Every id gets the same listener, which can tell the views apart by view.getId().
            putClickListener(id, listener, dismiss);
        }
        return this;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public interface DialogClickListener {
        void click(View view);
    }
}
