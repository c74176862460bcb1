/*
 * Reads and writes the name and avatar cache table in its own SQLite database file, named by the
 * caller. Each method takes the DBLocker lock, opens the database through the helper, runs one
 * query, insert or update, and closes the database in a finally block. The four columns travel as
 * string maps keyed by column name, and toValues converts them on writes.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * 姓名头像缓存（表 cache：loginId, name, name_ver, avatar_ver），存在单独的数据库文件 dbName 中
 * （CacheUtil 按环境取名 "&lt;currentEnv&gt;_cache"，与账号无关）。
 */
public class CacheService {

	private static final int VERSION = 1;

	private final CacheOpenHelper helper;

	public CacheService(Context context, String dbName) {
		helper = new CacheOpenHelper(context, dbName);
	}

	/**
	 * 全部缓存，key 为 loginId，值为 loginId、name、name_ver、avatar_ver 四项
	 */
	public Hashtable<String, Map<String, String>> getAllCache() {
		Hashtable<String, Map<String, String>> cache = new Hashtable<String, Map<String, String>>();
		// The lock is held across open, query and close, so this close cannot interleave with
		// another method of this class.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("cache", new String[] { "loginId", "name", "name_ver", "avatar_ver" },
						null, null, null, null, null);
				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("loginId", cursor.getString(0));
					map.put("name", cursor.getString(1));
					map.put("name_ver", cursor.getString(2));
					map.put("avatar_ver", cursor.getString(3));
					// Keyed by loginId; if two rows share a loginId, the row read later wins.
					cache.put(cursor.getString(0), map);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
		return cache;
	}

	/**
	 * 新增一条缓存
	 */
	public void saveCache(Map<String, String> map) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				// A second save for the same loginId adds another row, and getAllCache then keeps
				// only one of them.
				db.insert("cache", null, toValues(map));
			} finally {
				db.close();
			}
		}
	}

	/**
	 * 更新 loginId 的缓存
	 */
	public void updateCache(Map<String, String> map, String loginId) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				// Rewrites all four columns from the map, loginId included; no row is added when
				// none matches.
				db.update("cache", toValues(map), "loginId=?", new String[] { loginId });
			} finally {
				db.close();
			}
		}
	}

	private static ContentValues toValues(Map<String, String> map) {
		ContentValues values = new ContentValues();
		// A key missing from the map stores null in that column.
		values.put("loginId", map.get("loginId"));
		values.put("name", map.get("name"));
		values.put("name_ver", map.get("name_ver"));
		values.put("avatar_ver", map.get("avatar_ver"));
		return values;
	}

	private static class CacheOpenHelper extends SQLiteOpenHelper {

		CacheOpenHelper(Context context, String dbName) {
			// No cursor factory is used, and the dbName passed in chooses the file.
			super(context, dbName, null, VERSION);
		}

		/**
		 * Runs only when the database file is first created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 与 DBOpenHelper 中的 cache 表相同
			db.execSQL("CREATE TABLE IF NOT EXISTS cache (id integer primary key autoincrement, loginId varchar(100), name varchar(100), name_ver text,avatar_ver text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
