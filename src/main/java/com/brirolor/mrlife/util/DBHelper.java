/*
 * Stores the service catalogue and the home page ads in SQLite through a single shared instance.
 * Every data method is synchronized on that instance, so calls from different threads run one at a
 * time. Reads return lists of maps in insertion order, and the clear methods empty a table so it
 * can be filled again.
 */
package com.brirolor.mrlife.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local cache of the service catalogue and the home page ads.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "mrlife.db";
	private static final int DB_VERSION = 1;

	/**
	 * The single shared helper, created lazily by getInstance.
	 */
	private static DBHelper instance;

	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			// Uses the application context, so the long-lived helper never holds on to the
			// activity that first asked for it.
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The autoincrement _id records insertion order, which every query sorts by.
		db.execSQL("CREATE TABLE services (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "sid INTEGER, cat_id INTEGER, name TEXT, unit TEXT)");
		db.execSQL("CREATE TABLE ads (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ad_id INTEGER, thumb_id INTEGER, title TEXT, link TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A schema change drops both tables with their data and recreates them empty.
		db.execSQL("DROP TABLE IF EXISTS services");
		db.execSQL("DROP TABLE IF EXISTS ads");
		onCreate(db);
	}

	/**
	 * Nothing prevents duplicate sid values; clearServices is how the table is emptied.
	 */
	public synchronized void insertService(int id, int catId, String name, String unit) {
		ContentValues values = new ContentValues();
		values.put("sid", id);
		values.put("cat_id", catId);
		values.put("name", name);
		values.put("unit", unit);
		getWritableDatabase().insert("services", null, values);
	}

	/**
	 * Returns that category's rows in insertion order, or an empty list when there are none.
	 */
	public synchronized List<Map<String, Object>> getServices(int catId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor c = getReadableDatabase().query("services", new String[] {"sid", "name", "unit"},
				"cat_id = ?", new String[] {String.valueOf(catId)}, null, null, "_id");
		try {
			while (c.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("sid", c.getInt(0));
				map.put("name", c.getString(1));
				map.put("unit", c.getString(2));
				list.add(map);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Returns the category of the earliest row with this sid, or -1 when no row matches.
	 */
	public synchronized int getServiceType(int serviceId) {
		Cursor c = getReadableDatabase().query("services", new String[] {"cat_id"},
				"sid = ?", new String[] {String.valueOf(serviceId)}, null, null, "_id", "1");
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	public synchronized void clearServices() {
		getWritableDatabase().delete("services", null, null);
	}

	/**
	 * Like insertService, this allows duplicates until clearAds empties the table.
	 */
	public synchronized void insertAd(int adId, int thumbId, String title, String link) {
		ContentValues values = new ContentValues();
		values.put("ad_id", adId);
		values.put("thumb_id", thumbId);
		values.put("title", title);
		values.put("link", link);
		getWritableDatabase().insert("ads", null, values);
	}

	/**
	 * Every ad in insertion order, with "ad_id" and "thumb_id" as Integer values.
	 */
	public synchronized List<Map<String, Object>> getAllAds() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor c = getReadableDatabase().query("ads", new String[] {"ad_id", "thumb_id", "title", "link"},
				null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ad_id", c.getInt(0));
				map.put("thumb_id", c.getInt(1));
				map.put("title", c.getString(2));
				map.put("link", c.getString(3));
				list.add(map);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void clearAds() {
		getWritableDatabase().delete("ads", null, null);
	}
}
