/*
 * Stores and reads department rows in the SQLite table table_department, each keyed by a qyescode
 * plus a departmentid and linked to its parent through the parentorgid column. Every method works
 * directly on the SQLiteDatabase given to the constructor and opens no transaction, so batching
 * and the database's lifetime are left to the caller. Reads copy each cursor row into a
 * DepartmentInfoBean and close the cursor before returning, while writes use insert, update or
 * delete statements with bound arguments. The hierarchy is flat in storage: roots are rows whose
 * parentorgid is NULL, and children are fetched one level at a time by parent id.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.department.DepartmentInfoBean;

import java.util.ArrayList;
import java.util.List;

public class DBMDepartment implements IDatabaseManager.IDBMDepartment {

	/**
	 * Shared by all methods and never closed here; it must stay open for as long as this object is
	 * used.
	 */
	private SQLiteDatabase db;
	
	public DBMDepartment(SQLiteDatabase db) {
		this.db = db;
	}
	
	@Override
	public void save(DepartmentInfoBean depInfoBean) {
		// A null bean is skipped silently rather than writing an empty row.
		if (null == depInfoBean) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("qyescode", depInfoBean.getQyescode());
		cv.put("departmentid", depInfoBean.getDepartmentid());
		cv.put("departmentname", depInfoBean.getDepartmentname());
		// The member count goes into the number column, which the readers fetch with getInt, so a
		// NULL stored there reads back as 0.
		cv.put("number", depInfoBean.getDepartmentMemCount());
		cv.put("parentorgid", depInfoBean.getPartentorgid());
		cv.put("pinyin", depInfoBean.getPinyin());
		// No conflict rule is given, so whether saving the same departmentid and qyescode twice
		// adds a second row or fails depends on the table schema. The row id that insert returns,
		// -1 on failure, is discarded, so the caller is not told.
		db.insert("table_department", null, cv);
	}

	@Override
	public DepartmentInfoBean queryDeparmentInfo(String departMentId, String tqyescode) {
		DepartmentInfoBean depInfoBean = null;
		Cursor c = db.rawQuery("select * from table_department where departmentid=? and qyescode=?", new String[]{departMentId, tqyescode});
		// Only the first matching row is read, and null is returned when none match.
		if (c.moveToFirst()) {
			depInfoBean = new DepartmentInfoBean();
			depInfoBean.setDepartmentid(c.getString(c.getColumnIndex("departmentid")));
			depInfoBean.setDepartmentname(c.getString(c.getColumnIndex("departmentname")));
			depInfoBean.setPartentorgid(c.getString(c.getColumnIndex("parentorgid")));
			depInfoBean.setPinyin(c.getString(c.getColumnIndex("pinyin")));
			depInfoBean.setQyescode(c.getString(c.getColumnIndex("qyescode")));
			int number = c.getInt(c.getColumnIndex("number"));
			depInfoBean.setDepartmentMemCount(number);
			c.close();
			return depInfoBean;
		}
		c.close();
		return depInfoBean;
	}

	@Override
	public List<DepartmentInfoBean> queryDepartmentInfos(String tqyescode) {
		List<DepartmentInfoBean> list = new ArrayList<DepartmentInfoBean>();
		Cursor c = db.rawQuery("select * from table_department where qyescode=?", new String[]{ tqyescode });
		while (c.moveToNext()) {
			DepartmentInfoBean depInfoBean = new DepartmentInfoBean();
			depInfoBean.setDepartmentid(c.getString(c.getColumnIndex("departmentid")));
			int number = c.getInt(c.getColumnIndex("number"));
			depInfoBean.setDepartmentMemCount(number);
			depInfoBean.setDepartmentname(c.getString(c.getColumnIndex("departmentname")));
			depInfoBean.setPartentorgid(c.getString(c.getColumnIndex("parentorgid")));
			depInfoBean.setQyescode(c.getString(c.getColumnIndex("qyescode")));
			depInfoBean.setPinyin(c.getString(c.getColumnIndex("pinyin")));
			list.add(depInfoBean);
		}
		c.close();
		return list;
	}

	@Override
	public void deleteDepartmentInfo(String departMentId, String tqyescode) {
		// Removes just this row; child departments whose parentorgid points at it stay in the
		// table.
		db.execSQL("delete from table_department where departmentid=? and qyescode=?", new String[]{ departMentId, tqyescode });
	}

	@Override
	public void deleteNoParemntDepartment(String tqyescode) {
		// Removes the root departments of one qyescode; the IS NULL test is required because
		// parentorgid=NULL would match nothing in SQL.
		db.execSQL("delete from table_department where qyescode=? and parentorgid is null", new String[]{ tqyescode });
	}

	@Override
	public void updateDepartmentInfo(String departmentid, String tqyescode,
			DepartmentInfoBean depInfoBean) {
		// Every column, including both key columns, is taken from the bean, so the row can move to
		// a new departmentid or qyescode, while the where clause matches the old pair passed as
		// arguments; a null bean field writes NULL.
		ContentValues cv = new ContentValues();
		cv.put("departmentid", depInfoBean.getDepartmentid());
		cv.put("departmentname", depInfoBean.getDepartmentname());
		cv.put("number", depInfoBean.getDepartmentMemCount());
		cv.put("parentorgid", depInfoBean.getPartentorgid());
		cv.put("pinyin", depInfoBean.getPinyin());
		cv.put("qyescode", depInfoBean.getQyescode());
		db.update("table_department", cv, "departmentid = ? and qyescode=?", new String[]{ departmentid, tqyescode });
	}

	@Override
	public int queryDepartmentMemCount(String departmentId, String tqyescode) {
		int count = 0;
		// Example: a row with number 12 gives 12, but a missing row and a NULL number both give 0,
		// so the result cannot tell those cases apart.
		Cursor c = db.rawQuery("select * from table_department where departmentid=? and qyescode=?", new String[]{ departmentId, tqyescode });
		if (c.moveToFirst()) {
			DepartmentInfoBean depInfoBean = new DepartmentInfoBean();
			int number = c.getInt(c.getColumnIndex("number"));
			depInfoBean.setDepartmentMemCount(number);
			c.close();
			count = depInfoBean.getDepartmentMemCount();
			return count;
		}
		c.close();
		return count;
	}

	@Override
	public List<DepartmentInfoBean> queryDepartmentInfos(String parentOrgId, String tqyescode) {
		List<DepartmentInfoBean> list = new ArrayList<DepartmentInfoBean>();
		// Returns only direct children, one level down. Roots never appear here because
		// parentorgid=? cannot match NULL, which is why queryDepartmentHasNoParentDep reads them
		// separately.
		Cursor c = db.rawQuery("select * from table_department where parentorgid=? and qyescode=?", new String[]{parentOrgId, tqyescode});
		while (c.moveToNext()) {
			DepartmentInfoBean depInfoBean = new DepartmentInfoBean();
			depInfoBean.setDepartmentid(c.getString(c.getColumnIndex("departmentid")));
			int number = c.getInt(c.getColumnIndex("number"));
			depInfoBean.setDepartmentMemCount(number);
			depInfoBean.setDepartmentname(c.getString(c.getColumnIndex("departmentname")));
			depInfoBean.setPartentorgid(c.getString(c.getColumnIndex("parentorgid")));
			depInfoBean.setQyescode(c.getString(c.getColumnIndex("qyescode")));
			depInfoBean.setPinyin(c.getString(c.getColumnIndex("pinyin")));
			list.add(depInfoBean);
		}
		c.close();
		return list;
	}

	@Override
	public List<DepartmentInfoBean> queryDepartmentHasNoParentDep(
			String tqyescode) {
		List<DepartmentInfoBean> list = new ArrayList<DepartmentInfoBean>();
		Cursor c = db.rawQuery("select * from table_department where parentorgid is null and qyescode=?", new String[]{ tqyescode });
		while (c.moveToNext()) {
			DepartmentInfoBean depInfoBean = new DepartmentInfoBean();
			depInfoBean.setDepartmentid(c.getString(c.getColumnIndex("departmentid")));
			int number = c.getInt(c.getColumnIndex("number"));
			depInfoBean.setDepartmentMemCount(number);
			depInfoBean.setDepartmentname(c.getString(c.getColumnIndex("departmentname")));
			depInfoBean.setPartentorgid(c.getString(c.getColumnIndex("parentorgid")));
			depInfoBean.setQyescode(c.getString(c.getColumnIndex("qyescode")));
			depInfoBean.setPinyin(c.getString(c.getColumnIndex("pinyin")));
			list.add(depInfoBean);
		}
		c.close();
		return list;
	}

	@Override
	public String getParentDepId(String departmentId, String tqyescode) {
		String parentOrgId = null;
		// null is returned both when no row matches and when the row is a root whose parentorgid
		// is NULL.
		Cursor c = db.rawQuery("select parentorgid from table_department where departmentid=? and qyescode=?", new String[]{ departmentId, tqyescode });
		if (c.moveToFirst()) {
			parentOrgId = c.getString(c.getColumnIndex("parentorgid"));
			c.close();
			return parentOrgId;
		} else {
			c.close();
			return parentOrgId;
		}
	}

	@Override
	public void deleteDepartmentInfoByParentId(String parentId, String tqyescode) {
		// Removes only the direct children of parentId; deeper descendants keep their rows.
		db.execSQL("delete from table_department where qyescode=? and parentorgid=?", new String[]{ tqyescode, parentId });
	}

	@Override
	public List<DepartmentInfoBean> getDepartmentListByQyescode(String qyescode) {
		List<DepartmentInfoBean> list = new ArrayList<DepartmentInfoBean>();
		// Builds the same list as queryDepartmentInfos(String): every department row of this
		// qyescode, in cursor order.
		Cursor c = db.rawQuery("select * from table_department where qyescode=?", new String[]{ qyescode });
		while (c.moveToNext()) {
			DepartmentInfoBean depInfoBean = new DepartmentInfoBean();
			depInfoBean.setDepartmentid(c.getString(c.getColumnIndex("departmentid")));
			depInfoBean.setDepartmentname(c.getString(c.getColumnIndex("departmentname")));
			depInfoBean.setPartentorgid(c.getString(c.getColumnIndex("parentorgid")));
			depInfoBean.setPinyin(c.getString(c.getColumnIndex("pinyin")));
			depInfoBean.setQyescode(c.getString(c.getColumnIndex("qyescode")));
			int number = c.getInt(c.getColumnIndex("number"));
			depInfoBean.setDepartmentMemCount(number);
			list.add(depInfoBean);
		}
		c.close();
		return list;
	}

	@Override
	public void deleteAllDepartment(String tqyescode) {
		// Clears every department of one qyescode, roots included, and leaves rows of other
		// qyescode values untouched.
		db.execSQL("delete from table_department where qyescode=?", new String[]{ tqyescode });
	}

}
