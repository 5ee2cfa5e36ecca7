/*
 * Shows the instructions layout, and closes when its return view is tapped.
 */
package com.telvitor.jutai_christmas.ui;

import android.os.Bundle;
import android.view.View;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.util.ViewUtil;

/**
 * 说明书
 */
public class InstructionsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        // Registers this activity as the click listener of tv_return, which dims while pressed;
        // without it onClick never fires.
        ViewUtil.clickEffectByAlpha(this, findViewById(R.id.tv_return));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_return) {
            // finish returns to whatever screen opened this one.
            finish();
        }
    }
}
