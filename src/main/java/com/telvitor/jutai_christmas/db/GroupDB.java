/*
 * Stores and reads group rows in the light_group table. Each public static helper constructs a
 * private instance, runs one private operation and then closes its DBHelper. Every private
 * operation opens its own database handle from the helper and closes it before returning, and
 * writes run inside a transaction. Rows are matched on the id column. The mac column is always
 * written as an empty string, and entries are built with an empty third value.
 */
package com.telvitor.jutai_christmas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvitor.jutai_christmas.entity.Exitem;

import java.util.ArrayList;

/**
 * parameters：id ,name
 */
public class GroupDB {
	public static final String TABLE_NAME = "light_group";

	public static void insert(Context context, Exitem entry) {
		GroupDB group = new GroupDB(context);
		group.insert(entry);
		group.close();
	}

	/**
	 * One instance serves the whole list, but each row still gets its own transaction and database
	 * handle. If one insert throws, the rows before it stay stored.
	 */
	public static void insert(Context context, ArrayList<Exitem> list) {
		GroupDB group = new GroupDB(context);
		for (Exitem entry : list) {
			group.insert(entry);
		}
		group.close();
	}

	public static void delete(Context context, Exitem entry) {
		GroupDB group = new GroupDB(context);
		group.delete(entry);
		group.close();
	}

	public static void update(Context context, Exitem entry) {
		GroupDB group = new GroupDB(context);
		group.update(entry);
		group.close();
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static Exitem query(Context context, String id) {
		GroupDB group = new GroupDB(context);
		Exitem entry = group.query(id);
		group.close();
		return entry;
	}

	public static int getCount(Context context) {
		GroupDB group = new GroupDB(context);
		int count = group.getCount();
		group.close();
		return count;
	}

	public static ArrayList<Exitem> queryAll(Context context) {
		GroupDB group = new GroupDB(context);
		ArrayList<Exitem> list = group.queryAll();
		group.close();
		return list;
	}

	/**
	 * Returns true when at least one row's name equals this text exactly, using SQLite's default
	 * case-sensitive comparison.
	 */
	public static boolean isExisted(Context context, String name) {
		GroupDB group = new GroupDB(context);
		Exitem entry = group.queryName(name);
		// 该组名已经存在
		return entry != null ? true : false;
	}

	private DBHelper mHelper;

	private GroupDB(Context context) {
		mHelper = new DBHelper(context);
	}

	/**
	 * _id is filled by AUTOINCREMENT, while id comes from the entry. The schema has no unique
	 * constraint on id, so the same id can be inserted twice.
	 */
	private void insert(Exitem entry) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("id", entry.getId());
			values.put("name", entry.getName());
			values.put("mac", "");
			db.insert(TABLE_NAME, null, values);
			values.clear();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Rewrites name and clears mac on every row whose id matches. When none matches, nothing
	 * changes and no row is added.
	 */
	private void update(Exitem entry) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("name", entry.getName());
			values.put("mac", "");
			db.update(TABLE_NAME, values, "id=?", new String[] { entry.getId() });
			values.clear();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	private Exitem query(String id) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE id =?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
		Exitem entry = null;
		// If several rows share the id, each one overwrites entry, so the last row the cursor
		// returns wins.
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			entry = new Exitem(id, name, "");
		}
		cursor.close();
		db.close();
		return entry;
	}

	/**
	 * Counts by loading every row and taking the cursor's row count, so an empty table gives 0.
	 */
	private int getCount() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME;
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	/**
	 * Returns an empty list, never null, when the table has no rows.
	 */
	private ArrayList<Exitem> queryAll() {
		ArrayList<Exitem> list = new ArrayList<Exitem>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndex("id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			list.add(new Exitem(id, name, ""));
		}
		cursor.close();
		db.close();
		return list;
	}
	private Exitem queryName(String name) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE name =?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });
		Exitem entry = null;
		// As in query, when several rows share the name, the id of the last row returned is kept.
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndex("id"));
			entry = new Exitem(id, name, "");
		}
		cursor.close();
		db.close();
		return entry;
	}
	private void delete(Exitem entry) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			// Removes every row with the entry's id, or none if there is no match.
			db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE id=?", new Object[] { String.valueOf(entry.getId()) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Each static helper calls this after its operation so the DBHelper is not left open.
	 */
	private void close() {
		mHelper.close();
	}
}
