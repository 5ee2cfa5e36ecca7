/*
 * Stores songs in table_music through a SongDB instance, which opens a writable database from
 * DBHelper when built and holds it until close(). Songs are added one at a time, skipped when the
 * name already exists, or in bulk through one compiled statement inside a single transaction. They
 * are read back as a full list and removed either by name or all at once. Callers own the instance
 * and must close it, except that the bulk insert closes the database itself.
 */
package com.telvitor.jutai_christmas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.telvitor.jutai_christmas.entity.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SongDB {
    public static final String TABLE_MUSIC = "table_music";

    /**
     * Kept only until close() clears it.
     */
    private Context mContext;

    private static final String TAG = "SongDB";
    private DBHelper mHelper;
    private SQLiteDatabase mDb;

    public SongDB(Context context) {
        mContext = context;
        mHelper = new DBHelper(context);
        mDb = mHelper.getWritableDatabase();
    }

    /**
     *
     * @param song
     * @return
     *  -1 -> error  or 数据已存在
     *  otherwise -> insert OK ;
     */
    public long insert(Song song) {
        // Existence is checked by song name alone, so two songs with the same name but different
        // paths count as one. For a new name, the id is taken from the last row by ascending _id,
        // which is the new row when its _id is the largest: with rows 1 to 4 stored, the insert
        // returns 5. A failed insert (rowId -1) or an existing name both return -1.
        Cursor cursor = mDb.rawQuery("select song from table_music where song = ?",
                new String[]{song.getSong()});
        long id ;
        if (!cursor.moveToFirst()) {
            //数据库不存在该数据
            //插入数据库
            ContentValues mCV = new ContentValues();
            mCV.put("song", song.getSong());
            mCV.put("singer", song.getSinger());
            mCV.put("path", song.getPath());
            mCV.put("duration", song.getDuration());
            mCV.put("size", song.getSize());
            mCV.put("album", song.getAlbum());

            long rowId = mDb.insert(SongDB.TABLE_MUSIC, null, mCV);

            //查询新插入到数据库中的数据的_id，返回用于更新ArrayList中的数据
            Cursor idCursor = mDb.rawQuery("select * from table_music order by _id asc", null);
            if(rowId != -1 && idCursor.moveToLast()) {
                id = idCursor.getInt(idCursor.getColumnIndex("_id"));
            }else {
                Log.e(TAG, "insert() - 未查询到刚刚插入的数据id");
                id = -1;
            }
            idCursor.close();
        } else {
            Log.e(TAG, "insert() - 数据库已存在：" + song.getSong());
            id = -1;
        }
        cursor.close();
        return  id ;
    }

    /**
     * Rebinds and executes one reused statement per song inside a single transaction, so all rows
     * commit together at the end. A constraint violation on one song is logged and skipped without
     * ending the loop. Any other exception skips setTransactionSuccessful, so the whole batch
     * rolls back. The finally block also closes mDb, so this instance cannot serve later calls and
     * a new SongDB is needed.
     */
    public void insert(List<Song> mSongList) {
        // Statements
        String stmt = "insert into table_music(song,singer,path,duration,size,album) values(?,?,?,?,?,?)";
        SQLiteStatement statement;
        try {
            statement = mDb.compileStatement(stmt);
            mDb.beginTransaction();// 手动设置开始事务
            // Iterate over the songs
            for (Song song : mSongList) {
                try {
                    // bindString rejects a null value, so a missing text is stored as "".
                    statement.bindString(1, Objects.toString(song.getSong(), ""));
                    statement.bindString(2, Objects.toString(song.getSinger(), ""));
                    statement.bindString(3, Objects.toString(song.getPath(), ""));
                    // Duration and size go in as their decimal text, for example 215000 becomes
                    // "215000".
                    statement.bindString(4, String.valueOf(song.getDuration()));
                    statement.bindString(5, String.valueOf(song.getSize()));
                    statement.bindString(6, Objects.toString(song.getAlbum(), ""));

                    long id = statement.executeInsert();

                    Log.e(TAG, song.getSong() + " - " + id);
                } catch (SQLiteConstraintException e) {
                    // Already in the database
                    Log.w(TAG, "insert() - " + song.getSong() + " 已存在");
                }
            }
            mDb.setTransactionSuccessful();// 设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mDb != null) {
                    mDb.endTransaction();// 处理完成
                    mDb.close();
                }
            } catch (Exception e) {
                Log.d(TAG, "insert() - Exception");
            }
        }
    }

    /**
     * Builds a new Song per row with name, singer, path, duration, size and album; _id is not
     * carried over. An empty table gives an empty list.
     */
    public ArrayList<Song> queryAll() {
        ArrayList<Song> mList = new ArrayList<Song>();
        Cursor cursor = mDb.rawQuery("select * from table_music", null);
        while (cursor.moveToNext()) {
            Song song = new Song();
            song.setSong(cursor.getString(cursor.getColumnIndex("song")));
            song.setSinger(cursor.getString(cursor.getColumnIndex("singer")));
            song.setPath(cursor.getString(cursor.getColumnIndex("path")));
            song.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
            song.setSize(cursor.getInt(cursor.getColumnIndex("size")));
            song.setAlbum(cursor.getString(cursor.getColumnIndex("album")));

            mList.add(song);
        }
        cursor.close();
        return mList;
    }

    /**
     * Removes every row with this exact name, outside any explicit transaction.
     */
    public void delete(String songName) {
        mDb.delete(TABLE_MUSIC, "song = ?", new String[]{songName});
    }

    /**
     * Empties the table; the connection and helper stay open for further use.
     */
    public void delete() {
        mDb.execSQL("delete from table_music");
    }

    /**
     * Must be the last call on the instance, since the database, helper and context are all
     * released here.
     */
    public void close() {
        mDb.close();
        mHelper.close();
        mContext = null;
    }
}
