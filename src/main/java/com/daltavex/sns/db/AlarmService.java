/*
 * Reads and writes rows of the alarm table through the shared database from DBHolder, and turns
 * each row into a map from column name to string value. Every method takes the DBLocker lock
 * before getting the database and closes the database in a finally block before it releases the
 * lock, so these calls run one at a time with other holders of that lock. updateAlarmByUUID works
 * as an insert-or-update keyed on the map's uuid entry.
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
import java.util.Map.Entry;

public class AlarmService {
	
	public AlarmService(Context context) {
	}
	
	public List<Map<String, String>> getAllAlarms(){
		List<Map<String, String>> alarms;
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				alarms = new ArrayList<Map<String,String>>();
				String sql = "select * from alarm";
				cursor = db.rawQuery(sql, null);
				// Every column is read with getString, so numeric columns come back as text and
				// the map keys are exactly the table's column names. An empty table gives an empty
				// list.
				String[] columnNames = cursor.getColumnNames();
				while(cursor.moveToNext()){
					Map<String, String> temp = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						temp.put(columnNames[i], cursor.getString(i));
					}
					alarms.add(temp);
				}
			}finally{
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
		return alarms;
	}
	public List<Map<String, String>>getAlarmsByRootId(String rootid){
		List<Map<String, String>> alarms;
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				alarms = new ArrayList<Map<String,String>>();
				String sql = "select * from alarm where rootid=?";
				// Only rows whose rootid equals the argument are returned, and the query has no
				// order by, so no row order is set.
				cursor = db.rawQuery(sql, new String[]{rootid});
				String[] columnNames = cursor.getColumnNames();
				while(cursor.moveToNext()){
					Map<String, String> temp = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						temp.put(columnNames[i], cursor.getString(i));
					}
					alarms.add(temp);
				}
			}finally{
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
		return alarms;
	}
	
	public void delAlarmByUUID(String uuid) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				// Deletes every row whose uuid matches; an unknown uuid deletes nothing and raises
				// no error.
				db.delete("alarm", "uuid=?", new String[] { uuid });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	public void updateAlarmByUUID(Map<String, String> alarm) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				String sql = "select * from alarm where uuid=?";
				// The existing-row lookup uses the map's uuid entry, so the map must carry a uuid
				// key. Every other key must name an alarm column, because all entries are copied
				// into the values below.
				cursor = db.rawQuery(sql, new String[] { alarm.get("uuid") });
				ContentValues contentValues = new ContentValues();
				for (Iterator iterator = alarm.entrySet().iterator(); iterator
						.hasNext();) {
					Entry<String, String> entry = (Entry<String, String>) iterator
							.next();
					contentValues.put(entry.getKey(), entry.getValue());
				}
				db.beginTransaction();
				// If a row with that uuid exists, the columns named in the map are overwritten;
				// otherwise the whole map is inserted as a new row.
				if (cursor.moveToNext()) {
					db.update("alarm", contentValues, "uuid=?",
							new String[] { alarm.get("uuid") });
				} else {
					db.insert("alarm", null, contentValues);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(db);
			}
		}
	}
}
