/*
 * Records the microphone to an AMR file and, while recording, turns loudness into control messages
 * for connected devices. startRecord prepares and starts a MediaRecorder, then starts a Timer that
 * calls updateMicStatus every 125 ms. updateMicStatus maps the peak amplitude to a level from 0 to
 * 100 and sends a Msg.control packet through MainActivity.sTtcBle when the level moves by more
 * than 5. stopRecord cancels the timer, releases the recorder and returns the elapsed
 * milliseconds. Both methods are synchronized, so the timer never reads a recorder that stopRecord
 * is tearing down.
 */
package com.telvitor.jutai_christmas.util;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telvitor.jutai_christmas.constans.Actions;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.dialog.RequestAudioDialog;
import com.telvitor.jutai_christmas.ui.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录音管理
 */
public class RecordManager {
    private final String TAG = "RecordManager";
    private static final String FILE_NAME = "MicRecord";
    /**
     * One hour in milliseconds (3,600,000), passed to setMaxDuration.
     */
    private static final int MAX_LENGTH = 1000 * 60 * 60;// 最大录音时长1000*60*60;
    /**
     * Used only as the number of 16-bit samples that frequencyAnalyse reads.
     */
    private static final int SAMPLE_RATE = 44100;// 采样率
    private MediaRecorder mMediaRecorder;
    private long startTime;
    private Timer mTimer;//计时器线程
    /**
     * Level last sent. Starting at -1 means the first reading is sent only once it is 5 or more.
     */
    private int lastDb = -1;
    private int BASE = 600;
    private File file;//录音文件
    private Activity mContext;
    private boolean mRecording;
    /**
     * Empty file named MicRecord that startRecord creates beside the recording; frequencyAnalyse
     * reads it.
     */
    private File mSampleFile;
    /**
     * Read once in the constructor, so a device type stored later is not seen by this instance.
     */
    private String mConnectDeviceType;
    private RequestAudioDialog dialog;

    public RecordManager(File file, Activity context) {
        this.file = file;
        this.mContext = context;
        mConnectDeviceType = SharePreferencesUtil.getConnectDeviceType(this.mContext);
    }

    public void startTimer() {
        // Reuses an existing Timer and schedules a fixed-delay task every 125 ms, starting at
        // once. When mRecording is false, the task cancels itself instead of polling.
        if (mTimer == null) mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mRecording) {
                    updateMicStatus();
                } else {
                    boolean cancel = cancel();
                    Log.w(TAG, "cancel timer: " + cancel);
                }
            }
        }, 0, 125);
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    // 开始记录
    public void startRecord() {
        // MediaRecorder needs this order: source, output format, encoder and output file, then
        // prepare before start. A call out of order or a failing prepare throws into the catch
        // below.
        try {
            if (mMediaRecorder == null) mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mMediaRecorder.setOutputFile(file.getAbsolutePath());
            mMediaRecorder.setMaxDuration(MAX_LENGTH);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mRecording = true;
            // 设置录音开始时间
            startTime = System.currentTimeMillis();
            Log.i(TAG, "record() - startTime=" + startTime);
            // Cancelling first leaves a single Timer, so repeated starts do not stack polling
            // tasks.
            cancelTimer();
            startTimer();
            // The sample file is recreated empty each time. If an old one cannot be deleted, the
            // method returns with the recording already running.
            mSampleFile = new File(file.getParent() + "/" + FILE_NAME);
            if (mSampleFile.exists() && !mSampleFile.delete()) return;
            if (!mSampleFile.createNewFile()) {
                Log.e(TAG, "startRecord() - 文件创建失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure lands here. Playback is told to stop by a local broadcast, and the
            // permission dialog is built once and then reused.
            Intent stopIntent = new Intent(Actions.STOP_PLAY);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(stopIntent);
            if (dialog == null) {
                dialog = new RequestAudioDialog(mContext);
                dialog.setListener(new RequestAudioDialog.OnSettingsClickListener() {
                    @Override
                    public void ok() {
                        dialog.dismiss();
                        // On one specific device model, the activity is finished before the
                        // settings screen opens.
                        if (Build.MODEL.equals("SM-G9008V")) {
                            mContext.finish();
                        }
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                        intent.setData(uri);
                        mContext.startActivity(intent);
                        LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(new Intent(Actions.FINISH_MUSIC_ACTIVITY));
                    }
                });
            }
            dialog.show();
            stopRecord();
            mRecording = false;
            // Released and dropped so the next startRecord builds a fresh recorder.
            if (mMediaRecorder != null) mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    //停止记录
    public synchronized long stopRecord() {
        try {
            cancelTimer();
            //没有打开录音器，无需关闭
            if (mMediaRecorder == null) {
                mRecording = false;
                return 0;
            }
            long endTime = System.currentTimeMillis();
            Log.i("ACTION_END", "endTime" + endTime);
            if (mRecording) {
                try {
                    // Throws when no data came in yet; the recorder is released all the same.
                    mMediaRecorder.stop();
                } finally {
                    mMediaRecorder.reset();
                    mMediaRecorder.release();
                    mRecording = false;
                    mMediaRecorder = null;
                }
            }
            mRecording = false;
            Log.i("ACTION_LENGTH", "Time" + (endTime - startTime));
            return endTime - startTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 更新麦克状态
     */
    private synchronized void updateMicStatus() {
        // getMaxAmplitude gives the peak since the previous call, so each tick measures its own
        // window. Amplitude 100 gives 20·log10(100) = 40 dB, then |40−40|·100/50 = 0, which falls
        // in the first band (10, 60). Amplitude 10000 gives 80 dB, then |80−40|·2 = 80, which
        // falls in the last band (85, 4).
        if (mMediaRecorder != null) {
            int ratio = mMediaRecorder.getMaxAmplitude();
            int Db = 0;
            if (ratio > 1) {
                Db = (int) (20 * Math.log10(ratio));
            }
            Log.d(TAG, "基准值" + 20 * Math.log10(ratio));
            Log.d(TAG, "分贝值：" + Db + "     " + Math.log10(ratio));
            Db = Math.abs(Db - 40);
            Db = Db * 100 / (90 - 40);
            Log.d(TAG, "updateMicStatus() - 亮度：" + Db + "     速度" + (100 - Db));
            // A packet goes out only when the level differs from the last sent one by more than 5.
            // Bands under 60 use getMode(type, true) and higher bands use getMode(type, false).
            if (Math.abs(Db - lastDb) > 5) {
                byte[] buf;
                if (Db < 20) {
                    buf = Msg.control(getMode(mConnectDeviceType, true), 10, 60);
                } else if (Db < 30) {
                    buf = Msg.control(getMode(mConnectDeviceType, true), 20, 40);
                } else if (Db < 40) {
                    buf = Msg.control(getMode(mConnectDeviceType, true), 30, 30);
                } else if (Db < 50) {
                    buf = Msg.control(getMode(mConnectDeviceType, true), 40, 20);
                } else if (Db < 60) {
                    buf = Msg.control(getMode(mConnectDeviceType, true), 50, 10);
                } else if (Db < 70) {
                    buf = Msg.control(getMode(mConnectDeviceType, false), 60, 8);
                } else if (Db < 80) {
                    buf = Msg.control(getMode(mConnectDeviceType, false), 70, 6);
                } else {
                    buf = Msg.control(getMode(mConnectDeviceType, false), 85, 4);
                }
                if (MainActivity.sTtcBle != null) {
                    MainActivity.sTtcBle.sendToConnectedDevices(buf);
                } else {
                    Log.e(TAG, "MainActivity.sTtcBle is null !!!!!!!!!!!!");
                }
                lastDb = Db;
            }
        }
    }

    private int getMode(String connectDeviceType, boolean isFirst) {
        // DEVICE_TYPE_EIGHT gives 10 when isFirst is true and 9 otherwise; every other type gives
        // 12 and 11.
        final int modeSoft = connectDeviceType.equals(Constants.DEVICE_TYPE_EIGHT) ? 9 : 11;
        final int mode = connectDeviceType.equals(Constants.DEVICE_TYPE_EIGHT) ? 10 : 12;
        return isFirst ? mode : modeSoft;
    }

    public int getDb() {
        // Valid only between startRecord and stopRecord, while mMediaRecorder is non-null. Scales
        // the peak against 32767 and inverts it: 16384 gives 100 − 50 = 50, and silence gives 100.
        int ratio = mMediaRecorder.getMaxAmplitude();
        return 100 - (ratio * 100 / 32767);
    }

    /**
     * 音频文件频率分析
     * @return 频率
     */
    private double frequencyAnalyse() {
        // Reads SAMPLE_RATE big-endian shorts, then passes the last FFT.FFT_N of them to
        // FFT.GetFrequency. If the file holds fewer than 44100 shorts, readShort throws
        // EOFException, an IOException, so the method returns 0.
        if (mSampleFile == null) {
            return 0;
        }
        try {
            DataInputStream dataInputStream = new DataInputStream(new FileInputStream(mSampleFile));
            short[] data = new short[SAMPLE_RATE];
            int index = 0;
            while (index < data.length) {
                data[index] = dataInputStream.readShort();
                index++;
            }
            short[] calData = new short[FFT.FFT_N];
            System.arraycopy(data, data.length - calData.length, calData, 0, calData.length);
            return FFT.GetFrequency(calData);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
