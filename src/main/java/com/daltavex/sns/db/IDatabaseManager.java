/*
 * Declares the storage contracts for six kinds of local records: organizations, departments,
 * organization members, organization applications, teams and team members. Each kind has its own
 * nested interface inside IDatabaseManager. Every nested interface carries an ID constant taken
 * from IDType, which gives each kind of store its own tag. Many department and team methods pair a
 * record id with an orgId, so those records are scoped to one organization.
 */
package com.daltavex.sns.db;

import com.daltavex.sns.department.DepartmentInfoBean;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.team.TeamInfoBean;
import com.daltavex.sns.teammember.TeamMemberInfo;

import java.util.List;
import java.util.Map;

/** 
 * 业务数据库操作管理类
 */
public interface IDatabaseManager {
	
	/**
	 * ID定义
	 */
    enum IDType{
    	/**
    	 * There is exactly one constant per nested interface below, and each interface's ID field
    	 * points at its own value, so the six values map one-to-one onto the six store contracts.
    	 */
    	ID_ORGANIZATION_DBM,
    	ID_DEPARTMENT_DBM,
    	ID_ORGMEMBER_DBM,
    	ID_ORGAPPLY_DBM,
    	ID_TEAM_DBM,
    	ID_TEAMMEMBER_DBM
    }
    
    
    /**
     * 企业数据库操作 
     */
    interface IDBMOrganization{
    	/**
    	 * Fields of an interface are implicitly public, static and final, so ID is a constant
    	 * readable as IDBMOrganization.ID without any instance.
    	 */
    	IDType ID = IDType.ID_ORGANIZATION_DBM;
    	boolean update(String id,OrgInfoBean info);
    	long save(OrgInfoBean info);
    	void batchedSave(List<OrgInfoBean> dataList);
    	void delete(String id);
    	void deleteAll();
    	void deleteSubscription();  // 删除已订阅
    	
    	OrgInfoBean query(String id);
    	List<OrgInfoBean> getAllOrgInfo();
    	OrgInfoBean getOrgInfoByCompanyId(String companyId);
    	boolean isSupperManger(String orgId);
    	boolean isManager(String orgId);
    	/**
    	 * Changes fields from a map of names to values, unlike update above, which takes a whole
    	 * bean.
    	 */
    	boolean updateOrgInfo(String id, Map<String, String> map);
    	List<OrgInfoBean> getEnterprisesByOrgType(String type);
    	/**
    	 * 本地保存的公众号(pteam)
    	 */
    	void deleteAllPteam();
    	/**
    	 * Public-account (pteam) entries are stored as OrgInfoBean too, and deletePteamByNo and
    	 * hasPteam address them by their number rather than by id.
    	 */
    	void batchedSavePteam(List<OrgInfoBean> pteams);
    	void deletePteamByNo(String pteamNo);
    	boolean hasPteam(String pteamNo);
    }
    
    /**
     * 部门数据库操作
     */
    interface IDBMDepartment{
    	IDType ID = IDType.ID_DEPARTMENT_DBM;
    	
    	void save(DepartmentInfoBean info);
    	void deleteDepartmentInfo(String id, String orgId);
    	void deleteAllDepartment(String orgId);
    	void deleteNoParemntDepartment(String orgId);
    	void deleteDepartmentInfoByParentId(String parentId, String orgId);
    	DepartmentInfoBean queryDeparmentInfo(String depId, String orgId);
    	List<DepartmentInfoBean> queryDepartmentInfos(String parentId,String orgId);
    	/**
    	 * This overload takes only orgId, while the two-argument form above also filters by
    	 * parentId.
    	 */
    	List<DepartmentInfoBean> queryDepartmentInfos(String orgId);
    	void updateDepartmentInfo(String depId, String orgId, DepartmentInfoBean info);
    	int queryDepartmentMemCount(String id,String orgId); // 根据部门id查询该部门下的人员数量
    	List<DepartmentInfoBean> queryDepartmentHasNoParentDep(String ownerId);
    	/**
	     * 查询父部门
	     * @param depId 子部门ID
	     * @param orgId 
	     */
	    String getParentDepId(String depId, String orgId);
	    
	    /**
	     * 获取企业的所有部门
	     * @param qyescode
	     * @return
	     */
	    List<DepartmentInfoBean> getDepartmentListByQyescode(String qyescode);
    }
    
    /**
     * 企业成员操作
     */
    interface IDBMOrgMember{
    	IDType ID = IDType.ID_ORGMEMBER_DBM;
    	
    	List<OrgMemberInfoBean> queryOrgMemberInfos(String departmentId,String ownerId);
    	void updateOrgMemberInfo(String ownerId);
    	void updateOrgMemberDep(String orgId, String deps, String memberId);
    	OrgMemberInfoBean queryOrgMemberInfo(String id);
    	List<OrgMemberInfoBean> queryOrgMemberInfoList();
    	void deleteAll(String ownerId);
    	void deleteOrgMemberInfo(String ownerId);
    	/**
    	 * This overload of deleteOrgMemberInfo also takes a departmentId next to the ownerId.
    	 */
    	void deleteOrgMemberInfo(String ownerId, String departmentId);
    	void deleteOrgMemberByDepartmentId(String departmentId, String ownerId);
    	void deleteOrgMemberNoDepartment(String companyId);
    	boolean save(OrgMemberInfoBean info);
    	List<OrgMemberInfoBean> getOrgMemberHasNoDep(String ownerId);
    	OrgMemberInfoBean getOrgMemberInfoByLoginId(String primaryId,String loginId);
    }
    /**
     * 企业申请状态数据库 
     */
    interface IDBMOrgApply{
    	/**
    	 * Uses the same OrgInfoBean type as IDBMOrganization but is a separate store with its own
    	 * ID, and its save returns a boolean instead of a long.
    	 */
    	IDType ID = IDType.ID_ORGAPPLY_DBM;
    	boolean save(OrgInfoBean info);
    	void delete(String id);
    	OrgInfoBean query(String id);
    	List<OrgInfoBean> queryAll();
    }
    
    interface IDBMTeam{
    	IDType ID = IDType.ID_TEAM_DBM;
    	void saveTeam(TeamInfoBean info);
    	void deleteTeamInfo(String teamId, String orgId);
    	void deleteAllTeamInfo();
    	void deleteAllTeamInfo(String orgId);
    	List<TeamInfoBean> queryTeamInfos(String orgId);
    	void queryTeamInfo(String teamId, String orgId);
    	void updateTeamInfo(String teamId, String orgId);
    }
    
    interface IDBMTeamMember{
    	/**
    	 * Team-member records are addressed by orgId and teamId together, as in
    	 * deleteAllTeamMember and queryTeamMembers.
    	 */
    	IDType ID = IDType.ID_TEAMMEMBER_DBM;
    	void saveTeamMember(TeamMemberInfo tmi);
    	OrgMemberInfoBean queryTeamMembers(TeamMemberInfo tmi);
    	List<TeamMemberInfo> queryTeamMembers(String teamId,String orgId);
    	void deleteTeamMember(TeamMemberInfo tmi);
    	void deleteAllTeamMember(String orgId, String teamId);
    }
}
