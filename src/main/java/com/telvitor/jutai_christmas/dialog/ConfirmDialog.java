/*
 * Static helpers that build a confirm dialog from the dialog_confirm layout through TtcDialog, set
 * the tip text and send OK and Cancel clicks to the caller's listener. A null title hides the
 * title view instead of showing empty text. The overloads differ in whether the caller chooses
 * cancelability and whether a "delete all" checkbox is shown and its state handed to the listener.
 */
package com.telvitor.jutai_christmas.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.ttc.TtcDialog;

public class ConfirmDialog {

	/**
	 * show the confirm dialog what has cancel view
	 */
	public static void show(Context context, boolean cancelAble, String titleStr, String
			tipStr, TtcDialog.DialogClickListener listener) {
		// The caller decides whether back or an outside touch can dismiss this one.
		TtcDialog dialog = TtcDialog.newInstance(context, R.layout.dialog_confirm, R.style
				.dialog_long_click)
				.setDimAmount(0.6f)
				.setCancelable(cancelAble)
				.putText(R.id.tv_dialog_tips, tipStr)
				.putClickListenerToViewArray(listener, R.id.tv_dialog_ok, R.id.tv_dialog_cancel);
		if (titleStr == null) {
			dialog.getView(R.id.tv_dialog_title).setVisibility(View.GONE);
		}else{
			dialog.putText(R.id.tv_dialog_title, titleStr);
		}
		dialog.show();
	}

	public static void show(Context context, String titleStr, String tipStr, TtcDialog
			.DialogClickListener
			listener) {
		// Always cancelable; otherwise the same as the overload above.
		TtcDialog dialog = TtcDialog.newInstance(context, R.layout.dialog_confirm, R.style
				.dialog_long_click)
				.setDimAmount(0.6f)
				.setCancelable(true)
				.putText(R.id.tv_dialog_tips, tipStr)
				.putClickListenerToViewArray(listener, R.id.tv_dialog_ok, R.id.tv_dialog_cancel);
		if (titleStr == null) {
			dialog.getView(R.id.tv_dialog_title).setVisibility(View.GONE);
		}else{
			dialog.putText(R.id.tv_dialog_title, titleStr);
		}
		dialog.show();
	}

	public static void show(Context context, String titleStr, String tipStr, final TtcDialog
			.DialogClickListener listener, boolean isShowDeleteAll) {
		// The listener is wrapped so the checkbox state reaches it on both OK and Cancel.
		final TtcDialog dialog = TtcDialog.newInstance(context, R.layout.dialog_confirm, R.style
				.dialog_long_click)
				.setDimAmount(0.6f)
				.setCancelable(true)
				.putText(R.id.tv_dialog_tips, tipStr);

		// The checkbox is made visible only on request; its state is read on every click either
		// way.
		if (isShowDeleteAll) {
			dialog.getView(R.id.cb_dialog_delete_all).setVisibility(View.VISIBLE);
		}

		dialog.putClickListenerToViewArray(new TtcDialog.DialogClickListener() {
			@Override
			public void click(View view) {
				// The state is stored as a tag keyed by tv_dialog_ok on the clicked view, so the
				// listener reads it with getTag(R.id.tv_dialog_ok) as a Boolean.
				view.setTag(R.id.tv_dialog_ok,((CheckBox)dialog.getView(R.id
						.cb_dialog_delete_all)).isChecked());
				listener.click(view);
			}
		}, R.id.tv_dialog_ok, R.id.tv_dialog_cancel);

		if (titleStr == null) {
			dialog.getView(R.id.tv_dialog_title).setVisibility(View.GONE);
		} else {
			dialog.putText(R.id.tv_dialog_title, titleStr);
		}
		dialog.show();
	}
}
