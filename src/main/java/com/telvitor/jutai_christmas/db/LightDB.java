/*
 * Stores and reads lights in the SQLite table "lights", keyed in practice by the mac column. Each
 * public static method builds its own LightDB, which opens a writable database through DBHelper.
 * The method runs one or more private operations and then closes the instance, so callers never
 * hold an instance and no connection outlives a call. Every write runs inside its own transaction.
 * Reads turn each row back into a Light, and the eight timer columns pass through Timer's
 * number-string form in both directions. Group membership is the group_id text, and the empty
 * string stands for no group.
 */
package com.telvitor.jutai_christmas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvitor.jutai_christmas.entity.Exitem;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.entity.Timer;
import com.telvitor.jutai_christmas.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class LightDB {

	/**
	 * Package-private, so it can be reached from the rest of the db package but not from outside
	 * it.
	 */
	static final String TABLE_NAME = "lights";
    private static final String TAG = "LightDB" ;
	
	/**
	 * Opened writable in the constructor and released only by close(); every private method
	 * assumes it is still open.
	 */
	private SQLiteDatabase mDB;
    private DBHelper mHelper;

    /**
     * Single-row insert; whether a row was actually stored is not reported back to the caller.
     */
    public static void insert(Context context, Light light){
        LightDB lightDB = new LightDB(context);
        lightDB.insert(light);
        lightDB.close();
    }

    /**
     * Each light goes through its own transaction on one shared connection, which is closed once
     * after the loop. The result is true whenever the list has at least one element, because the
     * counter rises for every element whatever the insert yields: [a, b] gives 2 and true, and an
     * empty list gives 0 and false.
     */
    public static boolean insert(Context context, ArrayList<Light> lights){
        LightDB lightDB = new LightDB(context);
        int insertedLightCount = 0;
        Iterator iterator = lights.iterator();
        while (iterator.hasNext()){
            Light light = (Light) iterator.next();
            lightDB.insert(light);
            insertedLightCount++;
        }
        lightDB.close();
        return insertedLightCount > 0 ? true : false;
    }

    /**
     * Removes by the light's mac alone; the other fields of the light play no part.
     */
    public static void delete(Context context, Light light){
        LightDB lightDB = new LightDB(context);
        lightDB.delete(light);
        lightDB.close();
    }

    /**
     * Deletes light by light, each in a separate transaction, then closes the single connection
     * used for all of them.
     */
    public static void delete(Context context, ArrayList<Light> lights) {
        LightDB lightDB = new LightDB(context);
        Iterator iterator = lights.iterator();
        while (iterator.hasNext()){
            Light light = (Light) iterator.next();
            lightDB.delete(light);
        }
        lightDB.close();
    }

    /**
     * A mac that matches no row is not an error; nothing changes.
     */
    public static void delete(Context context, String mac) {
        LightDB lightDB = new LightDB(context);
        lightDB.delete(mac);
        lightDB.close();
    }

    /**
     * Rewrites every column of the row whose mac matches the light's; if no row has that mac,
     * nothing is stored.
     */
    public static void update(Context context, Light light){
        LightDB lightDB = new LightDB(context);
        lightDB.update(light);
        lightDB.close();
    }

    /**
     * This changes the caller's objects too: each light's group id is set to the empty string
     * before its full row is rewritten. The empty string is exactly the value queryByNoGroup
     * selects on.
     */
    public static void updateGroupToDefault(Context context, ArrayList<Light> lights) {
        LightDB lightDB = new LightDB(context);
        Iterator iterator = lights.iterator();
        while (iterator.hasNext()){
            Light light = (Light) iterator.next();
            light.setGroupId("");
            lightDB.update(light);
        }
        lightDB.close();
    }

    /**
     * Returns null when no row has the mac.
     */
    public static Light query(Context context, String mac){
        LightDB lightDB = new LightDB(context);
        Light light = lightDB.query(mac);
        lightDB.close();
        return light;
    }

    public static ArrayList<String> queryAllMac(Context context) {
        LightDB lightDB = new LightDB(context);
        ArrayList<String> list = lightDB.queryAllMac();
        lightDB.close();
        return list;
    }

    public static ArrayList<Light> queryByGroupId(Context context, String groupId) {
        LightDB lightDB = new LightDB(context);
        ArrayList<Light> list = lightDB.queryByGroupId(groupId);
        lightDB.close();
        return list;
    }

    /**
     * Same lookup as queryByGroupId, with the item's id used as the group id.
     */
    public static ArrayList<Light> queryByGroup(Context context, Exitem exitem) {
        LightDB lightDB = new LightDB(context);
        ArrayList<Light> list = lightDB.queryByGroupId(exitem.getId());
        lightDB.close();
        return list;
    }

    public static ArrayList<Light> queryByNoGroup(Context context) {
        LightDB lightDB = new LightDB(context);
        ArrayList<Light> list = lightDB.queryByNoGroup();
        lightDB.close();
        return list;
    }

    /**
     * Changes only custom_name and leaves the other stored columns as they were.
     */
    public static void updateName(Context context, Light light) {
        LightDB lightDB = new LightDB(context);
        lightDB.updateCustomName(light.getMac(), light.getCustomName());
        lightDB.close();
    }

    public static void updateName(Context context, String mac, String customName) {
        LightDB lightDB = new LightDB(context);
        lightDB.updateCustomName(mac, customName);
        lightDB.close();
    }

    /**
     * Writes only group_id from the light, not its other fields.
     */
    public static void updateGroupId(Context context, Light light){
        LightDB lightDB = new LightDB(context);
        lightDB.updateGroupId(light.getMac(), light.getGroupId());
        lightDB.close();
    }

    /**
     * Writes only the password column for the light's mac.
     */
    public static void updatePassword(Context context, Light light) {
        LightDB lightDB = new LightDB(context);
        lightDB.updatePassword(light.getMac(), light.getPassword());
        lightDB.close();
    }

    public static void updatePassword(Context context, String mac, String password) {
        LightDB lightDB = new LightDB(context);
        lightDB.updatePassword(mac, password);
        lightDB.close();
    }

    /**
     * True when at least one row has exactly this custom name. The match is on custom_name, not
     * mac, so it can tell whether a name is already taken by any light.
     */
    public static boolean isExisted(Context context, String customName) {
        LightDB lightDB = new LightDB(context);
        Light light = lightDB.queryByName(customName);
        lightDB.close();
        return light != null ? true : false;
    }

    /**
     * Private, so instances come only from the static methods, which pair each construction with
     * close().
     */
    private LightDB(Context context) {
        mHelper = new DBHelper(context);
        mDB = mHelper.getWritableDatabase();
    }

    /**
     * Writes all columns, with the timers converted to Timer's number strings. endTransaction in
     * the finally block commits only if setTransactionSuccessful was reached and otherwise rolls
     * back. The row id returned by insert is not checked.
     */
    private void insert(Light light){
        try {
            mDB.beginTransaction();

            ContentValues cv = new ContentValues();

            cv.put("mac", light.getMac());
            cv.put("real_name", light.getRealName());
            cv.put("custom_name", light.getCustomName());
            cv.put("group_id", light.getGroupId());
            cv.put("password", light.getPassword());
            //timer 处理
            cv.put("timer_1", Timer.getNumStringByTimer(light.getTimer1()));
            cv.put("timer_2", Timer.getNumStringByTimer(light.getTimer2()));
            cv.put("timer_3", Timer.getNumStringByTimer(light.getTimer3()));
            cv.put("timer_4", Timer.getNumStringByTimer(light.getTimer4()));
            cv.put("timer_5", Timer.getNumStringByTimer(light.getTimer5()));
            cv.put("timer_6", Timer.getNumStringByTimer(light.getTimer6()));
            cv.put("timer_7", Timer.getNumStringByTimer(light.getTimer7()));
            cv.put("timer_8", Timer.getNumStringByTimer(light.getTimer8()));
            cv.put("timer_hide_or_show", light.getTimerHideOrShow());
            Logger.e(TAG, "insert() - timer_hide_or_show -> hide = " + light.getTimerHideOrShow());

            mDB.insert(TABLE_NAME, null, cv);
            cv.clear();

            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    private void delete(Light light) {
        delete(light.getMac());
    }

    /**
     * Uses the same column set as insert, including mac itself. Mac is rewritten with the same
     * value it is matched on, so the key stays unchanged.
     */
    private void update(Light light) {
        try {
            mDB.beginTransaction();

            ContentValues cv = new ContentValues();

            cv.put("mac", light.getMac());
            cv.put("real_name", light.getRealName());
            cv.put("custom_name", light.getCustomName());
            cv.put("group_id", light.getGroupId());
            cv.put("password", light.getPassword());
            //timer 处理
            cv.put("timer_1", Timer.getNumStringByTimer(light.getTimer1()));
            cv.put("timer_2", Timer.getNumStringByTimer(light.getTimer2()));
            cv.put("timer_3", Timer.getNumStringByTimer(light.getTimer3()));
            cv.put("timer_4", Timer.getNumStringByTimer(light.getTimer4()));
            cv.put("timer_5", Timer.getNumStringByTimer(light.getTimer5()));
            cv.put("timer_6", Timer.getNumStringByTimer(light.getTimer6()));
            cv.put("timer_7", Timer.getNumStringByTimer(light.getTimer7()));
            cv.put("timer_8", Timer.getNumStringByTimer(light.getTimer8()));
            cv.put("timer_hide_or_show", light.getTimerHideOrShow());
            Logger.e(TAG, "update() - timer_hide_or_show -> hide = " + light.getTimerHideOrShow() + "  " +
                    "------  light -- " + light.toString());

            mDB.update(TABLE_NAME, cv, "mac=?", new String[]{light.getMac()});
            cv.clear();

            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * If several rows share the mac, the loop rebuilds light for each one and the last row
     * returned wins; with no match, null comes back. String.valueOf turns a null mac into the text
     * "null", which is then matched literally.
     */
    private Light query(String mac) {
        Light light = null;
        Cursor c = mDB.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE mac =?",
				new String[]{String.valueOf(mac)});
        String queryMac;
        String queryRealName;
        String queryCustomName;
        String queryGroupId;
        String queryPassword;
        Timer queryTimer1;
        Timer queryTimer2;
        Timer queryTimer3;
        Timer queryTimer4;
        Timer queryTimer5;
        Timer queryTimer6;
        Timer queryTimer7;
        Timer queryTimer8;
        String queryTimerHideOrShow;
        while (c.moveToNext()) {
            queryMac = c.getString(c.getColumnIndex("mac"));
            queryRealName = c.getString(c.getColumnIndex("real_name"));
            queryCustomName = c.getString(c.getColumnIndex("custom_name"));
            queryGroupId = c.getString(c.getColumnIndex("group_id"));
            queryPassword = c.getString(c.getColumnIndex("password"));
            //timer 处理
            queryTimer1 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_1"))) ;
            queryTimer2 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_2"))) ;
            queryTimer3 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_3"))) ;
            queryTimer4 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_4"))) ;
            queryTimer5 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_5"))) ;
            queryTimer6 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_6"))) ;
            queryTimer7 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_7"))) ;
            queryTimer8 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_8"))) ;
            queryTimerHideOrShow = c.getString(c.getColumnIndex("timer_hide_or_show")) ;
            Logger.e(TAG,"query() - timer_hide_or_show -> hide = " + queryTimerHideOrShow);

            light = new Light(queryMac, queryRealName, queryCustomName, queryGroupId, queryPassword,
                                queryTimer1,
                    queryTimer2, queryTimer3, queryTimer4,
                    queryTimer5, queryTimer6, queryTimer7,
                    queryTimer8,
                    queryTimerHideOrShow) ;
        }
        c.close();
        return light;
    }

    /**
     * Uses the same row mapping as query but matches on custom_name. It returns the last matching
     * row, or null when no row has that name.
     */
    private Light queryByName(String customName) {
        Light light = null;
        Cursor c = mDB.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE custom_name =?",
                new String[]{String.valueOf(customName)});
        String queryMac;
        String queryRealName;
        String queryCustomName;
        String queryGroupId;
        String queryPassword;
        Timer queryTimer1;
        Timer queryTimer2;
        Timer queryTimer3;
        Timer queryTimer4;
        Timer queryTimer5;
        Timer queryTimer6;
        Timer queryTimer7;
        Timer queryTimer8;
        String queryTimerHideOrShow;
        while (c.moveToNext()) {
            queryMac = c.getString(c.getColumnIndex("mac"));
            queryRealName = c.getString(c.getColumnIndex("real_name"));
            queryCustomName = c.getString(c.getColumnIndex("custom_name"));
            queryGroupId = c.getString(c.getColumnIndex("group_id"));
            queryPassword = c.getString(c.getColumnIndex("password"));
            //timer 处理
            queryTimer1 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_1"))) ;
            queryTimer2 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_2"))) ;
            queryTimer3 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_3"))) ;
            queryTimer4 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_4"))) ;
            queryTimer5 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_5"))) ;
            queryTimer6 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_6"))) ;
            queryTimer7 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_7"))) ;
            queryTimer8 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_8"))) ;
            queryTimerHideOrShow = c.getString(c.getColumnIndex("timer_hide_or_show")) ;
            Logger.e(TAG,"queryByName() - timer_hide_or_show -> hide = " + queryTimerHideOrShow);

            light = new Light(queryMac, queryRealName, queryCustomName, queryGroupId, queryPassword,
                    queryTimer1,
                    queryTimer2, queryTimer3, queryTimer4,
                    queryTimer5, queryTimer6, queryTimer7,
                    queryTimer8,
                    queryTimerHideOrShow) ;
        }
        c.close();
        return light;
    }

    /**
     * Reads whole rows but keeps only mac, in the order SQLite returns them. An empty table gives
     * an empty list, never null.
     */
    private ArrayList<String> queryAllMac() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor c = mDB.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        String mac;
        while (c.moveToNext()) {
            mac = c.getString(c.getColumnIndex("mac"));
            Logger.e(TAG, "queryAllMac() - " + mac);
            list.add(mac);
        }
        c.close();
        return list;
    }

    /**
     * Returns one Light per row whose group_id equals the given text, in the order the rows come
     * back. No match gives an empty list.
     */
    private ArrayList<Light> queryByGroupId(String groupId) {
        ArrayList<Light> list = new ArrayList<Light>();
        Cursor c = mDB.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE group_id =?",
                new String[]{String.valueOf(groupId)});
        String queryMac;
        String queryRealName;
        String queryCustomName;
        String queryGroupId;
        String queryPassword;
        Timer queryTimer1;
        Timer queryTimer2;
        Timer queryTimer3;
        Timer queryTimer4;
        Timer queryTimer5;
        Timer queryTimer6;
        Timer queryTimer7;
        Timer queryTimer8;
        String queryTimerHideOrShow;

        while (c.moveToNext()) {
            queryMac = c.getString(c.getColumnIndex("mac"));
            queryRealName = c.getString(c.getColumnIndex("real_name"));
            queryCustomName = c.getString(c.getColumnIndex("custom_name"));
            queryGroupId = c.getString(c.getColumnIndex("group_id"));
            queryPassword = c.getString(c.getColumnIndex("password"));
            //timer 处理
            queryTimer1 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_1"))) ;
            queryTimer2 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_2"))) ;
            queryTimer3 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_3"))) ;
            queryTimer4 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_4"))) ;
            queryTimer5 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_5"))) ;
            queryTimer6 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_6"))) ;
            queryTimer7 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_7"))) ;
            queryTimer8 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_8"))) ;
            queryTimerHideOrShow = c.getString(c.getColumnIndex("timer_hide_or_show")) ;
            Logger.e(TAG,"queryByGroupId() - timer_hide_or_show -> hide = " + queryTimerHideOrShow);

            Light light = new Light(queryMac, queryRealName, queryCustomName, queryGroupId, queryPassword,
                    queryTimer1,
                    queryTimer2, queryTimer3, queryTimer4,
                    queryTimer5, queryTimer6, queryTimer7,
                    queryTimer8,
                    queryTimerHideOrShow) ;

            list.add(light);
        }
        c.close();
        return list;
    }

    /**
     * Matches only rows whose group_id is the empty string, the value updateGroupToDefault writes.
     * A row whose group_id is SQL NULL is not returned, because NULL = '' is never true in SQL.
     */
    private ArrayList<Light> queryByNoGroup() {
        ArrayList<Light> list = new ArrayList<Light>();
        Cursor c = mDB.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE group_id =''",
                null);
        String queryMac;
        String queryRealName;
        String queryCustomName;
        String queryGroupId;
        String queryPassword;
        Timer queryTimer1;
        Timer queryTimer2;
        Timer queryTimer3;
        Timer queryTimer4;
        Timer queryTimer5;
        Timer queryTimer6;
        Timer queryTimer7;
        Timer queryTimer8;
        String queryTimerHideOrShow;
        while (c.moveToNext()) {
            queryMac = c.getString(c.getColumnIndex("mac"));
            queryRealName = c.getString(c.getColumnIndex("real_name"));
            queryCustomName = c.getString(c.getColumnIndex("custom_name"));
            // The WHERE clause guarantees '' for every row here, so the column is not read.
            queryGroupId = "";
            queryPassword = c.getString(c.getColumnIndex("password"));
            //timer 处理
            queryTimer1 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_1"))) ;
            queryTimer2 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_2"))) ;
            queryTimer3 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_3"))) ;
            queryTimer4 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_4"))) ;
            queryTimer5 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_5"))) ;
            queryTimer6 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_6"))) ;
            queryTimer7 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_7"))) ;
            queryTimer8 = Timer.getTimerByNumString(c.getString(c.getColumnIndex("timer_8"))) ;
            queryTimerHideOrShow = c.getString(c.getColumnIndex("timer_hide_or_show")) ;
            Logger.e(TAG,"queryByNoGroup() - timer_hide_or_show -> hide = " + queryTimerHideOrShow);

            Light light = new Light(queryMac, queryRealName, queryCustomName, queryGroupId, queryPassword,
                    queryTimer1,
                    queryTimer2, queryTimer3, queryTimer4,
                    queryTimer5, queryTimer6, queryTimer7,
                    queryTimer8,
                    queryTimerHideOrShow) ;

            list.add(light);
        }
        c.close();
        return list;
    }

    /**
     * Partial update of one column in its own transaction, matched on mac; an unknown mac updates
     * no row.
     */
    private void updateCustomName(String mac, String customName) {
        try {
            mDB.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("custom_name", customName);
            mDB.update(TABLE_NAME, cv, "mac=?", new String[]{mac});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Same pattern as updateCustomName, but for group_id only; passing "" moves the light to no
     * group.
     */
    private void updateGroupId(String mac, String groupId) {
        try {
            mDB.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("group_id", groupId);
            mDB.update(TABLE_NAME, cv, "mac=?", new String[]{mac});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Same single-column pattern, for password only.
     */
    private void updatePassword(String mac, String password) {
        try {
            mDB.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("password", password);
            mDB.update(TABLE_NAME, cv, "mac=?", new String[]{mac});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Shared by both delete(Light) and the static mac-based delete. A mac that matches no row
     * still commits, with nothing removed.
     */
    private void delete(String mac) {
        try {
            mDB.beginTransaction();
            mDB.execSQL("DELETE FROM " + TABLE_NAME + " WHERE mac=?", new Object[]{String.valueOf(mac)});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Closes the database handle, then the helper. The instance is unusable afterwards, so every
     * static method drops it right after this call.
     */
    private void close(){
		mDB.close();
    	mHelper.close();
	}
}
