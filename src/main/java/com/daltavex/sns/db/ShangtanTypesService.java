/*
 * Keeps two lookup tables, shangtan_types and companyList, which are read back as lists of
 * column-name-to-string maps and written by batch inserts, single inserts or full clears. Readers
 * filter by type, company code (qyescode), fid or orgType, and one reader fetches only the
 * sourcecode and formstyle columns of a single type record. Most methods synchronize on the
 * DBLocker lock object and pass the database to DBHolder.closedb in a finally block, and the two
 * batch writers insert their whole list inside one transaction. No method checks for existing rows
 * before inserting.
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

/**
 * 商谈类型管理
 */
public class ShangtanTypesService {
	
	/**
	 * Holds no state; the context is not kept.
	 */
	public ShangtanTypesService(Context context) {
		super();
	}
	
	/**
	 * 获得所有商谈类型
	 */
	public List<Map<String, String>> getAllShangtanTypes() {
		// Returns every shangtan_types row with each column as a string; an empty table gives an
		// empty list.
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				cursor = database.rawQuery("select * from shangtan_types", null);

				String[] columnNames = cursor.getColumnNames();

				while (cursor.moveToNext()) {
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						String key = columnNames[i];
						String val = cursor.getString(i);
						
						m.put(key, val);
					}

					l.add(m);
				}
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);
			}
		}
		return l;
	}
	/**
	 * 获得某条商谈类型记录的sourcecode和formstyle
	 * @param fid
	 * @param qyescode
	 */
	public Map<String,String> getShangtanTypeSourcecodeAndFormstyle(String fid,String qyescode) {
		
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// Only two columns are selected, so index 0 is sourcecode and index 1 is
				// formstyle; both fid and qyescode must match.
				cursor = database.rawQuery("select sourcecode,formstyle from shangtan_types where fid=? and qyescode=?", new String[]{fid,qyescode});

				// No matching row gives null; when several rows match, only the first is read.
				if(!cursor.moveToNext())
					return null;
				Map<String, String> m = new HashMap<String, String>();			

				m.put("sourcecode", cursor.getString(0));
				m.put("formstyle", cursor.getString(1));

				return m;
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);
			}
		}
	}
	/**
	 * 获得指定公司的指定商谈类型
	 * @param type
	 * @param qyescode
	 */
	public List<Map<String, String>> getShangtanTypesByType(String type, String qyescode) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// This overload narrows by both type and company; the one-argument version below
				// matches type across all companies.
				cursor = database.rawQuery("select * from shangtan_types where type=? and qyescode=?", 
						new String[]{type, qyescode});

				String[] columnNames = cursor.getColumnNames();

				while (cursor.moveToNext()) {
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						String key = columnNames[i];
						String val = cursor.getString(i);
						
						m.put(key, val);
					}

					l.add(m);
				}
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);
			}
		}
		return l;
	}
	
	/**
	 * 获得指定公司的所有商谈类型
	 * @param qyescode
	 */
	public List<Map<String, String>> getShangtanTypesByQyescode(String qyescode) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// Returns all type records for one company code, in no set order.
				cursor = database.rawQuery("select * from shangtan_types where qyescode=?", 
						new String[]{qyescode});

				String[] columnNames = cursor.getColumnNames();

				while (cursor.moveToNext()) {
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						m.put(columnNames[i], cursor.getString(i));
					}

					l.add(m);
				}
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);
			}
		}
		return l;
	}
	
	/**
	 * 获得指定类型商谈类型
	 * @param type
	 */
	public List<Map<String, String>> getShangtanTypesByType(String type) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// Matches on type alone, so records of the same type from different companies are
				// all returned.
				cursor = database.rawQuery("select * from shangtan_types where type=?", 
						new String[]{type});

				String[] columnNames = cursor.getColumnNames();

				while (cursor.moveToNext()) {
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						String key = columnNames[i];
						String val = cursor.getString(i);
						
						m.put(key, val);
					}

					l.add(m);
				}
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);
			}
		}
		return l;
	}
	
	
	/**
	 * 获得所有公司
	 */
	public List<Map<String, String>> getAllCompanies() {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// Reads the companyList table, not shangtan_types, with every column as a string.
				cursor = database.rawQuery("select * from companyList", null);

				String[] columnNames = cursor.getColumnNames();

				while (cursor.moveToNext()) {
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						String key = columnNames[i];
						String val = cursor.getString(i);
						
						m.put(key, val);
					}

					l.add(m);
				}
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);
			}
		}
		return l;
	}
	
	
	/**
	 * 获得指定类型的所有公司
	 * @param orgType
	 */
	public List<Map<String, String>> getCompaniesByType(String orgType) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// Exact match on orgType; a type with no rows gives an empty list.
				cursor = database.rawQuery("select * from companyList where orgType=?", 
						new String[] {orgType});

				String[] columnNames = cursor.getColumnNames();

				while (cursor.moveToNext()) {
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						String key = columnNames[i];
						String val = cursor.getString(i);
						
						m.put(key, val);
					}

					l.add(m);
				}
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);
			}
		}
		return l;
	}
	
	
	
	
	
	public int getCountOfShangtanTypes() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;
			int count = 0;
			try {
				// Counts by loading all rows into a cursor and taking its size; an empty table
				// gives 0.
				cursor = database.rawQuery("select * from shangtan_types", null);
				count = cursor.getCount();
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);				
			}
			return count;
		}
	}

	
	/**
	 * 批量保存商谈类型
	 * @param l
	 */
	public void batchSavingShangtanType(List<Map<String, String>> l){
		SQLiteDatabase database = DBHolder.getDatabase();		
		try {
			// One transaction wraps the whole list and is committed at endTransaction after
			// setTransactionSuccessful; an empty list commits with no rows.
			database.beginTransaction();				
			for(Map<String, String> m : l){
				ContentValues values = new ContentValues();
				Iterator<Entry<String, String>> it = m.entrySet().iterator();
				while(it.hasNext()){
					Entry<String, String> en = it.next();
					// Values are copied unchanged, so a null value is stored as NULL. The insert
					// result is not checked, so a row that fails with -1 does not stop the batch.
					values.put(en.getKey(), en.getValue());
				}				
				database.insert("shangtan_types", null, values);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		} finally {
			DBHolder.closedb(database);
		}		
	}
	
	
	/**
	 * 批量保存公司
	 * @param l
	 */
	public void batchSavingCompanies(List<Map<String, String>> l){
		SQLiteDatabase database = DBHolder.getDatabase();		
		try {
			database.beginTransaction();				
			for(Map<String, String> m : l){
				ContentValues values = new ContentValues();
				Iterator<Entry<String, String>> it = m.entrySet().iterator();
				while(it.hasNext()){
					Entry<String, String> en = it.next();
					values.put(en.getKey(), en.getValue());
				}				
				// Same single-transaction batch as batchSavingShangtanType, but writing into
				// companyList.
				database.insert("companyList", null, values);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		} finally {
			DBHolder.closedb(database);
		}		
	}
	
	/**
	 * 保存一条商谈类型
	 * @param c
	 */
	public void saveShangtanTypes(Map<String, String> c) {		
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();		
			try {
				database.beginTransaction();				
				ContentValues values = new ContentValues();
				// Unlike the ShangquanService single-row writers, null values are not skipped
				// here; they are stored as NULL.
				for (Map.Entry<String, String> entry :  c.entrySet()) {
					String key = entry.getKey();
					String val = entry.getValue();
					values.put(key, val);
				}				
				database.insert("shangtan_types", null, values);
				database.setTransactionSuccessful();
				database.endTransaction();
			} finally {
				DBHolder.closedb(database);
			}
		}
	}

	
	/**
	 * 删除所有商谈类型
	 */
	public void delAllShangtanTypes() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();			
			try {
				database.beginTransaction();				
				// The null where clause clears the whole shangtan_types table; companyList is left
				// untouched.
				database.delete("shangtan_types", null, null);
				database.setTransactionSuccessful();
				database.endTransaction();
			} finally {
				DBHolder.closedb(database);
			}				
		}
	}
	
	/**
	 * 删除所有公司
	 */
	public void delAllCompanies() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();			
			try {
				database.beginTransaction();				
				// Clears every company row, while shangtan_types is left as it is.
				database.delete("companyList", null, null);
				database.setTransactionSuccessful();
				database.endTransaction();
			} finally {
				DBHolder.closedb(database);
			}				
		}
	}
}
