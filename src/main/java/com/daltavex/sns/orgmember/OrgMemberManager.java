/*
 * Implements IOrgMemberManager over the member interface from DatabaseManager, fetched in the
 * constructor and kept per instance. getInstance is synchronized and hands out one shared
 * instance. The constructor is public, though, so any other instance looks up its own interface.
 * Most methods forward their arguments unchanged, some to a differently named database method.
 */
package com.daltavex.sns.orgmember;

import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.db.IDatabaseManager;

import java.util.List;

public class OrgMemberManager implements IOrgMemberManager {
	private static OrgMemberManager mInstance = null;
	private IDatabaseManager.IDBMOrgMember dbmOrgMember = null;
	
	public static synchronized IOrgMemberManager getInstance() {
		if(mInstance == null) {
			mInstance = new OrgMemberManager();
		}
		return mInstance;
	}
	public OrgMemberManager() {
		dbmOrgMember = DatabaseManager
				.queryInterface(IDatabaseManager.IDBMOrgMember.class,
						IDatabaseManager.IDBMOrgMember.ID);
	}

	@Override
	public void saveOrgMemberInfo(OrgMemberInfoBean bean){
		dbmOrgMember.save(bean);
	}
	
	@Override
	public OrgMemberInfoBean getOrgMemberInfoByLoginId(String tloginid,String tqyescode){
		return dbmOrgMember.getOrgMemberInfoByLoginId(tloginid,tqyescode);
	}

	@Override
	public List<OrgMemberInfoBean> getOrgMemberInfoListByDepId(String DepId,String code) {
		return dbmOrgMember.queryOrgMemberInfos(DepId,code);
	}

	/**
	 * Takes the code before the login id, the reverse of getOrgMemberInfoByLoginId, and passes
	 * them on in that same order.
	 */
	@Override
	public void deleteOrgMemberInfo(String tqyescode, String tloginid) {
		dbmOrgMember.deleteOrgMemberInfo(tqyescode,tloginid);
		
	}

	@Override
	public int getDepartmentMemCount(long DepId) {
		return 0;
	}

	@Override
	public void updateOrgMemberInfo(String tlogindid,String tqyescode, OrgMemberInfoBean bean) {
		
	}

	@Override
	public void updateOrgMemberStatus(String currLoginId,
			String tloginid, int statusChecked) {
		
	}

	@Override
	public void deleteOrgMemberNoDepartment(String tqyescode) {
		dbmOrgMember.deleteOrgMemberNoDepartment(tqyescode);
	}

	@Override
	public List<OrgMemberInfoBean> getOrgMemberHasNoDep(String tqyescode) {
		return dbmOrgMember.getOrgMemberHasNoDep(tqyescode);
	}
	
	@Override
	public void updateOrgMemberDep(String tqyescode, String tloginid, String departmentId) {
		dbmOrgMember.updateOrgMemberDep(tqyescode,tloginid,departmentId);
	}

	@Override
	public void deleteAll(String code) {
		dbmOrgMember.deleteAll(code);
		
	}

	/**
	 * Here the department id comes before the code, unlike deleteOrgMemberNoDepartment, which
	 * takes only the code.
	 */
	@Override
	public void deleteOrgMemberByDepartmentId(String departmentid,
			String tqyescode ) {
		dbmOrgMember.deleteOrgMemberByDepartmentId(departmentid,tqyescode);
		
	}
}
