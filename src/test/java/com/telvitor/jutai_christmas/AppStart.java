package com.telvitor.jutai_christmas;

import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telvitor.jutai_christmas.standin.StandInLight;
import com.telvitor.jutai_christmas.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn test -Dtest=AppStart): launches the app from its launcher
 * intent under Robolectric with a stand-in light nearby and prints what the first screen shows.
 * Not a test of its own (surefire's default includes leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        TestApp.prepare(true);
        StandInLight light = StandInLight.add("JuTai", "AA:BB:CC:00:00:01", "123456", "V1.0");
        MainActivity activity = TestApp.launch().get();
        TestApp.run(500);
        System.out.println("== " + activity.getString(R.string.app_name) + ": " + activity.getClass().getSimpleName()
                + " (BleService bound: " + (MainActivity.sTtcBle.getBleService() != null) + ")");
        RadioGroup tabs = activity.findViewById(R.id.main_radio_group);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            RadioButton tab = (RadioButton) tabs.getChildAt(i);
            System.out.println("tab: " + tab.getText() + (tab.isChecked() ? " (shown)" : ""));
        }
        ExpandableListView list = activity.findViewById(R.id.lightgroup_exlv);
        System.out.println("lights listed: " + list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            System.out.println("  " + list.getExpandableListAdapter().getGroup(i));
        }
        System.out.println("nearby: " + light.getName() + " " + light.getMac());
    }
}
