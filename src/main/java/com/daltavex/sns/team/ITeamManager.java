/*
 * Declares saving, listing and deleting team records by team id and enterprise code; the get and
 * update methods return nothing.
 */
package com.daltavex.sns.team;

import java.util.List;

/**
 * 部门信息管理接口
 * 
 *
 */
public interface ITeamManager {

    void saveTeamInfo(TeamInfoBean tib);
    
    void getTeamInfo(String tloginid, String tqyescode);
    
    List<TeamInfoBean> getAllTeamInfo(String loginid);
    
    void deleteTeamInfo(String teamId, String qyescode);
    
    void updateTeamInfo(String tloginid, String tqyescode);
    
    void deleteAllTeamInfo(String tQyescode);
    
    void deleteAllTeamInfo();
}
