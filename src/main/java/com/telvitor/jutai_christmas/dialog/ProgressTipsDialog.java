/*
 * Keeps one shared progress dialog, which can't be cancelled, in a static field so callers can
 * show it, change its text and hide it from anywhere.
 */
package com.telvitor.jutai_christmas.dialog;

import android.content.Context;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.ttc.TtcDialog;

public class ProgressTipsDialog {
    private static TtcDialog sProgressDialog;

    public static TtcDialog showProgress(Context context, String tips) {
        // A new dialog is built when none exists or the cached one belongs to a different Context
        // object (compared by reference). Otherwise the existing one is reused and only its text
        // changes.
        if (sProgressDialog == null || sProgressDialog.getDialog().getContext() != context) {
            sProgressDialog = TtcDialog.newInstance(context, R.layout.dialog_progress, R.style.dialog_progress)
                    .setDimAmount(0.3f)
                    .setCancelable(false);
        }
        sProgressDialog.putText(R.id.tv_dialog_scan, tips);
        if (!sProgressDialog.isShowing())
            sProgressDialog.show();
        return sProgressDialog;
    }

    public static void hideProgress() {
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
            sProgressDialog = null;
        }
    }

    public static void changeTips(String tips) {
        if (sProgressDialog != null && sProgressDialog.isShowing())
            ((TextView) sProgressDialog.getView(R.id.tv_dialog_scan)).setText(tips);
    }
}
