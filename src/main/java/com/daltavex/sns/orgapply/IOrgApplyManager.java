/*
 * Declares list, lookup by qyescode, save and delete operations for organization applications held
 * as OrgInfoBean records.
 */
package com.daltavex.sns.orgapply;

import com.daltavex.sns.organization.OrgInfoBean;

import java.util.List;

public interface IOrgApplyManager {

	public List<OrgInfoBean> getAllOrgApplyInfo();
	
	public OrgInfoBean getOrgApplyInfo(String qyescode);
	
	public boolean saveOrgApplyInfo(OrgInfoBean orgInfo);
	
	public void deleteOrgApplyInfo(String qyescode);
}
