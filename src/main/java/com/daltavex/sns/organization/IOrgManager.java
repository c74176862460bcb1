/*
 * Declares the organization data operations that OrgManager forwards to the database layer. They
 * cover lookups by qyescode, company id or org type, single and batched saves, updates, deletes
 * and manager checks by login id. Pteam records are kept as OrgInfoBean as well.
 */
package com.daltavex.sns.organization;

import java.util.List;
import java.util.Map;

public interface IOrgManager {
	public OrgInfoBean getOrgInfo(String qyescode);
	public boolean deleteAll();
	public boolean deleteSubscription();
	public long save(OrgInfoBean orgInfoBean);
	public void batchedSave(List<OrgInfoBean> orgInfoBeans);
	public OrgInfoBean getOrgInfoByCompanyId(String brmcomid);
	public List<OrgInfoBean> getAllOrgInfo();
	public void deleteOrgInfoByQyescode(String qyescode);
	public boolean updateOrgInfo(String qyescode,OrgInfoBean orgInfoBean);
	public boolean isSuperManager(String loginId);
	public boolean isManager(String loginId);
	/**
	 * Overloads updateOrgInfo with a field map instead of a whole bean; both forms take the key
	 * string first.
	 */
	public boolean updateOrgInfo(String loginId,Map<String, String> map);
	public List<OrgInfoBean> getEnterprisesByOrgType(String orgType);
	public void deleteAllPteam();
	public void batchedSavePteam(List<OrgInfoBean> pteams);
	public void deletePteamByNo(String pteamNo);
	public boolean hasPteam(String pteamNo);
}
