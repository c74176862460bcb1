/*
 * Declares member operations scoped by a qyescode-style code. They cover save, lookup by login id,
 * listing by department or by lack of one, department moves, and deletes by member, by department
 * or by the whole code. Argument order differs between methods: some take the login id first,
 * others the code.
 */
package com.daltavex.sns.orgmember;

import java.util.List;

public interface IOrgMemberManager {
	public void saveOrgMemberInfo(OrgMemberInfoBean bean);
	public OrgMemberInfoBean getOrgMemberInfoByLoginId(String tloginid,String tqyescode);
	public List<OrgMemberInfoBean> getOrgMemberInfoListByDepId(String DepId,String code);
	public void deleteOrgMemberInfo(String tqyescode, String tloginid);
	public void updateOrgMemberInfo(String tlogindid,String tqyescode, OrgMemberInfoBean bean);
	public void updateOrgMemberStatus(String currLoginId ,String tloginid, int statusChecked);
	public int getDepartmentMemCount(long DepId);
	public void deleteOrgMemberNoDepartment(String tqyescode);
	public void deleteOrgMemberByDepartmentId(String departmentid,
			String tqyescode);
	public void updateOrgMemberDep(String tqyescode, String tloginid, String departmentId);
	public List<OrgMemberInfoBean> getOrgMemberHasNoDep(String tqyescode);
	public void deleteAll(String code);
}
