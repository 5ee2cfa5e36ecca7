/*
 * Dialog with no title and a transparent background that shows the song name given at construction
 * and one OK button. OK calls the optional OnOkClickListener and then closes the dialog.
 */
package com.telvitor.jutai_christmas.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;

public class SongFormatErrorDialog extends Dialog implements View.OnClickListener {
    private String mSongName;
    private Activity mContext;
    private OnOkClickListener listener;

    public SongFormatErrorDialog(Activity context, String songName) {
        super(context);
        mContext = context;
        mSongName = songName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_song_format_error);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mContext.getWindowManager();

        initView();
    }

    private void initView() {
        TextView mTvSongName = findViewById(R.id.tv_song_name);
        mTvSongName.setText(mSongName);

        TextView mTvOk = findViewById(R.id.tv_ok);
        mTvOk.setOnClickListener(SongFormatErrorDialog.this);
    }

    /**
     * Only tv_ok is registered with this listener, so any click here means OK; the callback runs
     * before dismiss, the reverse of RequestAudioDialog's Settings button.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) listener.ok();
        this.dismiss();
    }

    /**
     * Set it before the user can tap OK; with a null listener, OK only closes the dialog.
     */
    public void setListener(OnOkClickListener listener) {
        this.listener = listener;
    }

    public interface OnOkClickListener {
        void ok();
    }
}
