package com.telvitor.jutai_christmas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.standin.StandInLight;
import com.telvitor.jutai_christmas.ui.BrightnessActivity;
import com.telvitor.jutai_christmas.ui.FlashActivity;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.ui.ModeEightFunctionActivity;
import com.telvitor.jutai_christmas.ui.ModeTenFunctionActivity;
import com.telvitor.jutai_christmas.ui.TimerActivity;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.widget.SlideButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The functions tab and its screens, from the app's start with connected lights. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    /**
     * Names that Light maps to the eight-mode and ten-mode types.
     */
    private static final String EIGHT = "JuTai";
    private static final String TEN = "jutai double color";

    /** Puts a light in range and stores it as the scan screen does (an ungrouped row). */
    private static StandInLight store(String name, String mac) {
        StandInLight light = StandInLight.add(name, mac, "123456", "V1.0");
        LightDB.insert(TestApp.app(), new Light(mac, name));
        return light;
    }

    /** Taps the row of the light groups tab. */
    private static void tapRow(MainActivity a, int row) {
        ExpandableListView list = a.findViewById(R.id.lightgroup_exlv);
        TestApp.idle();
        // idle before the click lets the list lay out the row that getChildAt returns. idle after
        // lets the click's handlers run.
        list.performItemClick(list.getChildAt(row), row, row);
        TestApp.idle();
    }

    /** Taps the row and waits until the app verified the light and sent it the clock and the timers. */
    private static void connect(MainActivity a, int row, StandInLight light) {
        tapRow(a, row);
        // Connecting ends with eight timer commands (code 0x05), one per slot. The extra 300 ms
        // lets trailing sends finish, and clearing means later checks count only new commands.
        await(light, 0x05, 8);
        TestApp.run(300);
        light.clearReceived();
    }

    private static void tab(MainActivity a, int id) {
        a.findViewById(id).performClick();
        TestApp.idle();
    }

    private StandInLight eight;
    private StandInLight ten;

    /** Starts the app with an eight-mode and a ten-mode light stored, the eight-mode one connected. */
    private MainActivity startWithEightConnected() {
        // The eight-mode light is stored first and sits in row 0, with the ten-mode light in row
        // 1, which switchLight(a, 0, 1, ten) relies on.
        TestApp.prepare(true);
        eight = store(EIGHT, "AA:BB:CC:00:00:01");
        ten = store(TEN, "AA:BB:CC:00:00:02");
        MainActivity a = TestApp.launch().get();
        connect(a, 0, eight);
        return a;
    }

    /**
     * Controller of the function screen open now. It is set by open and ended by back.
     */
    private ActivityController<?> mScreen;

    /** Clicks an item of the functions tab and builds the screen it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // Robolectric records the started intent instead of launching it. The class is loaded by
        // its name and driven through create, start and resume by setup.
        Intent next = shadowOf(a).getNextStartedActivity();
        try {
            mScreen = Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        TestApp.idle();
        return (T) mScreen.get();
    }

    /** Taps the screen's return and lets it end as the system would. */
    private void back() {
        mScreen.get().findViewById(R.id.tv_return).performClick();
        // Return must finish the screen. The controller then walks pause, stop and destroy, which
        // Robolectric does not do on its own.
        assertTrue(mScreen.get().isFinishing());
        mScreen.pause().stop().destroy();
        TestApp.idle();
    }

    /** A finger's tap on a view (SlideButton and the seek bar react to touches only). */
    private static void touch(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time and the same x, 10 ms apart, so both views read a tap at
        // that spot. x = 10 sits near the left edge.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 1, 0));
        TestApp.idle();
    }

    private static void click(View v) {
        v.performClick();
        // The 100 ms lets commands posted by the click reach the light.
        TestApp.run(100);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Message text of the most recent dialog built on the app's message layout.
        return ((TextView) d.findViewById(R.id.msg_tv_showmsg_dialog)).getText().toString();
    }

    private static int pref(String key, int def) {
        return SharePreferencesUtil.getValue(TestApp.app(), key, def);
    }

    private static byte[] control(int... b) {
        // Expected control command: nine bytes, header, function code 2, arguments from byte 2 and
        // zeros after. For example, control(3, 100) gives BC 02 03 64 00 00 00 00 00.
        byte[] cmd = new byte[9];
        cmd[0] = (byte) 0xBC;
        cmd[1] = 2;
        for (int i = 0; i < b.length; i++) {
            cmd[2 + i] = (byte) b[i];
        }
        return cmd;
    }

    /** Unchecks the row of the connected light (the app drops it) and connects the other one. */
    private static void switchLight(MainActivity a, int fromRow, int toRow, StandInLight to) {
        // Tapping the checked row unchecks it and drops its light. The 200 ms lets the disconnect
        // finish before the other light is tapped.
        tapRow(a, fromRow);
        TestApp.run(200);
        connect(a, toRow, to);
    }

    /** Runs the main looper until the light received count commands with this function code. */
    private static void await(StandInLight light, int code, int count) {
        // At most 200 rounds of 50 ms of looper time. The count is then asserted exactly, so too
        // many commands fail as well as too few.
        for (int i = 0; i < 200 && light.received(code).size() < count; i++) {
            TestApp.run(50);
        }
        assertEquals(count, light.received(code).size());
    }

    @Test
    public void gateOpensOnlyWithACheckedLightOfOneType() {
        TestApp.prepare(true);
        StandInLight eight = store(EIGHT, "AA:BB:CC:00:00:01");
        MainActivity a = TestApp.launch().get();
        tab(a, R.id.main_radio_function);
        // With no light connected, the functions tab is refused with a dialog and the selection
        // falls back to light groups. lay_more is not in the hierarchy at all.
        assertEquals(a.getString(R.string.dialog_connect_device_first), dialogText());
        assertTrue(((RadioButton) a.findViewById(R.id.main_radio_lightgroup)).isChecked());
        assertNull(a.findViewById(R.id.lay_more));

        connect(a, 0, eight);
        tab(a, R.id.main_radio_function);
        assertTrue(a.findViewById(R.id.lay_more).isShown());

        // the rows never let both types be checked (they show their own tips); the gate reads the stored flag
        tab(a, R.id.main_radio_settings);
        // The flag is set directly because the rows themselves never allow both types to be
        // checked. The gate then refuses and stays on the settings tab it came from.
        SharePreferencesUtil.putIsTwoTypeDeviceChoose(a, true);
        tab(a, R.id.main_radio_function);
        assertEquals(a.getString(R.string.dialog_can_not_choose_two_type_device), dialogText());
        assertTrue(((RadioButton) a.findViewById(R.id.main_radio_settings)).isChecked());
        assertFalse(a.findViewById(R.id.lay_more).isShown());
    }

    @Test
    public void modeScreenByTypeSendsTheModeAndShowsItAgain() {
        MainActivity a = startWithEightConnected();
        tab(a, R.id.main_radio_function);
        ModeEightFunctionActivity modes = open(a, R.id.lay_more);
        // Turning one mode on sends it with value 100 and stores it as LIGHT_MODE, and the other
        // slides turn off.
        touch(modes.findViewById(R.id.function_sbtn_sequential), 10);
        assertArrayEquals(control(3, 100), eight.lastReceived(0x02));
        assertEquals(3, pref("LIGHT_MODE", 0));
        assertFalse(((SlideButton) modes.findViewById(R.id.function_sbtn_combination)).isChecked());
        back();
        // Reopening the screen shows the stored mode.
        modes = open(a, R.id.lay_more);
        assertTrue(((SlideButton) modes.findViewById(R.id.function_sbtn_sequential)).isChecked());
        back();

        tab(a, R.id.main_radio_lightgroup);
        switchLight(a, 0, 1, ten);
        // Clearing eight's record makes the null check below prove that the ten-mode screen sent
        // nothing to the dropped light.
        eight.clearReceived();
        tab(a, R.id.main_radio_function);
        ModeTenFunctionActivity tenModes = open(a, R.id.lay_more);
        // The ten-mode slide 9 sends mode 9 with value 80 rather than 100.
        touch(tenModes.findViewById(R.id.function_ten_sbtn_9), 10);
        assertArrayEquals(control(9, 80), ten.lastReceived(0x02));
        assertEquals(9, pref("LIGHT_MODE", 0));
        assertNull(eight.lastReceived(0x02));
    }

    @Test
    public void brightnessButtonsAndBarSendAndStoreIt() {
        MainActivity a = startWithEightConnected();
        // isOn is static and can outlive an earlier test in the same run. Switching off first and
        // waiting for the 0x01 command means the 50 % button below must send "on" again.
        if (MainActivity.isOn()) { // a static left on by an earlier test: switch all lights off first
            touch(a.findViewById(R.id.lightgroup_sbtn), 10);
            await(eight, 0x01, 1);
            eight.clearReceived();
        }
        tab(a, R.id.main_radio_function);
        BrightnessActivity bright = open(a, R.id.lay_bright);
        // One tap sends on (code 0x01) and then control mode 8 with 50 and 50, and stores 50.
        bright.findViewById(R.id.brightness_iv_brightness_50).performClick();
        await(eight, 0x01, 1);
        await(eight, 0x02, 1);
        assertArrayEquals(new byte[]{(byte) 0xBC, 1, 1, 0, 0, 0, 0, 0, 0}, eight.lastReceived(0x01));
        assertArrayEquals(control(8, 50, 50), eight.lastReceived(0x02));
        assertEquals(50, pref("BRIGHTNESS", 0));
        // A touch at the bar's left edge gives 10 rather than 0.
        touch(bright.findViewById(R.id.brightness_bsb), 0);
        await(eight, 0x02, 2);
        assertArrayEquals(control(8, 10, 50), eight.lastReceived(0x02));
        assertEquals(10, pref("BRIGHTNESS", 0));
        back();

        tab(a, R.id.main_radio_lightgroup);
        switchLight(a, 0, 1, ten);
        tab(a, R.id.main_radio_function);
        bright = open(a, R.id.lay_bright);
        // On the ten-mode light the 75 % button sends 42 but still stores 75.
        bright.findViewById(R.id.brightness_iv_brightness_75).performClick();
        await(ten, 0x02, 1);
        assertArrayEquals(control(8, 42, 50), ten.lastReceived(0x02));
        assertEquals(75, pref("BRIGHTNESS", 0));
    }

    @Test
    public void flashKindAndSpeedSendAndStoreThem() {
        MainActivity a = startWithEightConnected();
        tab(a, R.id.main_radio_function);
        FlashActivity flash = open(a, R.id.lay_flash);
        assertTrue(((RadioButton) flash.findViewById(R.id.radio_alternating)).isChecked());
        // Opening the flash screen sends at once, with alternating checked and 50 as the last
        // value.
        assertArrayEquals(control(9, 100, 50), eight.lastReceived(0x02));
        click(flash.findViewById(R.id.radio_synchronous));
        assertArrayEquals(control(10, 100, 50), eight.lastReceived(0x02));
        assertEquals(10, pref("LIGHT_MODE", 0));
        // Speed tile 3 sends 25 and stores 75 under FLASH.
        click(flash.findViewById(R.id.frame_bg_3));
        assertArrayEquals(control(10, 100, 25), eight.lastReceived(0x02));
        assertEquals(75, pref("FLASH", 0));
        back();
        flash = open(a, R.id.lay_flash);
        assertTrue(((RadioButton) flash.findViewById(R.id.radio_synchronous)).isChecked());
        back();

        tab(a, R.id.main_radio_lightgroup);
        switchLight(a, 0, 1, ten);
        tab(a, R.id.main_radio_function);
        flash = open(a, R.id.lay_flash);
        // The ten-mode light opens alternating again and sends 11, and synchronous sends 12. The
        // stored FLASH of 75 carries over as 25.
        assertTrue(((RadioButton) flash.findViewById(R.id.radio_alternating)).isChecked());
        assertArrayEquals(control(11, 100, 25), ten.lastReceived(0x02));
        click(flash.findViewById(R.id.radio_synchronous));
        assertArrayEquals(control(12, 100, 25), ten.lastReceived(0x02));
        assertEquals(12, pref("LIGHT_MODE", 0));
    }

    /** The picker dialog now shown: sets the time and presses OK. */
    private static Dialog pick(int hour, int minute) {
        Dialog d = ShadowDialog.getLatestDialog();
        TimePicker tp = d.findViewById(R.id.tp_dialog_timer);
        // setHour takes the 24-hour value. OK commits the dialog.
        tp.setHour(hour);
        tp.setMinute(minute);
        d.findViewById(R.id.tv_dialog_timer_ok).performClick();
        TestApp.idle();
        return d;
    }

    private static byte[] timer(int slot, int timerMode, int on, int hour, int minute, int repeat, int mode) {
        // Expected timer command as in Msg.timer, with the last byte fixed at 100.
        return new byte[]{(byte) 0xBC, 5, (byte) slot, (byte) timerMode, (byte) on, (byte) hour, (byte) minute, (byte) repeat, (byte) mode, 100};
    }

    @Test
    public void timersAddEditSwitchDeleteAndSave() {
        MainActivity a = startWithEightConnected();
        tab(a, R.id.main_radio_function);
        TimerActivity timers = open(a, R.id.lay_timer);
        View add = timers.findViewById(R.id.timer_add_btn);

        // first timer: 21:30, off, Monday and Wednesday, twinkle
        add.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // "Off" sets the timer-mode byte (byte 3) to 1 while the status byte stays 1. Twinkle
        // becomes mode 7.
        d.findViewById(R.id.switchoff_rb_dialog_timer).performClick();
        repeat(d, 0x0A);
        d.findViewById(R.id.tv_twinkle).performClick();
        pick(21, 30);
        // Saving one timer resends all eight slots and sends the clock (code 0x06) once.
        await(eight, 0x05, 8);
        assertEquals(1, eight.received(0x06).size());
        assertArrayEquals(timer(0, 1, 1, 21, 30, 0x0A, 7), eight.received(0x05).get(0));
        assertEquals("09:30 PM", ((TextView) timers.findViewById(R.id.timer_time1_tv)).getText().toString());
        assertEquals("Off, Mon Wed", ((TextView) timers.findViewById(R.id.timer_description1)).getText().toString());

        // the same time again is refused; the dialog stays open
        add.performClick();
        d = ShadowDialog.getLatestDialog();
        repeat(d, 0x0A);
        pick(21, 30);
        assertEquals(a.getString(R.string.timer_add_tips_abort), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        pick(6, 0);
        assertFalse(d.isShowing());
        await(eight, 0x05, 16);
        // up to eight; the fourth is a one-off at 00:00, already past today: it is set for tomorrow
        for (int n = 3; n <= 8; n++) {
            add.performClick();
            repeat(ShadowDialog.getLatestDialog(), n == 4 ? 0 : 0x7F);
            pick(n == 4 ? 0 : 7, n == 4 ? 0 : n);
            await(eight, 0x05, 8 * n);
        }
        // Index 27 is slot 3 of the fourth round (24 to 31). A timer with no days goes out with
        // repeat 0x80.
        assertArrayEquals(timer(3, 0, 1, 0, 0, 0x80, 1), eight.received(0x05).get(27));
        // 00:00 has passed for today, so the one-off is stored with tomorrow's date.
        String tomorrow = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(tomorrow, LightDB.query(a, eight.getMac()).getTimer4().getDate());
        // With all eight slots in use, add shows a message instead of the picker.
        add.performClick();
        assertEquals(a.getString(R.string.timer_del_tip), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        // edit the first, switch the second off, delete the third
        timers.findViewById(R.id.timer_edit_btn).performClick();
        timers.findViewById(R.id.timer_timer1_llyt).performClick();
        pick(21, 45);
        await(eight, 0x05, 72);
        // The edit is round 9 (64 to 71), with slot 0 at 21:45, still off, Mon/Wed and twinkle.
        assertArrayEquals(timer(0, 1, 1, 21, 45, 0x0A, 7), eight.received(0x05).get(64));
        touch(timers.findViewById(R.id.sbtn_timer_2), 10);
        await(eight, 0x05, 80);
        // Round 10 starts at 72, so index 73 is slot 1 with status byte 4 now 0.
        assertArrayEquals(timer(1, 0, 0, 6, 0, 0x0A, 1), eight.received(0x05).get(73));
        timers.findViewById(R.id.timer_edit_btn).performClick();
        timers.findViewById(R.id.timer_del3_tv).performClick();
        await(eight, 0x05, 88);
        // Round 11 starts at 80, and index 82 is the deleted slot 2, sent with status 0.
        assertEquals(0, eight.received(0x05).get(82)[4]);
        Light stored = LightDB.query(a, eight.getMac());
        // The deleted slot's character is 0, the third one.
        assertEquals("11011111", stored.getTimerHideOrShow());
        assertEquals(45, stored.getTimer1().getMinute());
        assertEquals(0x0A, stored.getTimer1().getRepeat());
        assertEquals(0, stored.getTimer2().getStatus());

        back();
        int sent = eight.received().size();
        timers = open(a, R.id.lay_timer);
        TestApp.run(1000);
        // Reopening the timer screen sends nothing, even after a second.
        assertEquals(sent, eight.received().size());
        assertEquals("09:45 PM", ((TextView) timers.findViewById(R.id.timer_time1_tv)).getText().toString());
        assertFalse(((SlideButton) timers.findViewById(R.id.sbtn_timer_2)).isChecked());
        assertEquals(View.GONE, timers.findViewById(R.id.timer_timer3_rlyt).getVisibility());
        assertEquals(View.VISIBLE, timers.findViewById(R.id.timer_timer8_rlyt).getVisibility());
        back();

        // a ten-mode light gets the ten-mode picker
        tab(a, R.id.main_radio_lightgroup);
        switchLight(a, 0, 1, ten);
        tab(a, R.id.main_radio_function);
        timers = open(a, R.id.lay_timer);
        timers.findViewById(R.id.timer_add_btn).performClick();
        // The ten-mode picker's gradual change is mode 10, and the new timer defaults to every day
        // (0x7F) and timer mode 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_10_gradual_change).performClick();
        pick(5, 15);
        await(ten, 0x05, 8);
        assertArrayEquals(timer(0, 0, 1, 5, 15, 0x7F, 10), ten.received(0x05).get(0));
    }

    @Test
    public void timerClashByWeekdayAndTwelveHourTimes() throws Exception {
        MainActivity a = startWithEightConnected();
        tab(a, R.id.main_radio_function);
        TimerActivity timers = open(a, R.id.lay_timer);
        // The screen's "now": Thursday 17 December 2026, 20:00.
        Calendar thursday = Calendar.getInstance();
        thursday.set(2026, Calendar.DECEMBER, 17, 20, 0);
        // The private currentDate is replaced by reflection so the clash rules run against a fixed
        // Thursday 20:00.
        Field now = TimerActivity.class.getDeclaredField("currentDate");
        now.setAccessible(true);
        now.set(timers, thursday.getTime());
        View add = timers.findViewById(R.id.timer_add_btn);

        // Friday only at 23:57 does not clash with a one-off at 23:57 this evening.
        add.performClick();
        // 0x20 is bit 5, Friday, which differs from the one-off's day (Thursday), so the one-off
        // at the same time is accepted.
        repeat(ShadowDialog.getLatestDialog(), 0x20);
        pick(23, 57);
        await(eight, 0x05, 8);
        add.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        repeat(d, 0);
        pick(23, 57);
        assertFalse(d.isShowing());
        await(eight, 0x05, 16);
        // Thursday only at 23:59 clashes with a one-off at 23:59 this evening.
        add.performClick();
        // 0x10 is bit 4, Thursday, the one-off's own day, so the same time clashes.
        repeat(ShadowDialog.getLatestDialog(), 0x10);
        pick(23, 59);
        await(eight, 0x05, 24);
        add.performClick();
        d = ShadowDialog.getLatestDialog();
        repeat(d, 0);
        pick(23, 59);
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.timer_add_tips_abort), ShadowToast.getTextOfLatestToast());

        // Noon is PM and midnight is 12 AM; the light gets the 24-hour times.
        pick(12, 20);
        await(eight, 0x05, 32);
        add.performClick();
        repeat(ShadowDialog.getLatestDialog(), 0);
        pick(0, 15);
        assertEquals("12:20 PM", ((TextView) timers.findViewById(R.id.timer_time4_tv)).getText().toString());
        assertEquals("12:15 AM", ((TextView) timers.findViewById(R.id.timer_time5_tv)).getText().toString());
        await(eight, 0x05, 40);
        // Round 5 spans indices 32 to 39, so 35 is slot 3 and 36 is slot 4, each with 24-hour
        // hours.
        assertArrayEquals(timer(3, 0, 1, 12, 20, 0x80, 1), eight.received(0x05).get(35));
        assertArrayEquals(timer(4, 0, 1, 0, 15, 0x80, 1), eight.received(0x05).get(36));
    }

    /** Ticks the picker's repeat days by their bits (bit 0 Sunday). */
    private static void repeat(Dialog d, int bits) {
        int[] ids = {R.id.cb_timer_repeat_0, R.id.cb_timer_repeat_1, R.id.cb_timer_repeat_2,
                R.id.cb_timer_repeat_3, R.id.cb_timer_repeat_4, R.id.cb_timer_repeat_5, R.id.cb_timer_repeat_6};
        // Element i of ids is bit i, ticked when that bit is set.
        for (int i = 0; i < 7; i++) {
            ((CheckBox) d.findViewById(ids[i])).setChecked((bits >> i & 1) == 1);
        }
    }
}
