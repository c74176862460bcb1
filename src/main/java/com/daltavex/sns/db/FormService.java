/*
 * Reads and writes form records in two SQLite tables, bisform and form_define, where rows are
 * matched by fid together with qyescode. Every public method takes a database from DBHolder, runs
 * one query or a group of writes, and hands the database (and any cursor) back to DBHolder in a
 * finally block, so nothing is held between calls. Query results come back as maps from column
 * name to the value read with getString, one map per row. Writes take such maps and use their keys
 * as column names. Before bisform and form_define inserts and before bisform updates,
 * maintainFormPinYIn adds a pinyin key derived from the name, which most list queries sort on.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.util.PingYinUtil;
import com.daltavex.sns.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormService {

	/**
	 * Form name that maintainFormPinYIn gives an empty pinyin and that deleteAllFormType keeps; it
	 * is typed Object but holds a String, so equals comparisons against names work from either
	 * side.
	 */
	public static final Object DEFAULT_FORM_TYPE_NAME = "微会议";

	/**
	 * The context is not used and the class keeps no fields, so one instance can be shared or a
	 * new one made per call.
	 */
	public FormService(Context context) {

	}

	public List<Map<String, String>> getAllForm() {
		// Each row is copied into a fresh map keyed by the cursor's column names, so every bisform
		// column appears in every map, with rows in ascending pinyin order.
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			cursor = db.rawQuery("select * from bisform order by pinyin asc",
					null);
			String[] colNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(colNames[i], cursor.getString(i));
				}
				list.add(map);
			}
			return list;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	public List<Map<String, String>> getFormsByTypeAndQyescode(String type,
			String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		try {
			// Both filters are bound as arguments, and a row must match type and qyescode exactly
			// to be listed.
			cursor = db
					.rawQuery(
							"select * from bisform where type=? and qyescode=? order by pinyin asc",
							new String[] { type, qyescode });
			String[] colNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(colNames[i], cursor.getString(i));
				}
				list.add(map);
			}
			return list;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	public Map<String, String> getFormsByTypecode(String typecode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from bisform where typecode=?",
					new String[] { typecode });
			String[] colNames = cursor.getColumnNames();
			// Only the first matching row is turned into a map; with several rows sharing the
			// typecode the query sets no order among them, and null is returned when none match.
			if (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(colNames[i], cursor.getString(i));
				}
				return map;
			}
			return null;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}
	
	public String getQyescodeUsedLatest() {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			// Sorting by recent descending puts the row with the largest recent value first, and
			// only its qyescode is read; null when bisform is empty.
			cursor = db.rawQuery(
					"select * from bisform order by recent desc", null);
			if (cursor.moveToNext()) {
				int colIndex = cursor.getColumnIndex("qyescode");
				String qyescode = cursor.getString(colIndex);
				return qyescode;
			}
			return null;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}

	}

	public String getQyescodeUsedOfNormalFormLatest() {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			// Only rows with type "0" are considered, and the first one in ascending pinyin order
			// supplies the qyescode; null when no such row exists.
			cursor = db.rawQuery("select * from bisform where type=? order by pinyin asc",
					new String[] { "0" });
			if (cursor.moveToNext()) {
				int colIndex = cursor.getColumnIndex("qyescode");
				String qyescode = cursor.getString(colIndex);
				return qyescode;
			}
			return null;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}

	}
	
	public List<Map<String, String>> getFormsByQyescode(String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		try {
			// Unlike the other list queries, rows come back in ascending id order.
			cursor = db.rawQuery(
					"select * from bisform where qyescode=? order by id asc",
					new String[] { qyescode });
			String[] colNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(colNames[i], cursor.getString(i));
				}
				list.add(map);
			}
			return list;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	public List<Map<String, String>> getAllForm(String type) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// This overload filters on type and sorts by name rather than pinyin.
			cursor = db.rawQuery(
					"select * from bisform where type = ? order by name",
					new String[] { type });
			String[] colNames = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(colNames[i], cursor.getString(i));
				}
				list.add(map);
			}
			return list;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	/**
	 * 保存表单类型
	 * 
	 * @param result
	 */
	public void saveForm(Map<String, String> result) {
		// The pinyin key is put into the caller's map before the copy, so both the inserted row
		// and the caller's map carry it afterwards.
		maintainFormPinYIn(result);
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			for (Map.Entry<String, String> set : result.entrySet()) {
				String colName = set.getKey();
				String colValue = set.getValue();
				values.put(colName, colValue);
			}
			// Each map key becomes a column name, so a key that is not a bisform column keeps the
			// row from being inserted.
			db.insert("bisform", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}

	/**
	 * 批量保存表单类型
	 * 
	 * @param formTypeList
	 */
	public void batchSavingFormType(List<Map<String, String>> formTypeList) {
		SQLiteDatabase db = DBHolder.getDatabase();

		try {
			// 创建一个事务
			db.beginTransaction();
			// Each item gets its own pinyin and its own insert, but all inserts share the one
			// transaction opened above and are committed together; an empty list inserts nothing.
			for (Map<String, String> formType : formTypeList) {
				maintainFormPinYIn(formType);
				ContentValues values = new ContentValues();
				for (Map.Entry<String, String> set : formType.entrySet()) {
					String colName = set.getKey();
					String colValue = set.getValue();
					values.put(colName, colValue);
				}
				db.insert("bisform", null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}

	/**
	 * 保存单个表单定义
	 * 
	 * @param formDefInfo
	 */
	public void saveFormDefine(Map<String, String> formDefInfo) {
		// 维护表单类型拼音
		maintainFormPinYIn(formDefInfo);
		// The same pinyin step as saveForm runs here, so a definition that has a name is inserted
		// into form_define with a pinyin key as well.
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			for (Map.Entry<String, String> set : formDefInfo.entrySet()) {
				String colName = set.getKey();
				String colValue = set.getValue();
				values.put(colName, colValue);
			}
			db.insert("form_define", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}

	/**
	 * 根据表单ID更新表单信息
	 * 
	 * @param fid
	 * @param resultForm
	 * @param qyescode
	 * @return
	 */
	public int updateForm(String fid, Map<String, String> resultForm,
			String qyescode) {
		maintainFormPinYIn(resultForm);
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			int updatedRow = 0;
			ContentValues values = new ContentValues();
			String colName;
			String colValue;
			for (Map.Entry<String, String> set : resultForm.entrySet()) {
				colName = set.getKey();
				// The id key is left out so the update never rewrites the row's id; every other
				// key, including the pinyin added above, overwrites its column.
				if (!colName.equals("id")) {
					colValue = set.getValue();
					values.put(colName, colValue);
				}
			}
			db.beginTransaction();
			// Only rows matching both fid and qyescode change, and the number changed is returned;
			// 0 means no row had that pair.
			updatedRow = db.update("bisform", values,
					"fid=? and qyescode=?", new String[] { fid, qyescode });
			db.setTransactionSuccessful();
			db.endTransaction();
			return updatedRow;
		} finally {
			DBHolder.closedb(db);
		}

	}

	/**
	 * 修改表单定义
	 * 
	 * @param fid
	 * @param formDefInfo
	 */
	public void updateFormDefine(String fid, Map<String, String> formDefInfo) {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			// No pinyin step runs here, so a changed name leaves the stored pinyin as it was, and
			// rows are matched by fid alone, across every qyescode.
			ContentValues values = new ContentValues();
			for (Map.Entry<String, String> set : formDefInfo.entrySet()) {
				String colName = set.getKey();
				String colValue = set.getValue();
				values.put(colName, colValue);
			}
			db.beginTransaction();
			db.update("form_define", values, "fid=?", new String[] { fid });
			db.setTransactionSuccessful();
			db.endTransaction();

		} finally {
			DBHolder.closedb(db);
		}

	}

	/**
	 * 维护表单拼音
	 * 
	 * @param formDetail
	 */
	private void maintainFormPinYIn(Map<String, String> formDetail) {
		// Only the first four characters of the name feed the pinyin, so a six-character name is
		// cut to four before conversion; the result is written into the caller's map under pinyin,
		// and a name that StringUtil.isNull rejects leaves the map unchanged.
		String name = formDetail.get("name");
		if (!StringUtil.isNull(name)) {
			if (name.length() >= 4) {
				name = name.substring(0, 4);
			}
			String pinyin = "";
			// The comparison runs on the cut name; since the default name has three characters,
			// only a name exactly equal to it matches, and its empty pinyin sorts ahead of any
			// non-empty pinyin in the pinyin-ordered queries.
			if (name.equals(DEFAULT_FORM_TYPE_NAME)) {
				pinyin = "";
			} else {
				pinyin = PingYinUtil.getPingYin(name);
			}
			formDetail.put("pinyin", pinyin);// 转换为拼音
		}
	}

	/**
	 * 判断表单定义是否存在
	 * 
	 * @param fid
	 *            表单ID
	 * @param qyescode
	 *            企业标识符
	 * @return
	 */
	public boolean formDefineExists(String fid, String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select * from form_define where fid=? and qyescode=?",
					new String[] { fid, qyescode });
			// Any number of matching rows above zero counts as existing.
			int count = cursor.getCount();
			if (count > 0) {
				return true;
			} else {
				return false;
			}
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	/**
	 * 获取表单定义
	 * 
	 * @param fid
	 * @param qyescode
	 * @return
	 */
	public Map<String, String> getFormDefine(String fid, String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select * from form_define where fid=? and qyescode=?",
					new String[] { fid, qyescode });
			// The count is checked before moving, so an empty result returns null instead of
			// reading from a cursor with no current row; with several matches only the first is
			// read.
			int countNumber = cursor.getCount();
			if (countNumber < 1) {
				return null;
			}
			cursor.moveToNext();
			String[] colNames = cursor.getColumnNames();
			Map<String, String> defInfoMap = new HashMap<String, String>();
			for (int colIndex = 0; colIndex < cursor.getColumnCount(); colIndex++) {
				defInfoMap.put(colNames[colIndex], cursor.getString(colIndex));
			}
			return defInfoMap;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	/**
	 * 根据ID和企业标识符获取表单
	 * 
	 * @param id
	 * @param qyescode
	 * @return
	 */
	public Map<String, String> getFormByIdAndQyescode(String id, String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			// The id parameter is matched against the fid column, not the id column.
			cursor = db.rawQuery(
					"select * from bisform where fid=? and qyescode=?",
					new String[] { id, qyescode });
			int countNumber = cursor.getCount();
			if (countNumber < 1) {
				return null;
			}
			cursor.moveToNext();
			String[] colNames = cursor.getColumnNames();
			Map<String, String> form = new HashMap<String, String>();
			for (int colIndex = 0; colIndex < cursor.getColumnCount(); colIndex++) {
				form.put(colNames[colIndex], cursor.getString(colIndex));
			}
			return form;
		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}

	/**
	 * 根据企业标识符删除表单类型和表单定义
	 * 
	 * @param qyescode
	 *            企业标识符
	 */
	public void deleteAllFormTypeByQyescode(String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			db.beginTransaction();
			// Both tables are cleared for the qyescode in one transaction, so forms and their
			// definitions are removed together.
			db.delete("bisform", "qyescode=?", new String[] { qyescode });
			db.delete("form_define", "qyescode=?", new String[] { qyescode });
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}

	/**
	 * 删除表单类型，不包括话题信息
	 * 
	 */
	public void deleteAllFormType() {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;
		try {
			db.beginTransaction();
			// Every bisform row across all qyescodes is read through this cursor, and each is
			// judged on its own name inside the single transaction.
			cursor = db.rawQuery("select * from bisform", null);
			while (cursor.moveToNext()) {
				String fid = cursor.getString(cursor.getColumnIndex("fid"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String qyescode = cursor.getString(cursor
						.getColumnIndex("qyescode"));
				// Rows with a null name or the default name are skipped, so they and their
				// form_define entries stay; every other row is deleted along with the definitions
				// sharing its fid and qyescode.
				if (name != null && !DEFAULT_FORM_TYPE_NAME.equals(name)) {
					// 删除bisform中的信息
					db
							.delete("bisform", "name=? and fid=? and qyescode=?",
									new String[] { name, fid, qyescode });
					// 删除表单定义信息中的信息
					db.delete("form_define", "fid=? and qyescode=?",
							new String[] { fid, qyescode });
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closeCursor(cursor);
			DBHolder.closedb(db);
		}
	}

	/**
	 * 删除表单类型，包括话题信息
	 * 
	 */
	public void deleteAllFormTypeIncludingHuaTi(String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			db.beginTransaction();
			// Every bisform row and definition for the qyescode goes, including default-named
			// ones, unlike deleteAllFormType.
			db.delete("bisform", "qyescode=?", new String[] { qyescode });
			db.delete("form_define", "qyescode=?", new String[] { qyescode });
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}

	/**
	 * 根据ID和企业标识符删除表单类型
	 * 
	 * @param fid
	 * @param qyescode
	 */
	public void deleteFormTypeByIdAndQyescode(String fid, String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			// The bisform row and its definition are removed together in one transaction.
			db.beginTransaction();
			// 删除bisform中的信息
			db.delete("bisform", "fid=? and qyescode=?", new String[] { fid,
					qyescode });
			// 删除表单定义信息中的信息
			db.delete("form_define", "fid=? and qyescode=?", new String[] {
					fid, qyescode });
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}

	/**
	 * 根据ID和企业标识符删除表单定义
	 * 
	 * @param fid
	 * @param qyescode
	 */
	public void deleteFormDefineByIdAndQyescode(String fid, String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		try {
			// Only the definition is removed; the bisform row with the same fid and qyescode
			// stays.
			db.beginTransaction();
			// 删除表单定义信息中的信息
			db.delete("form_define", "fid=? and qyescode=?", new String[] {
					fid, qyescode });
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			DBHolder.closedb(db);
		}
	}

	public int getCountByName(String name, String qyescode) {
		SQLiteDatabase db = DBHolder.getDatabase();
		Cursor cursor = null;

		try {
			cursor = db
					.rawQuery(
							"select count(*) from bisform where name=? and qyescode=?",
							new String[] { name, qyescode });
			cursor.getColumnNames();
			int count = 0;
			// count(*) yields exactly one row, so the loop runs once and returns the number of
			// bisform rows with that name and qyescode, 0 when none match.
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			return count;

		} finally {
			DBHolder.closedb(db);
			DBHolder.closeCursor(cursor);
		}
	}
}
