package com.telvitor.jutai_christmas;

import static com.telvitor.jutai_christmas.LightsTest.MAC1;
import static com.telvitor.jutai_christmas.LightsTest.MAC2;
import static com.telvitor.jutai_christmas.LightsTest.MAC3;
import static com.telvitor.jutai_christmas.LightsTest.MAC4;
import static com.telvitor.jutai_christmas.LightsTest.click;
import static com.telvitor.jutai_christmas.LightsTest.group;
import static com.telvitor.jutai_christmas.LightsTest.latest;
import static com.telvitor.jutai_christmas.LightsTest.menu;
import static com.telvitor.jutai_christmas.LightsTest.row;
import static com.telvitor.jutai_christmas.LightsTest.rows;
import static com.telvitor.jutai_christmas.LightsTest.storedLights;
import static com.telvitor.jutai_christmas.LightsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.ble.api.EncodeUtil;
import com.ble.gatt.GattAttributes;
import com.telvitor.jutai_christmas.db.GroupDB;
import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.dialog.MaxLightsDialog;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.entity.Timer;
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

import java.lang.reflect.Field;

/** The rules the light groups tab and group management rest on. */
@RunWith(RobolectricTestRunner.class)
public class LightRulesTest {

    /** Only BC 04 01 xx is the password answer, xx = 01 a match; cancel on the dialog unchecks the light. */
    @Test
    public void passwordReplyParsingAndCancel() {
        TestApp.prepare(true);
        StandInLight light = StandInLight.add("JuTai", MAC1, "654321", "V1.0");
        LightDB.insert(TestApp.app(), new Light(MAC1, "JuTai"));
        MainActivity main = TestApp.launch().get();
        ExpandableListView groups = main.findViewById(R.id.lightgroup_exlv);
        click(groups, 0);
        waitFor(() -> latest() != null && latest().isShowing());
        // Cancel leaves the row unchecked and the light disconnected.
        latest().findViewById(R.id.tv_dialog_scan_input_password_cancel).performClick();
        TestApp.run(300);
        assertFalse(((ToggleButton) row(groups, 0).findViewById(R.id.item_child_tbtn)).isChecked());
        assertFalse(light.isConnected());

        // Reset so latest returns the new dialog, not the cancelled one.
        ShadowDialog.reset();
        click(groups, 0);
        waitFor(() -> latest() != null && latest().isShowing());
        Dialog dialog = latest();
        // A wrong function code, a wrong third byte and a two-byte message are all ignored. The
        // dialog stays and the row stays at alpha 0.4.
        reply(MAC1, 0xBC, 0x05, 0x01, 0x01);
        reply(MAC1, 0xBC, 0x04, 0x02, 0x01);
        reply(MAC1, 0xBC, 0x04);
        TestApp.run(300);
        assertTrue(dialog.isShowing());
        assertEquals(0.4f, row(groups, 0).getAlpha(), 0);
        // BC 04 01 01 closes the dialog and restores full alpha.
        reply(MAC1, 0xBC, 0x04, 0x01, 0x01);
        TestApp.run(300);
        assertFalse(dialog.isShowing());
        assertEquals(1f, row(groups, 0).getAlpha(), 0);
    }

    /** At most four lights: a fifth tap is refused with a toast; a group that would pass four raises the max-lights dialog. */
    @Test
    public void fourLightLimit() {
        String mac5 = "AA:BB:CC:00:00:05";
        StandInLight[] lights = storedLights(MAC1, MAC2, MAC3, MAC4, mac5);
        MainActivity main = TestApp.launch().get();
        ExpandableListView groups = main.findViewById(R.id.lightgroup_exlv);
        for (int i = 0; i < 5; i++) {
            click(groups, i);
        }
        // The fifth tap is refused with a toast naming 4, and its light is never contacted.
        assertEquals(main.getString(R.string.lights_max_count, 4), ShadowToast.getTextOfLatestToast());
        assertFalse(((ToggleButton) row(groups, 4).findViewById(R.id.item_child_tbtn)).isChecked());
        // The fourth light's eight timer commands mark the end of its connection.
        waitFor(() -> lights[3].received(0x05).size() == 8);
        assertTrue(lights[0].isConnected());
        assertFalse(lights[4].isConnected());
        assertTrue(lights[4].received().isEmpty());
        for (int i = 0; i < 4; i++) {
            click(groups, i);
        }
        rows(groups);
        ((RadioButton) main.findViewById(R.id.main_radio_function)).performClick();
        assertEquals(R.id.main_radio_lightgroup, ((RadioGroup) main.findViewById(R.id.main_radio_group)).getCheckedRadioButtonId());

        // Yard already holds three lights, so choosing it for the two selected rows raises
        // MaxLightsDialog and disables confirm.
        group("Yard", MAC1, MAC2, MAC3);
        main.findViewById(R.id.lightgroup_addlightgroup).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity gm = Robolectric.buildActivity(GroupManagementActivity.class, started).setup().get();
        ExpandableListView list = gm.findViewById(R.id.group_exlv);
        click(list, 1);
        click(list, 2);
        gm.findViewById(R.id.btn_move).performClick();
        Dialog choose = latest();
        click((ListView) choose.findViewById(R.id.lv_choose_group), 1);
        assertTrue(latest() instanceof MaxLightsDialog);
        assertFalse(choose.findViewById(R.id.tv_dialog_choose_group_determine).isEnabled());
    }

    /** A group switch is refused past four lights only when it turns on; deleting from a closed group keeps the open one. */
    @Test
    public void groupSwitchLimitAndExclusiveGroups() {
        // Seven lights: Yard holds four, Shed two, and the fifth is a single row.
        storedLights(MAC1, MAC2, MAC3, MAC4, "AA:BB:CC:00:00:05", "AA:BB:CC:00:00:06", "AA:BB:CC:00:00:07");
        group("Yard", MAC1, MAC2, MAC3, MAC4);
        group("Shed", "AA:BB:CC:00:00:06", "AA:BB:CC:00:00:07");
        MainActivity main = TestApp.launch().get();
        ExpandableListView groups = main.findViewById(R.id.lightgroup_exlv);
        // Turning Yard on and then checking and unchecking rows sets up both an open and a closed
        // group.
        row(groups, 0).findViewById(R.id.item_group_tbtn).performClick();
        groups.expandGroup(0);
        for (int i = 2; i <= 4; i++) {
            click(groups, i);
        }
        click(groups, 6);
        groups.expandGroup(1);
        menu(groups, 6, R.id.tv_dialog_long_click_child_delete);
        // Deleting from the closed group leaves Yard's first light in the connected list.
        latest().findViewById(R.id.tv_dialog_ok).performClick();
        assertTrue(MainActivity.sTtcBle.doList_isContain(MAC1));

        // Turning Yard off drops its lights, leaving only the fifth light connected.
        row(groups, 0).findViewById(R.id.item_group_tbtn).performClick();
        assertFalse(MainActivity.sTtcBle.doList_isContain(MAC1));
        assertFalse(((ToggleButton) row(groups, 0).findViewById(R.id.item_group_tbtn)).isChecked());
        assertEquals("[AA:BB:CC:00:00:05]", MainActivity.sTtcBle.doList_getAllMacs().toString());
    }

    /** Deleting a group: with its lights (box checked), keeping them as single lights, or an empty group. */
    @Test
    public void deleteGroupBranches() {
        storedLights(MAC1, MAC2, MAC3);
        group("Yard", MAC1, MAC2);
        group("Shed", MAC3);
        group("Empty");
        MainActivity main = TestApp.launch().get();
        ExpandableListView groups = main.findViewById(R.id.lightgroup_exlv);
        assertEquals("[Yard 2-0, Shed 1-0, Empty 0-0]", rows(groups));

        // A plain delete empties the group and keeps its lights as single rows with an empty group
        // id.
        menu(groups, 0, R.id.tv_dialog_long_click_group_delete);
        latest().findViewById(R.id.tv_dialog_ok).performClick();
        assertEquals("", LightDB.query(main, MAC1).getGroupId());
        assertEquals("", LightDB.query(main, MAC2).getGroupId());
        assertEquals("[Shed 1-0, Empty 0-0, JuTai, JuTai]", rows(groups));

        menu(groups, 0, R.id.tv_dialog_long_click_group_delete);
        ((CheckBox) latest().findViewById(R.id.cb_dialog_delete_all)).setChecked(true);
        latest().findViewById(R.id.tv_dialog_ok).performClick();
        assertNull(LightDB.query(main, MAC3));
        assertEquals("[Empty 0-0, JuTai, JuTai]", rows(groups));

        menu(groups, 0, R.id.tv_dialog_long_click_group_delete);
        // An empty group's dialog hides the box, and deleting it leaves no groups and both single
        // lights stored.
        assertFalse(latest().findViewById(R.id.cb_dialog_delete_all).isShown());
        latest().findViewById(R.id.tv_dialog_ok).performClick();
        assertEquals(0, GroupDB.getCount(main));
        assertEquals(2, LightDB.queryAllMac(main).size());
        assertEquals("[JuTai, JuTai]", rows(groups));
    }

    /**
     * A light's timers go into LightDB as strings and come back whole; the light gets them on connect. A light
     * connecting later gets the first light's timers, or its own once that light is deleted.
     */
    @Test
    public void timerStringRoundTripThroughLightDB() {
        StandInLight[] lights = storedLights(MAC1, MAC2, MAC3);
        StandInLight light = lights[0];
        Light stored = LightDB.query(TestApp.app(), MAC1);
        stored.setTimer1(new Timer(1, 2, 23, 59, 127, "20261231", 10));
        stored.setTimer8(new Timer(0, 1, 7, 5, 65, "20260101", 3));
        LightDB.update(TestApp.app(), stored);
        Light back = LightDB.query(TestApp.app(), MAC1);
        // The strings read back give the same fields in the same order, with timer 8 stored as
        // status 0 and repeat 065.
        assertEquals("12235901272026123110", Timer.getNumStringByTimer(back.getTimer1()));
        assertEquals("01070500652026010103", Timer.getNumStringByTimer(back.getTimer8()));
        Timer t = back.getTimer1();
        assertEquals("1 2 23 59 127 20261231 10", t.getStatus() + " " + t.getTimerMode() + " " + t.getHour() + " "
                + t.getMinute() + " " + t.getRepeat() + " " + t.getDate() + " " + t.getMode());

        MainActivity main = TestApp.launch().get();
        LightsTest.connect(main.findViewById(R.id.lightgroup_exlv), 0, light);
        // On connect, slot 0 carries timer 1 (timer mode 2, status 1, repeat 127, mode 10), and
        // slot 7 carries timer 8 with status 0.
        assertArrayEquals(bytes(0xBC, 0x05, 0, 2, 1, 23, 59, 127, 10, 100), light.received(0x05).get(0));
        assertArrayEquals(bytes(0xBC, 0x05, 7, 1, 0, 7, 5, 65, 3, 100), light.received(0x05).get(7));

        ExpandableListView groups = main.findViewById(R.id.lightgroup_exlv);
        LightsTest.connect(groups, 1, lights[1]);
        // A second light connecting gets the first light's timers.
        assertArrayEquals(light.received(0x05).get(0), lights[1].received(0x05).get(0));
        menu(groups, 0, R.id.tv_dialog_long_click_child_delete);
        latest().findViewById(R.id.tv_dialog_ok).performClick();
        // With the first light deleted, the third light (now row 1) gets its own stored timers,
        // starting with status 0, 09:00, every day, mode 1.
        LightsTest.connect(groups, 1, lights[2]);
        assertArrayEquals(bytes(0xBC, 0x05, 0, 0, 0, 9, 0, 127, 1, 100), lights[2].received(0x05).get(0));
    }

    /** The scan screen shown again without its list, as after the process was recreated, still stores the added light. */
    @Test
    public void scanScreenWithoutTheListStillAdds() throws Exception {
        TestApp.prepare(true);
        StandInLight.add("JuTai", MAC1, "123456", "V1.0");
        // Clearing the static list mimics a recreated process. Adding must still store the light
        // and toast success.
        Field list = ScanActivity.class.getDeclaredField("sExitemAdapter");
        list.setAccessible(true);
        list.set(null, null);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        TestApp.idle();
        click((ListView) scan.findViewById(R.id.scan_lv), 1);
        scan.findViewById(R.id.tv_scan_add_to_group).performClick();
        waitFor(() -> LightDB.query(scan, MAC1) != null);
        TestApp.idle();
        assertEquals(scan.getString(R.string.add_successful), ShadowToast.getTextOfLatestToast());
    }

    /** The light sends this notification on the data characteristic, as it does its password answer. */
    private static void reply(String mac, int... value) {
        // The app's GATT for mac is looked up. The bytes are encoded with the library's EncodeUtil
        // and delivered through the shadow's callback, without any real radio.
        BluetoothGatt gatt = MainActivity.sTtcBle.getBleService().getBluetoothGatt(mac);
        BluetoothGattCharacteristic ch = gatt.getService(GattAttributes.Data_Service).getCharacteristic(GattAttributes.Data_Characteristic);
        byte[] encoded = new EncodeUtil().encodeMessage(bytes(value));
        ch.setValue(encoded);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, encoded);
    }

    private static byte[] bytes(int... values) {
        // Narrowing each int lets callers write 0xBC without casts.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
