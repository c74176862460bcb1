/*
 * Stores and updates messages in the msg table, passing each row around as a map from column name
 * to string value. Reads return the first row matching an id or rootid, or an empty map when none
 * matches. Before writing, saveMsg and the update methods rewrite the attachment and content
 * fields through AttachUUIDUtil merges, choosing argument order by one of the UPDATE_ modes. The
 * update methods first read the stored row to obtain the old values. Each method that opens the
 * database does so under DBLocker's lock object and obtains and releases it through DBHolder.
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
import java.util.Map;

public class MsgService {
	/**
	 * Used to read the R.string.dialog text when checking bizType, and passed to the
	 * AttachUUIDUtil merge calls.
	 */
	private Context mContext;
	
	/**
	 * Merge modes for maintainAttach and maintainContent. OVERWRITE merges the new value with no
	 * old one and the flag set to true. MAJOR passes new before old, and MINOR passes old before
	 * new. Any other value throws.
	 */
	public static final int UPDATE_OVERWRITE = 0;
	public static final int UPDATE_MAJOR = 1;
	public static final int UPDATE_MINOR = 2;
	
	public MsgService(Context context) {
		mContext = context;
	}
	
	/**
	 * 根据根消息标识返回消息
	 * @param rootid
	 * @return
	 */
	public Map<String,String> getMsgByRootMsgIdentity(String rootid) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			Map<String,String> msg = new HashMap<String, String>();
			String sql = "select * from msg where rootid=?"; //第一条消息
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(sql, new String[]{rootid});
				// With no match the map stays empty rather than null. With several matches only
				// the first row is read, and every column is fetched as a string.
				if(cursor.getCount() >0){
					cursor.moveToNext();
					String[] columnNames = cursor.getColumnNames();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						msg.put(columnNames[i], cursor.getString(i));
					}
				}
			} finally {
				DBHolder.closedb(db);;
				DBHolder.closeCursor(cursor);
			}
			return msg;
		}
	}
	
	/**
	 * 根据消息ID返回消息
	 * @param id
	 * @return
	 */
	public Map<String, String> getMsgById(String id){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			Map<String,String> msg = new HashMap<String, String>();
			String sql = "select * from msg where id=?";
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(sql, new String[]{id});
				if(cursor.getCount() >0){
					cursor.moveToNext();
					String[] columnNames = cursor.getColumnNames();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						msg.put(columnNames[i], cursor.getString(i));
					}
				}
			} finally {
				DBHolder.closedb(db);;
				DBHolder.closeCursor(cursor);
			}
			return msg;
		}
	}
	
	/**
	 * 检查数据库里是否还有该条消息
	 * @param rootMsgIdentity
	 * @return
	 */
	public boolean notExist(String rootMsgIdentity){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			Cursor cursor = null;
			int count=0;
			try {
				cursor = db
						.query("msg", new String[] { "rootid" }, "rootid=?",
								new String[] { rootMsgIdentity }, null, null, null);
				count = cursor.getCount();
				// True only when no row carries this rootid.
				return count < 1;
			} finally {
				DBHolder.closedb(db);;
				DBHolder.closeCursor(cursor);
			}
		}
	}
	public long saveMsg(Map<String,String> msg) {
		synchronized (DBLocker.getLockObject()) {
			ContentValues values = new ContentValues();
			for (Map.Entry<String, String> entry : msg.entrySet()) {
				values.put(entry.getKey(), entry.getValue());
			}
			{
				// maintainAttach writes the merged result back into the caller's msg map, so the
				// value is read again from msg rather than taken from paraAttach.
				String paraAttach = msg.get("attachment");
				if (paraAttach != null) {
					maintainAttach(msg, paraAttach, null, UPDATE_OVERWRITE);
					values.put("attachment", msg.get("attachment"));
				}
			}
			{
				String paraContent = msg.get("content");
				if (paraContent != null) {
					// Content whose bizType is the text-message value or the R.string.dialog text
					// is stored as given; content of any other bizType is merged first.
					if ("文本消息".equals(msg.get("bizType")) || mContext.getResources().getString(R.string.dialog).equals(msg.get("bizType"))){
						
					}else{
						maintainContent(msg, paraContent, null, UPDATE_OVERWRITE);
						values.put("content", msg.get("content"));
					}
				}
			}
			
			SQLiteDatabase db=DBHolder.getDatabase();
			long msgid;
			Cursor cursor=null;
			try {
				db.beginTransaction();
				// The new row is inserted before the trim query runs, so it counts toward the
				// 10000 rows that are kept.
				msgid = db.insert("msg", null, values);
				// 超出保留条数的未锁定普通消息连同其评论一起删除
				cursor = db.rawQuery("select id,rootid from msg where lock=? and info=?" +
						" order by createTime desc limit 10000,1000",new String[]{"false","normal"});

				// The query uses offset 10000 and limit 1000. For example, with 10005 unlocked
				// normal rows, the 5 oldest by createTime are returned. At most 1000 rows are
				// removed per save.
				while(cursor.moveToNext()){
					int id = cursor.getInt(0);   //id
					String rootMId = cursor.getString(1); //rootid	
					db.delete("msg", "id=?", new String[]{String.valueOf(id)});
					// Comments in cmt are matched by the deleted message's rootid, so they are
					// removed in the same transaction as the message.
					db.delete("cmt", "rootMId=?", new String[]{rootMId});
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);;
				DBHolder.closeCursor(cursor);
			}
			
			// This is the row id from insert, which SQLite reports as -1 when the insert fails.
			return msgid;
		}
	}
	/**
	 * 根据rootid删除消息
	 * @param rootMsgIdentity
	 */
	public void delMsg(String rootMsgIdentity) {
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			try {
				db.beginTransaction();
				db.delete("msg", "rootid=?",
						new String[] { rootMsgIdentity });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);;
			}
		}
	}
	
	/**
	 * 删除所有未锁定的消息
	 */
	public void delUnLockMsg(){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			try {
				db.beginTransaction();
				// Only rows whose lock column holds the string false are removed.
				db.delete("msg", "lock=?",
						new String[] { "false" });
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);;
			}
		}
	}
	
	
	/**
	 * 更新收藏
	 * @param rootid
	 * @param isFavorite
	 */
	public void updateFavorite(String rootid,boolean isFavorite){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values=new ContentValues();
				// Stored as the string true or false, the same text form that the lock column is
				// compared against elsewhere.
				values.put("favorite", String.valueOf(isFavorite));
				db.update("msg", values, "rootid=?", new String[]{rootid});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);;
			}
		}
	}
	
	/**
	 * 更新消息的处理状态
	 * @param rootid
	 * @param msgHandle
	 */
	public void updateMsgHandle(String rootid,String msgHandle){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			try {
				db.beginTransaction();
				ContentValues values=new ContentValues();
				values.put("msghandle", msgHandle);
				db.update("msg", values, "rootid=?", new String[]{rootid});
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
				DBHolder.closedb(db);;
			}
		}
	}
	
	/**
	 * 更新消息，默认按主要字段合并
	 * @param id
	 * @param msgMap
	 * @return 是否有行被更新
	 */
	public boolean updateMsg(String id,Map<String, String> msgMap) {
		// Defaults to UPDATE_MAJOR, which passes the incoming values ahead of the stored ones to
		// the merge.
		return updateMsg(id, msgMap, UPDATE_MAJOR);
	}
	
	/**
	 * 更新消息
	 * 
	 * @param id
	 * @param msgMap
	 * @return 是否有行被更新
	 */
	public boolean updateMsg(String id,Map<String, String> msgMap, int updatetype) {
		synchronized (DBLocker.getLockObject()) {
			ContentValues values = new ContentValues();
			// Every map entry is copied as a column, so keys must be msg column names. Attachment
			// and content are then replaced with merged values below.
			for (Map.Entry<String, String> entry : msgMap.entrySet()) {
				values.put(entry.getKey(), entry.getValue());
			}
			
			Map<String, String> originaldata = null;
			String paraAttach = msgMap.get("attachment");
			if (paraAttach != null) {
				
				// The stored row is fetched once and reused for the content step. An unknown id
				// gives an empty map, so the old values become null.
				originaldata = getMsgById(id);
				String oldattach = originaldata.get("attachment");
				maintainAttach(msgMap, paraAttach, oldattach, updatetype);
				values.put("attachment", msgMap.get("attachment"));
			}
			{
				String paraContent = msgMap.get("content");
				if (paraContent != null) {
					if (originaldata == null) {
						originaldata = getMsgById(id);
					}
					String bizType = msgMap.get("bizType") != null ? msgMap.get("bizType") : originaldata.get("bizType");
					// The check uses bizType from the incoming map, falling back to the stored one.
					if ("文本消息".equals(bizType) 
							|| mContext.getResources().getString(R.string.dialog).equals(bizType)) {//文本消息不处理
						
					} else {
						String oldContent = originaldata.get("content");
						maintainContent(msgMap, paraContent, oldContent, updatetype);
						values.put("content", msgMap.get("content"));
					}
				}
			}
			SQLiteDatabase db=DBHolder.getDatabase();
			try {
				int i=0;
				db.beginTransaction();
				// Only the row with this id is written. i is the number of rows changed, so a
				// false result means no row has this id.
				i = db.update("msg", values, "id=?",
						new String[] { id });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("更新Msg", "i=" + i);
				return i != 0;
			} finally {
				DBHolder.closedb(db);;
			}
		}
	}
	
	/**
	 * Uses the same mode-to-argument-order choice as maintainAttach, but through
	 * getMergedAttachments4Form. The second parameter holds the new content and the third the
	 * stored one, and the result replaces content in msgMap.
	 */
	private void maintainContent(Map<String, String> msgMap,String paraAttach,String oldattach, int updatetype){
		String realattach ;
		switch(updatetype){
		case UPDATE_OVERWRITE:
			realattach = AttachUUIDUtil.getMergedAttachments4Form(mContext,paraAttach, null,true);
			break;
		case UPDATE_MAJOR:
			realattach = AttachUUIDUtil.getMergedAttachments4Form(mContext, paraAttach,oldattach, false);
			break;
		case UPDATE_MINOR:
			realattach = AttachUUIDUtil.getMergedAttachments4Form(mContext, oldattach,paraAttach, false);
			break;
		default:
			throw new RuntimeException("can't go here");
		}
		msgMap.put("content", realattach);
	}
	/**
	 * The mode picks the argument order for getMergedAttachments, with msg as the last argument.
	 * The result replaces attachment in msgMap, mutating the caller's map.
	 */
	private void maintainAttach(Map<String, String> msgMap,String couldmergeattach,String oldattach, int updatetype){
		String realattach ;
		switch(updatetype){
		case UPDATE_OVERWRITE:
			realattach = AttachUUIDUtil.getMergedAttachments(mContext,couldmergeattach, null,true, "msg");
			break;
		case UPDATE_MAJOR:
			realattach = AttachUUIDUtil.getMergedAttachments(mContext, couldmergeattach,oldattach, false, "msg");
			break;
		case UPDATE_MINOR:
			realattach = AttachUUIDUtil.getMergedAttachments(mContext, oldattach,couldmergeattach, false, "msg");
			break;
		default:
			throw new RuntimeException("can't go here");
		}
		msgMap.put("attachment", realattach);
	}
	
	/**
	 * 更新消息By rootid，理论上，可以调用updateMsg代替
	 * 默认按主要字段合并
	 * 
	 * @param rootid
	 * @param msgMap
	 * @return 是否有行被更新
	 */
	public boolean updateMsgByRootid(String rootid,Map<String, String> msgMap) {
		return updateMsgByRootid(rootid, msgMap, UPDATE_MAJOR);
	}
	
	private boolean notnull(String value){
		return value!= null && !"".equals(value);
	}
	
	/**
	 * 更新消息By rootid，理论上，可以调用updateMsg代替
	 * 
	 * @param rootid
	 * @param msgMap
	 * @return 是否有行被更新
	 */
	public boolean updateMsgByRootid(String rootid,Map<String, String> msgMap, int updatetype) {
		synchronized (DBLocker.getLockObject()) {
			ContentValues values = new ContentValues();
			for (Map.Entry<String, String> entry : msgMap.entrySet()) {
				values.put(entry.getKey(), entry.getValue());
			}
			Map<String, String> originaldata = null ;
			{
				String paraAttach = msgMap.get("attachment");
				if (paraAttach != null) {
					// Looked up by rootid, so only the first matching row's stored values feed the
					// merge, while the update below writes every row with this rootid.
					originaldata = getMsgByRootMsgIdentity(rootid);
					String oldattach = originaldata.get("attachment");
					maintainAttach(msgMap, paraAttach,oldattach, updatetype);
					values.put("attachment", msgMap.get("attachment"));
				}
			}
				
			{
				String paraContent = msgMap.get("content");
				if (paraContent != null) {
					if (originaldata == null) {
						originaldata = getMsgByRootMsgIdentity(rootid);
					}
					String bizType = originaldata.get("bizType");
					// Unlike updateMsg, this checks only the incoming map's bizType. When msgMap
					// lacks bizType, the content is always merged.
					if ("文本消息".equals(msgMap.get("bizType")) || mContext.getResources().getString(R.string.dialog).equals(msgMap.get("bizType"))){
						
					}else{
						String oldContent = originaldata.get("content");
						maintainContent(msgMap, paraContent, oldContent, updatetype);
						values.put("content", msgMap.get("content"));
					}
				}
			}

			SQLiteDatabase db=DBHolder.getDatabase();
			try {
				int i=0;
				db.beginTransaction();
				i = db.update("msg", values, "rootid=?",
						new String[] { rootid });
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.e("更新Msg", "i=" + i);
				// True when at least one row with this rootid changed.
				return i != 0;
			} finally {
				DBHolder.closedb(db);;
			}
		}
	}	
	
	/**
     * 从MSG中获取MsgID，根据UUID,得到文件的path
     * 如果返回的path不为空，说明已经下载下来，直接可以取path来进行相应操作
     * @param msgId
     * @param filemd5
     * @return
     */
    public String getFilePathFromDatabase(String msgId, String filemd5){
    	// Content is searched first. The attachment field is searched only when StringUtil.isNull
    	// reports no path from the content. An unknown msgId gives null for both fields.
    	Map<String, String> msgMap = getMsgById(msgId);
    	String content = msgMap.get("content");
    	String attachment = msgMap.get("attachment");
    	 String filePath = AttachUUIDUtil.findFilePathByUUIDFromContent(filemd5, content);
    	 if (StringUtil.isNull(filePath)) {
    		 filePath = AttachUUIDUtil.findFilePathByUUIDFromAttachment(filemd5, attachment);
    	 }
    	 return filePath;
    }
}
