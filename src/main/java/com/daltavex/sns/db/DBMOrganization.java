/*
 * Stores and reads organization records in the SQLite table table_organization, and public-account
 * records in table_pteam, all through the one SQLiteDatabase passed to the constructor. Each read
 * runs a query, copies columns by name into a new OrgInfoBean and closes the cursor before
 * returning. Single-row lookups take only the first match and return null when none exists. The
 * two bulk writes each wrap all their inserts in one transaction. Rows whose orgType is "3" form
 * their own group: deleteSubscription removes them, and getEnterprisesByOrgType selects either
 * that group or all the other rows.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.organization.OrgInfoBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 机构信息项增删改查类
 */
public class DBMOrganization implements IDatabaseManager.IDBMOrganization {

	/**
	 * Every method uses this one handle. The class never opens or closes it, so its lifetime
	 * belongs to whoever built this object.
	 */
	private SQLiteDatabase db;
	
	public DBMOrganization(SQLiteDatabase db){
		this.db = db;
	}
	
	@Override
	public long save(OrgInfoBean bean) {
		// -1 is also what SQLiteDatabase.insert returns on failure, so a caller gets the same
		// value for a null bean and for a failed insert.
		long ret = -1;
		
		if(bean == null){
			return ret;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("qyescode", bean.getQyescode());
		cv.put("orgName", bean.getOrgname());
		cv.put("orgshortName", bean.getOrgShortName());
		cv.put("brmurl", bean.getBrmurl());
		cv.put("brmfileurl", bean.getBrmfileurl());
		cv.put("companyid", bean.getCompanyId());
		cv.put("pinyin", bean.getPinyin());
		cv.put("province", bean.getProvince());
		cv.put("city", bean.getCity());
		cv.put("address", bean.getAddress());
		cv.put("mainindustry", bean.getMainIndustry());
		cv.put("subindustry", bean.getSubIndustry());
		cv.put("inviteAuthority", bean.getInviteAuthority());
		cv.put("createdata", bean.getCreatedate());
		cv.put("modifydata", bean.getModifydate());
		cv.put("loginId", bean.getLoginId());
		cv.put("isSuperManager", bean.getIsSuperManager());
		cv.put("isManager", bean.getIsManager());
		cv.put("allowSeePhone", bean.getAllowSeePhone());
		cv.put("allowSeeMember", bean.getAllowSeeMember());
		cv.put("orgType", bean.getOrgType());
		cv.put("isEc", bean.getIsEc());
		
		// Returns the id of the new row, or -1 if the insert fails.
		ret = db.insert("table_organization", null, cv);
		
		return ret;
	}

	@Override
	public OrgInfoBean query(String qyescode) {
		OrgInfoBean bean = null;
		// Only the first matching row is read; any other rows with the same qyescode are ignored.
		Cursor cursor = db.rawQuery("select * from table_organization where qyescode=?", new String[]{qyescode});
		if(cursor.moveToFirst()){
			bean = new OrgInfoBean();
			bean.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			bean.setCompanyId(cursor.getString(cursor.getColumnIndex("companyid")));
			bean.setBrmfileurl(cursor.getString(cursor.getColumnIndex("brmfileurl")));
			bean.setBrmurl(cursor.getString(cursor.getColumnIndex("brmurl")));
			bean.setCity(cursor.getString(cursor.getColumnIndex("city")));
			// The dates are stored as long values in the columns createdata and modifydata. Those
			// names differ from the bean's getters, so they must stay in step with save.
			bean.setCreatedate(cursor.getLong(cursor.getColumnIndex("createdata")));
			bean.setInviteAuthority(cursor.getString(cursor.getColumnIndex("inviteAuthority")));
			bean.setIsManager(cursor.getInt(cursor.getColumnIndex("isManager")));
			bean.setIsSuperManager(cursor.getInt(cursor.getColumnIndex("isSuperManager")));
			bean.setLoginId(cursor.getString(cursor.getColumnIndex("loginId")));
			bean.setMainIndustry(cursor.getString(cursor.getColumnIndex("mainindustry")));
			bean.setModifydate(cursor.getLong(cursor.getColumnIndex("modifydata")));
			bean.setOrgname(cursor.getString(cursor.getColumnIndex("orgName")));
			bean.setOrgShortName(cursor.getString(cursor.getColumnIndex("orgshortName")));
			bean.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
			bean.setProvince(cursor.getString(cursor.getColumnIndex("province")));
			bean.setQyescode(cursor.getString(cursor.getColumnIndex("qyescode")));
			bean.setSubIndustry(cursor.getString(cursor.getColumnIndex("subindustry")));
			
			// These four columns are read here and in getOrgInfoByCompanyId, but not in
			// getAllOrgInfo or getEnterprisesByOrgType.
			bean.setAllowSeePhone(cursor.getString(cursor.getColumnIndex("allowSeePhone")));
			bean.setAllowSeeMember(cursor.getString(cursor.getColumnIndex("allowSeeMember")));
			bean.setOrgType(cursor.getString(cursor.getColumnIndex("orgType")));
			bean.setIsEc(cursor.getString(cursor.getColumnIndex("isEc")));
		}
		// The cursor is closed whether or not a row was found; bean stays null when nothing
		// matches.
		cursor.close();
		return bean;
	}

	@Override
	public void delete(String qyescode) {
		// ""+qyescode turns a null argument into the text "null". A null code therefore matches
		// only a row whose qyescode is that literal string.
		db.execSQL("delete from table_organization where qyescode=?", new String[]{""+qyescode});
	}

	@Override
	public boolean update(String qyescode, OrgInfoBean bean) {
		// Only the columns put below are overwritten. Identity and role columns such as qyescode,
		// companyid, loginId, isManager, isSuperManager and the two dates keep their stored
		// values.
		ContentValues cv = new ContentValues();
		cv.put("address", bean.getAddress() );
		cv.put("city", bean.getCity());
		cv.put("inviteAuthority", bean.getInviteAuthority());
		cv.put("mainindustry", bean.getMainIndustry());
		cv.put("orgName", bean.getOrgname());
		cv.put("orgshortName", bean.getOrgShortName());
		cv.put("province", bean.getProvince());
		cv.put("subindustry", bean.getSubIndustry());
		
		cv.put("allowSeePhone", bean.getAllowSeePhone());
		cv.put("allowSeePhone", bean.getAllowSeePhone());
		cv.put("allowSeeMember", bean.getAllowSeeMember());
		cv.put("orgType", bean.getOrgType());
		cv.put("isEc", bean.getIsEc());
		// Every row with a matching qyescode receives the same values.
		db.update("table_organization", cv, "qyescode = ?", new String[]{qyescode});
		return false;
	}
	
	/**
	 * Builds one row for batchedSave and returns null for a null bean. It writes the same columns
	 * as save except allowSeePhone and allowSeeMember, so batch-inserted rows leave those two
	 * unset.
	 */
	private ContentValues buildOrgInfoValues(OrgInfoBean orgBean) {
		ContentValues cv = null;
		if(orgBean == null)
			return cv;
		
		System.out.println(">>>>>>>> db loginId is :" + orgBean.getLoginId() + "<<<<<<<<<<<<<<<<<");
		cv = new ContentValues();
		cv.put("address", orgBean.getAddress());
		cv.put("companyid", orgBean.getCompanyId());
		cv.put("brmfileurl", orgBean.getBrmfileurl());
		cv.put("brmurl", orgBean.getBrmurl());
		cv.put("city", orgBean.getCity());
		cv.put("createdata", orgBean.getCreatedate());
		cv.put("inviteAuthority", orgBean.getInviteAuthority());
		cv.put("isManager", orgBean.getIsManager());
		cv.put("isSuperManager", orgBean.getIsSuperManager());
		cv.put("loginId", orgBean.getLoginId());
		cv.put("mainindustry", orgBean.getMainIndustry());
		cv.put("modifydata", orgBean.getModifydate());
		cv.put("orgName", orgBean.getOrgname());
		cv.put("orgshortName", orgBean.getOrgShortName());
		cv.put("pinyin", orgBean.getPinyin());
		cv.put("province", orgBean.getProvince());
		cv.put("qyescode", orgBean.getQyescode());
		cv.put("subindustry", orgBean.getSubIndustry());
		cv.put("orgType", orgBean.getOrgType());
		cv.put("isEc", orgBean.getIsEc());
		
		return cv;
	}

	@Override
	public void deleteAll() {
		// A null where clause deletes every row in the table.
		db.delete("table_organization", null, null);
	}
	
	@Override
	public void deleteSubscription(){
		// Removes only rows whose orgType is "3"; rows with any other type, or a NULL type, stay.
		db.delete("table_organization", "orgType=?", new String[]{"3"});
	}

	@Override
	public void batchedSave(List<OrgInfoBean> listData) {
		// All inserts share one transaction. If an exception escapes the loop,
		// setTransactionSuccessful is skipped and endTransaction in finally rolls the whole batch
		// back. A null list throws inside the try, so the transaction is still ended.
		db.beginTransaction();
		try {
			ContentValues newCv = null;
			for(OrgInfoBean orgBean : listData){
				newCv = buildOrgInfoValues(orgBean);
				db.insert("table_organization", null, newCv);
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		
	}

	@Override
	public List<OrgInfoBean> getAllOrgInfo() {
		List<OrgInfoBean> dateLst = new ArrayList<OrgInfoBean>();
		Cursor cursor = db.rawQuery("select * from table_organization", null);
		OrgInfoBean orgBean = null;
		// moveToNext starts before the first row and visits each row in turn. An empty table
		// yields an empty list, never null.
		while(cursor.moveToNext()){
			orgBean = new OrgInfoBean();
			orgBean.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			orgBean.setCompanyId(cursor.getString(cursor.getColumnIndex("companyid")));
			orgBean.setBrmfileurl(cursor.getString(cursor.getColumnIndex("brmfileurl")));
			orgBean.setBrmurl(cursor.getString(cursor.getColumnIndex("brmurl")));
			orgBean.setCity(cursor.getString(cursor.getColumnIndex("city")));
			orgBean.setCreatedate(cursor.getLong(cursor.getColumnIndex("createdata")));
			orgBean.setInviteAuthority(cursor.getString(cursor.getColumnIndex("inviteAuthority")));
			orgBean.setIsManager(cursor.getInt(cursor.getColumnIndex("isManager")));
			orgBean.setIsSuperManager(cursor.getInt(cursor.getColumnIndex("isSuperManager")));
			orgBean.setLoginId(cursor.getString(cursor.getColumnIndex("loginId")));
			orgBean.setMainIndustry(cursor.getString(cursor.getColumnIndex("mainindustry")));
			orgBean.setModifydate(cursor.getLong(cursor.getColumnIndex("modifydata")));
			orgBean.setOrgname(cursor.getString(cursor.getColumnIndex("orgName")));
			orgBean.setOrgShortName(cursor.getString(cursor.getColumnIndex("orgshortName")));
			orgBean.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
			orgBean.setProvince(cursor.getString(cursor.getColumnIndex("province")));
			orgBean.setQyescode(cursor.getString(cursor.getColumnIndex("qyescode")));
			orgBean.setSubIndustry(cursor.getString(cursor.getColumnIndex("subindustry")));
			orgBean.setOrgType(cursor.getString(cursor.getColumnIndex("orgType")));
			orgBean.setIsEc(cursor.getString(cursor.getColumnIndex("isEc")));
			dateLst.add(orgBean);
		}
		cursor.close();
		return dateLst;
	}
	
	@Override
	public List<OrgInfoBean> getEnterprisesByOrgType(String orgType) {
		List<OrgInfoBean> dateLst = new ArrayList<OrgInfoBean>();
		Cursor cursor = null;
		// For "1" the query selects every row that is not type "3". It needs the explicit "is
		// null" test because in SQL a NULL orgType does not satisfy <> '3'. Any value other than
		// "1" or "3" leaves cursor null, so the method returns an empty list. A null orgType
		// throws at equals.
		if(orgType.equals("1")){
			cursor = db.rawQuery("select * from table_organization where  orgType <> ? or orgType is null", new String[]{"3"});
		}
		// For "3" it selects exactly the rows that deleteSubscription removes.
		if(orgType.equals("3")){
			cursor = db.rawQuery("select * from table_organization where  orgType=?", new String[]{orgType});
		}
		OrgInfoBean orgBean = null;
		if(cursor != null){
			while(cursor.moveToNext()){
				orgBean = new OrgInfoBean();
				orgBean.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				orgBean.setCompanyId(cursor.getString(cursor.getColumnIndex("companyid")));
				orgBean.setBrmfileurl(cursor.getString(cursor.getColumnIndex("brmfileurl")));
				orgBean.setBrmurl(cursor.getString(cursor.getColumnIndex("brmurl")));
				orgBean.setCity(cursor.getString(cursor.getColumnIndex("city")));
				orgBean.setCreatedate(cursor.getLong(cursor.getColumnIndex("createdata")));
				orgBean.setInviteAuthority(cursor.getString(cursor.getColumnIndex("inviteAuthority")));
				orgBean.setIsManager(cursor.getInt(cursor.getColumnIndex("isManager")));
				orgBean.setIsSuperManager(cursor.getInt(cursor.getColumnIndex("isSuperManager")));
				orgBean.setLoginId(cursor.getString(cursor.getColumnIndex("loginId")));
				orgBean.setMainIndustry(cursor.getString(cursor.getColumnIndex("mainindustry")));
				orgBean.setModifydate(cursor.getLong(cursor.getColumnIndex("modifydata")));
				orgBean.setOrgname(cursor.getString(cursor.getColumnIndex("orgName")));
				orgBean.setOrgShortName(cursor.getString(cursor.getColumnIndex("orgshortName")));
				orgBean.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
				orgBean.setProvince(cursor.getString(cursor.getColumnIndex("province")));
				orgBean.setQyescode(cursor.getString(cursor.getColumnIndex("qyescode")));
				orgBean.setSubIndustry(cursor.getString(cursor.getColumnIndex("subindustry")));
				orgBean.setOrgType(cursor.getString(cursor.getColumnIndex("orgType")));
				orgBean.setIsEc(cursor.getString(cursor.getColumnIndex("isEc")));
				dateLst.add(orgBean);
			}
			cursor.close();
		}
		return dateLst;
	}
	@Override
	public boolean isSupperManger(String qyescode){
		boolean supper = false;
		Cursor cursor = db.rawQuery("select * from table_organization where qyescode=?", new String[]{qyescode});
		if(cursor.moveToFirst()){
			// The flag is stored as an integer and only the value 1 counts as true. For example, 0
			// or 2 gives false, and so does a qyescode with no row.
			supper = cursor.getInt(cursor.getColumnIndex("isSuperManager")) == 1;
		}
		cursor.close();
		return supper;
	}

	@Override
	public boolean isManager(String qyescode) {
		boolean manager = false;
		Cursor cursor = db.rawQuery("select * from table_organization where qyescode=?", new String[]{qyescode});
		if(cursor.moveToFirst()){
			// Uses the same rule as isSupperManger, applied to the isManager column.
			manager = cursor.getInt(cursor.getColumnIndex("isManager")) == 1;
		}
		cursor.close();
		return manager;
	}

	@Override
	public OrgInfoBean getOrgInfoByCompanyId(String brmcomid) {
		OrgInfoBean bean = null;
		// Matches on companyid instead of qyescode; takes the first match only and returns null if
		// there is none.
		Cursor cursor = db.rawQuery("select * from table_organization where companyid=?", new String[]{brmcomid});
		if(cursor.moveToFirst()){
			bean = new OrgInfoBean();
			bean.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			bean.setCompanyId(cursor.getString(cursor.getColumnIndex("companyid")));
			bean.setBrmfileurl(cursor.getString(cursor.getColumnIndex("brmfileurl")));
			bean.setBrmurl(cursor.getString(cursor.getColumnIndex("brmurl")));
			bean.setCity(cursor.getString(cursor.getColumnIndex("city")));
			bean.setCreatedate(cursor.getLong(cursor.getColumnIndex("createdata")));
			bean.setInviteAuthority(cursor.getString(cursor.getColumnIndex("inviteAuthority")));
			bean.setIsManager(cursor.getInt(cursor.getColumnIndex("isManager")));
			bean.setIsSuperManager(cursor.getInt(cursor.getColumnIndex("isSuperManager")));
			bean.setLoginId(cursor.getString(cursor.getColumnIndex("loginId")));
			bean.setMainIndustry(cursor.getString(cursor.getColumnIndex("mainindustry")));
			bean.setModifydate(cursor.getLong(cursor.getColumnIndex("modifydata")));
			bean.setOrgname(cursor.getString(cursor.getColumnIndex("orgName")));
			bean.setOrgShortName(cursor.getString(cursor.getColumnIndex("orgshortName")));
			bean.setPinyin(cursor.getString(cursor.getColumnIndex("pinyin")));
			bean.setProvince(cursor.getString(cursor.getColumnIndex("province")));
			bean.setQyescode(cursor.getString(cursor.getColumnIndex("qyescode")));
			bean.setSubIndustry(cursor.getString(cursor.getColumnIndex("subindustry")));
			
			bean.setAllowSeePhone(cursor.getString(cursor.getColumnIndex("allowSeePhone")));
			bean.setAllowSeeMember(cursor.getString(cursor.getColumnIndex("allowSeeMember")));
			bean.setOrgType(cursor.getString(cursor.getColumnIndex("orgType")));
			bean.setIsEc(cursor.getString(cursor.getColumnIndex("isEc")));
		}
		cursor.close();
		return bean;
	}

	@Override
	public boolean updateOrgInfo(String qyescode, Map<String, String> map) {
		boolean state = false;
		int rows = 0;
		ContentValues cv = new ContentValues();
		// Each map key is used unchanged as a column name, so keys must be columns of
		// table_organization; every value is stored as text.
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		String key;
		String value;
		while(it.hasNext()){
			Map.Entry<String, String> en = it.next();
			key = en.getKey();
			value = en.getValue();
			cv.put(key, value);
		}
		// Returns true when at least one row changed. An empty map leaves cv empty, and
		// SQLiteDatabase.update rejects empty values with an IllegalArgumentException.
		rows = db.update("table_organization", cv, "qyescode = ?", new String[]{qyescode});
		if(rows > 0){
			state = true;
		}
		return state;
	}


	/**
	 * 公众号(pteam)表：公众号没有 companyid，放不进 table_organization
	 */
	private void createPteamTable() {
		// IF NOT EXISTS makes this a no-op once the table is there, so each pteam method can call
		// it first on any database.
		db.execSQL("CREATE TABLE IF NOT EXISTS table_pteam (_id INTEGER PRIMARY KEY AUTOINCREMENT, pteamNo TEXT, qyescode TEXT, pteamName TEXT, mainindustry TEXT)");
	}

	@Override
	public void deleteAllPteam() {
		// The table is created first so the delete works even on a database that never had
		// table_pteam.
		createPteamTable();
		db.delete("table_pteam", null, null);
	}

	@Override
	public void batchedSavePteam(List<OrgInfoBean> pteams) {
		createPteamTable();
		// The table is created before the transaction begins. The inserts then commit together, or
		// roll back if an exception escapes the loop.
		db.beginTransaction();
		try {
			for (OrgInfoBean pteam : pteams) {
				ContentValues cv = new ContentValues();
				cv.put("pteamNo", pteam.getPteamNo());
				cv.put("qyescode", pteam.getQyescode());
				// The bean's organization name is stored as pteamName. Only these four fields are
				// kept, and companyid is not one of them.
				cv.put("pteamName", pteam.getOrgname());
				cv.put("mainindustry", pteam.getMainIndustry());
				db.insert("table_pteam", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void deletePteamByNo(String pteamNo) {
		createPteamTable();
		// Removes every row that carries this number, not just one.
		db.delete("table_pteam", "pteamNo=?", new String[]{pteamNo});
	}

	@Override
	public boolean hasPteam(String pteamNo) {
		createPteamTable();
		Cursor cursor = db.rawQuery("select pteamNo from table_pteam where pteamNo=?", new String[]{pteamNo});
		// moveToFirst is true when at least one row matches, so the query serves purely as an
		// existence check.
		boolean has = cursor.moveToFirst();
		cursor.close();
		return has;
	}
}
