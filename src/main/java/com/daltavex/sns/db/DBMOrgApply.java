/*
 * Caches one OrgInfoBean per qyescode in the orgapply table by serialising the whole bean with
 * fastjson into the orginfo column. save writes that JSON, while queryAll and query read it back
 * through parseOrgInfo, which rebuilds the bean field by field, and delete removes the row for one
 * qyescode.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.organization.OrgInfoBean;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DBMOrgApply implements IDatabaseManager.IDBMOrgApply{

	private SQLiteDatabase db;
	
	public DBMOrgApply(SQLiteDatabase db) {
		this.db = db;
	}
	
	@Override
	public List<OrgInfoBean> queryAll() {
		Cursor c = db.rawQuery("select * from orgapply", null);
		List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
		while (c.moveToNext()) {
			String jsonStr = c.getString(c.getColumnIndex("orginfo"));
			OrgInfoBean oinfo = parseOrgInfo(jsonStr);
			list.add(oinfo);
		}
		c.close();
		return list;
	}

	/**
	 * A NULL column gives null here, so queryAll can add null entries to its list. The keys read
	 * must match the property names that toJSONString writes from the bean; a key that differs
	 * reads back as null, or as 0 through getLongValue and getIntValue.
	 */
	private OrgInfoBean parseOrgInfo(String jsonInfo) {
		OrgInfoBean res = null;
		if (jsonInfo == null) {
			return res;
		}
		res = new OrgInfoBean();
		JSONObject json = JSON.parseObject(jsonInfo);
		res.setAddress(json.getString("address"));
		res.setCompanyId(json.getString("companyId"));
		res.setBrmfileurl(json.getString("brmfileurl"));
		res.setBrmurl(json.getString("brmurl"));
		res.setCity(json.getString("city"));
		res.setCreatedate(json.getLongValue("createdate"));
		res.setInviteAuthority(json.getString("inviteAuthority"));
		res.setIsManager(json.getIntValue("isManager"));
		res.setIsSuperManager(json.getIntValue("isSuperManager"));
		res.setLoginId(json.getString("loginId"));
		res.setMainIndustry(json.getString("mainIndustry"));
		res.setModifydate(json.getLongValue("modifydate"));
		res.setOrgname(json.getString("orgname"));
		res.setOrgShortName(json.getString("orgShortName"));
		res.setPinyin(json.getString("pinyin"));
		res.setProvince(json.getString("province"));
		res.setQyescode(json.getString("qyescode"));
		res.setSubIndustry(json.getString("subIndustry"));
		return res;
	}
	
	@Override
	public OrgInfoBean query(String qyescode) {
		// Appending an empty string turns a null qyescode into the text "null", so such a call
		// looks up that literal text instead of binding null.
		Cursor c = db.rawQuery("select * from orgapply where qyescode=?", new String[]{ qyescode+"" });
		if (c.moveToFirst()) {
			String jsonStr = c.getString(c.getColumnIndex("orginfo"));
			c.close();
			OrgInfoBean oinfo = parseOrgInfo(jsonStr);
			return oinfo;
		}
		c.close();
		return null;
	}

	@Override
	public boolean save(OrgInfoBean oinfo) {
		String jinfo = JSON.toJSONString(oinfo);
		ContentValues cv = new ContentValues();
		cv.put("qyescode", oinfo.getQyescode());
		cv.put("orginfo", jinfo);
		// CONFLICT_REPLACE makes a row that breaks a uniqueness constraint replace the old one
		// instead of failing; insertWithOnConflict returns -1 on failure, which makes save return
		// false.
		long res = db.insertWithOnConflict("orgapply", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		return res > 0;
	}

	@Override
	public void delete(String qyescode) {
		db.execSQL("delete from orgapply where qyescode=?", new String[]{ qyescode + ""} );
	}

}
