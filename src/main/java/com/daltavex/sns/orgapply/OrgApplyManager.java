/*
 * Implements IOrgApplyManager as a singleton with a synchronized getInstance. It fetches the
 * application interface from DatabaseManager once, in its constructor, and forwards each call to
 * it with the same arguments.
 */
package com.daltavex.sns.orgapply;

import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.db.IDatabaseManager;
import com.daltavex.sns.organization.OrgInfoBean;

import java.util.List;

public class OrgApplyManager implements IOrgApplyManager {

	private static OrgApplyManager mInstance = null;
	private IDatabaseManager.IDBMOrgApply dbmOrgApply = null;
	
	public static synchronized IOrgApplyManager getInstance() {
		if(mInstance == null) {
			mInstance = new OrgApplyManager();
		}
		return mInstance;
	}
	
	/**
	 * Private, so getInstance is the only way in, and the interface lookup happens only when the
	 * single instance is created.
	 */
	private OrgApplyManager() {
		dbmOrgApply = DatabaseManager
				.queryInterface(IDatabaseManager.IDBMOrgApply.class,
						IDatabaseManager.IDBMOrgApply.ID);
	}
	
	@Override
	public List<OrgInfoBean> getAllOrgApplyInfo() {
		return dbmOrgApply.queryAll();
	}

	@Override
	public OrgInfoBean getOrgApplyInfo(String qyescode) {
		return dbmOrgApply.query(qyescode);
	}
	
	@Override
	public boolean saveOrgApplyInfo(OrgInfoBean orgInfo) {
		dbmOrgApply.save(orgInfo);
		return false;
	}

	@Override
	public void deleteOrgApplyInfo(String qyescode) {
		dbmOrgApply.delete(qyescode);
	}

}
