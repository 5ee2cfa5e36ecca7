/*
 * Drives the light groups tab through Robolectric. Each test seeds StandInLight objects and
 * LightDB or GroupDB rows, then launches MainActivity through TestApp. It taps, long-presses and
 * drags real views and checks list texts, toasts, database rows and the commands each StandInLight
 * recorded by opcode. The helpers at the end carry the shared mechanics: row() lays a list out so
 * its children exist, and rows() and sorted() turn rows into comparable strings. waitFor() and
 * connect() advance TestApp's clock until the app's asynchronous Bluetooth traffic has arrived,
 * and every test calls TestApp.prepare(true) first, directly or through storedLights(), before any
 * light is added.
 */
package com.telvitor.jutai_christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.jutai_christmas.db.GroupDB;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.standin.StandInLight;
import com.telvitor.jutai_christmas.ui.GroupManagementActivity;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.ui.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The light groups tab, from the app's start, with stand-in lights nearby. */
@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    /**
     * The four MAC strings the tests reuse; each StandInLight and LightDB row is keyed by one.
     */
    static final String MAC1 = "AA:BB:CC:00:00:01";
    static final String MAC2 = "AA:BB:CC:00:00:02";
    static final String MAC3 = "AA:BB:CC:00:00:03";
    static final String MAC4 = "AA:BB:CC:00:00:04";

    /** Scan > list the nearby lights not stored > pull to rescan > add checked ones. */
    @Test
    public void scanListsNewLightsAndAddsTheCheckedOnes() {
        TestApp.prepare(true);
        StandInLight.add("JuTai", MAC1, "123456", "V1.0");
        // The same padded upper-case name is registered twice under MAC2, yet the expected list
        // holds one trimmed row, so the scan list drops a repeated MAC and trims names.
        StandInLight.add(" JUTAI DOUBLE COLOR ", MAC2, "123456", "V1.0");
        StandInLight.add(" JUTAI DOUBLE COLOR ", MAC2, "123456", "V1.0");
        StandInLight.add("JuTai", MAC3, "123456", "V1.0");
        // A light named "Other" never appears in the expected list, and MAC3, stored just below,
        // is left out as already known.
        StandInLight.add("Other", "AA:BB:CC:00:00:09", "123456", "V1.0");
        LightDB.insert(TestApp.app(), new Light(MAC3, "JuTai"));
        MainActivity main = TestApp.launch().get();
        main.findViewById(R.id.lightgroup_scan).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
        TestApp.idle();
        ListView lv = scan.findViewById(R.id.scan_lv);

        // sorted() is used because row order follows the order the scan reported the lights.
        assertEquals("[JUTAI DOUBLE COLOR " + MAC2 + ", JuTai " + MAC1 + "]", sorted(lv));
        // Adding with nothing checked only shows a toast; LightDB still holds just the one light
        // stored before launch.
        scan.findViewById(R.id.tv_scan_add_to_group).performClick();
        assertEquals(scan.getString(R.string.please_select_devices), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LightDB.queryAllMac(scan).size());

        // Row order isn't fixed, so this picks whichever of positions 1 and 2 holds the JuTai
        // light; positions count the list's header row.
        int first = rows(lv).startsWith("[JuTai") ? 1 : 2;
        click(lv, first);
        TestApp.run(5000);
        // MAC4 appears only after the first scan, so it is listed only if the drag below starts a
        // rescan.
        StandInLight.add("JuTai", MAC4, "123456", "V1.0");
        // A drag from y=10 down to y=400 pulls the list to refresh it.
        touch(lv, 10, 400, 400);
        TestApp.idle();
        assertEquals("[JUTAI DOUBLE COLOR " + MAC2 + ", JuTai " + MAC1 + ", JuTai " + MAC4 + "]", sorted(lv));
        // After the rescan the checked light stays first and keeps its tick, while the others stay
        // unchecked.
        assertTrue(rows(lv).startsWith("[JuTai " + MAC1));
        assertTrue(((CheckBox) row(lv, 1).findViewById(R.id.cb_scan_status)).isChecked());
        assertFalse(((CheckBox) row(lv, 2).findViewById(R.id.cb_scan_status)).isChecked());

        scan.findViewById(R.id.tv_scan_add_to_group).performClick();
        // Adding is asynchronous; the added light leaves the scan list once it is stored.
        waitFor(() -> sorted(lv).equals("[JUTAI DOUBLE COLOR " + MAC2 + ", JuTai " + MAC4 + "]"));
        assertEquals("JuTai", LightDB.query(scan, MAC1).getCustomName());
        assertNull(LightDB.query(scan, MAC2));
        // The main list now shows the ungrouped MAC3 and MAC1, both under the scanned name.
        assertEquals("[JuTai, JuTai]", rows(main.findViewById(R.id.lightgroup_exlv)));
    }

    /** Tap a stored light; a wrong stored password opens the dialog; the right one connects. */
    @Test
    public void tappingALightConnectsItAfterThePasswordCheck() {
        TestApp.prepare(true);
        // The light's password differs from the one the app tries first.
        StandInLight light = StandInLight.add("JuTai", MAC1, "654321", "V1.2");
        LightDB.insert(TestApp.app(), new Light(MAC1, "JuTai"));
        MainActivity main = TestApp.launch().get();
        ExpandableListView groups = main.findViewById(R.id.lightgroup_exlv);
        click(groups, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Before the dialog opened, the app sent command 0x04 carrying 123456, the password it
        // held for the light.
        assertEquals(123456, password(light.lastReceived(0x04)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText et = dialog.findViewById(R.id.et_scan_input_password);
        View ok = dialog.findViewById(R.id.tv_dialog_scan_input_password_ok);
        // A five-digit entry keeps OK disabled.
        et.setText("65432");
        assertFalse(ok.isEnabled());
        et.setText("111111");
        ok.performClick();
        waitFor(() -> main.getString(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        // The typed password is stored even though the light rejected it.
        assertEquals("111111", LightDB.query(main, MAC1).getPassword());
        et.setText("654321");
        ok.performClick();
        // Connection ends with a GATT read; its bytes are the version string checked below.
        waitFor(() -> shadowOf(MainActivity.sTtcBle.getBleService().getBluetoothGatt(MAC1)).getLatestReadBytes() != null);
        // Once the password matches, the light receives command 0x05 eight times.
        assertEquals(8, light.received(0x05).size());
        assertFalse(dialog.isShowing());
        assertEquals("654321", LightDB.query(main, MAC1).getPassword());
        assertNotNull(light.lastReceived(0x06));
        // A connected row is drawn at full alpha; after the light drops the link, the row fades to
        // 0.4.
        assertEquals(1f, row(groups, 0).getAlpha(), 0);
        assertEquals("V1.2", new String(shadowOf(MainActivity.sTtcBle.getBleService().getBluetoothGatt(MAC1)).getLatestReadBytes()));

        light.disconnect();
        TestApp.run(200);
        assertEquals(0.4f, row(groups, 0).getAlpha(), 0);
    }

    /** With the lights connected by tapping their group, the switch sends on, then off, to each. */
    @Test
    public void theSwitchTurnsAllConnectedLightsOnAndOff() {
        StandInLight[] lights = storedLights(MAC1, MAC2);
        group("Yard", MAC1, MAC2);
        MainActivity main = TestApp.launch().get();
        ExpandableListView groups = main.findViewById(R.id.lightgroup_exlv);
        // The toggle on the group row connects every light in that group.
        row(groups, 0).findViewById(R.id.item_group_tbtn).performClick();
        waitFor(() -> lights[0].received(0x05).size() == 8 && lights[1].received(0x05).size() == 8);
        TestApp.run(300);
        assertEquals("[Yard 2-2]", rows(groups));
        View sbtn = main.findViewById(R.id.lightgroup_sbtn);
        long t = SystemClock.uptimeMillis();
        // A press that is cancelled instead of released must not send command 0x01.
        sbtn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sbtn.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        TestApp.run(300);
        assertTrue(lights[0].received(0x01).isEmpty());
        // With two equal heights, touch() is a down then an up at the same spot, a tap.
        touch(sbtn, 10, 10);
        waitFor(() -> lights[0].lastReceived(0x01) != null && lights[1].lastReceived(0x01) != null);
        // Byte 2 of command 0x01 is 1 after the first tap and 0 after the second.
        assertEquals(1, lights[0].lastReceived(0x01)[2]);
        assertEquals(1, lights[1].lastReceived(0x01)[2]);
        touch(sbtn, 10, 10);
        waitFor(() -> lights[0].received(0x01).size() == 2 && lights[1].received(0x01).size() == 2);
        assertEquals(0, lights[0].lastReceived(0x01)[2]);
        assertEquals(0, lights[1].lastReceived(0x01)[2]);
    }

    /** Long press on a light: rename, change password, change group, delete. */
    @Test
    public void longPressMenuOfALight() {
        StandInLight light = storedLights(MAC1)[0];
        // Yard is empty, so the light sits below it as an ungrouped row at position 1.
        Exitem yard = group("Yard");
        MainActivity main = TestApp.launch().get();
        ExpandableListView groups = main.findViewById(R.id.lightgroup_exlv);
        connect(groups, 1, light);

        menu(groups, 1, R.id.tv_dialog_long_click_child_update_name);
        ((EditText) latest().findViewById(R.id.et_dialog_update_name)).setText("Porch");
        latest().findViewById(R.id.tv_dialog_update_name_ok).performClick();
        assertEquals("Porch", LightDB.query(main, MAC1).getCustomName());
        assertEquals("[Yard 0-0, Porch]", rows(groups));

        menu(groups, 0, R.id.tv_dialog_long_click_group_update_name);
        ((EditText) latest().findViewById(R.id.et_dialog_update_name)).setText("Garden");
        latest().findViewById(R.id.tv_dialog_update_name_ok).performClick();
        assertEquals("Garden", GroupDB.queryAll(main).get(0).getName());
        assertEquals("[Garden 0-0, Porch]", rows(groups));

        menu(groups, 1, R.id.tv_dialog_long_click_child_update_password);
        Dialog d = latest();
        // Checks run in this order: original password, length of six, then match; none of the
        // failures sends command 0x03.
        assertEquals(main.getString(R.string.password_original_error), passwords(d, "000000", "654321", "654321"));
        assertEquals(main.getString(R.string.password_is_less_than_6_number), passwords(d, "123456", "65432", "65432"));
        assertEquals(main.getString(R.string.password_differ_error), passwords(d, "123456", "654321", "654320"));
        assertNull(light.lastReceived(0x03));
        assertEquals(main.getString(R.string.updated), passwords(d, "123456", "654321", "654321"));
        waitFor(() -> light.lastReceived(0x03) != null);
        // Only the valid change sends 0x03 carrying the new password, and both the light and
        // LightDB take it.
        assertEquals(654321, password(light.lastReceived(0x03)));
        assertEquals("654321", light.getPassword());
        assertEquals("654321", LightDB.query(main, MAC1).getPassword());

        menu(groups, 1, R.id.tv_dialog_long_click_child_changegroup);
        ListView choose = latest().findViewById(R.id.lv_choose_group);
        // Entry 0 of the chooser creates a new group; entry 1 is the renamed group.
        assertEquals("[" + main.getString(R.string.create_a_new_set) + ", Garden]", rows(choose));
        click(choose, 1);
        latest().findViewById(R.id.tv_dialog_choose_group_determine).performClick();
        // Renaming kept the group's id, so the light now points at Yard's id.
        assertEquals(yard.getId(), LightDB.query(main, MAC1).getGroupId());
        // The moved light is listed under its group only once that group is expanded.
        groups.expandGroup(0);
        assertEquals("[Garden 1-1, Porch]", rows(groups));

        menu(groups, 1, R.id.tv_dialog_long_click_child_delete);
        latest().findViewById(R.id.tv_dialog_ok).performClick();
        assertNull(LightDB.query(main, MAC1));
        assertEquals("[Garden 0-0]", rows(groups));
    }

    /** Group management: new group, move checked lights into it, delete checked, back. */
    @Test
    public void groupManagementScreen() {
        StandInLight[] lights = storedLights(MAC1, MAC2, MAC3);
        group("Yard");
        MainActivity main = TestApp.launch().get();
        ExpandableListView groups = main.findViewById(R.id.lightgroup_exlv);
        connect(groups, 1, lights[0]);
        main.findViewById(R.id.lightgroup_addlightgroup).performClick();
        // The screen is started for a result; the same intent is fed back to MainActivity at the
        // end.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity gm = Robolectric.buildActivity(GroupManagementActivity.class, started).setup().get();
        ExpandableListView list = gm.findViewById(R.id.group_exlv);
        // The management list puts groups first, then every ungrouped light.
        assertEquals("[Yard, JuTai, JuTai, JuTai]", rows(list));

        // A name of only a space counts as empty; a name already taken is refused too.
        assertEquals(gm.getString(R.string.group_name_can_not_be_null), newGroup(gm, " "));
        assertEquals(gm.getString(R.string.group_name_is_already_existing), newGroup(gm, "Yard"));
        assertEquals(gm.getString(R.string.add_group_successful), newGroup(gm, "Porch"));
        assertEquals("[Yard, Porch, JuTai, JuTai, JuTai]", rows(list));
        // Porch's id, to compare with the moved lights' group ids.
        String porch = ((Exitem) list.getExpandableListAdapter().getGroup(1)).getId();

        // Ticks the rows of MAC1 and MAC2.
        click(list, 2);
        click(list, 3);
        gm.findViewById(R.id.btn_move).performClick();
        ListView choose = latest().findViewById(R.id.lv_choose_group);
        // Chooser entries are create-new, Yard, then Porch.
        click(choose, 2);
        latest().findViewById(R.id.tv_dialog_choose_group_determine).performClick();
        assertEquals(porch, LightDB.query(gm, MAC1).getGroupId());
        assertEquals(porch, LightDB.query(gm, MAC2).getGroupId());

        list.expandGroup(1);
        // Expanding Porch still lists five rows, with the moved lights now inside it.
        assertEquals("[Yard, Porch, JuTai, JuTai, JuTai]", rows(list));
        // Ticks the last light; the toggle on Yard's row then marks the group itself for deletion.
        click(list, 4);
        row(list, 0).findViewById(R.id.item_group_tbtn).performClick();
        gm.findViewById(R.id.btn_delete).performClick();
        latest().findViewById(R.id.tv_dialog_ok).performClick();
        assertNull(LightDB.query(gm, MAC3));
        assertEquals(1, GroupDB.queryAll(gm).size());
        assertEquals("[Porch]", rows(list));

        gm.findViewById(R.id.tv_return).performClick();
        // Returning hands MainActivity a REFRESH flag, which makes it reload its groups.
        assertTrue(shadowOf(gm).getResultIntent().getBooleanExtra("REFRESH", false));
        shadowOf(main).receiveResult(started, shadowOf(gm).getResultCode(), shadowOf(gm).getResultIntent());
        TestApp.idle();
        // MAC1 kept its connection through the move, so its row has full alpha while the other
        // stays faded.
        assertEquals("[Porch 2-1, JuTai, JuTai]", rows(groups));
        assertEquals(1f, row(groups, 1).getAlpha(), 0);
        assertEquals(0.4f, row(groups, 2).getAlpha(), 0);
    }

    // ---- helpers ----

    /** Stand-in lights named JuTai with password 123456, each also stored in LightDB. */
    static StandInLight[] storedLights(String... macs) {
        // Resets TestApp first, so callers must not add lights before calling this.
        TestApp.prepare(true);
        StandInLight[] lights = new StandInLight[macs.length];
        for (int i = 0; i < macs.length; i++) {
            lights[i] = StandInLight.add("JuTai", macs[i], "123456", "V1.0");
            LightDB.insert(TestApp.app(), new Light(macs[i], "JuTai"));
        }
        return lights;
    }

    /** A group stored in GroupDB holding these stored lights. */
    static Exitem group(String name, String... macs) {
        // Each MAC must already be in LightDB; LightDB.query gives null for an unknown one, and
        // setGroupId would then throw.
        Exitem group = new Exitem(name, "");
        GroupDB.insert(TestApp.app(), group);
        for (String mac : macs) {
            Light light = LightDB.query(TestApp.app(), mac);
            light.setGroupId(group.getId());
            LightDB.updateGroupId(TestApp.app(), light);
        }
        return group;
    }

    /** Taps the row of a stored light and waits until the light got its eight timers. */
    static void connect(ExpandableListView lv, int position, StandInLight light) {
        click(lv, position);
        // In these tests eight 0x05 commands mark a finished connection; the extra 300 ms lets the
        // app settle after them.
        waitFor(() -> light.received(0x05).size() == 8);
        TestApp.run(300);
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** Long-presses the row and picks this entry of its menu. */
    static void menu(ListView lv, int position, int entry) {
        View row = row(lv, position);
        // The listener is called directly rather than through a touch, and it must return true
        // (press consumed) before a menu entry is tapped.
        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, lv.getItemIdAtPosition(position)));
        latest().findViewById(entry).performClick();
        TestApp.idle();
    }

    /** Fills the change-password dialog, presses OK and returns the toast shown. */
    static String passwords(Dialog d, String past, String one, String two) {
        ((EditText) d.findViewById(R.id.et_password_past)).setText(past);
        ((EditText) d.findViewById(R.id.et_password_one)).setText(one);
        ((EditText) d.findViewById(R.id.et_password_two)).setText(two);
        d.findViewById(R.id.tv_dialog_update_password_ok).performClick();
        // If the click shows no new toast, this returns the previous one; callers compare against
        // distinct messages.
        return ShadowToast.getTextOfLatestToast();
    }

    /** New group button, the name typed, OK; returns the toast shown. */
    static String newGroup(Activity gm, String name) {
        gm.findViewById(R.id.btn_new).performClick();
        TestApp.idle();
        Dialog d = latest();
        ((EditText) d.findViewById(R.id.lightgroup_dialog_et)).setText(name);
        d.findViewById(R.id.lightgroup_dialog_tv_determine).performClick();
        d.dismiss();
        return ShadowToast.getTextOfLatestToast();
    }

    /** A finger goes down at the first height, moves through the others and lifts at the last. */
    static void touch(View v, int... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // With one height the only event is ACTION_DOWN; with two, a down and an up. x stays
            // 10, and event times step by 50 ms from the shared downTime.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, action, 10, ys[i], 0));
        }
    }

    static int password(byte[] command) {
        // Reads bytes 2 to 5 as a big-endian int. For 123456 the bytes are 00 01 E2 40; without
        // the 0xFF mask, 0xE2 would sign-extend to a negative int and fill the upper bits with
        // ones.
        return ((command[2] & 0xFF) << 24) | ((command[3] & 0xFF) << 16) | ((command[4] & 0xFF) << 8) | (command[5] & 0xFF);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls up to 1000 times, advancing TestApp 50 ms each time; the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            TestApp.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list's row at this position (header rows count), laid out as on the screen. */
    static View row(ListView lv, int position) {
        // Without measure and layout, a ListView has no child views; 1080 by 1920 leaves room for
        // every row these tests use. getChildAt counts from the first visible row, so an
        // off-screen position gives null.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 1920);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    static void click(ListView lv, int position) {
        // Idling afterwards runs the work the click posted before the test checks anything.
        lv.performItemClick(row(lv, position), position, lv.getItemIdAtPosition(position));
        TestApp.idle();
    }

    /** The shown texts of every row below the headers, each row's joined by spaces. */
    static String rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        // Header rows are skipped; trim drops the trailing space that texts() appends.
        for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
            rows.add(texts(row(lv, i)).trim());
        }
        return rows.toString();
    }

    /** rows() sorted, for lists filled in the order the scan found the lights. */
    static String sorted(ListView lv) {
        // Strips the brackets of rows() and splits on ", ", so no row text may itself contain ",
        // ". An empty list comes back as "[]".
        List<String> rows = new ArrayList<>(Arrays.asList(rows(lv).replaceAll("^\\[|\\]$", "").split(", ")));
        Collections.sort(rows);
        return rows.toString();
    }

    private static String texts(View v) {
        // CompoundButton covers check boxes and toggle buttons, so their labels are left out, and
        // hidden views add nothing. Each text is followed by one space, so a row's texts join as
        // "JuTai " plus the MAC plus a space.
        if (v instanceof TextView && !(v instanceof CompoundButton) && v.isShown()) {
            return ((TextView) v).getText() + " ";
        }
        String s = "";
        // Any other view adds the texts of its children, recursively; a view with no children adds
        // "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }
}
