/*
 * Stores and reads business-circle data in four SQLite tables: shangquan, shangquan_session,
 * subscription_columns and latest_columns. The row readers run a raw query and turn each row into
 * a HashMap from column name to the column's string value, so callers get text even for numeric
 * columns. Writers copy a caller's map into ContentValues: the single-row writers convert values
 * through toString and drop nulls, while the batch writers copy String values as they are. Most
 * methods take the DBLocker lock object, fetch the database from DBHolder and pass it to
 * DBHolder.closedb in a finally block. updateIncrement combines a lookup with either an update or
 * an insert.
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
 * 我的商圈数据库存储工具
 */
public class ShangquanService {

	/**
	 * Keeps no state: the context argument is not stored, and each method gets its database from
	 * DBHolder on every call.
	 */
	public ShangquanService(Context context) {
		super();
	}

	/**
	 * 根据msgId获取商区
	 */
	public Map<String, String> getShangquanByMsgId(String msgId) {
		// Holding the shared lock object for the whole query-and-close sequence keeps this query
		// and its closing steps from interleaving with other methods that synchronize on the same
		// object.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// Returned when the query matches no row, so callers must test for null rather
				// than for an empty map.
				Map<String, String> no = null;
				cursor = database.rawQuery("select * from shangquan where msgId=?", new String[]{msgId});

				// Only the first matching row is read, because the loop returns on its first pass;
				// if two rows share a msgId, the second is ignored.
				while (cursor.moveToNext()) {
					String[] columnNames = cursor.getColumnNames();
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						// getString returns every column as text, and a NULL column becomes a null
						// map value.
						m.put(columnNames[i], cursor.getString(i));
					}
					return m;
				}
				return no;
			} finally {
				DBHolder.closedb(database);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	/**
	 * 根据商区ID
	 * @param id
	 */
	public Map<String, String> getShangquanById(String id) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				Map<String, String> no = null;
				// Same single-row lookup as getShangquanByMsgId, but keyed on the id column; the
				// result is null when no row matches.
				cursor = database.rawQuery("select * from shangquan where id=?", new String[]{id});

				while (cursor.moveToNext()) {
					String[] columnNames = cursor.getColumnNames();
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						m.put(columnNames[i], cursor.getString(i));
					}
					return m;
				}
				return no;
			} finally {
				DBHolder.closedb(database);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	
	/**
	 * 获取最新的栏目．按时间倒序排
	 */
	public List<Map<String, String>> getLatestColumns(int size) {

		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			
			
			try {
				List<Map<String, String>> l = new ArrayList<Map<String, String>>();
				// Rows come newest first by last_time and at most size of them are returned; with
				// size 3 and ten stored rows, the three with the largest last_time come back.
				cursor = database
						.rawQuery("select * from latest_columns order by last_time desc limit 0,?", 
								new String[] { String.valueOf(size) });

				// Column names are read once before the loop because they are the same for every
				// row.
				String[] columnNames = cursor.getColumnNames();

				while (cursor.moveToNext()) {
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						m.put(columnNames[i], cursor.getString(i));
					}

					l.add(m);
				}

				return l;
			} finally {
				DBHolder.closedb(database);
				DBHolder.closeCursor(cursor);
			}

		}
	}
	
	
	
	
	public List<Map<String, String>> getSubscriptionColumns() {

		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				List<Map<String, String>> l = new ArrayList<Map<String, String>>();
				// Returns every subscription column, newest last_time first; an empty table gives
				// an empty list, not null.
				cursor = database
						.rawQuery("select * from subscription_columns order by last_time desc", null);

				String[] columnNames = cursor.getColumnNames();

				while (cursor.moveToNext()) {
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						m.put(columnNames[i], cursor.getString(i));
					}

					l.add(m);
				}

				return l;
			} finally {
				DBHolder.closedb(database);
				DBHolder.closeCursor(cursor);
			}

		}
	}
	
	/**
	 * 保存栏目信息
	 * @param c
	 */
	public void saveSubscriptionColumns(Map c) {
		
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			
			try {
				database.beginTransaction();
				
				 // Values go in through toString, so an Integer 7 is stored as the text "7"; null
				 // values are skipped, which leaves those columns out of the insert.
				 ContentValues values = new ContentValues();
				 Iterator it = c.entrySet().iterator();
				 while(it.hasNext()) {
					 Map.Entry<String, Object> entry = (Entry<String, Object>) it.next();
					 String key = entry.getKey();
					 Object val = entry.getValue();
					 if(val!=null){						 	
					     values.put(key, val.toString());
					 }
				 }
				 
				 
				 // Unlike batchSaveSubscriptionColumns, this method does not report the new row id
				 // to the caller.
				 database.insert("subscription_columns", null, values);
				
				database.setTransactionSuccessful();
				// endTransaction commits this single insert because setTransactionSuccessful was
				// called first.
				database.endTransaction();
			}finally{
				DBHolder.closedb(database);
			}
		}
	}
	
	
	/**
	 * 保存一批订阅栏目
	 */
	public List<Map<String, String>> batchSaveSubscriptionColumns(List<Map<String, String>> list){
		
			SQLiteDatabase database = DBHolder.getDatabase();
			
			List<Map<String, String>> retList = new ArrayList<Map<String, String>>();
			try {
				// All inserts share one transaction, so the whole batch is committed together at
				// endTransaction.
				database.beginTransaction();
				
				for(Map<String, String> data : list){
					ContentValues values = new ContentValues();
					Iterator<Entry<String, String>> it = data.entrySet().iterator();
					while(it.hasNext()){
						Entry<String, String> en = it.next();
						// Values are copied as they are, so a null value is stored as NULL rather
						// than skipped as in saveSubscriptionColumns.
						values.put(en.getKey(), en.getValue());
					}
					
					// insert returns the new row id, or -1 if the row could not be inserted. That
					// number is written back into the caller's own map under "id", so the returned
					// list holds the same map objects that were passed in; for example, an input
					// map becomes {..., id=12}.
					long l = database.insert("subscription_columns", null, values);
					data.put("id", String.valueOf(l));
					retList.add(data);
				}
				
				database.setTransactionSuccessful();
				database.endTransaction();
			}finally{
				DBHolder.closedb(database);
			}
		
		return retList;
	}
	
	
	/**
	 * 保存一批商谈Session
	 */
	public List<Map<String, String>> batchSaveShangquanSession(List<Map<String, String>> list){
		
			SQLiteDatabase database = DBHolder.getDatabase();
			
			List<Map<String, String>> retList = new ArrayList<Map<String, String>>();
			try {
				// Same batch pattern as batchSaveSubscriptionColumns, but writing to
				// shangquan_session and tagging each caller map with its new row id, or "-1" if
				// insertion failed.
				database.beginTransaction();
				
				for(Map<String, String> data : list){
					ContentValues values = new ContentValues();
					Iterator<Entry<String, String>> it = data.entrySet().iterator();
					while(it.hasNext()){
						Entry<String, String> en = it.next();
						values.put(en.getKey(), en.getValue());
					}
					
					long l = database.insert("shangquan_session", null, values);
					data.put("id", String.valueOf(l));
					retList.add(data);
				}
				
				database.setTransactionSuccessful();
				database.endTransaction();
			}finally{
				DBHolder.closedb(database);
			}
		
		return retList;
	}
	
	public void delSubscriptionColumn(){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			
			try {
				database.beginTransaction();
				
				 // A null where clause deletes every row of subscription_columns.
				 database.delete("subscription_columns", null, null);
				
				database.setTransactionSuccessful();
				database.endTransaction();
			}finally{
				DBHolder.closedb(database);
			}
		}
	}
	
	
	public void delShangquanSession(){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			
			try {
				database.beginTransaction();

				// Clears every stored session row, for all msgIds.
				database.delete("shangquan_session", null, null);

				database.setTransactionSuccessful();
				database.endTransaction();
			} finally {
				DBHolder.closedb(database);
			}
		}
	}
	
	/**
	 * Copies non-null values through toString and applies them to every row whose qyescode equals
	 * the given code; when no row matches, nothing is written and no row is inserted.
	 */
	public void updateSubscriptionColum(Map c,String qyescode) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			
			try{			
				ContentValues values = new ContentValues();
				 Iterator it = c.entrySet().iterator();
				 while(it.hasNext()) {
					 Map.Entry<String, Object> entry = (Entry<String, Object>) it.next();
					 String key = entry.getKey();
					 Object val = entry.getValue();
					 if(val!=null){						 	
					     values.put(key, val.toString());
					 }
				 }
				 // The transaction starts only after the values are built. The inner finally
				 // always ends it, and it commits only if update returned without throwing.
				 database.beginTransaction();
				 try {
					 database.update("subscription_columns", values, "qyescode=?", new String[]{qyescode});
					database.setTransactionSuccessful();
				 } finally {
					database.endTransaction();
				 }
			} finally{
				DBHolder.closedb(database);
			}
		}
	}
	
	
	public List<Map<String,String>> getLatestColumnsOfCompany(int size, String companyId){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			
			
			try {
				List<Map<String, String>> l = new ArrayList<Map<String, String>>();
				// Same newest-first, size-limited query as getLatestColumns, narrowed to rows
				// whose qyescode equals companyId; the two arguments bind in order to the two
				// placeholders.
				cursor = database
						.rawQuery("select * from latest_columns where qyescode=? order by last_time desc limit 0,?", 
								new String[] { companyId, String.valueOf(size) });

				String[] columnNames = cursor.getColumnNames();

				while (cursor.moveToNext()) {
					Map<String, String> m = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						m.put(columnNames[i], cursor.getString(i));
					}

					l.add(m);
				}

				return l;
			} finally {
				DBHolder.closedb(database);
				DBHolder.closeCursor(cursor);
			}

		}
	}
	
	
	public void delLatestColumn(String companyId,String spId){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			
			
			try {
				database.beginTransaction();
				
				 // Removes the rows that match both keys; the argument order follows the
				 // placeholders, spId first and then the company code.
				 database.delete("latest_columns", "spId=? and qyescode=?", new String[] {spId, companyId});
				
				database.setTransactionSuccessful();
				database.endTransaction();
			}finally{
				DBHolder.closedb(database);
			}
		}
	}
	
	/**
	 * Upserts a latest_columns row keyed on the pair spId and qyescode. Both keys must be present
	 * and non-null in c, since toString is called on them directly and a missing one throws
	 * NullPointerException before any query runs.
	 */
	public void updateLatestColum(Map c) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;
			try{	
				String mid = c.get("spId").toString();
				String qyescode = c.get("qyescode").toString();
				
				String sql = "select * from latest_columns where spId=? and qyescode=?";
				String[] args = new String[]{mid, qyescode};
				// The existence lookup runs before the transaction starts, and only whether it
				// yields a first row is checked.
				cursor = database.rawQuery(sql, args);
				
				
				ContentValues values = new ContentValues();
				
				// As in the other writers, null values are skipped here and left out of the
				// stored row.
				for(Object obj: c.entrySet()) {	
					String key = ((Map.Entry<String, Object>)obj).getKey();				
					Object val = ((Map.Entry<String, Object>)obj).getValue();
					if(val!=null){
						values.put(key, val.toString());
					}
				}
				
				database.beginTransaction();
			
				// If a row exists, every row with this spId and qyescode pair is updated;
				// otherwise the values, which include spId and qyescode taken from c, become a new
				// row.
				if(cursor.moveToNext()) {
					database.update("latest_columns", values, "spId=? and qyescode=?", new String[]{mid, qyescode});
				} else {
					database.insert("latest_columns", null, values);
				}
				
				database.setTransactionSuccessful();
				database.endTransaction();
			} finally{
				
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);
			}
		}
	}
	
	/**
	 * 获取所有商区
	 */
	public List<Map<String, String>> getAllShangquan() {
		// The list is created outside the lock and returned after the lock is released; an empty
		// table yields an empty list.
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				cursor = database.rawQuery("select * from shangquan", null);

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
	 * 根据商谈Id，获取商谈的所有Session
	 * @param sessionId
	 */
	public List<Map<String, String>> getAShangquanSessionsByMsgId(String sessionId) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// The argument is matched against the msgId column, so all session rows of one
				// msgId are returned, in no set order.
				cursor = database.rawQuery("select * from shangquan_session where msgId=?", new String[]{sessionId});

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
	
	
	public int getCountOfShangquan() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;
			int count = 0;
			try {
				// Counts by fetching every row and asking the cursor for its size, so the cost
				// grows with the table; an empty table gives 0.
				cursor = database.rawQuery("select * from shangquan", null);
				count = cursor.getCount();
			} finally {
				DBHolder.closeCursor(cursor);
				DBHolder.closedb(database);				
			}
			return count;
		}
	}
	
	public void saveShangquan(Map c) {
		
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			
		
			try {
				database.beginTransaction();
				
				// Uses the same toString and skip-null conversion as saveSubscriptionColumns; no
				// existence check is made here, and updateIncrement is where msgId is checked
				// before this method is chosen.
				ContentValues values = new ContentValues();
				Iterator it = c.entrySet().iterator();
				 while (it.hasNext()) {
					 Map.Entry<String, Object> entry = (Entry<String, Object>) it.next();
					 String key = entry.getKey();
					 Object val = entry.getValue();
					 if(val!=null){						 	
					     values.put(key, val.toString());
					 }
				 }
				
				database.insert("shangquan", null, values);
				
				database.setTransactionSuccessful();
				database.endTransaction();				
			} finally {
				DBHolder.closedb(database);
			}
		}
	}

	
	/**
	 * 修改数据库中商区的信息
	 * @param c
	 * @param msgId
	 */
	public void updateShangquan(Map c,String msgId) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();					
			try {
				ContentValues values = new ContentValues();
				Iterator it = c.entrySet().iterator();
				 while (it.hasNext()) {
					 Map.Entry<String, Object> entry = (Entry<String, Object>) it.next();
					 String key = entry.getKey();
					 Object val = entry.getValue();
					 if(val!=null){						 	
					     values.put(key, val.toString());
					 }
				 }
				database.beginTransaction();				
				// Every row whose msgId equals the argument receives the new values; a msgId with
				// no rows changes nothing.
				database.update("shangquan", values, "msgId=?", new String[]{msgId});
				database.setTransactionSuccessful();
				database.endTransaction();
			} finally {
				DBHolder.closedb(database);
			}
		}
	}
	
	/**
	 * 按查询条件(parameters)获取保存的商区
	 * @param parameters
	 */
	public List<Map<String, String>> getShangquanByParameters(String parameters) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// Matches parameters by exact string equality and returns every such row, or an
				// empty list.
				cursor = database.rawQuery("select * from shangquan where parameters=?", new String[]{parameters});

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
	 * 保存商区：已有该msgId时修改，否则新增
	 * @param c
	 * @param msgId
	 */
	public void updateIncrement(Map c, String msgId) {
		// Existence is decided by whether getShangquanByMsgId returns a row. With no row, c is
		// inserted as it is, so the new row's msgId comes from c, not from the msgId argument.
		if (getShangquanByMsgId(msgId) != null) {
			updateShangquan(c, msgId);
		} else {
			saveShangquan(c);
		}
	}
	
	public void delAllShangquan() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase database = DBHolder.getDatabase();
			
			try {
				database.beginTransaction();				
				// The null where clause removes every shangquan row, after which
				// getCountOfShangquan returns 0.
				database.delete("shangquan", null, null);
				database.setTransactionSuccessful();
				database.endTransaction();
			} finally {
				DBHolder.closedb(database);
			}				
		}
	}

}
