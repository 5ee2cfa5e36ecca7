package com.telvitor.jutai_christmas.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.telvitor.jutai_christmas.util.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    private static Context sContext;
    private static final List<Activity> sActivities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static void addActivity(Activity activity) {
        sActivities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        sActivities.remove(activity);
    }

    /**
     * Finishes every registered activity. The list is copied first, since each finish may remove
     * its activity from it.
     */
    public static void finishAll() {
        for (Activity activity : new ArrayList<>(sActivities)) {
            if (!activity.isFinishing()) activity.finish();
        }
        sActivities.clear();
    }

    /**
     * The string in the app's saved language, whatever locale the context's resources are in.
     */
    public static String getString(Context context, int resId) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(SharePreferencesUtil.getLocale(context));
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
