/*
 * Reads and writes the memo table, which maps a loginId to a memo (remark name). Each method takes
 * DBLocker's lock object, gets a database from DBHolder and hands it back to DBHolder.closedb in a
 * finally block. Callers sharing that lock are therefore serialized. Every write runs inside a
 * single transaction.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoService {
	public MemoService() {
		
	}
	
	/**
	 * 查询备注名信息
	 * @return
	 */
	public Map<String, String> getAllMemo(){
		synchronized (DBLocker.getLockObject()) {
			String selectAll = "select * from memo";
			SQLiteDatabase sqLiteDatabase = DBHolder.getDatabase();
			Map<String, String> map = null;
			Cursor cursor = null;
			try {
				// If two rows share a loginId, they collapse into one entry, and the row read
				// later overwrites the earlier one. An empty table yields an empty map, not null.
				map = new HashMap<String, String>();
				cursor = sqLiteDatabase.rawQuery(selectAll, null);
				while (cursor.moveToNext()) {
					String loginId = cursor.getString(cursor.getColumnIndex("loginId")); 
					String memo = cursor.getString(cursor.getColumnIndex("memo"));
					map.put(loginId, memo);
				}
			} finally{
				DBHolder.closedb(sqLiteDatabase);
				DBHolder.closeCursor(cursor);
			}
			return map;
		}
	}

	/**
	 * 批量保存备注名信息
	 * @param list
	 */
	public void batchSavingMemo(List<Map<String, String>> list) {
		synchronized (DBLocker.getLockObject()) {
		SQLiteDatabase sqLiteDatabase = DBHolder.getDatabase();
		try {
			sqLiteDatabase.beginTransaction();
			// Each map's keys are used as column names of the memo table, so they must match its
			// columns. An empty list just commits an empty transaction.
			for (Map<String, String> tempMap : list) {
				ContentValues values = new ContentValues();
				for (Map.Entry<String, String> entry : tempMap.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				sqLiteDatabase.insert("memo", null, values);
			}
			sqLiteDatabase.setTransactionSuccessful();
			sqLiteDatabase.endTransaction();
		} finally{
			DBHolder.closedb(sqLiteDatabase);
		}
		}
	}
	public void delAllMemo(){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase sqLiteDatabase = DBHolder.getDatabase();
			try {
				sqLiteDatabase.beginTransaction();
				// A null where clause deletes every row of the memo table.
				sqLiteDatabase.delete("memo", null, null);
				sqLiteDatabase.setTransactionSuccessful();
				sqLiteDatabase.endTransaction();
			} finally{
				DBHolder.closedb(sqLiteDatabase);;
			}
		}
	}
	
	/**
	 * 根据loginId删除备注
	 */
	public void delMemoByLoginId(String loginId){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase sqLiteDatabase = DBHolder.getDatabase();
			try {
				sqLiteDatabase.beginTransaction();
				sqLiteDatabase.delete("memo", "loginId=?", new String[]{loginId});
				sqLiteDatabase.setTransactionSuccessful();
				sqLiteDatabase.endTransaction();
			} finally {
				DBHolder.closedb(sqLiteDatabase);
			}
		}
	}
	
	/**
	 * 根据loginId更新备注，若不存在，插入
	 */
	public void updateMemoByLoginId(String loginId, String memo){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase sqLiteDatabase = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// The lookup chooses between update and insert, so this method adds no second row
				// for a loginId that already has one.
				cursor = sqLiteDatabase.rawQuery("select * from memo where loginId=?", new String[]{loginId});
				ContentValues contentValues = new ContentValues();
				contentValues.put("memo", memo);
				sqLiteDatabase.beginTransaction();
				if (cursor.moveToNext()) {
					sqLiteDatabase.update("memo", contentValues, "loginId=?", new String[]{loginId});
				} else {
					// loginId is added only on the insert path. The update path matches it through
					// the where clause and changes just the memo column.
					contentValues.put("loginId", loginId);
					sqLiteDatabase.insert("memo", null, contentValues);
				}
				sqLiteDatabase.setTransactionSuccessful();
				sqLiteDatabase.endTransaction();
			} finally{
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(sqLiteDatabase);;
			}
		}
	}
}
