/*
 * Voice tab that toggles audio recording with one image button and shows the elapsed time as
 * hh:mm:ss while recording. Starting needs the record-audio permission; without it, a dialog
 * offers to open the app's details screen. A RecordManager records to a file named voice in the
 * cache directory. A Timer ticks once a second and updates the label on the UI thread. Recording
 * stops on a second tap, when the fragment is destroyed, or when it stops being visible. Each of
 * these paths sends the level from RecordManager.getDb to all connected devices and restores the
 * start icon.
 */
package com.telvitor.jutai_christmas.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ble.ble.scan.LeScanner;
import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.dialog.JAlertDialog;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.util.RecordManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceFragment extends Fragment implements View.OnClickListener {

    private TextView mTvVoiceTime;
    private ImageView mIvVoiceStart;

    /*录音保存地址*/
    private File mDir;
    private RecordManager mRecordManager;

    /**
     * True between a start and any of the three stop paths; it decides whether a tap starts or
     * stops, and whether onDestroy and setUserVisibleHint have a recording to end.
     */
    private boolean isRecord = false;
    /**
     * Elapsed seconds, incremented on the Timer's thread; because the first tick runs at once, the
     * label reads 00:00:01 right after starting.
     */
    private int mTimeCount = 0;
    private Timer mTimer;
    /**
     * Formatted parts, written by the timer task and read by the Runnable it posts to the UI
     * thread.
     */
    private String hour;
    private String min;
    private String sec;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {

        mIvVoiceStart = view.findViewById(R.id.iv_voice_start);
        mTvVoiceTime = view.findViewById(R.id.tv_voice_time);

        mIvVoiceStart.setOnClickListener(this);

        // 录音存放的地址: getCacheDir
        if (mDir == null) {
            // Set once per fragment instance, while a new RecordManager is built each time the
            // view is created.
            mDir = getActivity().getCacheDir();
        }
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        mRecordManager = new RecordManager(new File(mDir, "voice"), getActivity());
    }

    private boolean hasPermissions() {
        // Runtime permissions exist only from API 23; older versions get true without any check,
        // and newer ones get false at the first permission not granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String[] permissions = {
                    "android.permission.RECORD_AUDIO"
            };
            for (String permission : permissions) {
                Log.w("VoiceFragment", "permission --- " + permission);
                if (PermissionChecker.checkSelfPermission(getActivity(), permission)
                        != PermissionChecker.PERMISSION_GRANTED)
                    return false;
            }
        }
        Log.i("VoiceFragment", "hasPermissions --- true");
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_voice_start) {
            if (!isRecord) {
                if (!hasPermissions()) {
                    JAlertDialog dialog = new JAlertDialog(getActivity(),
                            R.string.msg_request_record_permission, R.string.main_tab_setting,
                            new JAlertDialog.OnListener() {
                                @Override
                                public void ok(JAlertDialog dialog) {
                                    // On that one model, the activity is finished before the app
                                    // details screen is opened.
                                    if (android.os.Build.MODEL.equals("SM-G9008V")) {
                                        getActivity().finish();
                                    }
                                    LeScanner.startAppDetailsActivity(getActivity());
                                }

                                @Override
                                public void cancel(JAlertDialog dialog) {
                                }
                            });
                    dialog.show();
                } else {
                    isRecord = true;
                    mTimeCount = 0;
                    mRecordManager.startRecord();
                    mIvVoiceStart.setImageResource(R.drawable.voice_stop);
                    /*多线程记时*/
                    mTimer = new Timer();
                    // Delay 0 and period 1000 ms: the task runs at once and then every second.
                    mTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            mTimeCount++;
                            min = "00";
                            sec = "00";
                            // Example: at 3725 seconds, 3725/60=62 and 62%60=2 give "02" minutes,
                            // 3725%60=5 gives "05" seconds, and 3725/3600=1 gives "01" hours, so
                            // the label reads 01:02:05.
                            if (mTimeCount / 60 % 60 < 10) {
                                min = "0" + mTimeCount / 60 % 60;
                            } else {
                                min = "" + mTimeCount / 60 % 60;
                            }
                            if (mTimeCount % 60 < 10) {
                                sec = "0" + mTimeCount % 60;
                            } else {
                                sec = "" + mTimeCount % 60;
                            }
                            if (mTimeCount / 3600 < 10) {
                                hour = "0" + mTimeCount / 3600;
                            } else {
                                hour = "" + mTimeCount / 3600 % 10;
                            }
                            // The TimerTask runs on a background thread, so the TextView is
                            // updated through runOnUiThread.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mTvVoiceTime.setText(hour + ":" + min + ":" + sec);
                                }
                            });
                        }
                    }, 0, 1000);
                }
            } else {
                // The level is read before stopRecord and sent to every connected device in a
                // control message with the fixed arguments 8 and 100.
                int db = mRecordManager.getDb();
                mRecordManager.stopRecord();
                MainActivity.sTtcBle.sendToConnectedDevices(
                        Msg.control(8, 100, db));

                // Cancelling stops further ticks, and the label keeps the last time shown.
                mTimer.cancel();
                mTimer = null;
                mIvVoiceStart.setImageResource(R.drawable.voice_start);
                isRecord = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the same stop sequence as a second tap, so an active recording is ended when the
        // fragment is destroyed.
        if (isRecord) {
            int db = mRecordManager.getDb();
            mRecordManager.stopRecord();
            MainActivity.sTtcBle.sendToConnectedDevices(
                    Msg.control(8, 100, db));

            mTimer.cancel();
            mTimer = null;
            mIvVoiceStart.setImageResource(R.drawable.voice_start);
            isRecord = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the tab ends an active recording with the same steps as a tap.
        if (!isVisibleToUser) {
            if (isRecord) {
                int db = mRecordManager.getDb();
                mRecordManager.stopRecord();
                MainActivity.sTtcBle.sendToConnectedDevices(
                        Msg.control(8, 100, db));

                mTimer.cancel();
                mTimer = null;
                mIvVoiceStart.setImageResource(R.drawable.voice_start);
                isRecord = false;
            }
        } else {
            // mTimeCount is reset when the tab becomes visible and again when a recording starts.
            mTimeCount = 0;
            mTvVoiceTime.setText("00:00:00");
        }
    }

}
