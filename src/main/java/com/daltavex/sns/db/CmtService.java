/*
 * Stores comments in the cmt table and reads them back as maps from column name to string, grouped
 * by the rootMId of the message they belong to. The queries differ in which status values they
 * accept; sent, un_send and failed appear in the filters. saveJsonCmt renames server JSON fields
 * to column names and passes the map to saveCmt, which inserts only when no matching comment is
 * already stored. Every method gets the database from DBHolder and closes it in a finally block.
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @func 评论相关的操作
 */
public class CmtService {
	public CmtService(Context context) {
	}

	public void saveJsonCmt(JSONObject jcmt) throws JSONException {
		// Each getString, getLong or getJSONArray call throws JSONException when its key is
		// missing, so nothing is saved unless all ten fields are present.
		String cpcode = jcmt.getString("companycode");
		String agree = jcmt.getString("agree");
		String from = jcmt.getString("createUser");
		String rootid = jcmt.getString("rootMid");
		long mid = jcmt.getLong("mid");
		String summary = jcmt.getString("summary");
		String fromName = jcmt.getString("username");
		String createTime = jcmt.getString("createTime");
		JSONArray attachment = jcmt.getJSONArray("attachment");
		String fromType = jcmt.getString("fromType");
		Map<String, String> cmt = new HashMap<String, String>();
		// The keys are renamed here: rootMid becomes rootMId and companycode becomes cpcode. mid
		// is stored as its decimal text and attachment as the array's JSON text.
		cmt.put("rootMId", rootid);
		cmt.put("cpcode", cpcode);
		cmt.put("agree", agree);
		cmt.put("createUser", from);
		cmt.put("mid", String.valueOf(mid));
		cmt.put("summary", summary);
		cmt.put("username", fromName);
		cmt.put("createTime", createTime);
		cmt.put("attachment", attachment.toString());
		cmt.put("fromType", fromType);
		this.saveCmt(cmt);
	}

	public List<Map<String, String>> getCmtsByRootMsgIdentity(String msgIdentity, String yijianFlag) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
		try {
			// status must equal yijianFlag exactly, and results come oldest first by createTime.
			String sql = "select * from cmt where rootMId=? and status=? order by createTime asc";
			cursor = db.rawQuery(sql, new String[] { msgIdentity, yijianFlag });
			String[] columnNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> temp = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					temp.put(columnNames[i], cursor.getString(i));
				}
				cmts.add(temp);
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return cmts;
	}

	public List<Map<String, String>> queryPagedCmtsByRootMsgIdentity(String msgIdentity, int pageSize,
			String pageAnchorPoint) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
		try {
			// Returns up to pageSize comments strictly older than pageAnchorPoint, newest first.
			// The offset is fixed at 0, so a later page needs a new anchor, such as the createTime
			// of the last row returned. For example, pageSize 20 with anchor T gives the 20 latest
			// comments created before T.
			String sql = "select * from cmt where rootMId=? and createTime<? order by createTime desc limit ?,?";
			cursor = db.rawQuery(sql, new String[] { msgIdentity, pageAnchorPoint, "0", String.valueOf(pageSize) });
			String[] columnNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> temp = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					temp.put(columnNames[i], cursor.getString(i));
				}
				cmts.add(temp);
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return cmts;
	}

	public List<Map<String, String>> getUnSendAndFailedCmtsByRootMsgIdentity(String msgIdentity) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
		try {
			String sql = "select * from cmt where rootMId=? and status in (?,?) order by createTime asc";
			// Only comments whose status is un_send or failed are returned, oldest first.
			cursor = db.rawQuery(sql, new String[] { msgIdentity, "un_send", "failed" });
			String[] columnNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> temp = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					temp.put(columnNames[i], cursor.getString(i));
				}
				cmts.add(temp);
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return cmts;
	}

	public List<Map<String, String>> getCmtsFromId(Long fromId, String msgIdentity) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
			// mid is compared with the decimal text of fromId, and only comments with status sent
			// qualify.
			String sql = "select * from cmt where rootMId=? and mid>? and status=? order by createTime asc";
			cursor = db.rawQuery(sql, new String[] { msgIdentity, String.valueOf(fromId), "sent" });
			String[] columnNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> temp = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					temp.put(columnNames[i], cursor.getString(i));
				}
				cmts.add(temp);
			}
			return cmts;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	public List<Map<String, String>> getCmtsByRootId(String rootMsgIdentity) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			List<Map<String, String>> cmts = new ArrayList<Map<String, String>>();
			// Returns comments of every status for the message, oldest first.
			String sql = "select * from cmt where rootMId=? order by createTime asc";
			cursor = db.rawQuery(sql, new String[] { rootMsgIdentity });
			String[] columnNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> temp = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					temp.put(columnNames[i], cursor.getString(i));
				}
				cmts.add(temp);
			}
			return cmts;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	public Map<String, String> getCmtById(String id) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Map<String, String> cmt = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from cmt where id=?", new String[] { id });
			String[] columnNames = cursor.getColumnNames();
			// When no row has this id, an empty map is returned rather than null.
			if (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					cmt.put(columnNames[i], cursor.getString(i));
				}
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return cmt;
	}

	public boolean updateCmt(String id, Map<String, String> cmt) {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			Set<Entry<String, String>> set = cmt.entrySet();
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
				Entry<String, String> entry = (Entry<String, String>) iterator.next();
				values.put(entry.getKey(), entry.getValue());
			}
			// The result is true when at least one row with this id changed; each map key must be
			// a cmt column.
			int affectedRows = db.update("cmt", values, "id=?", new String[] { id });
			db.setTransactionSuccessful();
			db.endTransaction();
			return (affectedRows != 0);
		} finally {
			DBHolder.closedb(db);
		}
	}

	public int getCmtByRootMId(String rootMsgID) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			// Counts comments of every status for the message, unlike exsitCmtCount, which counts
			// only sent ones. 0 is returned if the query yields no row.
			cursor = db.rawQuery("select count(*) from cmt where rootMId=?", new String[] { rootMsgID });
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return 0;
	}

	public long getLastCmtId(String msgIdentity) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("cmt", new String[] { "mid" }, "rootMId=? and status=?",
					new String[] { msgIdentity, "sent" }, null, null, "createTime desc");
			if (cursor.getCount() > 0) {
				cursor.moveToNext();
				return Long.parseLong(cursor.getString(0));
			} else {
				return 0;
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	public boolean exsitCmt(Map<String, String> cmt) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			// A match needs createTime, createUser, summary, mid and rootMId all equal; saveCmt's
			// duplicate check leaves out mid.
			String sql = "select * from cmt where createTime=? and createUser=? and summary=? and mid=? and rootMId=?";
			cursor = db.rawQuery(sql, new String[] { cmt.get("createTime"), cmt.get("createUser"), cmt.get("summary"),
					cmt.get("mid"), cmt.get("rootMId") });
			if (cursor.getCount() > 0) {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				return true;
			} else {
				return false;
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	public int exsitCmtCount(String msgIdentity) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			// Counts only comments with status sent for this message.
			cursor = db.query("cmt", new String[] { "mid" }, "rootMId=? and status=?", new String[] { msgIdentity,
					"sent" }, null, null, null);
			return cursor.getCount();
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	public void delAllCmt() {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			db.beginTransaction();
			// A null where clause deletes every comment in the table.
			db.delete("cmt", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}

	public long saveCmt(Map<String, String> cmtMsg) {
		long rowId = -1L;
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			// The duplicate check ignores mid, so a comment with the same time, author, text and
			// message is not inserted again even if its mid differs. In that case, or when insert
			// fails, -1 is returned; otherwise the result is the new row id.
			String sql = "select * from cmt where createTime=? and createUser=? and summary=? and rootMId=?";
			cursor = db.rawQuery(sql, new String[] { cmtMsg.get("createTime"), cmtMsg.get("createUser"),
					cmtMsg.get("summary"), cmtMsg.get("rootMId") });
			if (cursor.getCount() == 0) {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (Iterator iterator = cmtMsg.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
					values.put(entry.getKey(), entry.getValue());
				}
				rowId = db.insert("cmt", null, values);
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return rowId;
	}

	public void delCmtByRootMId(String rootMsgIdentity) {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			db.beginTransaction();
			// Removes all comments of the message, whatever their status.
			db.delete("cmt", "rootMId=?", new String[] { rootMsgIdentity });
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}

	/**
	 * 删除一条评论
	 */
	public void delCmtByCmtIdentity(String cmtIdentity) {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			db.beginTransaction();
			// Matches on the cmtIdentity column, so zero, one or several rows may be removed.
			db.delete("cmt", "cmtIdentity=?", new String[] { cmtIdentity });
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}
}
