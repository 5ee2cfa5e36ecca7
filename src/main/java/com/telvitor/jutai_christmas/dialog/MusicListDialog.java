/*
 * Bottom-anchored dialog, as wide as the screen, that lists the songs stored in SongDB and lets
 * the user pick, add or clear them. onCreate sets up the window and then initView loads every song
 * once, binds the adapter and wires the clicks, so the list is not reloaded while the dialog stays
 * open. Picking a row sends a local "ChangeSong" broadcast carrying the row index and closes the
 * dialog. The count label follows the adapter through its count callback. Removing or clearing
 * songs asks the optional OnMusicDeleteListener to stop playback.
 */
package com.telvitor.jutai_christmas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.adapter.MusicListAdapter;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.db.SongDB;
import com.telvitor.jutai_christmas.entity.Song;
import com.telvitor.jutai_christmas.ui.AddMusicListActivity;
import com.telvitor.jutai_christmas.util.DimensUtil;
import com.telvitor.jutai_christmas.util.Logger;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.ViewUtil;

import java.util.ArrayList;

public class MusicListDialog extends Dialog implements View.OnClickListener {

    private final String TAG = "MusicListDialog";
    private TextView mTvCount;
    private ListView mListMusic;
    private MusicListAdapter mAdapter;
    /**
     * Optional: both places that use it check for null, so deletes and clears still update the
     * list when nothing is registered.
     */
    private OnMusicDeleteListener listener;
    public void setOnMusicDeleteListener(OnMusicDeleteListener listener) {
        this.listener = listener;
    }

    public MusicListDialog(Context context) {
        super(context, R.style.dialog_long_click);
    }

    @Override
    protected void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);

        // requestWindowFeature has to run before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_music_list);

        Window dialogWindow = this.getWindow();
        dialogWindow.setWindowAnimations(R.style.anim_bottom);
        dialogWindow.setGravity(Gravity.BOTTOM);

        int width = DimensUtil.getScreenWidth(getContext());

        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

        layoutParams.width = width;

        initView();
    }

    private void initView() {
        TextView mTvAddMusic = findViewById(R.id.tv_add_music);
        TextView mTvClearMusic = findViewById(R.id.tv_clear_music);
        ViewUtil.clickEffectByAlpha(this, mTvAddMusic, mTvClearMusic);
        mTvCount = findViewById(R.id.tv_count);

        // Songs are read once here and the database is closed straight after, so the adapter works
        // on this snapshot.
        SongDB songDB = new SongDB(getContext());
        ArrayList<Song> songList = songDB.queryAll();
        songDB.close();

        mListMusic = findViewById(R.id.music_list_dialog_list);
        mAdapter = new MusicListAdapter(getContext(), songList);
        mAdapter.setOnItemDeleteListener(new MusicListAdapter.OnItemAddOrDeleteListener() {

            // The adapter reports its new count here; with 3 songs left the label reads "(3)".
            @Override
            public void setCount(int count) {
                mTvCount.setText("(" + count + ")");
                Logger.e(TAG, "Dialog --> delete1 " + count);

                if (listener != null) {
                    Logger.e(TAG, "Dialog --> delete2 " + count);

                    listener.stopPlay();
                }

                // Row choosing is switched off after every count change and restored 200 ms later
                // by a Handler bound to the looper of the thread running this callback.
                mAdapter.disableAllItemChoser();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.enableItemChoser();
                    }
                }, 200);
            }
        });

        // Initial label, e.g. "(0)" when the database holds no songs.
        mTvCount.setText("(" + mAdapter.getList().size() + ")");
        mListMusic.setAdapter(mAdapter);

        mListMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Receivers registered with LocalBroadcastManager for "ChangeSong" read the row
                // from the "Index" extra; positions count from 0 in the order queryAll returned.
                broadcastUpdate("ChangeSong", position);
                dismiss();
            }
        });
    }

    /**
     * Handles the add and clear views, which initView passes to ViewUtil.clickEffectByAlpha
     * together with this dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_music:
                Intent mIntent = new Intent(getContext(), AddMusicListActivity.class);
                // The dialog closes after starting the activity, because its list comes only from
                // the read in initView, which runs from onCreate.
                getContext().startActivity(mIntent);
                this.dismiss();
                break;
            case R.id.tv_clear_music:
                // Clearing deletes through SongDB, empties the adapter and resets the label to
                // "(0)" before the stored current-song details are overwritten.
                SongDB songDB = new SongDB(getContext());
                songDB.delete();
                songDB.close();

                mAdapter.clearSong();
                mTvCount.setText("(0)");

                // The current-song preferences are set to the string "null" and a duration of 0
                // rather than removed, and code that reads them sees these values after a clear.
                SharePreferencesUtil.putValue(getContext(), Constants.MUSIC_PATH, "null");
                SharePreferencesUtil.putValue(getContext(), Constants.MUSIC_SINGER, "null");
                SharePreferencesUtil.putValue(getContext(), Constants.MUSIC_DURATION, 0);
                SharePreferencesUtil.putValue(getContext(), Constants.MUSIC_ALBUM, "null");

                if (listener != null) {
                    listener.stopPlay();
                }
                break;
        }
    }


    /**
     * Sends within the process only, through LocalBroadcastManager, with the index under the extra
     * key "Index".
     */
    private void broadcastUpdate(final String action, int index) {
        final Intent intent = new Intent(action);
        intent.putExtra("Index", index);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public interface OnMusicDeleteListener {
        void stopPlay();
    }
}
