/*
 * Checks the rules the music and voice screens rest on: SongDB inserts and deletes,
 * MusicUtil.formatTime, and how RecordManager turns recorder amplitude into light commands. It
 * also covers AnimTips shown right after hide and the dialogs shown when permissions are missing.
 * It reuses MusicVoiceTest's helpers and its LevelRecorder shadow, whose static level and noData
 * fields set what the recorder reports. Screens opened here are added to MusicVoiceTest.opened, so
 * the shared closeScreens() shuts them after each test.
 */
package com.telvitor.jutai_christmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import com.telvitor.jutai_christmas.db.SongDB;
import com.telvitor.jutai_christmas.entity.Song;
import com.telvitor.jutai_christmas.standin.StandInLight;
import com.telvitor.jutai_christmas.ui.AddMusicListActivity;
import com.telvitor.jutai_christmas.ui.MusicActivity;
import com.telvitor.jutai_christmas.util.MusicUtil;
import com.telvitor.jutai_christmas.util.RecordManager;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;
import com.telvitor.jutai_christmas.widget.AnimTips;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules music and voice rest on: SongDB, formatTime, the level bands, the permission dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicVoiceTest.LevelRecorder.class)
public class MusicRulesTest {

    /**
     * Delegates to MusicVoiceTest's cleanup, which acts on the static opened list both classes
     * fill.
     */
    @After
    public void closeScreens() {
        new MusicVoiceTest().closeScreens();
    }

    /**
     * A Song with only title and path set; every other field keeps its default.
     */
    private static Song song(String title, String path) {
        Song s = new Song();
        s.setSong(title);
        s.setPath(path);
        return s;
    }

    /**
     * Opens a fresh SongDB for each call and closes it after reading; titles come back in queryAll
     * order.
     */
    private static List<String> titles() {
        SongDB db = new SongDB(TestApp.app());
        List<String> titles = new ArrayList<>();
        for (Song s : db.queryAll()) {
            titles.add(s.getSong());
        }
        db.close();
        return titles;
    }

    @Test
    public void songDbKeepsOnePathOnceAndDeletesByTitle() {
        // A batch skips a path already stored (UNIQUE(path)) and keeps the rest, a song with no
        // singer too.
        new SongDB(TestApp.app()).insert(Arrays.asList(song("A", "/a.mp3"), song("A copy", "/a.mp3"), song("B", "/b.mp3")));
        Song noSinger = song("A", "/a2.mp3");
        noSinger.setSinger(null);
        new SongDB(TestApp.app()).insert(Arrays.asList(song("B", "/b.mp3"), noSinger));
        // The three rows left are A, B and the singer-less A: "A copy" lost to A's path and the
        // second batch's B was skipped.
        assertEquals(Arrays.asList("A", "B", "A"), titles());
        // A single song is refused by title.
        SongDB db = new SongDB(TestApp.app());
        // Title B is already stored, so a new path doesn't help and insert returns -1; C is new
        // and gets a positive row id.
        assertEquals(-1, db.insert(song("B", "/b2.mp3")));
        assertTrue(db.insert(song("C", "/c.mp3")) > 0);
        // Delete by title removes every row with that title; delete() empties the table.
        db.delete("A");
        db.close();
        assertEquals(Arrays.asList("B", "C"), titles());
        db = new SongDB(TestApp.app());
        db.delete();
        db.close();
        assertEquals(0, titles().size());
    }

    @Test
    public void formatTimeShowsMinutesAndSeconds() {
        assertEquals("00:00", MusicUtil.formatTime(0));
        // Partial seconds are cut off: 5999 ms shows as 5 s.
        assertEquals("00:05", MusicUtil.formatTime(5999));
        assertEquals("01:05", MusicUtil.formatTime(65000));
        assertEquals("10:00", MusicUtil.formatTime(600000));
        // Minutes are not wrapped into hours: 3725000 ms is 62 min 5 s.
        assertEquals("62:05", MusicUtil.formatTime(3725000));
    }

    private static int amplitude(int decibel) {
        // Inverts 20·log10: amplitude(40) is 100, and amplitude(51) is ceil(354.8) = 355. Rounding
        // up keeps the recorder's level from landing below the intended decibel.
        return (int) Math.ceil(Math.pow(10, decibel / 20.0));
    }

    private static void quietFor(StandInLight light) throws InterruptedException {
        // Thread.sleep gives recording work real time, run(100) lets posted results land, and the
        // count of opcode 2 commands must not change.
        int sent = light.received(2).size();
        Thread.sleep(400);
        TestApp.run(100);
        assertEquals(sent, light.received(2).size());
    }

    @Test
    public void recordLevelBandsDriveTheLights() throws Exception {
        StandInLight light = MusicVoiceTest.startWithCheckedLight("AA:BB:CC:00:06:03");
        File voice = new File(TestApp.app().getCacheDir(), "voice");
        // Level = |dB - 40| * 2; a band is sent only when the level moved by more than 5 (first from -1).
        MusicVoiceTest.LevelRecorder.level = amplitude(40);
        RecordManager eight = new RecordManager(voice, MusicVoiceTest.main);
        eight.startRecord();
        // At 40 dB the level is 0, only 1 away from the starting -1, so nothing is sent.
        quietFor(light);
        // Each row is a decibel value, then the three values expectControl looks for. Each step
        // moves the level by more than 5: 51 dB gives 22, the next 40 dB gives 0, then 56 dB gives
        // 32.
        int[][] bands = {{51, 10, 20, 40}, {40, 10, 10, 60}, {56, 10, 30, 30}, {61, 10, 40, 20},
                {66, 10, 50, 10}, {71, 9, 60, 8}, {76, 9, 70, 6}, {85, 9, 85, 4}};
        for (int[] band : bands) {
            MusicVoiceTest.LevelRecorder.level = amplitude(band[0]);
            MusicVoiceTest.expectControl(light, band[1], band[2], band[3]);
        }
        // 87 dB gives level 94, only 4 above the 90 of the 85 dB band, so no command is sent.
        MusicVoiceTest.LevelRecorder.level = amplitude(87);
        quietFor(light);
        // getDb: 100 at silence, 0 at full scale.
        MusicVoiceTest.LevelRecorder.level = 16384;
        assertEquals(50, eight.getDb());
        MusicVoiceTest.LevelRecorder.level = 32767;
        assertEquals(0, eight.getDb());
        eight.stopRecord();

        // A ten-mode light gets modes 12 (bright) and 11 (soft).
        SharePreferencesUtil.putConnectDeviceType(TestApp.app(), "DEVICE_TYPE_TEN");
        RecordManager ten = new RecordManager(voice, MusicVoiceTest.main);
        // The level is set before startRecord, so the first reading, 51 dB, is sent from the
        // starting -1.
        MusicVoiceTest.LevelRecorder.level = amplitude(51);
        ten.startRecord();
        MusicVoiceTest.expectControl(light, 12, 20, 40);
        MusicVoiceTest.LevelRecorder.level = amplitude(85);
        MusicVoiceTest.expectControl(light, 11, 85, 4);
        // A stop with no data yet fails; the recorder is released all the same.
        MediaRecorder recorder = ReflectionHelpers.getField(ten, "mMediaRecorder");
        MusicVoiceTest.LevelRecorder.noData = true;
        ten.stopRecord();
        MusicVoiceTest.LevelRecorder.noData = false;
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void tipsShownWhileHidingStayShown() {
        TestApp.prepare(true);
        ActivityController<AddMusicListActivity> addScreen = Robolectric.buildActivity(AddMusicListActivity.class).setup();
        MusicVoiceTest.opened.add(addScreen);
        AnimTips tips = addScreen.get().findViewById(R.id.animTips);
        tips.show("a", false);
        TestApp.run(500);
        // Hide and show come back to back, while the hide may still be animating; the later show
        // must win.
        tips.hide();
        tips.show("b", false);
        TestApp.run(500);
        assertEquals(View.VISIBLE, tips.getVisibility());
    }

    @Test
    public void withoutPermissionsTheDialogsShow() {
        TestApp.prepare(true);
        ActivityController<AddMusicListActivity> addScreen = Robolectric.buildActivity(AddMusicListActivity.class).setup();
        MusicVoiceTest.opened.add(addScreen);
        AddMusicListActivity add = addScreen.get();
        // The storage dialog appears during setup, without any tap.
        Dialog storage = ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.music_no_storage_permission),
                ((TextView) storage.findViewById(R.id.tv_dialog_tips)).getText().toString());
        storage.findViewById(R.id.tv_dialog_cancel).performClick();
        // Cancelling it closes the screen.
        assertTrue(add.isFinishing());

        ActivityController<MusicActivity> musicScreen = Robolectric.buildActivity(MusicActivity.class).setup();
        MusicVoiceTest.opened.add(musicScreen);
        MusicActivity music = musicScreen.get();
        music.findViewById(R.id.radio_voice).performClick();
        TestApp.run(100);
        // Without record permission the start button opens a dialog instead of recording, so the
        // icon stays voice_start.
        music.findViewById(R.id.iv_voice_start).performClick();
        Dialog mic = ShadowDialog.getLatestDialog();
        assertEquals(music.getString(R.string.msg_request_record_permission),
                ((TextView) mic.findViewById(R.id.tv_dialog_tips)).getText().toString());
        assertEquals(R.drawable.voice_start, MusicVoiceTest.icon(music.findViewById(R.id.iv_voice_start)));
    }
}
