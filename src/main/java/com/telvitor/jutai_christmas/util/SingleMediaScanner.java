/*
 * Feeds an array of paths to the media scanner one at a time. Connecting starts the first scan,
 * and each completion reports its index, path and uri, then starts the next scan. After the last
 * path it disconnects and calls onScanFinish. The array must hold at least one path, because the
 * first scan reads index 0.
 */
package com.telvitor.jutai_christmas.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mScannerConnection;
    private String[] mFilePaths;
    private int mIdx;
    private boolean mConnected;
    private ScanListener listener;

    public interface ScanListener {
        void onScanCompleted(int index, String path, Uri uri);

        void onScanFinish();
    }

    public SingleMediaScanner(Context context, String[] filePaths, ScanListener listener) {
        this.listener = listener;
        mFilePaths = filePaths;
        mScannerConnection = new MediaScannerConnection(context, this);
        mScannerConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        mIdx = 0;
        mConnected = true;
        mScannerConnection.scanFile(mFilePaths[0], null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        listener.onScanCompleted(mIdx, path, uri);
        mIdx++;
        if (mIdx >= mFilePaths.length) {
            disconnect();
            listener.onScanFinish();
        } else if (mConnected) {
            mScannerConnection.scanFile(mFilePaths[mIdx], null);
        }
    }

    /**
     * Clearing mConnected stops the chain: a completion that still arrives starts no further scan.
     */
    public void disconnect() {
        if (mScannerConnection != null) mScannerConnection.disconnect();
        mConnected = false;
    }
}
