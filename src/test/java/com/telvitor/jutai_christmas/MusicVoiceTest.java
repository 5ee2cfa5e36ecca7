/*
 * Drives the music and voice screens end to end under Robolectric. Each test starts the app with a
 * stored light, taps it so the app connects, opens the music screen, and then checks both the UI
 * and the control bytes the light receives. LevelRecorder answers a microphone level that the
 * tests set through a static field. MediaRows acts as the phone's media store: it answers queries
 * from its rows, and when the app asks it to scan a file held in onDisk it adds a row for that
 * file. Static state (main, opened, LevelRecorder's fields) outlives a test, and closeScreens
 * destroys each screen still alive after every test. The waiting helpers advance app time in 50 ms
 * steps, up to 1000 steps, before they assert.
 */
package com.telvitor.jutai_christmas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.jutai_christmas.db.LightDB;
import com.telvitor.jutai_christmas.db.SongDB;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.entity.Song;
import com.telvitor.jutai_christmas.standin.StandInLight;
import com.telvitor.jutai_christmas.ui.AddMusicListActivity;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.ui.MusicActivity;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Music and voice, from the app's start with a connected stand-in light. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicVoiceTest.LevelRecorder.class)
public class MusicVoiceTest {
    /**
     * These paths go into the store rows' _data column and are registered with ShadowMediaPlayer,
     * so the data source of the player a tap creates shows which song is playing.
     */
    static final String A = "/storage/emulated/0/Music/a.mp3";
    static final String B = "/storage/emulated/0/Music/b.mp3";

    /** The microphone: getMaxAmplitude answers the level a test sets. */
    @Implements(MediaRecorder.class)
    public static class LevelRecorder extends ShadowMediaRecorder {
        /**
         * Static and volatile, so a value the test sets between clock steps is seen by every
         * recorder instance and every thread that polls it.
         */
        static volatile int level;

        /** Set, stop fails as a recorder does when no data came in yet. */
        static volatile boolean noData;

        @Implementation
        protected int getMaxAmplitude() {
            // Any value that is set, 0 included, is returned unchanged, whatever state the
            // recorder is in.
            return level;
        }

        @Override
        @Implementation
        protected void stop() {
            // Stop throws only while noData is set; otherwise the shadow's own stop runs and keeps
            // its state transitions.
            if (noData) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }

    /** The phone's media store (authority "media"): indexed rows, and files its scanner can index. */
    public static class MediaRows extends ContentProvider {
        /**
         * Each array follows the cursor's column order: _id, title, artist, _data, duration,
         * _size. Iterating a copy-on-write list is not disturbed when call adds a row while a
         * query is running.
         */
        final List<Object[]> rows = new CopyOnWriteArrayList<>();
        /**
         * Keyed by canonical path, these are files that exist but are not indexed yet; call copies
         * one into rows when it is asked to scan it.
         */
        final Map<String, Object[]> onDisk = new ConcurrentHashMap<>();
        /** Lookups of a file by its path. */
        final AtomicInteger lookups = new AtomicInteger();

        void add(long id, String title, String artist, String path, int duration) {
            // The id is autoboxed to a Long, and _size is always 1000L.
            rows.add(new Object[]{id, title, artist, path, duration, 1000L});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns match the order of the row arrays, so addRow can take each array as it
            // stands.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "artist", "_data", "duration", "_size"});
            // For the plain audio table uri the last segment is "media"; for an item uri such as
            // .../audio/media/2 it is "2".
            String last = uri.getLastPathSegment();
            // Any query with a selection is treated as a lookup by path and counted; the selection
            // text itself is never parsed.
            if (selection != null) {
                lookups.incrementAndGet();
            }
            for (Object[] row : rows) {
                // With a selection, a row matches when its _data equals args[0]. Without one,
                // "media" matches every row and an item uri matches the row whose _id has that
                // text, so "2" returns only Song B.
                if (selection != null ? row[3].equals(args[0]) : "media".equals(last) || row[0].toString().equals(last)) {
                    c.addRow(row);
                }
            }
            return c;
        }

        /** MediaStore.scanFile: indexes the file and answers its uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            Object[] row = onDisk.get(arg);
            // A path missing from onDisk, or any other method, gets an empty bundle with no uri in
            // it.
            if ("scan_file".equals(method) && row != null) {
                // Each scan appends a row, and nothing checks whether that row is already present.
                rows.add(row);
                // The answer is the audio table uri plus the row's _id, such as .../audio/media/3,
                // which query then resolves through its last segment. The (Long) cast needs row[0]
                // to be boxed as a Long.
                b.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (Long) row[0]));
            }
            return b;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert answers null, and delete and update report zero rows, so no write changes the
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set by startWithCheckedLight and read by openMusic, so a test must start the light before it
     * opens the music screen.
     */
    static MainActivity main;
    /** Music screens this class's tests open; destroyed after each test so that no fragment's
     *  receiver outlives it in the process-wide LocalBroadcastManager. */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            // Screens the test has already destroyed itself are skipped.
            if (!c.get().isDestroyed()) {
                c.destroy();
            }
        }
        // Cleared so the next test starts with none of this test's controllers.
        opened.clear();
    }

    /** Starts the app with a stored JuTai light and taps its row so the app connects and verifies it. */
    static StandInLight startWithCheckedLight(String mac) {
        TestApp.prepare(true);
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The light is put in range under the same mac that is stored next, so the row tapped
        // below belongs to this light.
        StandInLight light = StandInLight.add("JuTai", mac, "123456", "V1.0");
        ArrayList<Light> lights = new ArrayList<>();
        lights.add(new Light(mac, "JuTai"));
        LightDB.insert(TestApp.app(), lights);
        main = TestApp.launch().get();
        ExpandableListView list = main.findViewById(R.id.lightgroup_exlv);
        // Row 0 is the only stored light.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Waits until the light has received at least one 0x06 command, and fails the test if none
        // arrives within 1000 steps.
        waitFor(() -> !light.received(0x06).isEmpty());
        return light;
    }

    /** Functions tab > music: the music screen. */
    static ActivityController<MusicActivity> openMusic() {
        main.findViewById(R.id.main_radio_function).performClick();
        // Idled after the tab switch so the functions page is laid out before its music row is
        // clicked.
        TestApp.idle();
        main.findViewById(R.id.lay_music).performClick();
        // The click only records the start intent; the screen is built here from that intent and
        // taken through setup.
        Intent i = shadowOf(main).getNextStartedActivity();
        ActivityController<MusicActivity> c = Robolectric.buildActivity(MusicActivity.class, i).setup();
        // Registered so closeScreens destroys it even when the test fails partway through, because
        // @After still runs.
        opened.add(c);
        TestApp.run(100);
        return c;
    }

    interface Cond {
        boolean holds();
    }

    static void waitFor(Cond cond) {
        // At most 1000 polls with 50 ms of app time between them, about 50 s in all; the final
        // assertTrue fails the test if the condition still does not hold.
        for (int i = 0; i < 1000 && !cond.holds(); i++) {
            TestApp.run(50);
        }
        assertTrue(cond.holds());
    }

    static byte[] control(StandInLight light) {
        byte[] c = light.lastReceived(2);
        // Bytes 2, 3 and 4 of the command become group, r and w. A null result stays null, so
        // Arrays.equals is false and expectControl keeps waiting.
        return c == null ? null : new byte[]{c[2], c[3], c[4]};
    }

    /** Waits until the light's last control command carries these bytes (group, r, w). */
    static void expectControl(StandInLight light, int group, int r, int w) {
        byte[] expected = {(byte) group, (byte) r, (byte) w};
        // Works like waitFor but compares arrays, so a failure shows the expected and the actual
        // bytes.
        for (int i = 0; i < 1000 && !Arrays.equals(expected, control(light)); i++) {
            TestApp.run(50);
        }
        assertArrayEquals(expected, control(light));
    }

    static int icon(View v) {
        // Answers the resource id the drawable was created from, which the tests compare with
        // R.drawable ids. It throws a ClassCastException if the view is not an ImageView.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        // Waits for the view to be enabled, failing if it never is, then gives the app 50 ms after
        // the click.
        waitFor(v::isEnabled);
        v.performClick();
        TestApp.run(50);
    }

    static View row(ListView list, int i) {
        // getChildAt counts laid-out rows, so this waits for at least i + 1 of them and works only
        // while row i is on screen.
        waitFor(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    @Test
    public void music() throws Exception {
        // Registered under the media store authority, so the app's MediaStore queries and scan
        // calls reach MediaRows.
        MediaRows store = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        store.add(1, "Song A", "Singer A", A, 240000);
        store.add(2, "Song B", "Singer B", B, 185000);
        // c.mp3 is a real file that rows lack, so it can reach the list only through a scan, which
        // call answers from onDisk under the canonical path.
        File c = new File(Environment.getExternalStorageDirectory(), "xiami/audios/c.mp3");
        c.getParentFile().mkdirs();
        c.createNewFile();
        store.onDisk.put(c.getCanonicalPath(), new Object[]{3L, "c", "Singer C", c.getPath(), 200000, 1000L});
        // Only A and B get media info. c has none yet, which is why it cannot play later on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(240000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(185000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates; the last one in the list belongs to the
        // current song.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        // Set before launch so the very first level read is already this value.
        LevelRecorder.level = 16384;
        StandInLight light = startWithCheckedLight("AA:BB:CC:00:06:01");
        ActivityController<MusicActivity> music = openMusic();
        View page = music.get().findViewById(R.id.view_pager_music);

        // Song list > add: the media store's songs and the scanned folder's file, each selectable.
        click(page, R.id.iv_music_list);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_add_music).performClick();
        music.pause();
        Intent addIntent = shadowOf(music.get()).getNextStartedActivity();
        ActivityController<AddMusicListActivity> add = Robolectric.buildActivity(AddMusicListActivity.class, addIntent).setup();
        opened.add(add);
        ListView all = add.get().findViewById(R.id.music_list);
        // Three rows: Song A and Song B from the store, plus the scanned c.
        waitFor(() -> all.getAdapter().getCount() == 3);
        // A return to the screen starts no second scan: no file is looked up again.
        int lookups = store.lookups.get();
        add.pause().resume();
        // A full second of app time after the resume gives any rescan time to run before the count
        // is compared.
        TestApp.run(1000);
        assertEquals(lookups, store.lookups.get());
        // Selects all three rows.
        for (int i = 0; i < 3; i++) {
            row(all, i).performClick();
            TestApp.run(50);
        }
        // Row 2, c, now shows the selected icon.
        assertEquals(R.drawable.ic_ok_red, icon(row(all, 2).findViewById(R.id.iv_add)));
        assertEquals("Singer A", text(row(all, 0), R.id.tv_singer));
        add.get().findViewById(R.id.tv_finish).performClick();
        assertTrue(add.get().isFinishing());
        // The music screen resumes before the add screen is destroyed.
        music.resume();
        add.pause().stop().destroy();
        TestApp.run(50);
        SongDB db = new SongDB(TestApp.app());
        List<Song> stored = db.queryAll();
        db.close();
        // Finishing stored all three selections in SongDB.
        assertEquals(3, stored.size());

        // The song list opens again with the stored songs; a tap plays one.
        ListView songs = ShadowDialog.getLatestDialog().findViewById(R.id.music_list_dialog_list);
        // The count label shows the three stored songs.
        assertEquals("(3)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_count)).getText().toString());
        songs.performItemClick(row(songs, 0), 0, 0);
        TestApp.run(50);
        assertEquals("Song A", text(page, R.id.tv_song_name));
        assertEquals("Singer A", text(page, R.id.tv_singer_name));
        // 240000 ms is 240 s, shown as 04:00.
        assertEquals("04:00", text(page, R.id.tv_all_time));
        assertEquals(DataSource.toDataSource(A), shadowOf(players.get(players.size() - 1)).getDataSource());
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertEquals(R.drawable.music_stop, icon(page.findViewById(R.id.iv_music_start)));
        // Waits until the play clock shows one second.
        waitFor(() -> "00:01".equals(text(page, R.id.tv_play_time)));
        // 16384 is about 84 dB: the top band, soft mode 9 for an eight-mode light.
        expectControl(light, 9, 85, 4);

        // Pause sends the last level with mode 8; play goes on; next plays B.
        click(page, R.id.iv_music_start);
        expectControl(light, 8, 100, 50);
        assertEquals(R.drawable.music_start, icon(page.findViewById(R.id.iv_music_start)));
        click(page, R.id.iv_music_start);
        assertTrue(players.get(players.size() - 1).isPlaying());
        click(page, R.id.iv_music_next);
        assertEquals("Song B", text(page, R.id.tv_song_name));
        click(page, R.id.iv_music_pre);
        assertEquals("Song A", text(page, R.id.tv_song_name));
        click(page, R.id.iv_music_next);

        // Loop modes: random, single (next keeps B), sequential (next reaches c, which cannot play).
        click(page, R.id.iv_music_mode);
        assertEquals(R.drawable.music_moshi1, icon(page.findViewById(R.id.iv_music_mode)));
        click(page, R.id.iv_music_mode);
        // In single loop, next creates exactly one new player, and that player plays B again.
        int created = players.size();
        click(page, R.id.iv_music_next);
        assertEquals(created + 1, players.size());
        assertEquals(DataSource.toDataSource(B), shadowOf(players.get(created)).getDataSource());
        click(page, R.id.iv_music_mode);
        assertEquals(R.drawable.music_moshi4, icon(page.findViewById(R.id.iv_music_mode)));
        click(page, R.id.iv_music_next);
        // c has no media info, so trying to play it brings up an error dialog naming c; OK
        // dismisses it.
        ShadowDialog error = shadowOf(ShadowDialog.getLatestDialog());
        assertEquals("c", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_song_name)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(error.hasBeenDismissed());
        click(page, R.id.iv_music_mode);
        assertEquals(R.drawable.music_moshi2, icon(page.findViewById(R.id.iv_music_mode)));

        // Play resumes the last song (B); deleting it while playing stops it and plays on.
        click(page, R.id.iv_music_start);
        assertEquals("Song B", text(page, R.id.tv_song_name));
        // Kept so the test can check that deleting B ends this player.
        MediaPlayer playingB = players.get(players.size() - 1);
        click(page, R.id.iv_music_list);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.music_list_dialog_list);
        // Row 1 is B, in the stored order A, B, c.
        row(list, 1).findViewById(R.id.iv_del).performClick();
        TestApp.run(50);
        db = new SongDB(TestApp.app());
        stored = db.queryAll();
        db.close();
        assertEquals(2, stored.size());
        // After B is removed, c moves to index 1.
        assertEquals("c", stored.get(1).getSong());
        // END means the deleted song's player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playingB).getState());
        assertEquals("Song A", text(page, R.id.tv_song_name));
        assertTrue(players.get(players.size() - 1).isPlaying());

        // Deleting a song before the playing one: single loop's next replays the playing song.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getPath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        TestApp.run(250);
        // Row 1 is now c, so the tap starts c.
        list.performItemClick(row(list, 1), 1, 1);
        TestApp.run(50);
        click(page, R.id.iv_music_list);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.music_list_dialog_list);
        // Deletes A, which stands before the playing c.
        row(list, 0).findViewById(R.id.iv_del).performClick();
        TestApp.run(50);
        // Two presses lead back to single loop: the cycle seen above went random, single,
        // sequential, then music_moshi2.
        click(page, R.id.iv_music_mode);
        click(page, R.id.iv_music_mode);
        click(page, R.id.iv_music_next);
        // Next under single loop replays c, even though the song before it was deleted.
        assertEquals(DataSource.toDataSource(c.getPath()), shadowOf(players.get(players.size() - 1)).getDataSource());
        assertTrue(players.get(players.size() - 1).isPlaying());

        // Leaving while playing sends the last level with the stored light mode.
        LevelRecorder.level = 0;
        music.get().findViewById(R.id.tv_return).performClick();
        TestApp.run(200);
        assertTrue(music.get().isFinishing());
        music.pause().stop().destroy();
        // The expected group is whatever LIGHT_MODE holds, or 1 when nothing is stored.
        int mode = SharePreferencesUtil.getValue(TestApp.app(), "LIGHT_MODE", 1);
        expectControl(light, mode, 100, 100);
    }

    @Test
    public void cardScanSkipsAFileWithoutDuration() throws Exception {
        TestApp.prepare(true);
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // A card with one song among files that have no duration: the walk skips those files.
        File card = new File(TestApp.app().getCacheDir(), "card");
        card.mkdirs();
        // Five files exist, but only good.mp3 gets a duration in the metadata shadow.
        for (String name : new String[]{"x1.mp3", "x2.mp3", "good.mp3", "x3.mp3", "x4.mp3"}) {
            new File(card, name).createNewFile();
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TestApp.app(), Uri.fromFile(new File(card, "good.mp3"))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        ShadowStorageManager storage = shadowOf(TestApp.app().getSystemService(StorageManager.class));
        // The store has no rows in this test, so the single expected entry can come only from
        // walking the card.
        storage.addStorageVolume(new StorageVolumeBuilder("0", Environment.getExternalStorageDirectory(), "phone", Process.myUserHandle(), "mounted").build());
        storage.addStorageVolume(new StorageVolumeBuilder("1", card, "card", Process.myUserHandle(), "mounted").build());
        ActivityController<AddMusicListActivity> add = Robolectric.buildActivity(AddMusicListActivity.class).setup();
        opened.add(add);
        ListView all = add.get().findViewById(R.id.music_list);
        waitFor(() -> all.getAdapter().getCount() == 1);
        // The list shows the file name without its extension.
        assertEquals("good", text(row(all, 0), R.id.tv_song));
    }

    @Test
    public void voice() {
        StandInLight light = startWithCheckedLight("AA:BB:CC:00:06:02");
        ActivityController<MusicActivity> music = openMusic();
        // Switches to the voice page.
        music.get().findViewById(R.id.radio_voice).performClick();
        TestApp.run(100);
        View page = music.get().findViewById(R.id.view_pager_music);
        LevelRecorder.level = 16384;
        click(page, R.id.iv_voice_start);
        assertEquals(R.drawable.voice_stop, icon(page.findViewById(R.id.iv_voice_start)));
        // Waits until the recording clock reaches two seconds.
        waitFor(() -> "00:00:02".equals(text(page, R.id.tv_voice_time)));
        expectControl(light, 9, 85, 4);
        // 1000 is 60 dB: level 40, the 40-49 band, bright mode 10.
        LevelRecorder.level = 1000;
        expectControl(light, 10, 40, 20);

        click(page, R.id.iv_voice_start);
        // Stopping sends group 8 and updates the button icon.
        expectControl(light, 8, 100, 97);
        assertEquals(R.drawable.voice_start, icon(page.findViewById(R.id.iv_voice_start)));
    }
}
