/*
 * Stores organisation members in table_orgmember, one row per member holding its department id and
 * name, two login ids, two qyescode values and display data. save inserts a row built from an
 * OrgMemberInfoBean. The queries that read the table select by tqyescode together with a
 * department id, a missing department or a tloginid, copy each cursor row back into a bean and
 * close the cursor before returning. Deletes and updateOrgMemberDep also filter on tqyescode, some
 * further on loginid or departmentid. All work goes straight through the SQLiteDatabase given to
 * the constructor, and no method opens a transaction.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.orgmember.OrgMemberInfoBean;

import java.util.ArrayList;
import java.util.List;

public class DBMOrgMember implements IDatabaseManager.IDBMOrgMember {

	/**
	 * Shared by all methods and never closed here; the caller keeps it open while this object is
	 * in use.
	 */
	private SQLiteDatabase db;

	public DBMOrgMember(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public boolean save(OrgMemberInfoBean targetOrgMemberBean) {
		// A null bean gives false without touching the table; for any other bean true is returned
		// whatever insert reports, since its row id is not checked.
		if (null == targetOrgMemberBean) {
			return false;
		}
		ContentValues cv = new ContentValues();
		// qyescode and tqyescode are stored in separate columns, and every query and delete here
		// filters on tqyescode, so a row saved with a NULL tqyescode is matched by none of them.
		cv.put("qyescode", targetOrgMemberBean.getQyescode());
		cv.put("department", targetOrgMemberBean.getDepartmentName());
		cv.put("departmentid", targetOrgMemberBean.getDepartmentId());
		// loginid and tloginid are separate columns as well: getOrgMemberInfoByLoginId matches
		// tloginid, while deleteOrgMemberInfo(String, String) and updateOrgMemberDep match
		// loginid.
		cv.put("loginid", targetOrgMemberBean.getLogidid());
		cv.put("membername", targetOrgMemberBean.getMemberName());
		cv.put("pinyin", targetOrgMemberBean.getPinyin());
		cv.put("position", targetOrgMemberBean.getPosition());
		cv.put("status", targetOrgMemberBean.getStatus());
		cv.put("tloginid", targetOrgMemberBean.getTloginid());
		cv.put("tqyescode", targetOrgMemberBean.getTqyescode());
		cv.put("rank", targetOrgMemberBean.getRank());
		cv.put("name_ver", targetOrgMemberBean.getName_ver());
		cv.put("avatar_ver", targetOrgMemberBean.getAvatar_ver());
		db.insert("table_orgmember", null, cv);
		return true;
	}

	@Override
	public OrgMemberInfoBean queryOrgMemberInfo(String tloginId) {
		return null;
	}

	@Override
	public void deleteOrgMemberInfo(String targetOrgMemberLoginId) {

	}

	@Override
	public void updateOrgMemberInfo(String targetOrgMemberLoginId) {

	}

	@Override
	public List<OrgMemberInfoBean> queryOrgMemberInfos(String departMentId, String tqyescode) {
		List<OrgMemberInfoBean> list = new ArrayList<OrgMemberInfoBean>();
		// Lists the members of one department; rows with a NULL departmentid never match
		// departmentid=? and are read by getOrgMemberHasNoDep instead.
		Cursor c = db.rawQuery("select * from table_orgmember where departmentid=? and tqyescode=?", new String[]{ departMentId, tqyescode });
		while (c.moveToNext()) {
			OrgMemberInfoBean memberInfoBean = new OrgMemberInfoBean();
			memberInfoBean.setDepartmentId(c.getString(c.getColumnIndex("departmentid")));
			memberInfoBean.setDepartmentName(c.getString(c.getColumnIndex("department")));
			memberInfoBean.setLogidid(c.getString(c.getColumnIndex("loginid")));
			memberInfoBean.setMemberName(c.getString(c.getColumnIndex("membername")));
			memberInfoBean.setQyescode(c.getString(c.getColumnIndex("qyescode")));
			memberInfoBean.setPinyin(c.getString(c.getColumnIndex("pinyin")));
			memberInfoBean.setPosition(c.getString(c.getColumnIndex("position")));
			// getInt returns 0 for a NULL status, and the same holds for rank below.
			int status = c.getInt(c.getColumnIndex("status"));
			memberInfoBean.setStatus(status);
			memberInfoBean.setTloginid(c.getString(c.getColumnIndex("tloginid")));
			memberInfoBean.setTqyescode(c.getString(c.getColumnIndex("tqyescode")));
			int rank = c.getInt(c.getColumnIndex("rank"));
			memberInfoBean.setRank(rank);
			memberInfoBean.setName_ver(c.getString(c.getColumnIndex("name_ver")));
			memberInfoBean.setAvatar_ver(c.getString(c.getColumnIndex("avatar_ver")));
			list.add(memberInfoBean);
		}
		c.close();
		return list;
	}

	@Override
	public List<OrgMemberInfoBean> queryOrgMemberInfoList() {
		return null;
	}
	
	@Override
	public void deleteOrgMemberNoDepartment(String tqyescode) {
		// The IS NULL test is needed because comparing departmentid with = against NULL selects no
		// rows.
		db.execSQL("delete from table_orgmember where tqyescode=? and departmentid is null", new String[]{ tqyescode });
	}
	
	@Override
	public List<OrgMemberInfoBean> getOrgMemberHasNoDep(String tqyescode) {
		List<OrgMemberInfoBean> list = new ArrayList<OrgMemberInfoBean>();
		// Returns the members without a department, so the departmentid copied into each bean is
		// always null.
		Cursor c = db.rawQuery("select * from table_orgmember where tqyescode=? and departmentid is null", new String[]{ tqyescode });
		while (c.moveToNext()) {
			OrgMemberInfoBean memberInfoBean = new OrgMemberInfoBean();
			memberInfoBean.setDepartmentId(c.getString(c.getColumnIndex("departmentid")));
			memberInfoBean.setDepartmentName(c.getString(c.getColumnIndex("department")));
			memberInfoBean.setLogidid(c.getString(c.getColumnIndex("loginid")));
			memberInfoBean.setMemberName(c.getString(c.getColumnIndex("membername")));
			memberInfoBean.setQyescode(c.getString(c.getColumnIndex("qyescode")));
			memberInfoBean.setPinyin(c.getString(c.getColumnIndex("pinyin")));
			memberInfoBean.setPosition(c.getString(c.getColumnIndex("position")));
			int status = c.getInt(c.getColumnIndex("status"));
			memberInfoBean.setStatus(status);
			memberInfoBean.setTloginid(c.getString(c.getColumnIndex("tloginid")));
			memberInfoBean.setTqyescode(c.getString(c.getColumnIndex("tqyescode")));
			int rank = c.getInt(c.getColumnIndex("rank"));
			memberInfoBean.setRank(rank);
			memberInfoBean.setName_ver(c.getString(c.getColumnIndex("name_ver")));
			memberInfoBean.setAvatar_ver(c.getString(c.getColumnIndex("avatar_ver")));
			list.add(memberInfoBean);
		}
		c.close();
		return list;
	}

	@Override
	public void updateOrgMemberDep(String tqyescode, String targetOrgMemberLoginId, String departmentid) {
		// Only departmentid changes; the department name column keeps its old text. Passing null
		// writes NULL, after which the member is returned by getOrgMemberHasNoDep and removed by
		// deleteOrgMemberNoDepartment.
		ContentValues cv = new ContentValues();
		cv.put("departmentid", departmentid);
		db.update("table_orgmember", cv, "tqyescode = ? and loginid= ?", new String[]{ tqyescode, targetOrgMemberLoginId });
	}

	@Override
	public void deleteOrgMemberInfo(String tQyescode, String targetOrgMemberLoginId) {
		db.execSQL("delete from table_orgmember where tqyescode=? and loginid=?", new String[]{ tQyescode, targetOrgMemberLoginId });
	}

	@Override
	public void deleteAll(String tQyescode) {
		// Clears every member of one tqyescode, whatever their department.
		db.execSQL("delete from table_orgmember where tqyescode=?", new String[]{ tQyescode });
	}

	@Override
	public void deleteOrgMemberByDepartmentId(String departmentId, String tQyescode) {
		// Removes only members whose departmentid equals departmentId; this table holds no parent
		// links, so members of child departments keep their rows.
		db.execSQL("delete from table_orgmember where tqyescode=? and departmentid=?", new String[]{ tQyescode, departmentId });
	}

	@Override
	public OrgMemberInfoBean getOrgMemberInfoByLoginId(String tloginId,
			String tqyescode) {
		OrgMemberInfoBean memberInfoBean = null;
		// Only the first row for this tloginid is read, so if the member was saved more than once
		// the extra rows are ignored; null is returned when no row matches.
		Cursor c = db.rawQuery("select * from table_orgmember where tqyescode=? and tloginid=?", new String[]{ tqyescode, tloginId });
		if (c.moveToFirst()) {
			memberInfoBean = new OrgMemberInfoBean();
			memberInfoBean.setDepartmentId(c.getString(c.getColumnIndex("departmentid")));
			memberInfoBean.setDepartmentName(c.getString(c.getColumnIndex("department")));
			memberInfoBean.setLogidid(c.getString(c.getColumnIndex("loginid")));
			memberInfoBean.setMemberName(c.getString(c.getColumnIndex("membername")));
			memberInfoBean.setQyescode(c.getString(c.getColumnIndex("qyescode")));
			memberInfoBean.setPinyin(c.getString(c.getColumnIndex("pinyin")));
			memberInfoBean.setPosition(c.getString(c.getColumnIndex("position")));
			int status = c.getInt(c.getColumnIndex("status"));
			memberInfoBean.setStatus(status);
			memberInfoBean.setTloginid(c.getString(c.getColumnIndex("tloginid")));
			memberInfoBean.setTqyescode(c.getString(c.getColumnIndex("tqyescode")));
			int rank = c.getInt(c.getColumnIndex("rank"));
			memberInfoBean.setRank(rank);
			memberInfoBean.setName_ver(c.getString(c.getColumnIndex("name_ver")));
			memberInfoBean.setAvatar_ver(c.getString(c.getColumnIndex("avatar_ver")));
			c.close();
			return memberInfoBean;
		}
		c.close();
		return memberInfoBean;
	}

}
