/*
 * Reads and writes the local SQLite tables for friends, pending new friends, business cards and
 * business-card info. Each result row becomes a map from column name to string value. Every method
 * gets a database handle from DBHolder and runs one query or one transaction. It then hands the
 * handle, and any cursor, to DBHolder's close helpers in a finally block. Writes take caller maps
 * whose keys are used directly as column names. Several friend queries test tQyescode against both
 * QyesApp.qyescode and a caller-supplied code, so rows under either code come back together, and
 * three update methods also synchronize on DBLocker's lock object.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.QyesApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class FriendService {
	
	/**
	 * Set once in the constructor. Each method shown fetches its own handle from DBHolder into a
	 * local variable of the same name, which shadows this field.
	 */
	SQLiteDatabase db;
	
	/**
	 * The context argument is not read; construction only stores DBHolder's current handle.
	 */
	public FriendService(Context context){
		db=DBHolder.getDatabase();
	}
	
	/**
	 * Returns true when at least one friend row has both the given tLoginId and tQyescode. Only
	 * the id column is fetched, since just the row count matters.
	 */
	public boolean friendExistsByTLoginIdAndTQyescode(String tLoginId,String tQyescode){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		try{
			cursor = db.query("friend",new String[]{"id"}, "tLoginId=? and tQyescode=?", new String[]{tLoginId,tQyescode}, null, null, null);
			return cursor.getCount()>0;
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}
	
	/**
	 * Returns every friend row ordered by pyszm. An empty table gives an empty list, never null.
	 * Values come from Cursor.getString, so SQL NULL columns map to null values in the map.
	 */
	public List<Map<String,String>> getAllFriends(){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			cursor=db.rawQuery("select * from friend order by pyszm",null);
			// Column names are read once; index i in this array matches column i of every row.
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String,String> map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return list;
	}
	
	/**
	 * Same row-to-map copy as getAllFriends, but over newFriends and with no ORDER BY, so row
	 * order is whatever SQLite returns.
	 */
	public List<Map<String,String>> getAllNewFriends(){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			cursor=db.rawQuery("select * from newFriends",null);
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String,String> map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return list;
	}
	
	/**
	 * Matches rows whose name or pyszm contains filter anywhere, limited to the two tQyescode
	 * values. For example, filter "li" becomes the pattern %li%. A null filter is joined as the
	 * text null by Java string concatenation.
	 */
	public List<Map<String,String>> searchFriends(String filter,String tQyescode){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			// The four arguments bind in order: the two LIKE patterns, then QyesApp.qyescode and
			// the caller's tQyescode for the IN list.
			cursor = db.rawQuery("select * from friend where (name like ? or pyszm like ?) and tQyescode in (?,?) order by pyszm", new String[]{"%"+filter+"%","%"+filter+"%",QyesApp.qyescode,tQyescode});
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String,String> map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return list;
	}
	
	/**
	 * Loads friend rows under either code, ordered by pyszm. It then drops rows that share a
	 * loginId with another row when both rows have type 0 or 1.
	 */
	public List<Map<String,String>> getMyFriendsAndOrgMemebersByTQyescode(String tQyescode){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			cursor=db.rawQuery("select * from friend where tQyescode in (?,?) order by pyszm", new String[]{QyesApp.qyescode,tQyescode});
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String,String> map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		
		//去除 loginId 重复的人员，优先保留 type 为 0 的记录
		List<Map<String,String>> RemoveList = new ArrayList<Map<String,String>>();
		// Each row of type 0 or 1 is compared with every later row of type 0 or 1. On a loginId
		// match, the later row is marked if the earlier one is type 0; otherwise the earlier row
		// is marked. Example: A (loginId u1, type 1) then B (u1, type 0). At i=0, A's type is not
		// 0, so A is marked and B survives. Rows with another type, or a null loginId or type, are
		// never compared.
		for(int i=0;i<list.size();i++){
			Map<String,String> map = list.get(i);
			String loginId = map.get("loginId");
			String type = map.get("type");
			if(loginId!=null&&type!=null&&(type.equals("0")||type.equals("1"))){
				for(int j=i+1;j<list.size();j++){
					Map<String,String> m = list.get(j); 
					String loginId_ = m.get("loginId");
					String type_ = m.get("type");
					if(loginId_!=null&&type_!=null&&(type_.equals("0")||type_.equals("1"))){
						if(loginId_.equals(loginId)){
							if(type.equals("0"))
								RemoveList.add(m);
							else
								RemoveList.add(map);
						}
					}
				}
			}
		}
		// Removal waits until after the scan so indices i and j stay valid inside the nested
		// loops. list.remove uses map equality and drops the first equal entry.
		for(Map<String,String> map:RemoveList){
			list.remove(map);
		}
		return list;
	}
	
	/**
	 * Only rows whose tQyescode equals QyesApp.qyescode, ordered by pyszm.
	 */
	public List<Map<String,String>> getMyFriends(){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			cursor=db.rawQuery("select * from friend where tQyescode=? order by pyszm", new String[]{QyesApp.qyescode});
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String,String> map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return list;
	}
	
	/**
	 * Returns the first row for this loginId under QyesApp.qyescode. When nothing matches it
	 * returns an empty map, not null, so callers cannot test for null to detect absence.
	 */
	public Map<String,String> getMyFriend(String loginId){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		Map<String,String> map = new HashMap<String, String>();
		try{
			cursor=db.rawQuery("select * from friend where loginId=? and tQyescode=?", new String[]{loginId,QyesApp.qyescode});
			if(cursor.getCount()>0){
				// The getCount check above ensures a row exists, so this move lands on the first
				// one.
				cursor.moveToNext();
				String columNames[] = cursor.getColumnNames();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columNames[i], cursor.getString(i));
				}
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return map;
	}
	
	/**
	 * Most recently used first: rows are sorted by usedTime descending, and LIMIT 0,5 means offset
	 * 0 with at most five rows returned.
	 */
	public List<Map<String,String>> getRecentContactsByTQyescode(String tQyescode){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			cursor=db.rawQuery("select * from friend where tQyescode in (?,?) order by usedTime desc limit 0,5", new String[]{QyesApp.qyescode,tQyescode});
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String,String> map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return list;	
	}
	
	/**
	 * Every biscard row, with no ordering.
	 */
	public List<Map<String,String>> getAllBisCards(){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			cursor=db.rawQuery("select * from biscard",null);
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String,String> map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return list;
	}
	
	/**
	 * Prefix match only: filter "Wa" becomes Wa%, so names starting with Wa match while names
	 * merely containing Wa do not.
	 */
	public List<Map<String,String>> searchBizcard(String filter){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			cursor=db.rawQuery("select * from biscard where name like ?", new String[]{filter+"%"});
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String,String> map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return list;
	}	
	
	/**
	 * Returns the first biscard row for friendId, or null when there is none; any later rows are
	 * ignored.
	 */
	public Map<String,String> getBisCardsByFriendId(String friendId){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		Map<String,String> map=null;
		try{
			cursor=db.rawQuery("select * from biscard where friendId=?",new String[]{friendId});
			String[] columnNames = cursor.getColumnNames();			
			if(cursor.moveToNext()){
				map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return map;
	}
	
	/**
	 * count(*) yields a single row, so the zero default stands only if the cursor cannot move.
	 */
	public int getFriendCount(){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		int count = 0;
		try{
			cursor = db.rawQuery("select count(*) from friend", null);
			if(cursor.moveToNext()){
				count = cursor.getInt(0);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return count;
	}
	
	/**
	 * Counts friend rows under either QyesApp.qyescode or the given code.
	 */
	public int getFriendCount(String tQyescode){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		int count = 0;
		try{
			cursor = db.rawQuery("select count(*) from friend where tQyescode in (?,?)", new String[]{QyesApp.qyescode,tQyescode});
			if(cursor.moveToNext()){
				count = cursor.getInt(0);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return count;
	}
	
	/**
	 * Total number of biscard rows, read the same way as getFriendCount.
	 */
	public int getBisCardCount(){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		int count = 0;
		try{
			cursor = db.rawQuery("select count(*) from biscard", null);
			if(cursor.moveToNext()){
				count = cursor.getInt(0);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return count;
	}
	
	/**
	 * True only when exactly one row matches. Zero rows, or two duplicate rows for the same
	 * friendId, both give false.
	 */
	public boolean bisCardExist(String friendId){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		boolean b = false;
		try{
			cursor = db.rawQuery("select * from biscard where friendId=?", new String[]{friendId});
			b = (cursor.getCount()==1);
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return b;
	}
	
	/**
	 * Same exactly-one rule as bisCardExist, keyed by loginId instead of friendId.
	 */
	public boolean bisCardExistByLoginId(String loginId){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		boolean b = false;
		try{
			cursor = db.rawQuery("select * from biscard where loginId=?", new String[]{loginId});
			b = (cursor.getCount()==1);
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return b;
	}
	
	/**
	 * Binds both letter cases so a single-letter group matches either way: "a" binds a and A. A
	 * null py throws inside the try before any query runs.
	 */
	public List<Map<String,String>> getFriendsByPyGroup(String py){
		Cursor cursor=null;
		SQLiteDatabase db=DBHolder.getDatabase();
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			cursor=db.rawQuery("select * from friend where pygroup in (?,?)",new String[]{py.toLowerCase(),py.toUpperCase()});
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String,String> map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
				list.add(map);
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return list;
	}
	
	/**
	 * Each matching row replaces map, so the result is the last row SQLite returns, or null when
	 * none match.
	 */
	public Map<String,String> getFriendsByTLoginIdAndTQyescode(String tLoginId,String tQyescode){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		Map<String,String> map=null;
		try{
			cursor=db.rawQuery("select * from friend where tLoginId=? and tQyescode in (?,?)", new String[]{tLoginId,QyesApp.qyescode,tQyescode});
			String[] columnNames = cursor.getColumnNames();
			while(cursor.moveToNext()){
				map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return map;
	}
	
	/**
	 * Inserts one friend row inside a transaction. Each map key is used as a column name, and its
	 * value is put as a string.
	 */
	public void saveFriend(Map<String,String> map){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			ContentValues values=new ContentValues();
			for(Entry<String, String> m:map.entrySet()){
				values.put(m.getKey(), m.getValue());
			}	
			db.insert("friend", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	public void saveBisCard(Map<String,String> map){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			ContentValues values=new ContentValues();
			for(Entry<String, String> m:map.entrySet()){
				values.put(m.getKey(), m.getValue());
			}	
			db.insert("biscard", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Empties the biscard table in one transaction.
	 */
	public void deleteAllBisCard(){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			db.delete("biscard", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Inserts every map as a friend row within one transaction, so all rows commit together at
	 * setTransactionSuccessful and endTransaction.
	 */
	public void batchSaveFriends(List<Map<String,String>> list){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		try{
			db.beginTransaction();
			for(Map<String,String> map:list){
				ContentValues values=new ContentValues();
				for(Entry<String,String> m:map.entrySet()){
					values.put(m.getKey(), m.getValue());
				}
				db.insert("friend", null,values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closeCursor(cursor);
			DBHolder.closedb(db);
		}
	}
	
	
	/**
	 * Same single-transaction bulk insert as batchSaveFriends, into biscard.
	 */
	public void batchSaveBizcards(List<Map<String,String>> list){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			for(Map<String,String> map:list){
				ContentValues values=new ContentValues();
				for(Entry<String,String> m:map.entrySet()){
					values.put(m.getKey(), m.getValue());
				}
				db.insert("biscard", null,values);
				System.out.println();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Deletes every row of recent_contact in one transaction.
	 */
	public void deleteAllRecentContacts(){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			db.delete("recent_contact", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Updates friend rows matched by each map's id value. Maps that are empty or lack an id key
	 * are skipped, and all updates share one transaction.
	 */
	public void batchUpdatingFriend(List<Map<String,String>> list){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		try{
			db.beginTransaction();
			for(Map<String,String> map:list){
				if(!map.isEmpty()){		
					// Removes selected from the caller's own map, so callers see it gone
					// afterwards; this keeps it from being sent as a column.
					if(map.containsKey("selected"))
						map.remove("selected");
					if(map.containsKey("id")){
						String id = map.get("id");	
						ContentValues values=new ContentValues();
						// The id entry is copied too, so each row's id is rewritten with its own
						// value.
						for(Entry<String,String> m:map.entrySet()){
							String key = m.getKey();
							values.put(key, m.getValue());
						}
						db.update("friend", values,"id=?",  new String[]{id});
					}
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}
	
	/**
	 * Removes only biscard rows whose loginId matches.
	 */
	public void deleteBizcardByLoginId(String loginId){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			db.delete("biscard", "loginId=?",  new String[]{loginId});
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally{
			DBHolder.closedb(db);
		}
	}
	
	
	/**
	 * Empties the friend table across all tQyescode values.
	 */
	public void deleteAllFriend(){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			db.delete("friend", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Deletes only friend rows whose tQyescode equals the given code; rows under other codes stay.
	 */
	public void deleteFriendInOrgByTQyescode(String tQyescode){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			db.delete("friend", "tQyescode=?", new String[]{tQyescode});
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Returns the first bizcard_info row for loginId, or null when none exists, unlike
	 * getMyFriend's empty map.
	 */
	public Map<String,String> getPersonalBizcardInfo(String loginId){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		Map<String,String> map = null;
		try{
			cursor=db.rawQuery("select * from bizcard_info where loginId=?", new String[]{loginId});
			if(cursor.getCount()>0){
				cursor.moveToNext();
				String[] columnNames = cursor.getColumnNames();
				map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return map;
	}
	
	/**
	 * Looks up bizcard_info_org by tLoginId, returning the first row or null when nothing matches.
	 */
	public Map<String,String> getBizcardInfoOfOrgByTLogindId(String tLoginId){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		Map<String,String> map = null;
		try{
			cursor=db.rawQuery("select * from bizcard_info_org where tLoginId=?", new String[]{tLoginId});
			if(cursor.getCount()>0){
				cursor.moveToNext();
				String[] columnNames = cursor.getColumnNames();
				map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return map;
	}
	
	/**
	 * Same table as the previous lookup, keyed by loginId instead of tLoginId.
	 */
	public Map<String,String> getBizcardInfoOfOrgByLogindId(String loginId){
		SQLiteDatabase db=DBHolder.getDatabase();
		Cursor cursor=null;
		Map<String,String> map = null;
		try{
			cursor=db.rawQuery("select * from bizcard_info_org where loginId=?", new String[]{loginId});
			if(cursor.getCount()>0){
				cursor.moveToNext();
				String[] columnNames = cursor.getColumnNames();
				map = new HashMap<String, String>();
				for(int i=0;i<cursor.getColumnCount();i++){
					map.put(columnNames[i], cursor.getString(i));
				}
			}
		}finally{
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
		return map;
	}
	
	/**
	 * Runs under DBLocker's lock object, so it is serialized with other code that locks the same
	 * object. The values are built before the transaction starts. endTransaction sits in finally,
	 * so the transaction is closed even if update throws, and without setTransactionSuccessful
	 * that close rolls it back.
	 */
	public void updateBizcardInfo(String loginId,Map<String,String> params){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			try{
				ContentValues values=new ContentValues();
				for (Entry<String, String> entry : params
							.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					values.put(key, value);
				}
				db.beginTransaction();
				db.update("bizcard_info", values,"loginId=?",new String[]{loginId});
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
				DBHolder.closedb(db);
			}
		}
	}
	
	/**
	 * Runs under the same lock as updateBizcardInfo, but updates bizcard_info_org rows matched by
	 * tLoginId.
	 */
	public void updateBizcardInfoInOrg(String tLoginId,Map<String,String> params){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			try{
				ContentValues values=new ContentValues();
				for (Entry<String, String> entry : params
							.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					values.put(key, value);
				}
				db.beginTransaction();
				db.update("bizcard_info_org", values,"tLoginId=?",new String[]{tLoginId});
				db.setTransactionSuccessful();
				db.endTransaction();
			}finally{
				DBHolder.closedb(db);
			}
		}
	}
	
	/**
	 * Inserts one bizcard_info row from params, with each key used as a column name.
	 */
	public void saveBisCardInfo(Map<String,String> params){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			ContentValues values=new ContentValues();
			for(Entry<String, String> entry:params.entrySet()){
				values.put(entry.getKey(), entry.getValue());
			}
			db.insert("bizcard_info", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();			
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Same single-row insert as saveBisCardInfo, into bizcard_info_org.
	 */
	public void saveBisCardInfoOfOrg(Map<String,String> params){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			ContentValues values=new ContentValues();
			for(Entry<String, String> entry:params.entrySet()){
				values.put(entry.getKey(), entry.getValue());
			}
			db.insert("bizcard_info_org", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();			
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Updates the newFriends row with the given id while holding DBLocker's lock. Only the columns
	 * named in params change.
	 */
	public void updateNewFriendById(Map<String,String> params,String id){
		synchronized (DBLocker.getLockObject()) {
			SQLiteDatabase db=DBHolder.getDatabase();
			try{
				ContentValues values=new ContentValues();
				for (Entry<String, String> entry : params
							.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					values.put(key, value);
				}
				db.beginTransaction();
				db.update("newFriends", values,"id=?",new String[]{id});
				db.setTransactionSuccessful();
				db.endTransaction();
			}finally{
				DBHolder.closedb(db);
			}
		}
	}
	
	/**
	 * Bulk insert into newFriends within a single transaction, so all rows commit together.
	 */
	public void batchSaveNewFriends(List<Map<String,String>> list){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			for(Map<String,String> map:list){
				ContentValues values=new ContentValues();
				for(Entry<String,String> m:map.entrySet()){
					values.put(m.getKey(), m.getValue());
				}
				db.insert("newFriends", null,values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Empties newFriends in one transaction.
	 */
	public void deleteAllNewFriends(){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			db.delete("newFriends", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}
	
	/**
	 * Deletes the newFriends row whose id matches; an id with no row deletes nothing.
	 */
	public void deleteNewFriendById(String id){
		SQLiteDatabase db=DBHolder.getDatabase();
		try{
			db.beginTransaction();
			db.delete("newFriends", "id=?",new String[]{id});
			db.setTransactionSuccessful();
			db.endTransaction();
		}finally{
			DBHolder.closedb(db);
		}
	}

}
