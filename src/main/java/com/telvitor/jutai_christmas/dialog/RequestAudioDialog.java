/*
 * Dialog with no title and a transparent window background that offers Cancel and Settings. Both
 * buttons close it, and only Settings then calls the optional OnSettingsClickListener.ok.
 */
package com.telvitor.jutai_christmas.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;

public class RequestAudioDialog extends Dialog implements View.OnClickListener {
    private String mSongName;
    private Activity mContext;
    /**
     * Set through setListener; if it stays null, Settings just closes the dialog.
     */
    private OnSettingsClickListener listener;

    public RequestAudioDialog(Activity context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_request_audio);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mContext.getWindowManager();

        initView();
    }

    private void initView() {
        TextView mTvCancel = findViewById(R.id.tv_dialog_request_audio_cancel);
        mTvCancel.setOnClickListener(RequestAudioDialog.this);

        TextView mTvSettings = findViewById(R.id.tv_dialog_request_audio_settings);
        mTvSettings.setOnClickListener(RequestAudioDialog.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dialog_request_audio_cancel:
                this.dismiss();
                break;

            case R.id.tv_dialog_request_audio_settings:
                // Dismiss comes before the callback, so the listener runs while the dialog is
                // already closing.
                this.dismiss();
                if (listener != null) listener.ok();
                break;
        }
    }
    public void setListener(OnSettingsClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for the Settings button; it receives no arguments, so the caller decides what to
     * open.
     */
    public interface OnSettingsClickListener {
        void ok();
    }
}
