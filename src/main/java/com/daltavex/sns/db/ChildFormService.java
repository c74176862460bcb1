/*
 * Reads and writes rows of the SQLite table childform, found either by id or by childid. Each
 * database method takes the DBLocker lock, gets a database from DBHolder and closes it, and any
 * cursor, in finally. Reads return the first matching row as a column-to-string map, empty when
 * nothing matches. The update methods copy the caller's map into ContentValues. They then replace
 * the attachment, and for form messages the content, with a value merged with the stored row by
 * AttachUUIDUtil, in an order set by the update type.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.daltavex.sns.R;
import com.daltavex.sns.util.AttachUUIDUtil;
import com.daltavex.sns.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ChildFormService {
	
	
	/**
	 * These update types decide the merge call: OVERWRITE passes only the new value with the
	 * overwrite flag set, MAJOR passes the new value first and the stored one second, and MINOR
	 * swaps the two.
	 */
	public static final int UPDATE_OVERWRITE = 0;//以传入参数为准
	public static final int UPDATE_MAJOR = 1;
	public static final int UPDATE_MINOR = 2;
	private Context mContext;

	public ChildFormService(Context context){
		mContext = context;
	}
	
	/**
	 * 根据id获取子表单数据
	 * */
	public Map<String,String> getChildFormById(String id){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Map<String, String> map = new HashMap<String, String>();
			Cursor cursor = null;
			
			try {
				// Only the first row is read, even if several share the id.
				cursor = db.rawQuery("select * from childform where id=?", new String[] { id });
				if (cursor.getCount()>0) {
					cursor.moveToNext();
					String[] columnNames = cursor.getColumnNames();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
			return map;
		}
	}

	
	/**
	 * Looks up by childid instead of id; a missing row gives an empty map, so callers then read
	 * null for attachment and content.
	 */
	public Map<String,String> getMsgByRootMsgIdentity(String childid){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Map<String, String> map = new HashMap<String, String>();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from childform where childid=?",
						new String[] { childid });
				if (cursor.getCount()>0) {
					cursor.moveToNext();
					String[] columnNames = cursor.getColumnNames();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(columnNames[i], cursor.getString(i));
					}
				}
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
			return map;
		}
	}
	
		/**
		 * Same query and result as getChildFormById. updateMsg calls it while already holding the
		 * lock, which works because Java monitors are reentrant.
		 */
		public Map<String,String> getMsgById(String id){
			synchronized (DBLocker.getLockObject()) {
				SQLiteDatabase db = DBHolder.getDatabase();
				Map<String, String> map = new HashMap<String, String>();
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("select * from childform where id=?",
							new String[] { id });
					if (cursor.getCount()>0) {
						cursor.moveToNext();
						String[] columnNames = cursor.getColumnNames();
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							map.put(columnNames[i], cursor.getString(i));
						}
					}
				} finally {
					DBHolder.closedb(db);
					DBHolder.closeCursor(cursor);
				}
				return map;
			}
		}
	

	/**
	 * True when no row has this childid.
	 */
	public boolean notExist(String rootMsgIdentity){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("childform", new String[] { "childid" },
						"childid=?", new String[] { rootMsgIdentity }, null,
						null, null);
				int count = cursor.getCount();
				return count < 1;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);

			}
		}
	}
	
	/**
	 * Each map entry becomes a column, so the keys must match childform columns. Returns the new
	 * row id, or -1 when SQLite's insert fails.
	 */
	public long saveMsg(Map<String, String> map){
		synchronized (DBLocker.getLockObject()) {
			ContentValues values = new ContentValues();
			Set<Map.Entry<String, String>> entrySet = map.entrySet();
			for (Iterator<Map.Entry<String, String>> ite = entrySet.iterator(); ite
					.hasNext();) {
				Map.Entry<String, String> entry = ite.next();
				values.put(entry.getKey(), entry.getValue());
			}
			SQLiteDatabase db = DBHolder.getDatabase();
			Cursor cursor = null;
			try {
				db.beginTransaction();
				long insert = db.insert("childform", null, values);
				db.setTransactionSuccessful();
				db.endTransaction();
				return insert;
			} finally {
				DBHolder.closedb(db);
				DBHolder.closeCursor(cursor);
			}
		}
	}
	
	

	public void delMsg(String rootMsgIdentity){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				db.delete("childform", "childid=?", new String[] { rootMsgIdentity });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	
	
	
	/**
	 * 删除未锁定的数据
	 * */
	public void delUnLockMsg(){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				// Matches only rows whose lock column holds the text false.
				db.delete("childform", "lock=?", new String[] { "false" });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	public void updateMsgHandle(String childid,String msgHandle){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("msghandle", msgHandle);
				db.update("childform", values, "childid=?", new String[] { childid });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	public void updateFavorite(String childid,boolean favorite){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				// Stored as the text true or false, not as 1 or 0.
				values.put("favorite", String.valueOf(favorite));
				db.update("childform", values, "childid=?", new String[] { childid });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);
			}
		}
	}
	public boolean updateMsg(String id, Map<String,String> map){
		return updateMsg(id,map,ChildFormService.UPDATE_MAJOR);
	}
	public boolean updateMsg(String id, Map<String,String> map,int updatetype){
		synchronized (DBLocker.getLockObject()) {
			ContentValues values = new ContentValues();
			Set<Map.Entry<String, String>> entrySet = map.entrySet();
			for (Iterator<Map.Entry<String, String>> ite = entrySet.iterator(); ite
					.hasNext();) {
				Map.Entry<String, String> entry = ite.next();
				values.put(entry.getKey(), entry.getValue());
			}


			Map<String, String> oldMsg = null;

			// The stored row is read and merged only when the caller supplies an attachment.
			// maintainAttach writes the merged value back into the caller's map, and that value
			// then overwrites the raw one already copied into values.
			String paraAttach = map.get("attachment");
			if(paraAttach != null){
				oldMsg = getMsgById(id);
				String oldattach = oldMsg.get("attachment");
				this.maintainAttach(map,paraAttach,oldattach,updatetype);
				values.put("attachment", map.get("attachment"));
			}

			String paraContent = map.get("content");
			if(paraContent != null){
				if(oldMsg == null){
					oldMsg = getMsgById(id);
				}
				// A bizType in the map takes precedence over the stored one, so a call that
				// changes the type is judged by the new type.
				String s = map.get("bizType") != null ? map.get("bizType") : oldMsg.get("bizType");

				// Text and dialog messages keep their content exactly as passed; only other types
				// go through the form merge.
				if(!"文本消息".equals(s) && !mContext.getResources().getString(R.string.dialog).equals(s)){//如果不是表单消息则忽略表单相关
					String oldContent = oldMsg.get("content");
					maintainContent(map, paraContent, oldContent, updatetype);
					values.put("content", map.get("content"));
				}
			}

			
			// The handle for the write is taken only after getMsgById has closed its own.
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				int i = db.update("childform", values, "id=?", new String[] { id });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("更新childform","i="+i);
				// True when at least one row matched id; an absent id gives false.
				return i!=0;
			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/**
	 * Uses the same argument order as maintainAttach but calls the form merge; an unknown update
	 * type throws before anything is written.
	 */
	private void maintainContent(Map<String, String> map, String paraContent, String oldContent, int updatetype) {
		String resultAttach;
		switch(updatetype) {
			case ChildFormService.UPDATE_OVERWRITE:
				resultAttach = AttachUUIDUtil.getMergedAttachments4Form(mContext,paraContent,null,true);
				break;
			case ChildFormService.UPDATE_MAJOR:
				resultAttach = AttachUUIDUtil.getMergedAttachments4Form(mContext,paraContent,oldContent,false);
				break;
			case ChildFormService.UPDATE_MINOR:
				resultAttach = AttachUUIDUtil.getMergedAttachments4Form(mContext,oldContent,paraContent,false);
				break;
			default:
				throw new RuntimeException("can't go here");
		}
		map.put("content",resultAttach);
	}

	private void maintainAttach(Map<String, String> map, String paraAttach, String oldattach, int updatetype) {
		String resultAttach;
		switch(updatetype) {
			case ChildFormService.UPDATE_OVERWRITE:
				resultAttach = AttachUUIDUtil.getMergedAttachments(mContext,paraAttach,null,true,"msg");
				break;
			case ChildFormService.UPDATE_MAJOR:
				resultAttach = AttachUUIDUtil.getMergedAttachments(mContext,paraAttach,oldattach,false,"msg");
				break;
			case ChildFormService.UPDATE_MINOR:
				resultAttach = AttachUUIDUtil.getMergedAttachments(mContext,oldattach,paraAttach,false,"msg");
				break;
			default:
				throw new RuntimeException("can't go here");
		}
		map.put("attachment",resultAttach);
	}

	public boolean updateMsgBychildid(String childid, Map<String,String> map){
		return updateMsgBychildid(childid,map,ChildFormService.UPDATE_MAJOR);
	}

	private boolean notnull(String string) {
		return string != null && !"".equals(string);
	}

	/**
	 * Same flow as updateMsg, except the stored row is found by childid. The update also matches
	 * childid, so every row sharing it is changed.
	 */
	public boolean updateMsgBychildid(String childid, Map<String,String> map,int updatetype){
		synchronized (DBLocker.getLockObject()) {
			ContentValues values = new ContentValues();
			Set<Map.Entry<String, String>> entrySet = map.entrySet();
			for (Iterator<Map.Entry<String, String>> ite = entrySet.iterator(); ite
					.hasNext();) {
				Map.Entry<String, String> entry = ite.next();
				values.put(entry.getKey(), entry.getValue());
			}


			Map<String, String> oldMsg = null;

			String paraAttach = map.get("attachment");
			if(paraAttach != null){
				oldMsg = getMsgByRootMsgIdentity(childid);
				String oldattach = oldMsg.get("attachment");
				this.maintainAttach(map,paraAttach,oldattach,updatetype);
				values.put("attachment", map.get("attachment"));
			}

			String paraContent = map.get("content");
			if(paraContent != null){
				if(oldMsg == null){
					oldMsg = getMsgByRootMsgIdentity(childid);
				}
				String s = map.get("bizType") != null ? map.get("bizType") : oldMsg.get("bizType");

				if(!"文本消息".equals(s) && !mContext.getResources().getString(R.string.dialog).equals(s)){//如果不是表单消息则忽略表单相关
					String oldContent = oldMsg.get("content");
					maintainContent(map, paraContent, oldContent, updatetype);
					values.put("content", map.get("content"));
				}
			}

			
			SQLiteDatabase db = DBHolder.getDatabase();
			try {
				db.beginTransaction();
				int i = db.update("childform", values, "childid=?", new String[] { childid });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("更新childform","i="+i);
				return i!=0;
			} finally {
				DBHolder.closedb(db);
			}
		}
	}

	/***
	 * 根据消息ID和附件UUID从数据库中根据UUID提取文件路径
	 */
	public String getFilePathFromDatabase(String msgId, String fileuuid) {
		// An unknown msgId gives an empty map, so both lookups below receive null.
		Map<String, String> map = getMsgById(msgId); //根据消息ID提取消息
		String filePath;

		String content = map.get("content"); //正文内容
		String attachment = map.get("attachment"); //附件内容
		filePath = AttachUUIDUtil.findFilePathByUUIDFromContent(fileuuid,content); //从正文中提取文件路径
		// The content is searched first; the attachment list is tried only when that search finds
		// nothing.
		if(StringUtil.isNull(filePath)){//没有从正文中提取到
			filePath = AttachUUIDUtil.findFilePathByUUIDFromAttachment(fileuuid,attachment); //从附件中提取路径
		}
		return filePath;
	}
}
