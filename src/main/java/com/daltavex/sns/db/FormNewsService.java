/*
 * Reads and writes rows of the SQLite table form_news, and in some deletes the news table, through
 * a database handle from DBHolder. Most methods run inside a block synchronized on DBLocker's lock
 * object, fetch the handle, run a query or a transaction, and pass the handle and any cursor to
 * DBHolder's close helpers in a finally block. Rows travel as Map<String,String> from column name
 * to value, both on the way in, copied key by key into ContentValues, and on the way out, built
 * from the cursor's column names. The variants that broadcast send an Intent with the
 * FormNewsReceiver action and a "newsid" extra after their transaction ends.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.QYESApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormNewsService {

	public FormNewsService() {
		
	}
	
	/**
	 * Returns every row whose typecode matches, one map per row in cursor order, and an empty list
	 * rather than null when nothing matches. Each value comes from getString, so numeric columns
	 * arrive as their text and NULL columns as null map values.
	 */
	public List<Map<String,String>> getFormNewsByTypecode(String typecode) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			List<Map<String,String>> list = new ArrayList<Map<String,String>>();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from form_news where typecode=? ", new String[]{typecode});
				String[] columnNames = cursor.getColumnNames();
				while(cursor.moveToNext()) {
					Map<String,String> map = new HashMap<String, String>();
					for(int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
					list.add(map);
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
			return list;
		}
	}
	
	/**
	 * Same row-to-map conversion as getFormNewsByTypecode, but filtered on the type column.
	 */
	public List<Map<String,String>> getFormNewsByType(String type) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			List<Map<String,String>> list = new ArrayList<Map<String,String>>();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from form_news where type=? ", new String[]{type});
				String[] columnNames = cursor.getColumnNames();
				while(cursor.moveToNext()) {
					Map<String,String> map = new HashMap<String, String>();
					for(int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
					list.add(map);
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
			return list;
		}
	}
	
	/**
	 * Reads only the first matching row and returns null when none match; the return runs before
	 * the finally block hands the handle and cursor to DBHolder.
	 */
	public Map<String,String> getFormNewsById(String id) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from form_news where id=? ", new String[]{id});
				String[] columnNames = cursor.getColumnNames();
				if(cursor.moveToNext()) {
					Map<String,String> map = new HashMap<String, String>();
					for(int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
					return map;
				} else {
					return null;
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	/**
	 * Same single-row lookup as getFormNewsById, keyed on msgid; if several rows share a msgid,
	 * only the first one the query yields is returned.
	 */
	public Map<String,String> getFormNewsByMsgId(String msgId) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from form_news where msgid=? ", new String[]{msgId});
				String[] columnNames = cursor.getColumnNames();
				if(cursor.moveToNext()) {
					Map<String,String> map = new HashMap<String, String>();
					for(int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
					return map;
				} else {
					return null;
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	/**
	 * Single-row lookup keyed on rootid, returning the first match or null.
	 */
	public Map<String,String> getFormNewsByRootid(String rootid) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			
			try {
				cursor = db.rawQuery("select * from form_news where rootid=? ", new String[]{rootid});
				String[] columnNames = cursor.getColumnNames();
				if(cursor.moveToNext()) {
					Map<String,String> map = new HashMap<String, String>();
					for(int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
					return map;
				} else {
					return null;
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	/**
	 * Every map entry becomes a column value, so keys must be column names of form_news. Returns
	 * the new row id, or -1 from SQLiteDatabase.insert when the insert fails.
	 */
	public long saveFormNews(Map<String,String> formInfo) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			long id = 0;
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for(Map.Entry<String, String> entry : formInfo.entrySet()){  
					values.put(entry.getKey(), entry.getValue());
			    } 
				id = db.insert("form_news", null, values);
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
			return id;
		}
	}
	
	public long saveFormNewsAndBroadcast(Map<String,String> formInfo) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			long id = 0;
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for(Map.Entry<String, String> entry : formInfo.entrySet()){  
					values.put(entry.getKey(), entry.getValue());
			    } 
				id = db.insert("form_news", null, values);
				db.setTransactionSuccessful();
				db.endTransaction();
				// A -1 id means the insert failed, so no broadcast is sent; the broadcast goes out
				// only after endTransaction, so receivers reading the row see the committed
				// insert.
				if (id != -1) {
					Intent intent = new Intent();
					intent.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
					// The newsid extra is the row id returned by insert, as a String like the update
					// methods below put it (FormNewsReceiver reads it with getString).
					intent.putExtra("newsid", String.valueOf(id));
					QYESApplication.getInstance().sendBroadcast(intent);
				}
			} finally {
				DBHolder.closedb(db);
			}
			return id;
		}
	}
	
	/**
	 * Inserts all maps in one transaction and writes each new row id back into the caller's own
	 * map under "id", returning those same map objects. For example, a map {"title":"a"} inserted
	 * as row 7 comes back as {"title":"a","id":"7"}, and a failed insert stores "-1".
	 */
	public List<Map<String,String>> batchSavingFormNews(List<Map<String,String>> formList) {
		SQLiteDatabase db = DBHolder.getDatabase();
		List<Map<String,String>> retList = new ArrayList<Map<String, String>>();
		try {
			db.beginTransaction();
			for (Map<String,String> formInfo : formList) {
				ContentValues values = new ContentValues();
				for(Map.Entry<String, String> entry : formInfo.entrySet()){  
					values.put(entry.getKey(), entry.getValue());
			    }
				long id = db.insert("form_news", null, values);
				formInfo.put("id", String.valueOf(id));
				retList.add(formInfo);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
		return retList;
	}
	
	/**
	 * Returns true as soon as one row with the rootid exists; the row contents are not read.
	 */
	public boolean exsitFormNews(String rootid) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from form_news where rootid=? ", new String[]{rootid});
			if(cursor.moveToNext()) {
				return true;
			} else {
				return false;
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}
	
	/**
	 * The lock column is compared with the text "false", so rows whose lock holds "true", NULL or
	 * any other value stay.
	 */
	public void deleteUnLockFormTypeByTypecode(String typecode) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				db.delete("form_news", "typecode=? and lock=?", new String[]{typecode,"false"});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	public void deleteFormTypeByType(String type) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				db.delete("form_news", "type=?", new String[]{type});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	/**
	 * Removes form rows matching both msgId and typecode and, in the same transaction, every news
	 * row with that msgId whatever its type, so both deletes commit together.
	 */
	public void delFormNews(String msgId,String typecode) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				db.delete("form_news", "msgId=? and typecode=?", new String[]{msgId,typecode});
				db.delete("news", "msgId=?", new String[]{msgId});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	/**
	 * Unlike the two-argument overload, leaves the news table untouched and deletes form_news rows
	 * with this msgId for every typecode.
	 */
	public void delFormNews(String msgId) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				db.delete("form_news", "msgId=?", new String[]{msgId});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	/**
	 * Same pairing as delFormNews(msgId, typecode) but keyed on rootid: form_news rows must also
	 * match the typecode, while news rows need only the rootid.
	 */
	public void delFormNewsByRootId(String rootid,String typecode) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				db.delete("form_news", "rootid=? and typecode=?", new String[]{rootid,typecode});
				db.delete("news", "rootid=?", new String[]{rootid});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	/**
	 * Deletes form_news rows with this rootid across all typecodes and leaves the news table
	 * alone.
	 */
	public void delFormNewsByRootId(String rootid) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				db.delete("form_news", "rootid=?", new String[]{rootid});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	/**
	 * Updates every row with this msgId, then reads back the id of the first such row to broadcast
	 * it; if no row matches, id stays null and no broadcast is sent.
	 */
	public void updateFormNewsByMsgId(String msgId, Map<String,String> formInfo) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				db.beginTransaction();
				String id = null;
				// The inner finally makes endTransaction run even when the update or query throws,
				// so the transaction is closed before the outer finally hands the handle to
				// closedb.
				try {
					ContentValues values = new ContentValues();
					for(Map.Entry<String, String> entry : formInfo.entrySet()){  
						values.put(entry.getKey(), entry.getValue());
					} 
					// Whatever columns formInfo names are overwritten, including id if the map
					// carries one.
					db.update("form_news", values, "msgId=?", new String[]{msgId});
					cursor = db.rawQuery("select id from form_news where msgId=?", new String[]{msgId});
					if (cursor.moveToNext()) {
						id = cursor.getString(0);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (id != null) {
					Intent intent = new Intent();
					intent.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
					intent.putExtra("newsid", id);
					QYESApplication.getInstance().sendBroadcast(intent);
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	/**
	 * Updates every row sharing this rootid, then broadcasts the id of the first such row, or
	 * nothing when none match.
	 */
	public void updateFormNewsByRootIdAndBroadcast(String rootid, Map<String,String> formInfo) {
		synchronized(DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				// Dropping "id" keeps the update from rewriting row ids, but it changes the
				// caller's map: a map {"id":"5","title":"x"} is left holding only {"title":"x"},
				// and only title is set.
				if(formInfo.containsKey("id")) {
					formInfo.remove("id");
				}
				for(Map.Entry<String, String> entry : formInfo.entrySet()){  
					values.put(entry.getKey(), entry.getValue());
			    } 
				db.update("form_news", values, "rootid=?", new String[]{rootid});
				String id = null;
				cursor = db.rawQuery("select id from form_news where rootid=?", new String[]{rootid});
				if (cursor.moveToNext()) {
					id = cursor.getString(0);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				if (id != null) {
					Intent intent = new Intent();
					intent.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
					intent.putExtra("newsid", id);
					QYESApplication.getInstance().sendBroadcast(intent);
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
}
