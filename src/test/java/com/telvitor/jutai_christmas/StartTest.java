/*
 * Launches MainActivity under Robolectric through TestApp and checks what a user meets first: the
 * three labelled tabs with the BLE service bound, a request to enable Bluetooth when it is off,
 * and an exit only on a second back press.
 */
package com.telvitor.jutai_christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telvitor.jutai_christmas.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensWithThreeTabsAndTheBoundService() {
        MainActivity activity = TestApp.start().get();
        RadioGroup tabs = activity.findViewById(R.id.main_radio_group);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Light groups", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("Functions", ((RadioButton) tabs.getChildAt(1)).getText().toString());
        assertEquals("Settings", ((RadioButton) tabs.getChildAt(2)).getText().toString());
        // The static service holder is filled through the binding TestApp.prepare registered,
        // which the idle at the end of launch lets complete.
        assertNotNull(MainActivity.sTtcBle.getBleService());
        // With Bluetooth on, no activity was started for a result, unlike the enable request the
        // next test expects.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        // Prepare and launch separately, since start would prepare with Bluetooth on.
        TestApp.prepare(false);
        MainActivity activity = TestApp.launch().get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
    }

    @Test
    public void twoBackPressesWithinTwoSecondsClose() {
        MainActivity activity = TestApp.start().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // No looper time passes between the presses, so the second one lands inside the exit
        // window.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
