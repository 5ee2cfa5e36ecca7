package com.telvitor.jutai_christmas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.oad.OADUtil;
import com.telvitor.jutai_christmas.standin.FirmwareServer;
import com.telvitor.jutai_christmas.standin.StandInLight;
import com.telvitor.jutai_christmas.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Firmware upgrade, from the server check at the start to the OAD programming. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private static final String MAC = "AA:BB:CC:00:00:01";
    private FirmwareServer mServer;
    /**
     * Kept so a test can destroy this activity and relaunch.
     */
    private ActivityController<MainActivity> mApp;

    @After
    public void stopServer() {
        // Runs after each test, failed or not, so a server never outlives its test.
        if (mServer != null) mServer.stop();
    }

    private static byte[] image(int seed) {
        byte[] image = new byte[100];
        // The bytes depend on seed, so image(1) and image(2) differ; seed 1 starts 1, 8, 15.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (seed + i * 7);
        return image;
    }

    /** Starts the app with the setting pointed at the stand-in server and one stored light. */
    private MainActivity startWith(String url) {
        TestApp.prepare(true);
        if (url != null) {
            // With a null url the preference is left alone, which the no-answer test relies on.
            PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().putString("fw_server_url", url).commit();
        }
        // Gives the light list one row before launch.
        LightDB.insert(TestApp.app(), new Light(MAC, "JuTai"));
        mApp = TestApp.launch();
        return mApp.get();
    }

    /** Waits (bounded) for the app's background download to store both image paths. */
    private static void awaitDownload() {
        // At most 200 rounds of 50 ms; the loop stops as soon as a path is stored.
        for (int i = 0; i < 200 && OADUtil.getOADFilepath(TestApp.app()) == null; i++) TestApp.run(50);
    }

    private static void tapFirstRow(MainActivity a) {
        ExpandableListView list = a.findViewById(R.id.lightgroup_exlv);
        // A row view is built from the adapter, since performItemClick needs a view.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        TestApp.run(1500);
    }

    /** Taps the light's row and waits (bounded) for the upgrade prompt. */
    private static Dialog awaitPrompt(MainActivity a) {
        tapFirstRow(a);
        // Polls up to 100 times at 100 ms each until some dialog exists.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) TestApp.run(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void olderLightIsOfferedTheUpgradeAndProgrammedWithTheOtherImage() throws Exception {
        StandInLight light = StandInLight.add("JuTai", MAC, "123456", "V1.0.0");
        light.setImageType(0);
        byte[] imageA = image(1);
        byte[] imageB = image(2);
        mServer = FirmwareServer.start("V1.1.1", imageA, imageB);
        MainActivity a = startWith(mServer.url());
        awaitDownload();
        // The first request body must begin with the checksum field.
        assertTrue(mServer.requests().get(0).startsWith("checksum=YOUR_CHECKSUM"));
        assertEquals("V1.1.1", OADUtil.getServerFwVersion(a));
        // The stored value holds image A's path, then "#", then image B's.
        String[] paths = OADUtil.getOADFilepath(a).split("#");
        assertArrayEquals(imageA, Files.readAllBytes(new File(paths[0]).toPath()));
        assertArrayEquals(imageB, Files.readAllBytes(new File(paths[1]).toPath()));

        Dialog prompt = awaitPrompt(a);
        assertTrue(prompt.isShowing());
        assertEquals(a.getString(R.string.oad_tip_dialog_message),
                ((TextView) prompt.findViewById(R.id.tv_dialog_tips)).getText().toString());
        prompt.findViewById(R.id.tv_dialog_ok).performClick();
        TestApp.run(500);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // Waits until the light has received at least seven blocks, then lets the last steps
        // finish.
        for (int i = 0; i < 100 && light.oadBlocks().size() < 7; i++) TestApp.run(100);
        TestApp.run(500);

        // The light runs image A, so it gets image B: its header, then every block.
        assertArrayEquals(java.util.Arrays.copyOfRange(imageB, 4, 12), light.oadHeader());
        // Only the first imageB.length bytes of the light's buffer are compared.
        assertArrayEquals(imageB, java.util.Arrays.copyOf(light.oadImage(), imageB.length));
        assertEquals("100%", ((TextView) upgrade.findViewById(R.id.percent_progress)).getText().toString());
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.progress)).getProgress());
        // Cancel closes the finished upgrade dialog.
        upgrade.findViewById(R.id.tv_dialog_cancel).performClick();
        assertFalse(upgrade.isShowing());
    }

    @Test
    public void upgradeAcceptedAfterTheLightLeftOpensWithoutCrash() throws Exception {
        StandInLight light = StandInLight.add("JuTai", MAC, "123456", "V1.0.0");
        mServer = FirmwareServer.start("V1.1.1", image(1), image(2));
        MainActivity a = startWith(mServer.url());
        awaitDownload();
        Dialog prompt = awaitPrompt(a);
        // The light is made unreachable and dropped before OK is tapped.
        light.setConnectable(false);
        light.disconnect();
        TestApp.run(500);
        prompt.findViewById(R.id.tv_dialog_ok).performClick();
        TestApp.run(500);
        // The upgrade dialog still opens, and 1154 checks that no header reached the light.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(light.oadHeader());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).performClick();
    }

    @Test
    public void aFailedDownloadForgetsTheEarlierImages() throws Exception {
        mServer = FirmwareServer.start("V1.2.0", image(1), image(2));
        startWith(mServer.url());
        awaitDownload();
        assertNotNull(OADUtil.getOADFilepath(TestApp.app()));
        // Destroys the first activity so the next launch repeats the startup check.
        mApp.pause().stop().destroy();

        // The next start: V1.3.0 is offered, but image B is not found.
        mServer.offer("V1.3.0", image(3), null);
        MainActivity a = TestApp.launch().get();
        // Waits until the new version is stored, then gives the failed download time to settle.
        for (int i = 0; i < 100 && !"V1.3.0".equals(OADUtil.getServerFwVersion(a)); i++) TestApp.run(50);
        TestApp.run(1000);
        assertNull(OADUtil.getOADFilepath(a));
        // False even though V1.2.5 is older, because no images are stored.
        assertFalse(OADUtil.isUpgrade(a, "V1.2.5"));
    }

    @Test
    public void serverErrorsAndCurrentFirmwareLeaveNoPrompt() throws Exception {
        // A non-zero status stores nothing.
        mServer = FirmwareServer.start("V1.1.1", image(1), image(2));
        // A non-zero status in the server's answer.
        mServer.setStatus(1);
        MainActivity a = startWith(mServer.url());
        for (int i = 0; i < 100 && mServer.requests().isEmpty(); i++) TestApp.run(50);
        TestApp.run(500);
        assertFalse(mServer.requests().isEmpty());
        assertNull(OADUtil.getServerFwVersion(a));
        StandInLight light = StandInLight.add("JuTai", MAC, "123456", "V1.0.0");
        tapFirstRow(a);
        // Waits until the light has received eight messages of kind 0x05, so the upgrade check
        // after the tap has had its chance.
        for (int i = 0; i < 100 && light.received(0x05).size() < 8; i++) TestApp.run(100);
        TestApp.run(1000);
        assertNull(ShadowDialog.getLatestDialog());

        // isUpgrade: newer only when the server's numbers are greater, and only with images.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("fw_version_string", "V1.1.1").commit();
        // Older than V1.1.1, but false while no image paths are stored.
        assertFalse(OADUtil.isUpgrade(a, "V1.0.0"));
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("oad_filepath", "a#b").commit();
        assertTrue(OADUtil.isUpgrade(a, "V1.0.0"));
        // V1.1 counts as older than V1.1.1.
        assertTrue(OADUtil.isUpgrade(a, "V1.1"));
        assertFalse(OADUtil.isUpgrade(a, "V1.1.1"));
        assertFalse(OADUtil.isUpgrade(a, "V1.2.0"));
        // The parts compare as numbers, so 10 is greater than 1 and V1.10.0 is newer.
        assertFalse(OADUtil.isUpgrade(a, "V1.10.0"));
    }

    @Test
    public void noServerAnswerLeavesTheAppAsItIs() {
        StandInLight light = StandInLight.add("JuTai", MAC, "123456", "V1.0.0");
        // No server url is set, so the version check gets no answer.
        MainActivity a = startWith(null);
        TestApp.run(1000);
        assertNull(OADUtil.getServerFwVersion(a));
        assertNull(OADUtil.getOADFilepath(a));
        tapFirstRow(a);
        for (int i = 0; i < 100 && light.received(0x05).size() < 8; i++) TestApp.run(100);
        TestApp.run(1000);
        // The light stays connected, and no upgrade dialog is shown.
        assertTrue(light.isConnected());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
