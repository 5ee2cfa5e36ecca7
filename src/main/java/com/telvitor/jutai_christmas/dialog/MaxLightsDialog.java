/*
 * Untitled dialog that tells the user the per-group light limit by formatting lights_max_count
 * with MAX_CONNECTED_NUM. onCreate sizes the window to a fraction of the activity's display, and
 * the OK button dismisses it.
 */
package com.telvitor.jutai_christmas.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Constants;

public class MaxLightsDialog extends Dialog implements View.OnClickListener{

    private Activity mContext;

    public MaxLightsDialog(Activity context) {
        super(context);
        mContext =context;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_max_lights);
        Window dialogWindow = getWindow();

        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        Display d = mContext.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Height is 20% and width 65% of the display; a 1920 by 1080 screen gives 384 by 702
        // pixels.
        p.height = (int) (d.getHeight() * 0.2);
        p.width = (int) (d.getWidth() * 0.65);
        dialogWindow.setAttributes(p);
        initView();
    }

    private void initView() {
        // The limit fills the format argument of the string resource.
        String value = getContext().getString(R.string.lights_max_count, Constants.MAX_CONNECTED_NUM);
        ((TextView) findViewById(R.id.tv_title_nickname)).setText(value);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only tv_ok is registered, so any click here just closes the dialog.
        dismiss();
    }
}
