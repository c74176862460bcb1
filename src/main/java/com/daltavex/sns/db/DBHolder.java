/*
 * Hands out the app's writable SQLite database and closes it again. It keeps a running openCount
 * that getDatabase raises and closedb lowers, and logs the count on each open. The static execSQL
 * and update helpers take the DBLocker lock, open the database, run one statement and close it, in
 * that order. closeCursor closes a cursor when one is given and still open, and swallows any error
 * from closing.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.daltavex.sns.QYESApplication;

public class DBHolder {
	private static DBOpenHelper helper = null;
	private static SQLiteDatabase db = null;
	private static long openCount = 0;       
	static int index = 0;

	public synchronized static SQLiteDatabase getDatabase() { 
		Log.i("datasource", Thread.currentThread().getName() + " opencount:="
				+ openCount);
		// Every call asks DBOpenHelper.createInstance for a helper and fetches the writable
		// database again, storing both in the static fields before returning.
		helper = DBOpenHelper.createInstance(QYESApplication.getInstance());
		db = helper.getWritableDatabase();
		openCount++;
		return db;
	}

	private static void printCallBegin() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// Logs a running call index, the thread name and the stack frame at index 4 of the current
		// stack trace.
		Log.i("datasource", "[" + index++
				+ "]" + " " + Thread.currentThread().getName() + " "
				+ st[4].toString());
	}

	private static void printCallEnd() {
		Log.i("datasource", Thread.currentThread().getName() + " "
				+ "call end");
	}

	public static void execSQL(String sql) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase thedb = getDatabase();
			thedb.execSQL(sql);
			closedb(thedb);
		}
	}

	public static void execSQL(String sql, Object[] arg) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase thedb = getDatabase();
			try {
				thedb.execSQL(sql, arg);
			} finally {
				closedb(thedb);
			}
		}
	}

	public static void update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase thedb = getDatabase();
			try {
				thedb.update(table, values, whereClause, whereArgs);
			} finally {
				closedb(thedb);
			}
		}
	}

	public static void closedb(SQLiteDatabase database) {
		if (database != null && db.isOpen())
			database.close();
		// The count drops on every call, even for a null database, so each getDatabase call needs
		// exactly one matching closedb call to keep the count balanced.
		openCount--;
	}

	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
	}

}
