/*
 * Shows the device's local songs in a selectable list and saves the chosen ones to the song
 * database. On each resume it checks storage read permission (needed from Android M on), fills the
 * adapter from MusicUtil.getMusicData while it is empty, and starts one background FileScanThread.
 * That thread hands the paths from MusicUtil.getXiamiMusicPaths to a media scanner and loads songs
 * from the external SD card. Each batch it finds is posted to MyHandler, which appends it to the
 * adapter on the main thread and shows or hides the loading tip. On destroy it sends the local
 * broadcast OPEN_LIST and cancels loading and the scanner.
 */
package com.telvitor.jutai_christmas.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.scan.LeScanner;
import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.adapter.AllMusicListAdapter;
import com.telvitor.jutai_christmas.db.SongDB;
import com.telvitor.jutai_christmas.dialog.JAlertDialog;
import com.telvitor.jutai_christmas.dialog.ProgressTipsDialog;
import com.telvitor.jutai_christmas.entity.Song;
import com.telvitor.jutai_christmas.util.MusicUtil;
import com.telvitor.jutai_christmas.util.SingleMediaScanner;
import com.telvitor.jutai_christmas.util.ViewUtil;
import com.telvitor.jutai_christmas.widget.AnimTips;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加本地音乐列表
 */
public class AddMusicListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes sent from FileScanThread and handled by MyHandler; their values only need to
     * differ from each other.
     */
    private static final int MSG_START_SCAN_MUSIC = 76;
    private static final int MSG_REFRESH_MUSIC_LIST = 77;
    private static final int MSG_SCAN_MUSIC_FINISH = 78;
    private AllMusicListAdapter mAdapter;
    /**
     * Created during field initialisation, which happens on the main thread, so handleMessage runs
     * there and may touch the adapter and the tip view.
     */
    private Handler mHandler = new MyHandler();
    /**
     * Assigned by scanDir on the scan thread and read in onDestroy; it stays null when there were
     * no paths to scan.
     */
    private SingleMediaScanner mScanner;
    private AnimTips mAnimTips;
    // Set once the scan has started, so a return to this screen does not scan again.
    private boolean mScanStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_music_list);
        initView();
    }

    private void initView() {
        mAnimTips = findViewById(R.id.animTips);
        mAnimTips.setTextColor(0xff666666);

        TextView tvReturn = findViewById(R.id.tv_return);
        TextView tvFinish = findViewById(R.id.tv_finish);

        ListView musicList = findViewById(R.id.music_list);
        mAdapter = new AllMusicListAdapter(this);
        musicList.setAdapter(mAdapter);

        ViewUtil.clickEffectByAlpha(this, tvReturn, tvFinish);
    }

    /**
     * Runs again on every return to this screen, including coming back from the settings screen
     * opened by the dialog. The first pass that has the permission starts the FileScanThread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume()");
        // Below Android M, storage permission is granted at install, so the list is loaded without
        // a runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initMusicList();
            if (!mScanStarted) {
                mScanStarted = true;
                new FileScanThread().start();
            }
            return;
        }
        // The permission is checked again on every resume, so granting it in settings and coming
        // back loads the list on that pass.
        int granted = PermissionChecker.checkSelfPermission(AddMusicListActivity.this, "android.permission.READ_EXTERNAL_STORAGE");
        if (granted == PermissionChecker.PERMISSION_GRANTED) {
            initMusicList();
            if (!mScanStarted) {
                mScanStarted = true;
                new FileScanThread().start();
            }
        } else {
            // The ok button opens this app's details screen through LeScanner, and cancel closes
            // this screen, so the list is never shown without the permission.
            new JAlertDialog(AddMusicListActivity.this, R.string.music_no_storage_permission, R.string.to_grant_permission, new JAlertDialog.OnListener() {
                @Override
                public void ok(JAlertDialog dialog) {
                    LeScanner.startAppDetailsActivity(AddMusicListActivity.this);
                }

                @Override
                public void cancel(JAlertDialog dialog) {
                    AddMusicListActivity.this.finish();
                }
            }).show();
        }
    }

    private void initMusicList() {
        // The empty check keeps later resumes from replacing the list, which would drop the songs
        // the scan has already appended and the user's selections.
        if (mAdapter.getCount() == 0) {
            mAdapter.setMusicList(MusicUtil.getMusicData(this));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_return:
                finish();
                break;

            case R.id.tv_finish:
                // Only the songs ticked in the adapter are stored, and the database is closed
                // before the screen ends.
                ArrayList<Song> selectedList = mAdapter.getSelectedList();
                SongDB db = new SongDB(this);
                db.insert(selectedList);
                db.close();
                finish();
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Hides the shared progress dialog after the activity has handled the back press.
        ProgressTipsDialog.hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        broadcastUpdate("OPEN_LIST");

        MusicUtil.cancelLoading();
        if (mScanner != null) mScanner.disconnect();
    }

    private void broadcastUpdate(String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class FileScanThread extends Thread {
        @Override
        public void run() {
            // Views cannot be touched from this worker thread, so the loading tip is shown through
            // the handler.
            mHandler.sendEmptyMessage(MSG_START_SCAN_MUSIC);

            String[] xiamiPaths = MusicUtil.getXiamiMusicPaths(mContext);
            scanDir(xiamiPaths);

            // onLoad may run several times, each with one batch of songs, and a null batch is
            // skipped; onComplete sends the finish message, which hides the tip.
            MusicUtil.loadExternalSDCardMusic(mContext, new MusicUtil.OnMusicLoadListener() {
                @Override
                public void onLoad(List<Song> songs) {
                    if (songs == null) return;
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_MUSIC_LIST;
                    msg.obj = songs;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onComplete() {
                    Log.i(TAG, "外置SD卡歌曲全部加载完毕");
                    mHandler.sendEmptyMessage(MSG_SCAN_MUSIC_FINISH);
                }
            });

            Log.w(TAG, "FileScanRunnable canceled");
        }

        void scanDir(String[] paths) {
            // With no paths to scan, no scanner is created and mScanner keeps its previous value.
            if (paths == null || paths.length == 0) return;
            mScanner = new SingleMediaScanner(mContext, paths, new SingleMediaScanner.ScanListener() {
                @Override
                public void onScanCompleted(int index, String path, Uri uri) {
                    Log.i(TAG, "onScanCompleted() - " + index + ", uri=" + uri + ", path=" + path);
                    // A null uri means the file was not added to the media store, so nothing is
                    // appended for it.
                    if (uri == null) return;
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_MUSIC_LIST;
                    ArrayList<Song> songs = new ArrayList<>();
                    // The single song is wrapped in a list so that MyHandler receives a Song list
                    // from both sources.
                    songs.add(MusicUtil.getMusicData(mContext, uri));
                    msg.obj = songs;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onScanFinish() {
                    Log.i(TAG, "虾米歌曲全部刷新完毕");
                    // Releases the scanner once every path has been scanned, before the activity
                    // is destroyed.
                    mScanner.disconnect();
                }
            });
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_MUSIC_LIST) {
                // msg.obj is a Song list from either the media scan or the SD card loader, and it
                // is appended to what the adapter already holds.
                mAdapter.add((ArrayList<Song>) msg.obj);
            } else if (msg.what == MSG_START_SCAN_MUSIC) {
                mAnimTips.show(R.string.loading_local_music, true);
            } else if (msg.what == MSG_SCAN_MUSIC_FINISH) {
                mAnimTips.hide();
                // Logs the total number of songs once the SD card load has finished.
                Log.e(TAG, "本地共" + mAdapter.getCount() + "首歌曲");
            }
        }
    }
}
