/*
 * Implements IOrgManager as a lazily created singleton whose methods each hand the call straight
 * to the organization interface obtained from DatabaseManager.queryInterface. That interface lives
 * in a static field that getInstance reassigns on every call. Until getInstance has run at least
 * once the field is null, and every method here would throw NullPointerException. Only deleteAll
 * and deleteSubscription add anything of their own: a fixed true result.
 */
package com.daltavex.sns.organization;

import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.db.IDatabaseManager;

import java.util.List;
import java.util.Map;

public class OrgManager implements IOrgManager {
	
	/**
	 * Static, so every instance and caller uses whatever interface getInstance fetched last.
	 */
	private static IDatabaseManager.IDBMOrganization dbmOrganization = null;
	
	private static OrgManager instance = null;
	
	/**
	 * Returns the same instance after the first call, but still reassigns dbmOrganization each
	 * time.
	 */
	public static IOrgManager getInstance(){
		if(instance == null){
			instance = new OrgManager();
		}
		dbmOrganization = DatabaseManager.queryInterface(IDatabaseManager.IDBMOrganization.class, IDatabaseManager.IDBMOrganization.ID);
		return instance;
	}
	
	@Override
	public boolean deleteAll(){
		// True whenever the delegated delete returns normally; the result carries nothing from the
		// delegated call.
		dbmOrganization.deleteAll();
		return true;
	}
	
	@Override
	public boolean deleteSubscription() {
		dbmOrganization.deleteSubscription();
		return true;
	}
	
	@Override
	public void batchedSave(List<OrgInfoBean> orgInfoBeans){
		dbmOrganization.batchedSave(orgInfoBeans);
	}
	
	@Override
	public List<OrgInfoBean> getAllOrgInfo() {
		return dbmOrganization.getAllOrgInfo();
	}
	
	@Override
	public List<OrgInfoBean> getEnterprisesByOrgType(String enterprise) {
		return dbmOrganization.getEnterprisesByOrgType(enterprise);
	}
	
	@Override
	public OrgInfoBean getOrgInfo(String qyescode) {
		return dbmOrganization.query(qyescode);
	}
	
	@Override
	public long save(OrgInfoBean orgInfoBean) {
		return dbmOrganization.save(orgInfoBean);
	}
	
	@Override
	public OrgInfoBean getOrgInfoByCompanyId(String brmcomid){
		return dbmOrganization.getOrgInfoByCompanyId(brmcomid);
	}
	
	@Override
	public void deleteOrgInfoByQyescode(String qyescode){
		dbmOrganization.delete(qyescode);
	}
	
	@Override
	public boolean updateOrgInfo(String qyescode,OrgInfoBean orgInfoBean){
		return dbmOrganization.update(qyescode,orgInfoBean);
	}

	@Override
	public boolean isSuperManager(String loginId) {
		return dbmOrganization.isSupperManger(loginId);
	}

	@Override
	public boolean isManager(String loginId) {
		return dbmOrganization.isManager(loginId);
	}

	@Override
	public boolean updateOrgInfo(String qyescode, Map<String, String> map) {
		return dbmOrganization.updateOrgInfo(qyescode,map);
	}

	@Override
	public void deleteAllPteam() {
		dbmOrganization.deleteAllPteam();
	}

	@Override
	public void batchedSavePteam(List<OrgInfoBean> pteams) {
		dbmOrganization.batchedSavePteam(pteams);
	}

	@Override
	public void deletePteamByNo(String pteamNo) {
		dbmOrganization.deletePteamByNo(pteamNo);
	}

	@Override
	public boolean hasPteam(String pteamNo) {
		return dbmOrganization.hasPteam(pteamNo);
	}
}
