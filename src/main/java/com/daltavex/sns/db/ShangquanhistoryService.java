/*
 * Stores and reads rows of the shangquan_history table, each as a column-to-string map. It uses
 * the same DBLocker lock and DBHolder open and close pattern as the other services. A lookup by id
 * returns null when nothing matches, and the full read returns every row. Saving inserts one row
 * built from a map.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShangquanhistoryService {

	/**
	 * The context is not kept; the database always comes from DBHolder.
	 */
	public ShangquanhistoryService(Context context) {
		
	}

	public Map<String,String> getShangquanhistoryById(String id) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from shangquan_history where id=?",
						new String[] { id });
				// Returns only the first row, and null rather than an empty map when no row has
				// this id.
				if (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					String[] columnNames = cursor.getColumnNames();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
					return map;
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
			return null;
		}
	}	
	
	public void saveShangquanhistory(Map map) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				Set entrySet = map.entrySet();
				// Null values are left out of the insert; other values are stored through
				// toString(), so the keys must be column names.
				for (Iterator ite = entrySet.iterator(); ite.hasNext();) {
					Map.Entry<String, Object> entry = (Map.Entry<String, Object>) ite
							.next();
					String key = entry.getKey();
					Object value = entry.getValue();
					if (value != null) {
						values.put(key, value.toString());
					}
				}
				db.insert("shangquan_history", null, values);
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	public List<Map<String, String>> getAllShangquanhistory() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// Gives an empty list when the table has no rows; no ORDER BY is given, so rows
				// come in whatever order SQLite returns.
				cursor = db.rawQuery("select * from shangquan_history",null);
				String[] columnNames = cursor.getColumnNames();
				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					// 每一行数据存放到一个map中
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						String columnName = columnNames[i];
						String value = cursor.getString(i);
						map.put(columnName, value);
					}
					list.add(map);
				}
				return list;
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(db);
			}
		}
	}
}
