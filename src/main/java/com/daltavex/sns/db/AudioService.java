/*
 * Keeps a per-account SQLite file, audio.db, under shangtan_cn/audio/<account> on external
 * storage; it maps audio URLs to local file paths. Each method opens this database itself with
 * CREATE_IF_NECESSARY rather than through DBHolder, and closes it before returning. saveAudio also
 * trims the table, removing old rows together with their files on disk.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.daltavex.sns.QyesApp;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class AudioService {
	
	public String getAmr(String url){
		String dbroot = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
				.append(File.separator).append("shangtan_cn").append(File.separator).append("audio")
				.append(File.separator).append(QyesApp.curAccount).toString();
		String dbPath = new StringBuilder().append(dbroot).append(File.separator).append("audio.db").toString();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.CREATE_IF_NECESSARY);
		Cursor cursor = null;
		String path = null;
		cursor = db.rawQuery("select * from audio where url=?", new String[]{url});
		// When no row has this url, path stays null and null is returned. When several rows match,
		// only the first row's path is used.
		if(cursor.getCount()!=0){
			cursor.moveToNext();
			path = cursor.getString(cursor.getColumnIndex("path"));
		}
		if(cursor!=null && !cursor.isClosed()){
			cursor.close();
		}
		db.close();
		return path;
	}
	
	public void saveAudio(Map<String,String> toSave){
		String dbroot = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
				.append(File.separator).append("shangtan_cn").append(File.separator).append("audio")
				.append(File.separator).append(QyesApp.curAccount).toString();
		String dbPath = new StringBuilder().append(dbroot).append(File.separator).append("audio.db").toString();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.CREATE_IF_NECESSARY);
		ContentValues values = new ContentValues();
		for (Iterator iterator = toSave.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator
					.next();
			values.put(entry.getKey(), entry.getValue());
		}
		db.beginTransaction();
		Cursor cursor = null;
		try {
		db.insert("audio", null, values);
		
		// keep only the newest 500 records; older recordings are deleted from disk too
		cursor = db.rawQuery("select * from audio order by createTime desc limit 500,1000", null);
		// The offset of 500 skips the newest 500 rows by createTime, and at most 1000 older rows
		// follow. With 1,600 rows, this pass removes 1,000 and leaves 600.
		while(cursor.moveToNext()){
			String path = cursor.getString(cursor.getColumnIndex("path"));
			File rec = new File(path);
			// The recording file is deleted first, then its row is removed by id inside the same
			// transaction as the insert.
			rec.delete();
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			db.delete("audio", "id=?", new String[]{String.valueOf(id)});
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		if(cursor!=null && !cursor.isClosed()){
			cursor.close();
		}
		db.close();
		}
		
	}

}
