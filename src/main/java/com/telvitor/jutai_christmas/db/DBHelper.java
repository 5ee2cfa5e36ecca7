/*
 * Opens the app's SQLite database under Constants.DB_NAME at schema version 2 and builds its three
 * tables from the DBConstants statements. On first creation onCreate runs the three CREATE
 * statements in one transaction. When an existing database is upgraded to version 2, onUpgrade
 * drops all three tables and recreates them, so every stored row is lost.
 */
package com.telvitor.jutai_christmas.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.util.Ulog;

/**
 * 数据库
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on databases with an older version, and
     * onUpgrade only acts when the new version is 2.
     */
    private static final int DB_VERSION = 2;
    private Context mContext;

    public DBHelper(Context context) {
        super(context, Constants.DB_NAME, null, DB_VERSION); //second para is database name
        mContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Ulog.e("======== DB onCreate ========");
        try {
            // setTransactionSuccessful is reached only if all three CREATE statements run, and
            // endTransaction in finally closes the transaction in either case.
            db.beginTransaction();
            db.execSQL(DBConstants.LIGHT_TABLE);
            db.execSQL(DBConstants.GROUP_TABLE);
            db.execSQL(DBConstants.MUSIC_TABLE);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Ulog.e("====oldVersion  --  " + oldVersion + "   ----  newVersion  --  "+newVersion);
        // Any other target version leaves the tables untouched. For version 2 the old tables are
        // dropped first, because the IF NOT EXISTS statements alone would keep an existing table
        // with its old columns.
        if(newVersion ==2) {
            try {
                db.beginTransaction();
                db.execSQL("drop table if exists lights");
                db.execSQL("drop table if exists light_group");
                db.execSQL("drop table if exists table_music");
                db.execSQL(DBConstants.LIGHT_TABLE);
                db.execSQL(DBConstants.GROUP_TABLE);
                db.execSQL(DBConstants.MUSIC_TABLE);
                db.setTransactionSuccessful();
                Ulog.i("==============升级数据库===============");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

}
