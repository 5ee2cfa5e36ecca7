/*
 * Shows short toasts from a string resource or text. toastOnMain posts the toast to the main
 * thread through a shared Handler.
 */
package com.telvitor.jutai_christmas.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Utoast {
    /**
     * Bound to the main looper when the class loads, so the runnables it posts run on the UI
     * thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context, int resId) {
        // LENGTH_SHORT for every toast here.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Safe from any thread: the toast is posted to the main thread.
     */
    public static void toastOnMain(final Context context, final String text) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                show(context, text);
            }
        });
    }
}
