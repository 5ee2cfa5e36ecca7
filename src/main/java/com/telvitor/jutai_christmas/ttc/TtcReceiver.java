/*
 * Registers a BroadcastReceiver with LocalBroadcastManager and forwards each matching intent to a
 * TtcReceiverListener. The listener builds the IntentFilter when regist() is called. The static
 * send methods post intents with an action, and optionally one string extra, to the same manager.
 * Delivery happens only between regist() and unregist().
 */
package com.telvitor.jutai_christmas.ttc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-app broadcasts through LocalBroadcastManager. The listener gives the filter and gets the
 * intents between regist() and unregist().
 */
public class TtcReceiver {
    private final Context mContext;
    private final TtcReceiverListener mListener;
    /**
     * One receiver object per TtcReceiver, so unregist removes exactly what regist added.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mListener.onReceive(context, intent);
        }
    };

    public TtcReceiver(Context context, TtcReceiverListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void regist() {
        // makeFilter is called at each regist, so a listener may return a new filter every time.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, mListener.makeFilter());
    }

    public void unregist() {
        // Removes this receiver from every action it was registered for.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    public static void send(Context context, String action) {
        // The intent goes only to receivers in this app's LocalBroadcastManager, not to other
        // apps.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    public static void send(Context context, String action, String extraKey, String extraValue) {
        Intent intent = new Intent(action);
        // Only one extra fits this form, for example send(ctx, action, "mac", value).
        intent.putExtra(extraKey, extraValue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public interface TtcReceiverListener {
        void onReceive(Context context, Intent intent);

        IntentFilter makeFilter();
    }
}
