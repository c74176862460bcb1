/*
 * Wraps the app's SQLite tables news, mynews, mynote, mydetail, msg and the syncqueue task queue
 * behind map-based reads and writes, where each row read becomes a HashMap from column name to
 * string and each map written is copied key by key into ContentValues. Most methods take the
 * shared DBLocker lock, get the database from DBHolder, run one query or one short transaction,
 * and hand the database and cursor back to DBHolder in a finally block. The sync-queue methods
 * add, pick, mark and remove tasks, and tryAddSync signals SyncNoteService after adding.
 * tryAddSync and deleteUnSyncedNews both lock SyncNoteService.obj before the DBLocker lock, so any
 * new code nesting these two locks should use that same order. Several news updates and deletes
 * then forward the same change to FormNewsService once the lock is released.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class NewsService {
	private Context context;
	/**
	 * Log tag shared by every sync-queue log line in this class, so one logcat filter shows task
	 * additions, picks, status changes and deletions together.
	 */
	public static final String SYNC_TASK_TAG = "SYNC_TASK_TAG";
	
	private static NewsService INSTANCE = null;

	/**
	 * Lazily creates one shared instance bound to the QYESApplication object; the method is
	 * synchronized, so two first calls at once cannot create two instances. The constructor stays
	 * public, and any extra instance still shares the same DBLocker lock and DBHolder database.
	 */
	public static synchronized NewsService getInstance() {
		if(INSTANCE==null){
			INSTANCE = new NewsService(QYESApplication.getInstance());
		}
		
		return INSTANCE;
	}

	public NewsService(Context context) {
		this.context = context;
	}

	/**
	 * 取出所有新闻，按时间倒序
	 * 
	 * @return
	 */
	public List<Map<String, String>> getAllNews() {
		// Every news row becomes one map keyed by column name with each value read as a string,
		// SQL NULL staying null; an empty table yields an empty list, never null.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from news order by updateTime desc", null);
				String[] columnNames = cursor.getColumnNames();
				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
					list.add(map);
				}
			} finally {
				// The finally block gives the database and cursor back to DBHolder even when the
				// query throws; the list is only returned after both are released.
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
			return list;
		}
	}
	
	
	/**
	 * 浏览记录：本地保存的所有商谈，按时间正序（调用方倒序显示）
	 * 
	 * @return
	 */
	public List<Map<String, String>> getAllNewshistory() {
		// Reuses getAllNews' newest-first order and reverses that list in place, so rows with
		// updateTime 3, 2, 1 come back as 1, 2, 3.
		List<Map<String, String>> list = getAllNews();
		Collections.reverse(list);
		return list;
	}
	
	
	/**
	 * 获取已同步的未加锁的news
	 * @return
	 */
	public List<Map<String, String>> getSyncronizedNews() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Cursor cursor = null;
			try {
				// The lock column is compared with the literal text false, so rows storing any
				// other text, or NULL, are not returned.
				cursor = db.rawQuery("select * from news where lock=? order by updateTime desc", new String[]{"false"});
				String[] columnNames = cursor.getColumnNames();
				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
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
	 * 取出所有日志，按时间倒序
	 * 
	 * @return
	 */
	public List<Map<String, String>> getMyNews() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// Same one-map-per-row read as getAllNews, but over the mynews table, newest
			// updateTime first.
			Cursor cursor = db.rawQuery("select * from mynews order by updateTime desc", null);
			String[] columnNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
			DBHolder.closedb(db);
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return list;
		}
	}
	
	/**
	 * 根据日志编号，获取本地日志记录
	 * @param noteid
	 * @return
	 */
	public Map<String, String> getMyNote(String noteid) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// Matches the mynote primary key column id, while updateInfoOfNote and
				// updateMyNote match the noteid column instead; only the first matching row is
				// mapped, and null means no row matched.
				cursor = db.rawQuery("select * from mynote where id=?", new String[]{noteid});
				if (cursor.moveToNext()) {
					String[] columnNames = cursor.getColumnNames();
					Map<String, String> map = new HashMap<String, String>();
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

	/**
	 * 根据rootid查找本地news中的日志
	 * 
	 * @param rootMsgIdentity
	 * @return 本地的日志，不存在时为null
	 */
	public Map<String, String> getNewsByRootMsgIdentity(String rootMsgIdentity) {
		synchronized (DBLocker.getLockObject()) {

			SQLiteDatabase db = DBHolder.getDatabase();
			// 在本地数据库里面查找
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from news where rootid=?", new String[] { rootMsgIdentity });
				// Zero rows returns null before moveToNext is called; when several rows share the
				// rootid, only the first one the cursor yields is mapped.
				if (cursor.getCount() < 1)
					return null;
				cursor.moveToNext();
				String[] columnNames = cursor.getColumnNames();
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(columnNames[i], cursor.getString(i));
				}
				return map;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}

	/**
	 * 根据msgId查找news中的信息
	 * @param msgId
	 * @return
	 */
	public Map<String, String> getNewsByMsgId(String msgId) {
		// A null msgId is logged and answered with null without taking the lock or touching the
		// database.
		if (msgId == null) {
			Log.e("", "getNewsByMsgId, msgId is null");
			return null;
		}
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from news where msgId=?", new String[] { msgId });
				if (cursor.getCount() < 1)
					return null;
				cursor.moveToNext();
				String[] columnNames = cursor.getColumnNames();
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(columnNames[i], cursor.getString(i));
				}
				return map;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	public Map<String, String> getNewsById(String id) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// Matches the news primary key id; deleteUnSyncedNews uses this lookup to read a
				// row's rootid and msgId before deleting it.
				cursor = db.rawQuery("select * from news where id=?", new String[] { id });
				if (cursor.getCount() < 1)
					return null;
				cursor.moveToNext();
				String[] columnNames = cursor.getColumnNames();
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(columnNames[i], cursor.getString(i));
				}
				return map;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}

	/**
	 * 根据日志标识查找本地mynews
	 * @param rootMsgIdentity
	 * @return
	 */
	public Map<String, String> getMyNewsByRootMsgIdentity(String rootMsgIdentity) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// Same single-row lookup as getNewsByRootMsgIdentity, but over mynews; null when
				// no row has this rootid.
				cursor = db.rawQuery("select * from mynews where rootid=?", new String[] { rootMsgIdentity });
				if (cursor.getCount() < 1)
					return null;
				cursor.moveToNext();
				String[] columnNames = cursor.getColumnNames();
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(columnNames[i], cursor.getString(i));
				}
				return map;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}

	/**
	 * 本地是否已有该日志
	 * 
	 * @param rootMsgIdentity
	 * @return
	 */
	public boolean newsExists(String rootMsgIdentity) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// Only the rootid column is fetched because just the row count matters; any count
				// above zero means the root is already stored. saveNews calls this while already
				// holding the DBLocker lock, which works because Java monitors are reentrant.
				cursor = db.query("news", new String[] { "rootid" }, "rootid=?", new String[] { rootMsgIdentity }, null, null, null);
				int count = cursor.getCount();
				return count > 0;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}

		}
	}
	
	
	/**
	 * 本地是否已有该日志(根据msgId)
	 * @param msgId
	 * @return
	 */
	public boolean newsExistsByMsgId(String msgId) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// Same existence check keyed by msgId instead of rootid, still over the news
				// table.
				cursor = db.query("news", new String[] { "msgId" }, "msgId=?", new String[] { msgId }, null, null, null);
				int count = cursor.getCount();
				return count > 0;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}

		}
	}

	/**
	 * 本地我的日志中是否已有该日志
	 * 
	 * @param rootMsgIdentity
	 * @return
	 */
	public boolean myNewsExists(String rootMsgIdentity) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// Existence check for mynews by rootid; any count above zero means present.
				cursor = db.query("mynews", new String[] { "rootid" }, "rootid=?", new String[] { rootMsgIdentity }, null, null, null);
				int count = cursor.getCount();
				return count > 0;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}

		}
	}
	
	/**
	 * 本地我的日志中是否已有该日志
	 * 
	 * @param msgId
	 * @return
	 */
	public boolean myNewsExistsByMsgId(String msgId) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// Existence check for mynews by msgId.
				cursor = db.query("mynews", new String[] { "msgId" }, "msgId=?", new String[] { msgId }, null, null, null);
				int count = cursor.getCount();
				return count > 0;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}

		}
	}

	/**
	 * 更新本地news中的某条日志
	 * 
	 * @param updateTime
	 * @param summary
	 * @param rootMsgIdentity
	 */
	public void updateNews(String rootMsgIdentity,String summary,String updateTime,int unreadIncrease,String companycode,String createUser,String username) {

		// Reads the stored unread value for this rootid, then writes unread plus unreadIncrease
		// together with reply, updateTime, cpcode, createUser and username. When no news row has
		// the rootid the method returns without writing anything.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("news", new String[] { "unread" }, "rootid=?", new String[] { rootMsgIdentity }, null, null, null);
				if (cursor.getCount() == 0) {
					return;
				}
				int unread = 0;
				// With several matching rows the loop keeps the value of the last one, and that
				// single total is then written to all of them. A NULL or non-numeric unread makes
				// Integer.parseInt throw NumberFormatException before any write.
				while (cursor.moveToNext()) {
					unread = Integer.parseInt(cursor.getString(0));
				}

				ContentValues values = new ContentValues();
				values.put("reply", summary);
				values.put("updateTime", updateTime);
				// Example: a stored unread of 3 with unreadIncrease 2 is written as 5; a negative
				// unreadIncrease lowers the count the same way.
				values.put("unread", unread + unreadIncrease);
				values.put("cpcode", companycode);
				values.put("createUser", createUser);
				values.put("username", username);

				db.beginTransaction();
				db.update("news", values, "rootid=?", new String[] { rootMsgIdentity });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}

		}
	}
	
	
	

	/**
	 * 将news中的笔记更新。
	 * @param noteid
	 * @param rootid
	 * @param updateTime
	 */
	public void updateNoteInNews(String noteid, String rootid, String updateTime) {
		// In one transaction, rows in news and then in mynews whose noteid equals the given note
		// are relinked: rootid is set, noteid becomes the marker -1 and updateTime is refreshed.
		// After each table's update the rows carrying the -1 marker are trimmed so that only the
		// newest ones remain.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				ContentValues values = new ContentValues();
				values.put("rootid", rootid);
				values.put("noteid", "-1");
				values.put("updateTime", updateTime);
				db.beginTransaction();
				db.update("news", values, "noteid=?", new String[] { noteid });
				// The query already skips the 9 newest -1 rows; moveToPosition(10) then moveToNext
				// lands on cursor index 11, the 21st newest -1 row, so that row and every older
				// one are deleted. Example: with 25 such rows, ranks 21 to 25 are removed; with 20
				// or fewer, nothing is deleted.
				cursor = db.rawQuery("select id from news where noteid='-1' order by updateTime desc limit 9,1000", null);
				cursor.moveToPosition(10);
				while (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					db.delete("news", "id=?", new String[] { String.valueOf(id) });
				}
				// The same values, including the -1 marker and the new rootid, are applied to
				// mynews before the same trimming runs there.
				db.update("mynews", values, "noteid=?", new String[] { noteid });
				cursor = db.rawQuery("select id from mynews where noteid='-1' order by updateTime desc limit 9,1000", null);
				cursor.moveToPosition(10);
				while (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					db.delete("mynews", "id=?", new String[] { String.valueOf(id) });
				}
				
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}

	/**
	 * Sets only the info column of mynote rows whose noteid column matches; when none match,
	 * nothing changes and no error is raised.
	 */
	public void updateInfoOfNote(String noteid, String info) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put("info", info);

				db.beginTransaction();
				db.update("mynote", values, "noteid=?", new String[] { noteid });
				db.setTransactionSuccessful();
				db.endTransaction();

			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/**
	 * 删除个人的日志队列中一条数据。
	 * @param id
	 */
	public void delSync(String id) {
		// Removes one syncqueue task by its id column and logs the id under SYNC_TASK_TAG; an
		// unknown id deletes nothing.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				db.delete("syncqueue", "id=?", new String[] { id });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.i(SYNC_TASK_TAG, "删除了任务。 id=" + id);
			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/**
	 * 更新新闻
	 * 
	 * @param rootMsgIdentity
	 * @param map
	 */
	public void updateNews(String rootMsgIdentity, Map<String, String> map) {
		// Map keys must be existing news column names since each entry goes straight into
		// ContentValues; every news row with this rootid receives the values. An empty map leaves
		// ContentValues empty, which SQLiteDatabase.update rejects with IllegalArgumentException.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();

			try {
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					String key = entry.getKey();
					String val = entry.getValue();
					values.put(key, val);
				}
				db.beginTransaction();
				db.update("news", values, "rootid=?", new String[] { rootMsgIdentity });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}

		}
	}
	
	
	
	/**
	 * 更新日志状态，同时设置rootid
	 */
	public void updateStatusOfNote(String noteid, String status, String rootid) {
		// Writes status and rootid together on the mynote row whose primary key id equals noteid.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("status", status);
				values.put("rootid", rootid);
				db.update("mynote", values, "id=?", new String[] { noteid });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}

		}
	}
	
	/**
	 * 更新日志状态
	 */
	public void updateStatusOfNote(String noteid, String status) {
		// Status-only variant; the row's rootid keeps its current value.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("status", status);
				db.update("mynote", values, "id=?", new String[] { noteid });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}

		}
	}
	
	/**
	 * 更新我的新闻
	 * @param rootMsgIdentity
	 * @param map
	 */
	public void updateMyNews(String rootMsgIdentity, Map<String, String> map) {
		// Applies the map's columns to every mynews row with this rootid, in one transaction.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();

			try {
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					String key = entry.getKey();
					String val = entry.getValue();
					values.put(key, val);
				}
				db.beginTransaction();
				db.update("mynews", values, "rootid=?", new String[] { rootMsgIdentity });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}

		}
	}

	/**
	 * 将消息对象的未读数设置为0
	 * 
	 * @param rootMsgIdentity
	 * @param count
	 */
	public void updateCountOfNews(String rootMsgIdentity, String count) {
		// Always writes the text 0 into unread for every news row with this rootid.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put("unread", "0");
				db.beginTransaction();
				db.update("news", values, "rootid=?", new String[] { rootMsgIdentity });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}

		}
	}

	/**
	 * 批量保存新闻，已存在的按rootid更新
	 * 
	 * @param batchRows 要保存的字段值
	 * @return 已保存的行，带有id
	 */
	public List<Map<String, String>> batchSavingNews(List<Map<String, String>> batchRows) {
		// Upserts each incoming map into news keyed by rootid, all inside one transaction, and
		// returns the processed maps with an id entry added. A map whose rootid is null, blank
		// after trimming or the text null is skipped entirely and does not appear in the result.
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		List<Map<String,String>> retList = new ArrayList<Map<String,String>>(); 
		try {
			db.beginTransaction();
			
			for (Map<String, String> map : batchRows) {
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				// Example: a map with rootid null is dropped, while one with rootid R1 is looked
				// up; the lookup and update bind the untrimmed value.
				if (map.get("rootid") != null && !"".equals(map.get("rootid").trim())&&!"null".equals(map.get("rootid").trim())) {
					cursor = db.rawQuery("select * from news where rootid=?", new String[]{map.get("rootid")});
					// An existing row is updated in place and its stored id copied into the map;
					// otherwise the id returned by insert is used, which is -1 when the insert
					// fails.
					if(cursor.moveToNext()) {
						long id = cursor.getLong(cursor.getColumnIndex("id"));
						db.update("news", values, "rootid=?", new String[]{map.get("rootid")});
						// The caller's own map object gains the id key and goes into the result
						// list, so the input maps are modified.
						map.put("id", String.valueOf(id));
						retList.add(map);
					} else {
						map.put("id", String.valueOf(db.insert("news", null, values)));
						retList.add(map);
					}
					// Each iteration's cursor is closed here because the variable is reassigned
					// for the next map; the finally block only hands over the last one.
					cursor.close();
					
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return retList;
	}

	/**
	 * 保存新闻
	 * 
	 * @param map 要保存的字段值
	 * @return id 新增的行的id 主键
	 */
	public long saveNews(Map<String, String> map) {
		// Returns -1 without writing when rootid is non-blank and newsExists finds it; a null or
		// blank rootid skips that check, so such maps are always inserted. Otherwise returns the
		// row id from SQLiteDatabase.insert, which is -1 if the insert fails.
		synchronized (DBLocker.getLockObject()) {
			long flag = -1;
			if (map.get("rootid") != null && !"".equals(map.get("rootid").trim()) && newsExists(map.get("rootid"))) {
				return flag;
			}
			

			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				flag = db.insert("news", null, values);

				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}

			return flag;
		}
	}
	
	/**
	 * 加入到同步队列，并通知同步服务。
	 * @param map
	 */
	public void tryAddSync(Map<String, String> map) {
		// Holding SyncNoteService.obj keeps the duplicate check and the insert together with
		// respect to other code that locks the same object. Message tasks are added only when no
		// unhandled task with the same msgId is queued; every other type is always added.
		// setHasMessage is signalled in both branches, even when nothing was added.
		synchronized (SyncNoteService.obj) {
			String type = map.get("type");
			if (NewsService.SYNC_TYPE_MSG.equals(type)) {
				String msgId = map.get("msgId");
				int n = getCountOfUnhandledSyncByMsgId(msgId);
				// Example: a second message task for a msgId whose first task is still unhandled
				// sees n=1 and is dropped; once that first task carries another status, n is 0 and
				// a new task is queued.
				if (n == 0) {
					addSyncInner(map);
					Log.i(SYNC_TASK_TAG, "增加任务成功。msgId=" + msgId + " n=" + n);
				} else {
					Log.i(SYNC_TASK_TAG, "由于已有任务，未增加任务。 msgId=" + msgId + " n=" + n);
				}
				
			} else {
				addSyncInner(map);
				Log.i(SYNC_TASK_TAG, "增加回复任务成功。cmtid=" + map.get("cmtId"));
			}
			
			SyncNoteService.setHasMessage();
		}
	}

	/**
	 * Inserts the map as one syncqueue row, so its keys must be syncqueue columns. No status is
	 * added here, so a task only counts for getCountOfUnhandledSyncByMsgId if the stored status
	 * equals unhandled.
	 */
	private void addSyncInner(Map<String, String> synchronizedMap) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : synchronizedMap.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				db.insert("syncqueue", null, values);

				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
			// getSyncCount takes no lock of its own and is called here while the DBLocker lock is
			// still held; the count is logged only.
			int cnt = getSyncCount();
			Log.i(SYNC_TASK_TAG, "@@@@任务队列:" + cnt);
		}
	}

	/**
	 * Counts every queued task regardless of status, returning 0 when the count query yields no
	 * row.
	 */
	private int getSyncCount() {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(*) from syncqueue", null);
			int cnt = 0;
			if (cursor.moveToNext()) {
				cnt = cursor.getInt(0);
			}
			return cnt;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}

	}

	/**
	 * 
	 * 判断任务队列中是否存在某条消息的任务
	 * 
	 * @param msgId
	 * @return
	 */
	public boolean hasSyncByMsgId(String msgId) {
		// True when any task, of any status, exists for this msgId.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				Cursor cursor = db.rawQuery("select * from syncqueue where msgId=?", new String[] { msgId });
				int count = cursor.getCount();
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				return count > 0;
			} finally {
				DBHolder.closedb(db);
			}

        }
    }
	
	/**
	 * 判断任务队列中，某个消息未处理的任务有多少条
	 * @param msgId
	 * @return
	 */
	public int getCountOfUnhandledSyncByMsgId(String msgId) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				// Counts only tasks whose status is exactly unhandled; tryAddSync relies on this
				// number to skip duplicate message tasks.
				cursor = db.query("syncqueue", new String[] { "id" }, "msgId=?  and status=?", new String[] { msgId, SYNC_UNHANDLED }, null, null, null);
				int count = cursor.getCount();
				return count;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}

        }
    }
	
	/**
	 * Status text that getCountOfUnhandledSyncByMsgId compares verbatim when counting tasks not
	 * yet processed.
	 */
	public static final String SYNC_UNHANDLED = "unhandled";
	/**
	 * Values of a task's type column: tryAddSync deduplicates message tasks by msgId and queues
	 * any other type as is.
	 */
	public static final String SYNC_TYPE_MSG = "message";
	public static final String SYNC_TYPE_COMMENT = "comment";

	/**
	 * 获取任务队列中某条消息的任务数
	 * 
	 * @param msgId
	 * @return
	 */
	public int getCountOfSyncByMsgId(String msgId) {
		// Unlike getCountOfUnhandledSyncByMsgId, counts tasks of every status for the msgId.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				Cursor cursor = db.rawQuery("select * from syncqueue where msgId=?", new String[] { msgId });
				int count = cursor.getCount();
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				return count;
			} finally {
				DBHolder.closedb(db);
			}

        }
    }
	
	/**
     * 获取任务队列中的一条记录
     * @return
     */
	public Map<String, String> getSync() {
		// Returns the syncqueue row with the lowest id, whatever its status, or null when the
		// queue is empty. The row is neither removed nor marked here; updateStatusOfSync changes
		// its status and delSync removes it.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from syncqueue order by id asc limit 0,1", null);
				Map<String, String> map = null;
				if (cursor.moveToNext()) {
					String[] columnNames = cursor.getColumnNames();
					map = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
				}
				if (map != null) {
					Log.i(SYNC_TASK_TAG, "获取任务成功。 msgId=" + map.get("msgId") +" taskid="+map.get("id"));
				} else {
					Log.i(SYNC_TASK_TAG, "没有获取到任务");
				}
				return map;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}

		}
	}

	/**
	 * Lists every task whose status is the literal handling; deleteUnSyncedNews looks only at the
	 * first entry.
	 */
	public List<Map<String, String>> getHandlingSync() {
		synchronized (DBLocker.getLockObject()) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from syncqueue where status=?", new String[] { "handling" });

				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					String[] columnNames = cursor.getColumnNames();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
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
	 * 更新任务的状态
	 * @param id
	 * @param status
	 */
	public void updateStatusOfSync(String id, String status) {
		// Sets the status of the task with this id and logs the change; an unknown id updates
		// nothing.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put("status", status);
				db.beginTransaction();
				db.update("syncqueue", values, "id=?", new String[] { id });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.i(SYNC_TASK_TAG, "任务状态更新。 id=" + id +" status="+status);
			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/**
	 * 在msg数据表中获取消息
	 * @param msgId
	 * @return
	 */
	public Map<String, String> getMsg(String msgId) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;

			try {
				// Matches the msg table's id column against msgId; null when no row matches.
				cursor = db.rawQuery("select * from msg where id=?", new String[] { msgId });
				Map<String, String> map = null;
				if (cursor.moveToNext()) {
					String[] columnNames = cursor.getColumnNames();
					map = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
				}

				return map;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}

		}
	}

	/**
	 * 更新news
	 * @param msgId
	 * @param map
	 */
	public void updateNewsByMsgId(String msgId, Map<String, String> map) {
		// Updates news rows with this msgId and logs the affected count; the same map is then
		// passed to FormNewsService after the DBLocker block ends, outside this transaction.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				int i = db.update("news", values, "msgId=?", new String[] { msgId });

				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("更新News", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
		}
		
		FormNewsService service = new FormNewsService();
		service.updateFormNewsByMsgId(msgId, map);
	}
	
	
	/**
	 * 更新news
	 * @param rootid
	 * @param map
	 */
	public void updateNewsByRootId(String rootid, Map<String, String> map) {
		// Same as updateNewsByMsgId but matched on rootid, with
		// FormNewsService.updateFormNewsByRootIdAndBroadcast called once the lock is released.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				int i = db.update("news", values, "rootid=?", new String[] { rootid });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("更新News", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
		}
		
		FormNewsService service = new FormNewsService();
		service.updateFormNewsByRootIdAndBroadcast(rootid, map);
	}

	/**
	 * 保存日志
	 * @param map 要保存进MyNote表的信息
	 * @return
	 */
	public long saveMyNote(Map<String, String> map) {
		// Returns the new mynote row id, or -1 when the insert fails.
		synchronized (DBLocker.getLockObject()) {
			long i = -1L;
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				i = db.insert("mynote", null, values);
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
			return i;
		}
	}
	
	/**
	 * 更新my日志
	 * @param map
	 * @return
	 */
	public boolean updateMyNote(String noteid, Map<String, String> map) {
		// Matches mynote by the noteid column. The result compares the affected-row count with -1,
		// so an update matching zero rows still returns true; a database exception propagates
		// instead of yielding false.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				int i = db.update("mynote", values, "noteid=?", new String[]{noteid});
				db.setTransactionSuccessful();
				db.endTransaction();
				return i!=-1;
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	
	/**
	 * Inserts the map as a new mydetail row; the row id returned by insert is not passed back to
	 * the caller.
	 */
	public void saveDetailOfMyNote(Map<String,String> map) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				db.insert("mydetail", null, values);
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
        }
	}
	
	/**
	 * Applies the map to mydetail rows whose noteid matches, in one transaction.
	 */
	public void updateDetailOfMyNote(String noteid, Map<String, String> map) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				db.update("mydetail", values, "noteid=?", new String[]{noteid});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
        }
	}

	/**
	 * 保存我的日志
	 * @param map
	 * @return
	 */
	public long saveMyNews(Map<String, String> map) {
		// Unlike saveNews, no existence check is made, so the same rootid can be inserted into
		// mynews more than once; returns the new row id or -1.
		synchronized (DBLocker.getLockObject()) {
			long flag = -1;
			SQLiteDatabase db = DBHolder.getDatabase();

			Cursor cursor = null;
			try {

				db.beginTransaction();

				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}

				flag = db.insert("mynews", null, values);

				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}

			return flag;
		}
	}

	/**
	 * Applies the map to mynews rows with this msgId and logs the affected count; no
	 * FormNewsService call follows.
	 */
	public void updateMyNewsByMsgId(String msgId, Map<String, String> map) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				int i = db.update("mynews", values, "msgId=?", new String[] { msgId });

				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("更新MyNews", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
        }
	}
	
	/**
	 * 根据rootid更新mynews
	 * @param rootid
	 * @param map
	 */
	public void updateMyNewsByRootId(String rootid, Map<String, String> map) {
		// Applies the map to mynews rows with this rootid and logs the affected count.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Entry<String, String> entry : map.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
				int i = db.update("mynews", values, "rootid=?", new String[] { rootid });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("更新MyNews", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/**
	 * 删除news与mynews中的日志
	 * @param noteid
	 */
	public void delNoteInNews(String noteid) {
		// Both tables change in one transaction. The noteid<>'-1' guard keeps rows already
		// relinked by updateNoteInNews, and passing -1 itself deletes nothing.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {

				db.beginTransaction();
				db.delete("news", "noteid<>'-1' and noteid=?", new String[] { noteid });
				db.delete("mynews", "noteid<>'-1' and noteid=?", new String[] { noteid });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/**
	 * 删除未加锁的news
	 */
	public void delSynchronizedNews() {
		getAllNews();
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();

			try {

				db.beginTransaction();
				// Deletes every news row whose lock column is the text false, keeping rows with
				// any other value.
				int i = db.delete("news", "lock=? ", new String[] { "false" });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("delSynchronizedNews", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/**
	 * 根据rootid删除news表中的日志
	 * 
	 * @param rootid
	 */
	public void delNewsByRootId(String rootid) {
		// Deletes all news rows with this rootid, then FormNewsService.delFormNewsByRootId runs
		// after the lock is released.
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				int i = db.delete("news", "rootid=?", new String[] { rootid });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("delNewsByIdRootId", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
		}
		FormNewsService service = new FormNewsService();
		service.delFormNewsByRootId(rootid);
	}

	/**
	 * 删除未加锁的news
	 */
	public void delUnLockNews() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {

				db.beginTransaction();
				// Same deletion as delSynchronizedNews: news rows whose lock is the text false.
				int i = db.delete("news", "lock=?", new String[] { "false" });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("delUnLockNews", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	/**
	 * 删除未加锁的mynews
	 */
	public void delUnLockMyNews() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {

				db.beginTransaction();
				// Deletes every mynews row whose lock column is the text false.
				int i = db.delete("mynews", "lock=?", new String[] { "false" });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("delUnLockMyNews", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/**
	 * 根据msgId删除news
	 * @param msgId
	 */
	public void delNewsByMsgId(String msgId) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				// Deletes news rows with this msgId, then FormNewsService.delFormNews runs outside
				// the lock.
				int i = db.delete("news", "msgId=?", new String[] { msgId });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("delNewsByIdRootId", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
		}
		FormNewsService service = new FormNewsService();
		service.delFormNews(msgId);
	}

	/**
	 * 根据msgId删除MyNews
	 * @param msgId
	 */
	public void delMyNewsByMsgId(String msgId) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				// Deletes mynews rows with this msgId; form_news is not touched here.
				int i = db.delete("mynews", "msgId=?", new String[] { msgId });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("delNewsByIdRootId", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
        }
	}
	
	/**
	 * 根据rootid删除MyNews
	 * @param rootid
	 */
	public void delMyNewsByRootId(String rootid) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				// Deletes every mynews row with this rootid.
				int i = db.delete("mynews", "rootid=?", new String[] { rootid });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("delMyNewsByIdRootId", "i=" + i);
			} finally {
				DBHolder.closedb(db);
			}
        }
	}

	/**
	 * 删除已同步的新闻
	 */
	public void delSynchronizedMyNews() {

		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();

			try {

				db.beginTransaction();
				// Same filter as delUnLockMyNews: mynews rows whose lock is the text false.
				db.delete("mynews", "lock=? ", new String[] { "false" });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/**
	 * 删除信息量超过一定值的消息
	 */
	public void deleteOverloadRows() {
		// The inner subquery ranks every news row, locked or not, by updatetime newest first, and
		// LIMIT 20,100000 keeps ids from the 21st onward; only those with lock false are deleted.
		// Example: 30 rows where the 25th is locked leave 21 rows, the 20 newest plus the locked
		// one. SQLite matches updatetime to updateTime case-insensitively.
		DBHolder.execSQL("delete from news where lock='false' and id in (select id from ( select id from news order by updatetime desc) limit 20,100000)");
		// The same rule applied to mynews.
		DBHolder.execSQL("delete from mynews where lock='false' and id in (select id from ( select id from mynews order by updatetime desc) limit 20,100000)");
	}

	/**
	 * 取出内部和外部的日志
	 * @return
	 */
	public List<Map<String, String>> getAllNewsInMyNews() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Cursor cursor = null;
			try {
				// Keeps news rows without a rootid plus rows whose rootid also appears in mynews,
				// newest updateTime first.
				cursor = db.rawQuery("select * from news  where  rootid is null or rootid in (select rootid from mynews ) order by updateTime desc", null);
				String[] columnNames = cursor.getColumnNames();
				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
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
	 * 把本人发起的日志保存在news之中
	 */
	public void addMyNewsToNews() {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Cursor cursor = null;
			try {
				// Selects mynews rows with a non-empty rootid that news does not hold yet; every
				// row is collected into the list before any insert starts.
				cursor = db.rawQuery("select * from mynews  where rootid is not null and rootid<>''  and rootid not in (select rootid from news )", null);
				String[] columnNames = cursor.getColumnNames();
				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
					list.add(map);
				}
				for (Map<String, String> map : list) {
					// Dropping id lets news assign its own primary key rather than reusing the
					// mynews one; saveNews re-enters the lock and still skips a rootid that
					// already exists.
					map.remove("id");
					saveNews(map);
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	/**
	 * 删除没有同步的新闻（但不能删除即将同步的新闻）
	 * @param newsid
	 * @return true 表示成功，false表示当前正在同步或者已同步，无法进行删除
	 */
	public boolean deleteUnSyncedNews(String newsid) {
		// Holding SyncNoteService.obj for the whole check-and-delete keeps tryAddSync, which locks
		// the same object, from queuing a task in between.
		synchronized (SyncNoteService.obj) {
			Map<String, String> news = getNewsById(newsid);
			if (news == null) return false; 
			// Refuses when the row is missing, when StringUtil.isNull says it already has a
			// rootid, or when it has no msgId.
			if (!StringUtil.isNull(news.get("rootid"))) return false;
			
			List<Map<String, String>> handlingList = getHandlingSync();
			String msgId = news.get("msgId");
			if (StringUtil.isNull(msgId)) return false;
			// Only the first handling task is checked: if it is a message task for the same msgId,
			// the deletion is refused and false returned.
			if (handlingList.size() > 0) {
				Map<String, String> handling = handlingList.get(0);
				if (SYNC_TYPE_MSG.equals(handling.get("type"))) {
					if (msgId.equals(handling.get("msgId"))) return false; 
				}
			}
			
			// Removal order is queued tasks, news rows (delNewsByMsgId also calls
			// FormNewsService.delFormNews), mynews rows, the msg row, then form_news directly;
			// each step runs as its own statement.
			DBHolder.execSQL("delete from syncqueue where msgId=?", new Object[]{msgId});
			delNewsByMsgId(msgId);
			delMyNewsByMsgId(msgId);
			DBHolder.execSQL("delete from msg where id=?", new Object[]{msgId});
			DBHolder.execSQL("delete from form_news where msgId=?", new Object[]{msgId});
			return true;
		}
	}

}
