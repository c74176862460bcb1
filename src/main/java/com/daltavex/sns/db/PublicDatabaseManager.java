/*
 * Gives read-only access to an industry table kept in a database file shipped in the app's assets.
 * On first use the file is copied from assets into the app's database directory and then opened
 * read-only; later instances reuse that copy. A single shared instance comes from getInstance.
 * close releases the database and clears that instance, so the next getInstance reopens it. Query
 * methods return raw cursors or single looked-up values.
 */
package com.daltavex.sns.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 公共数据库操作管理类
 */
public class PublicDatabaseManager {

	private SQLiteDatabase db = null;
	private static Context mContext;
	private static PublicDatabaseManager dbm;
	private static final String DBNAME = "db_daltavex_pub.db";
	/**
	 * This instance field initializer reads the static mContext, so getInstance must store the
	 * context before constructing the instance, which it does.
	 */
	private String dbPath = mContext.getDatabasePath(DBNAME).getParent() + "/";
	
	public static final String TABLE_INDUSTRY = "table_industry";
	public static final String INDUSTRY_ID = "industryid";
	public static final String INDUSTRY_NAME = "industryname";
	public static final String INDUSTRY_TYPE = "industrytype";
	public static final String INDUSTRY_PARENT_CODE = "parentcode";
	public static final String INDUSTRY_PINYIN = "pinyin";
	
	private PublicDatabaseManager() {
		initPublicDataBase();
	}

	public static PublicDatabaseManager getInstance(Context context) {
		mContext = context;
		if (dbm == null) {
			dbm = new PublicDatabaseManager();
		}
		return dbm;
	}

	private void initPublicDataBase() {
		File f = new File(dbPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		File dbFile = new File(dbPath + DBNAME);
		// 首次使用时从assets复制数据库文件
		if (!dbFile.exists()) {
			try {
				dbFile.createNewFile();
				InputStream is = mContext.getResources().getAssets().open(DBNAME);
				OutputStream os = new FileOutputStream(dbPath + DBNAME);
				// Copies in 1024-byte chunks until read returns no more bytes.
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
				os.flush();
				os.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				// The partial file is deleted so the next initialization tries the copy again. db
				// then stays null, and the cursor queries return null.
				dbFile.delete();
				return;
			}
		}

		// Opened with OPEN_READONLY, so this class never writes to the copied file.
		if (db == null)
			db = SQLiteDatabase.openDatabase(dbPath + DBNAME, null, SQLiteDatabase.OPEN_READONLY);
	}

	public void close() {
		if (db != null) {
			if (db.isOpen()) {
				db.close();
			}
		}
		// Clears the singleton only when it is this instance, so the next getInstance builds and
		// opens a fresh one.
		if (dbm == this) {
			dbm = null;
		}
	}


	/**
	 * 查询行业列表
	 * 
	 * @return
	 */
	public Cursor queryIndustryList() {
		String sql = "select * from " + TABLE_INDUSTRY;
		// The caller owns the returned cursor and must close it.
		if (db != null)
			return db.rawQuery(sql, null);
		else
			return null;
	}
	
	/**
	 * 查询行业名称
	 * 
	 * @param industryId
	 *            行业id
	 * @return String
	 */
	public String queryIndustry(long industryId) {
		String sql = "select * from " + TABLE_INDUSTRY + " where " + INDUSTRY_ID + "=?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(industryId) });
		String industry = "";
		// Returns an empty string when no row has this id. Only the first matching row is used.
		if (c.moveToFirst()) {
			industry += c.getString(c.getColumnIndex(INDUSTRY_NAME));
		}
		c.close();
		return industry;
	}
	
	/**
	 * 查询行业id
	 * 
	 * @param industryName
	 *            行业名字
	 * @return 行业id，未找到时为-1
	 */
	public long queryIndustry(String industryName) {
		String sql = "select * from " + TABLE_INDUSTRY + " where " + INDUSTRY_NAME + "=?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(industryName) });
		long industryid = -1L;
		// Stays -1 when no row has this name. Otherwise the first matching row's id is returned.
		if (c.moveToFirst()) {
			industryid= c.getLong(c.getColumnIndex(INDUSTRY_ID));
		}
		c.close();
		return industryid;
	}
	
	/**
	 * 查询父级行业
	 * @return
	 */
	public Cursor queryMainIndustryList() {
		// The first five characters of parentcode are aliased as _id, the column Android's
		// CursorAdapter requires. distinct keeps one row per prefix-and-type pair.
		String sql = "select distinct substr("+INDUSTRY_PARENT_CODE+",1,5) as _id," + INDUSTRY_TYPE;
		sql+= " from "+ TABLE_INDUSTRY;
		System.out.println(sql);
		if (db != null)
			return db.rawQuery(sql, null);
		else
			return null;
	}
	
	/**
	 * 查询子行业
	 * @param type
	 * @return
	 */
	public Cursor querySubIndustryList(String type) {
		String sql = "select * from " + TABLE_INDUSTRY;
		// Grouping by name returns one row per industry name within the given type.
		sql += " where "+INDUSTRY_TYPE + " = ? group by "+INDUSTRY_NAME;
		if (db != null)
			return db.rawQuery(sql, new String[] { String.valueOf(type) });
		else
			return null;
	}
}
