/*
 * Drives the settings tab under Robolectric: choosing and previewing a background, switching
 * language from a popup list, resetting light passwords, and the instructions screen. Helpers open
 * the tab, follow a clicked row into the activity it starts, store lights, and connect them.
 * Connecting taps the light's group row on the light groups tab, waits for the connected status,
 * and then waits for eight 0x05 commands, so later counts of received commands start from a
 * settled light. Checks read back through SharePreferencesUtil and LightDB what each action
 * stored, and waitForToast advances app time in 50 ms steps.
 */
package com.telvitor.jutai_christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telvitor.jutai_christmas.constans.Language;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.standin.StandInLight;
import com.telvitor.jutai_christmas.ui.BgPreviewActivity;
import com.telvitor.jutai_christmas.ui.BgSetActivity;
import com.telvitor.jutai_christmas.ui.InstructionsActivity;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab (background, language, reset passwords, instructions). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Starts the app and opens the settings tab. */
    private static MainActivity settings() {
        // Each call starts the app again, which lets a test see settings that were stored before
        // the start.
        return tab(TestApp.start().get(), R.id.main_radio_settings);
    }

    private static MainActivity tab(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // Idled so the tab's page is shown before the caller looks up its views.
        TestApp.idle();
        return a;
    }

    /** Clicks a settings row and follows the screen it starts. */
    private static <T extends Activity> ActivityController<T> open(Activity from, int rowId, Class<T> type) {
        from.findViewById(rowId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the row started some other screen, before the wrong activity is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        TestApp.idle();
        return screen;
    }

    private static int bgId(int index) {
        // Looks up drawable bg_<index> by name; getIdentifier answers 0 when no such drawable
        // exists.
        return TestApp.app().getResources().getIdentifier("bg_" + index, "drawable", TestApp.app().getPackageName());
    }

    private static int windowBg(Activity a) {
        Drawable bg = a.getWindow().getDecorView().getBackground();
        // Answers the resource id the window background was created from, to compare with bgId.
        return shadowOf(bg).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Stores a light as the scan screen does and puts it in range. */
    private static StandInLight storedLight(String name, String mac, String password) {
        // The stored record and the light in range use the same password.
        Light light = new Light(mac, name);
        light.setPassword(password);
        LightDB.insert(TestApp.app(), light);
        return StandInLight.add(name, mac, password, "V1.0");
    }

    /** Taps the light's row on the light groups tab and waits until the app has verified it. */
    private static void connect(MainActivity a, StandInLight light) {
        String mac = light.getMac();
        ExpandableListView list = a.findViewById(R.id.lightgroup_exlv);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Takes the last group whose mac matches; pos stays -1 if none does.
        int pos = -1;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (mac.equals(((Exitem) adapter.getGroup(i)).getMac())) pos = i;
        }
        // The group index becomes a flat list position, and the child view is taken relative to
        // the first visible row, so the tap still lands when the list is scrolled.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(pos));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        Exitem item = (Exitem) adapter.getGroup(pos);
        // Up to 200 steps of 50 ms for the status to reach connected.
        for (int i = 0; i < 200 && item.getStatus() != Exitem.STATUS_CONNECTED; i++) {
            TestApp.run(50);
        }
        assertEquals(Exitem.STATUS_CONNECTED, item.getStatus());
        // The clock and the eight timers follow the verification on the app's own thread.
        for (int i = 0; i < 400 && light.received(0x05).size() < 8; i++) {
            TestApp.run(50);
        }
    }

    @Test
    public void backgroundIsChosenPreviewedAndShownEverywhere() {
        MainActivity main = settings();
        ActivityController<BgSetActivity> setScreen = open(main, R.id.setting_btn_background, BgSetActivity.class);
        BgSetActivity set = setScreen.get();
        GridView grid = set.findViewById(R.id.bg_grid);
        // Eight backgrounds. With none chosen yet, index 0 is marked as selected and index 5 is
        // not.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.iv_select_state).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(5).findViewById(R.id.iv_select_state).getVisibility());

        // Tapping a tile opens a preview instead of storing the choice.
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        Intent preview = shadowOf(set).getNextStartedActivity();
        BgPreviewActivity p = Robolectric.buildActivity(BgPreviewActivity.class, preview).setup().get();
        assertEquals(bgId(5), windowBg(p));
        p.findViewById(R.id.btn_ok).performClick();
        assertTrue(p.isFinishing());
        // OK stores index 5.
        assertEquals(5, SharePreferencesUtil.getBg(main));

        grid.performItemClick(grid.getChildAt(2), 2, 2);
        p = Robolectric.buildActivity(BgPreviewActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
        assertEquals(bgId(2), windowBg(p));
        p.findViewById(R.id.btn_cancel).performClick();
        assertTrue(p.isFinishing());
        // Cancel leaves the stored index at 5.
        assertEquals(5, SharePreferencesUtil.getBg(main));

        // After a pause and resume, the grid marks index 5, and this screen and a later one both
        // use bg_5.
        setScreen.pause().resume();
        TestApp.idle();
        assertEquals(View.VISIBLE, grid.getChildAt(5).findViewById(R.id.iv_select_state).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.iv_select_state).getVisibility());
        assertEquals(bgId(5), windowBg(set));
        InstructionsActivity later = open(main, R.id.setting_btn_instructions, InstructionsActivity.class).get();
        assertEquals(bgId(5), windowBg(later));
    }

    @Test
    public void languageSwitchesLabelsAndLaterScreens() {
        MainActivity main = settings();
        main.findViewById(R.id.setting_btn_language).performClick();
        PopupWindow window = shadowOf(TestApp.app()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        ListView rows = window.getContentView().findViewById(R.id.language_list);
        TestApp.idle();
        String[] names = {"English", "Français", "Deutsch", "Svenska"};
        assertEquals(4, rows.getChildCount());
        for (int i = 0; i < 4; i++) {
            TextView row = (TextView) rows.getChildAt(i);
            assertEquals(names[i], row.getText().toString());
            // The row for the current language, English at row 0, uses 0xFFFF7E0F; every other row
            // uses 0xFF0F7EF4.
            assertEquals(i == 0 ? 0xFFFF7E0F : 0xFF0F7EF4, row.getCurrentTextColor());
        }

        // Row 1 picks French and closes the popup.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        TestApp.idle();
        assertFalse(window.isShowing());
        // The stored value is the Language ordinal, not a language code.
        assertEquals(Language.French.ordinal(),
                SharePreferencesUtil.getValue(main, Language.Key, -1));
        RadioGroup tabs = main.findViewById(R.id.main_radio_group);
        assertEquals("Groupes de lumières", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("Paramètres", ((RadioButton) tabs.getChildAt(2)).getText().toString());
        assertEquals("Langue", text(main, R.id.setting_btn_language));
        assertEquals("Fond d'écran", text(main, R.id.setting_btn_background));

        // A screen opened after the switch is in French too.
        InstructionsActivity later = open(main, R.id.setting_btn_instructions, InstructionsActivity.class).get();
        assertEquals("Retour", text(later, R.id.tv_return));
    }

    @Test
    public void resetSendsTheDefaultPasswordToConnectedLights() {
        StandInLight light = storedLight("JuTai", "AA:BB:CC:00:00:01", "654321");
        MainActivity main = TestApp.start().get();
        tab(main, R.id.main_radio_settings).findViewById(R.id.setting_btn_resetpsd).performClick();
        // With nothing connected, reset shows only a toast and no dialog.
        assertEquals(main.getString(R.string.no_device_connected), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        connect(tab(main, R.id.main_radio_lightgroup), light);
        // Cleared so that only commands sent by the reset are counted below.
        light.clearReceived();
        tab(main, R.id.main_radio_settings).findViewById(R.id.setting_btn_resetpsd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog lists each light by its stored name, numbered from 1.
        assertEquals(main.getString(R.string.reset_pwd_to_below_devices) + "\n1: JuTai",
                ((TextView) dialog.findViewById(R.id.tv_dialog_tips)).getText().toString());
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        waitForToast(main.getString(R.string.reset_successful));
        // Exactly one 0x03 command is sent, and both the light and its stored record now hold
        // 123456.
        assertEquals(1, light.received(0x03).size());
        assertEquals("123456", light.getPassword());
        assertEquals("123456", LightDB.query(main, light.getMac()).getPassword());
    }

    @Test
    public void instructionsScreenShowsTheTextAndReturns() {
        MainActivity main = settings();
        InstructionsActivity screen = open(main, R.id.setting_btn_instructions, InstructionsActivity.class).get();
        assertEquals(main.getString(R.string.instructions_text), text(screen, R.id.tv_instructions));
        screen.findViewById(R.id.tv_return).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Rule: the language is stored as a Language ordinal, read at every start; none stored is English. */
    @Test
    public void languageOrdinalIsReadAtStartAndFallsBackToEnglish() {
        // The device locale is German but no language is stored, so the labels are English.
        RuntimeEnvironment.setQualifiers("de");
        MainActivity main = settings();
        RadioGroup tabs = main.findViewById(R.id.main_radio_group);
        assertEquals("Light groups", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("Language", text(main, R.id.setting_btn_language));

        // Storing the Swedish ordinal takes effect at the next start.
        SharePreferencesUtil.putValue(main, Language.Key, Language.Swedish.ordinal());
        main = settings();
        tabs = main.findViewById(R.id.main_radio_group);
        assertEquals("Ljusgrupper", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("Språk", text(main, R.id.setting_btn_language));
        assertEquals("sv", SharePreferencesUtil.getLocale(main).getLanguage());
        main.findViewById(R.id.setting_btn_language).performClick();
        TestApp.idle();
        ListView rows = shadowOf(TestApp.app()).getLatestPopupWindow().getContentView().findViewById(R.id.language_list);
        // Row 3, Swedish, now uses the current-language color, and row 0 does not.
        assertEquals(0xFFFF7E0F, ((TextView) rows.getChildAt(3)).getCurrentTextColor());
        assertEquals(0xFF0F7EF4, ((TextView) rows.getChildAt(0)).getCurrentTextColor());
    }

    /** Rule: each connected light with a stored record gets one password-set; lights without one are left out. */
    @Test
    public void resetSendsOncePerStoredConnectedLight() {
        StandInLight a = storedLight("JuTai", "AA:BB:CC:00:00:01", "654321");
        StandInLight b = storedLight("JuTai", "AA:BB:CC:00:00:02", "111111");
        StandInLight c = storedLight("JuTai", "AA:BB:CC:00:00:03", "222222");
        // b is listed under its new stored name.
        LightDB.updateName(TestApp.app(), b.getMac(), "Porch");
        MainActivity main = TestApp.start().get();
        for (StandInLight light : new StandInLight[]{a, b, c}) {
            connect(main, light);
            light.clearReceived();
        }
        // c stays connected but loses its stored record.
        LightDB.delete(main, c.getMac());
        tab(main, R.id.main_radio_settings).findViewById(R.id.setting_btn_resetpsd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.reset_pwd_to_below_devices) + "\n1: JuTai\n2: Porch",
                ((TextView) dialog.findViewById(R.id.tv_dialog_tips)).getText().toString());
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        waitForToast(main.getString(R.string.reset_successful));
        for (StandInLight light : new StandInLight[]{a, b}) {
            assertEquals(1, light.received(0x03).size());
            assertEquals("123456", light.getPassword());
            assertEquals("123456", LightDB.query(main, light.getMac()).getPassword());
        }
        // c gets no command and keeps its old password.
        assertTrue(c.received(0x03).isEmpty());
        assertEquals("222222", c.getPassword());

        LightDB.delete(main, a.getMac());
        LightDB.delete(main, b.getMac());
        // Taken before the click so the test can show that no new dialog appears.
        dialog = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.setting_btn_resetpsd).performClick();
        // With no stored connected light left, reset shows a failure toast instead.
        assertEquals(main.getString(R.string.operate_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    private static void waitForToast(String text) {
        // Up to 400 steps of 50 ms. Only the latest toast is compared, so a matching toast that a
        // later one replaced does not count.
        for (int i = 0; i < 400 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            TestApp.run(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
