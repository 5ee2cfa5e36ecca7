/*
 * Previews a background as the window background, taking its index from EXTRA_BG_INDEX with 0 as
 * the default; the OK button saves that index as the chosen background, and any click closes the
 * screen.
 */
package com.telvitor.jutai_christmas.ui;

import android.os.Bundle;
import android.view.View;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.util.ViewUtil;

public class BgPreviewActivity extends BaseActivity implements View.OnClickListener {
    static final String EXTRA_BG_INDEX = "extra_bg_index";
    private int mBgIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg_preview);

        mBgIndex = getIntent().getIntExtra(EXTRA_BG_INDEX, 0);
        ViewUtil.clickEffectByAlpha(this, findViewById(R.id.btn_cancel), findViewById(R.id.btn_ok));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super.onResume sets the saved background first, and this call then replaces it with the
        // one being previewed.
        updateWindowBg(mBgIndex);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            SharePreferencesUtil.putBg(this, mBgIndex);
        }
        // Every click closes the screen, including cancel, which saves nothing.
        onBackPressed();
    }
}
