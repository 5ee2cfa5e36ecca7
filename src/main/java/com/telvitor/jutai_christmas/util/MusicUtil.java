/*
 * Finds audio on the device in two ways: by querying the MediaStore external audio table, or by
 * walking the second storage volume's directory tree for files with a listed extension that the
 * MediaStore does not yet hold. The walk runs on the caller's thread and fills the static buffer
 * mBuffer. It hands copies of the buffer to the static listener in batches of ten, then sends the
 * remainder and calls onComplete. cancelLoading clears mLoading, which the walk checks before each
 * directory entry. formatTime turns millisecond durations into mm:ss text.
 */
package com.telvitor.jutai_christmas.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.Log;

import com.telvitor.jutai_christmas.entity.Song;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地音乐工具
 */
public class MusicUtil {
    private static final String TAG = "MusicUtil";
    /**
     * Songs found by the walk and not yet delivered. It is static, so every load shares it.
     */
    private static List<Song> mBuffer = new ArrayList<>();

    /**
     * 获取本地音乐列表数据
     */
    public static ArrayList<Song> getMusicData(Context context) {
        // Reads every row of the external audio table into a new list, ordered by the is_music
        // column. A null cursor yields an empty list.
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "is_music");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Song song = new Song();
                // 歌名
                song.setSong(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)));
                // 歌手
                song.setSinger(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)));
                // 路径
                song.setPath(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)));
                // 时长
                song.setDuration(cursor.getInt(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION)));
                // 大小
                song.setSize(cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE)));
                songs.add(song);
            }
            cursor.close();
        }
        return songs;
    }

    /**
     * 指定Uri查询音频文件
     * @param uri 音频文件uri
     */
    public static Song getMusicData(Context context, Uri uri) {
        // Returns the first row for the uri as a Song, or null when there is no cursor or no row.
        // If the rows lack any of the five columns read, getColumnIndexOrThrow throws
        // IllegalArgumentException.
        Song song = null;
        Log.i(TAG, "getMusicData() - uri: " + uri);
        Cursor cursor = context.getContentResolver().query(
                uri, null, null, null, "is_music");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                song = new Song();
                // 歌名
                song.setSong(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)));
                // 歌手
                song.setSinger(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)));
                // 路径
                song.setPath(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)));
                // 时长
                song.setDuration(cursor.getInt(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION)));
                // 大小
                song.setSize(cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE)));
            }
            cursor.close();
        }
        Log.e(TAG, "单个查询音频文件：" + song);
        return song;
    }

    /**
     * 指定路径文件是否在媒体库中
     * @param path 音频文件路径
     */
    private static boolean isInMediaStore(Context context, String path) {
        // Matches the absolute path against the DATA column. The result is true when at least one
        // row matches, and false when none match or the cursor is null. Both the tree walk and
        // getPathList call this to skip files that are already indexed.
        boolean inMediaStore = false;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.AudioColumns.DATA + "=?",
                new String[]{path}, "is_music");
        if (cursor != null) {
            inMediaStore = cursor.moveToFirst();
            cursor.close();
        }
        Log.i(TAG, "isInMediaStore() - inMediaStore=" + inMediaStore + " [" + path + "]");
        return  inMediaStore;
    }

    /**
     * 格式化时间
     */
    public static String formatTime(int time) {
        // Input is in milliseconds and is truncated to whole seconds, and each part below ten gets
        // a leading zero. For example, 65000 gives 65 s (second 5, minute 1), so "01:05", and
        // 754000 gives "12:34". Minutes do not roll into hours, so 3,600,000 gives "60:00".
        time = time / 1000;
        int second = time % 60;
        if (second < 10) {
            int minute = time / 60;
            if (minute < 10) {
                return "0" + minute + ":0" + second;
            }
            return minute + ":0" + second;
        }
        int minute = time / 60;
        if (minute < 10) {
            return "0" + minute + ":" + second;
        }
        return minute + ":" + second;
    }

    /**
     * 获取外置SD卡路径
     */
    private static String getExternalSDCardDir(Context context) {
        // Calls the StorageManager method getVolumePaths by reflection and takes the second entry.
        // The result is null when there are fewer than two paths or when any step throws.
        try {
            //得到路径
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePaths.invoke(mStorageManager);
            if (paths.length > 1) {
                Log.e(TAG, "getExternalSDCardDir() - 外置SD卡：" + paths[1]);
                return paths[1];
            }
        } catch (Exception e) {
            Log.e(TAG, "getExternalSDCardMusic() failed", e);
            e.printStackTrace();
        }
        return null;
    }

    // 是否正在扫描
    private static boolean mLoading;

    /**
     * Listener passed to the latest loadExternalSDCardMusic call. listAllFile reads it to deliver
     * batches, so it is set before the walk starts.
     */
    private static OnMusicLoadListener mMusicLoadListener;

    /**
     * 获取外置SD卡音乐文件列表
     */
    public static void loadExternalSDCardMusic(Context context, OnMusicLoadListener listener) {
        // The whole walk finishes before this returns. mLoading is set only when a volume path was
        // found; with no path, the listener still gets an empty list and then onComplete.
        try {
            mMusicLoadListener = listener;
            // The final flush below copies mBuffer but leaves it filled. Without this clear, the
            // previous call's leftover songs would be delivered again.
            mBuffer.clear();
            String dir = getExternalSDCardDir(context);
            if (dir != null) {
                mLoading = true;
                File file = new File(dir);
                listAllFile(context, file);
                Log.w(TAG, "loadExternalSDCardMusic() - End");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sends a copy of what is left, fewer than ten songs and possibly none, then calls
        // onComplete. This also runs after a cancel or an exception in the walk. For example, 23
        // new songs give onLoad lists of 10, 10 and 3.
        if (mMusicLoadListener != null) {
            List<Song> songs = new ArrayList<>();
            songs.addAll(mBuffer);
            mMusicLoadListener.onLoad(songs);
            mMusicLoadListener.onComplete();
        }
    }

    /**
     * 取消加载
     */
    public static void cancelLoading() {
        // Stops listAllFile only at its next entry check. The final flush and onComplete in
        // loadExternalSDCardMusic still run.
        mLoading = false;
    }

    /**
     * 获取所有文件
     */
    private static void listAllFile(Context context, File file) {
        // Depth-first: each subdirectory is walked fully before the next sibling. file.list()
        // returns null for a non-directory or an unreadable one, which ends that branch. A file
        // becomes a Song only when its extension is supported, its path is not in the MediaStore,
        // and its metadata yields a duration.
        String[] fileArr = file.list();
        if (fileArr == null) return;
        for (int i = 0; i < fileArr.length; i++) {
            // Checked before every entry, including after a recursive call returns, so one cancel
            // stops every level of the walk.
            if (!mLoading) break;

            File fileFromArr = new File(file.getAbsolutePath() + "/" + fileArr[i]);
            if (fileFromArr.isDirectory()) {
                listAllFile(context, fileFromArr);
            } else {
                String filePath = fileFromArr.getAbsolutePath();
                if (isAudioFormatSupported(filePath)) {
                    if (!isInMediaStore(context, filePath)) {
                        Song song = getMusicData(context, filePath);
                        if (song != null) {
                            mBuffer.add(song);
                            // Each tenth song triggers a flush: a copy goes to onLoad and the
                            // buffer is cleared. During the walk, listeners therefore receive
                            // lists of exactly ten.
                            if (mBuffer.size() >= 10) {
                                if (mMusicLoadListener != null) {
                                    List<Song> songs = new ArrayList<>();
                                    songs.addAll(mBuffer);
                                    mMusicLoadListener.onLoad(songs);
                                }
                                mBuffer.clear();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取音乐数据
     * @param filePath 文件绝对路径
     * @return Song
     */
    private static Song getMusicData(Context context, String filePath) {
        // Owns the retriever for one file. A RuntimeException while reading the file becomes null,
        // and the retriever is released whether a song came back or an exception was caught.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Song song = null;
        try {
            song = getMusicData(context, mediaMetadataRetriever, filePath);
        } catch (RuntimeException e) {
            // No readable metadata: the file is skipped and the walk goes on.
        }
        try {
            mediaMetadataRetriever.release();
        } catch (java.io.IOException ignored) {
        }
        return song;
    }

    /**
     * 获取音乐数据
     * @param filePath 文件绝对路径
     * @return Song
     */
    private static Song getMusicData(Context context, MediaMetadataRetriever mediaMetadataRetriever, String filePath) {
        // Builds the Song from the file rather than from the MediaStore. The title is the file
        // name without its extension, the size is the file length, and the duration is the
        // retriever's value in milliseconds; the singer is left unset. Returns null when the file
        // is missing.
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "Not exists: " + filePath);
            return null;
        }
        // If the file is unreadable or has no duration metadata, this throws, and the caller
        // skips the file.
        mediaMetadataRetriever.setDataSource(context, Uri.fromFile(file));
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        Song song = new Song();
        song.setSong(removeSuffix(file.getName()));
        song.setPath(filePath);
        song.setDuration(Integer.valueOf(duration));
        song.setSize(file.length());
        return song;
    }

    /**
     * 去掉后缀
     */
    private static String removeSuffix(String oldName) {
        // Cuts at the last dot, so "a.b.mp3" gives "a.b". The only caller passes names that passed
        // isAudioFormatSupported, so each one ends in an extension and a dot is present.
        return oldName.substring(0, oldName.lastIndexOf('.'));
    }

    /**
     * 获取SD卡指定路径的存储状态
     */
    private static String getStorageState(Context context, String path) {
        // Calls the StorageManager method getVolumeState(String) by reflection and returns its
        // state text for the path. Returns null when the method cannot be found or invoked.
        try {
            StorageManager storageManager =  (StorageManager) context.getSystemService(
                    Context.STORAGE_SERVICE);
            Method method = StorageManager.class.getMethod("getVolumeState", new Class[] { String.class });
            String state = (String) method.invoke(storageManager, path);
            Log.e(TAG, "getStorageState() - " + path + ": " + state);
            return state;
        } catch (Exception e) {
            Log.e(TAG, "getStorageState() failed", e);
        }
        return null;
    }

    /**
     * 获取虾米音乐路径
     */
    public static String[] getXiamiMusicPaths(Context context) {
        // A null context gives null rather than an empty array. Otherwise this lists supported
        // audio files sitting in a fixed folder under the primary external storage root that the
        // MediaStore does not index; the array may be empty.
        if (context == null) return null;
        String storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        String musicPath = storageDirectory + "/xiami/audios";
        List<String> musicList = getPathList(context, musicPath);
        return musicList.toArray(new String[musicList.size()]);
    }

    /**
     * 获取音乐列表
     */
    private static List<String> getPathList(Context context, String filePath) {
        // Looks only at direct children, not subfolders, and filters by the name's suffix alone. A
        // missing folder or an empty listing gives an empty list.
        List<String> list = new ArrayList<>();
        File file = new File(filePath);
        if (!file.exists()) return list;
        String[] fileArr = file.list();
        if (fileArr == null || fileArr.length <= 0) return list;
        for (String fileName : fileArr) {
            if (isAudioFormatSupported(fileName)) {
                String path = filePath + "/" + fileName;
                if (!isInMediaStore(context, path)) {
                    Log.e(TAG, "### " + path);
                    list.add(path);
                }
            }
        }
        return list;
    }

    /**
     * 是否是支持的音乐格式
     * @param fileName 文件名
     */
    private static boolean isAudioFormatSupported(String fileName) {
        // Case-sensitive suffix test, so "SONG.MP3" is rejected. Both the tree walk and
        // getPathList rely on it.
        return fileName.endsWith(".mp3") || fileName.endsWith(".m4a") || fileName.endsWith(".wav")
                || fileName.endsWith(".aac") || fileName.endsWith(".ogg") || fileName.endsWith(".amr")
                || fileName.endsWith(".pcm") || fileName.endsWith(".flac");
    }

    /**
     * onLoad can fire several times per load, first with batches of ten and then with the
     * remainder, and onComplete fires once at the end. Both run on the thread that called
     * loadExternalSDCardMusic, and each list passed is a fresh copy.
     */
    public interface OnMusicLoadListener {
        void onLoad(List<Song> songs);

        void onComplete();
    }
}
