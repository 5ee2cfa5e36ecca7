package com.telvitor.jutai_christmas.util;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class ViewUtil {
    private static final float PRESSED_ALPHA = 0.5f;

    /**
     * Sets listener on each view, and dims the whole view while it is pressed. Null views are
     * skipped.
     */
    public static void clickEffectByAlpha(View.OnClickListener listener, View... views) {
        setClickEffect(listener, false, views);
    }

    /**
     * Sets listener on each view, and dims only the view's background while it is pressed.
     */
    public static void clickEffectWithBgByAlpha(View.OnClickListener listener, View... views) {
        setClickEffect(listener, true, views);
    }

    @SuppressLint("ClickableViewAccessibility")
    private static void setClickEffect(View.OnClickListener listener, final boolean bgOnly, View... views) {
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        setPressedAlpha(v, bgOnly, true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setPressedAlpha(v, bgOnly, false);
                        break;
                }
                // false, so the view still handles the touch and fires its click.
                return false;
            }
        };
        for (View view : views) {
            if (view == null) continue;
            view.setOnClickListener(listener);
            view.setOnTouchListener(touchListener);
        }
    }

    private static void setPressedAlpha(View v, boolean bgOnly, boolean pressed) {
        Drawable bg = v.getBackground();
        if (bgOnly && bg != null) {
            // mutate(), so views sharing the drawable are not dimmed too.
            bg.mutate().setAlpha(pressed ? (int) (255 * PRESSED_ALPHA) : 255);
        } else {
            v.setAlpha(pressed ? PRESSED_ALPHA : 1f);
        }
    }

    /**
     * Decodes the drawable resId at a quarter of its size, for thumbnails.
     */
    public static Bitmap compressImage(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
