/*
 * Shows an untitled message dialog: the constructor resolves the message from a string resource,
 * onCreate inflates the layout, fills the text, wires the OK view and applies the cancelable flag.
 */
package com.telvitor.jutai_christmas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;

public class TipsDialog extends Dialog implements View.OnClickListener{

	private String mMsg;
	private boolean mCancelable;
	
	public TipsDialog(Context context, int msgResId, boolean cancelable) {
		super(context);
		// The string is looked up at construction, so the context must be able to resolve
		// resources when the dialog is created, not only when it is shown.
		this.mMsg  = context.getString(msgResId);
		this.mCancelable = cancelable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_show_msg);
		
		TextView msgTv = this.findViewById(R.id.msg_tv_showmsg_dialog);
		msgTv.setText(mMsg);

		final TextView okTV = this.findViewById(R.id.ok_tv_showmsg_dialog);
		okTV.setOnClickListener(this);
		this.setCancelable(mCancelable);
	}

	@Override
	public void onClick(View v) {
		
		// Every click dismisses first; the switch adds no further action for the OK view.
		this.dismiss();
		
		switch(v.getId()){
		case R.id.ok_tv_showmsg_dialog:
			break;
		}
		
	}
}
