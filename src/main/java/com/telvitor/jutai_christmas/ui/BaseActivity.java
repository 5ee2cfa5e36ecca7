/*
 * Base for the app's screens. On create it applies the saved language, sets TAG to the subclass's
 * simple name and registers the activity with MyApplication. On every resume it sets the window
 * background from the saved index, and on destroy it dismisses its progress dialog and
 * unregisters. switchLanguage changes the resource locale, stores the choice, and can restart the
 * app by finishing every registered activity and relaunching after one second.
 */
package com.telvitor.jutai_christmas.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telvitor.jutai_christmas.app.MyApplication;
import com.telvitor.jutai_christmas.constans.Language;
import com.telvitor.jutai_christmas.util.Logger;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;

import java.util.Locale;

public class BaseActivity extends BaseFragmentActivity {
    /**
     * Static, so all subclasses share one value, which holds the name of the activity created most
     * recently.
     */
    protected static String TAG;
    protected BaseActivity mContext;
    protected ProgressDialog mProgressDialog;

    protected void showProgressDialog(String message) {
        // The dialog is created on first use and reused; dismissProgressDialog clears it, so the
        // next call makes a new one.
        if (mProgressDialog == null) mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The language is stored as an enum ordinal, with English as the default; reordering
        // Language would change which language a saved value selects.
        int language = SharePreferencesUtil.getValue(this, Language.Key, Language.English.ordinal());
        // No restart here, because the activity is still being created.
        switchLanguage(Language.values()[language], false);
        TAG = getClass().getSimpleName();
        Logger.e(TAG, "onCreate()");
        MyApplication.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWindowBg(SharePreferencesUtil.getBg(this));
    }

    /**
     * 更新窗口背景
     *
     * @param bgIndex 图片索引
     */
    protected void updateWindowBg(int bgIndex) {
        // Looks up the drawable named "bg_" plus the index, e.g. index 3 gives bg_3.
        int id = getResources().getIdentifier("bg_" + bgIndex, "drawable", getPackageName());
        getWindow().setBackgroundDrawableResource(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.e(TAG, "onDestroy()");
        dismissProgressDialog();
        MyApplication.removeActivity(this);
    }

    public void switchLanguage(Language configLanguage, boolean restart) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        configuration.setLocale(getLocale(configLanguage));
        resources.updateConfiguration(configuration, metrics);

        SharePreferencesUtil.putValue(this, Language.Key, configLanguage.ordinal());
        if (restart) restartApp();
    }

    private Locale getLocale(Language language) {
        // English is kept for any Language value the switch does not list.
        Locale locale = Locale.ENGLISH;
        switch (language) {
            case English:
                locale = Locale.ENGLISH;
                break;
            case French:
                locale = Locale.FRANCE;
                break;
            case German:
                locale = Locale.GERMANY;
                break;
            case Swedish:
                // Locale has no Swedish constant, so the locale is built from the language code.
                locale = new Locale("sv");
                break;
        }
        Log.e(TAG, "getLocale() - " + locale.getLanguage());
        return locale;
    }

    private void restartApp() {
        MyApplication.finishAll();

        // After all activities are finished, the launch intent of this package is started one
        // second later on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(intent);
            }
        }, 1000);
    }
}
