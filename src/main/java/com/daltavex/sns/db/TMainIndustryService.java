/*
 * Reads and rewrites the t_mainindustry table through the database handle DBHolder supplies.
 * getAllMainIndustry turns each row into a map from column name to string value, while
 * saveAllIndustry empties the table and then inserts one row per IndustryInfoUI. Each method
 * releases its handle through DBHolder in a finally block, and only the inserts hold DBLocker's
 * lock.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.entity.IndustryInfoUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMainIndustryService {
	public TMainIndustryService(Context context ){
		
	}

	/**
	 * Returns an empty list when the table has no rows. Every value is read with getString, so
	 * numbers come back as text and SQL nulls as null.
	 */
	public 	List<Map<String, String>> getAllMainIndustry() {
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;
		sqlite = DBHolder.getDatabase();
		List<Map<String, String>> industrylist = new ArrayList<Map<String, String>>();
		try {
			StringBuffer sbf = new StringBuffer();
			sbf.append("select * from t_mainindustry ");

			cursor = sqlite.rawQuery(sbf.toString(), null);
			String[] columnsName = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> recordMap = new HashMap<String,String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {

					recordMap.put(columnsName[i], cursor.getString(i));

				}
				industrylist.add(recordMap);
			}

			return industrylist;
		} finally {
			DBHolder.closedb(sqlite);
			DBHolder.closeCursor(cursor);
		}
	}
	
	
	
	/**
	 * A null or empty list leaves the table untouched. Otherwise all rows are deleted first, then
	 * each element is inserted in its own transaction, duplicates included.
	 */
	public void saveAllIndustry(List<IndustryInfoUI> list) {
		if(null!= list && list.size()>0){
			deleteAllIndustry();
			for(IndustryInfoUI temp:list){
					ContentValues values = new ContentValues();
					values.put("code", temp.getCode());
					values.put("name", temp.getName());
					values.put("level", temp.getLevel());
					saveIndustry(values);
			}
		}
		
    }

	
	private void saveIndustry(ContentValues values) {

		synchronized (DBLocker.getLockObject()) {

			SQLiteDatabase sqlite = null;
			Cursor cursor = null;
			sqlite = DBHolder.getDatabase();
			try {
				sqlite.beginTransaction();
				sqlite.insert("t_mainindustry", null, values);

				sqlite.setTransactionSuccessful();
				sqlite.endTransaction();
			} finally {
				DBHolder.closedb(sqlite);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	
	public void deleteAllIndustry() {
		SQLiteDatabase sqlite = null;
		sqlite = DBHolder.getDatabase();
		try {
			sqlite.beginTransaction();
			sqlite.delete("t_mainindustry", "", null);
			sqlite.setTransactionSuccessful();
			sqlite.endTransaction();
		} finally {
			DBHolder.closedb(sqlite);
		}
	}
}
