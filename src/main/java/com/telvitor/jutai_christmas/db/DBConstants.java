/*
 * Holds the CREATE TABLE statements for the lights, light_group and table_music tables, which
 * DBHelper runs both when the database is first created and when it rebuilds it on upgrade. Each
 * statement uses IF NOT EXISTS, so running it again over an existing table has no effect.
 */
package com.telvitor.jutai_christmas.db;

/**
 * 数据表常量
 */
public class DBConstants {

    /**
     * TABLE_LIGHT
     */

    public final static String LIGHT_TABLE = " CREATE TABLE IF NOT EXISTS lights (" +
            " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " mac TEXT," +
            " custom_name TEXT," +
            " real_name TEXT," +
            " group_id TEXT," +
            " password TEXT," +
            " timer_1 TEXT," +
            " timer_2 TEXT," +
            " timer_3 TEXT," +
            " timer_4 TEXT," +
            " timer_5 TEXT," +
            " timer_6 TEXT," +
            " timer_7 TEXT," +
            " timer_8 TEXT," +
            " timer_hide_or_show TEXT)";


    //parameters：id ,name
    public final static String GROUP_TABLE = " CREATE TABLE IF NOT EXISTS light_group (" +
            " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " id TEXT, " +
            " name TEXT, " +
            " mac TEXT)";


    /**
     * UNIQUE(path) means a second row with a path already stored fails under SQLite's default
     * conflict handling, so each path is stored at most once.
     */
    public static final String MUSIC_TABLE = "CREATE TABLE IF NOT EXISTS table_music"
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " song TEXT,"
            + " singer TEXT,"
            + " path TEXT,"
            + " duration INTEGER,"
            + " size INTEGER,"
            + "album TEXT,"
            + "UNIQUE(path))";
}
