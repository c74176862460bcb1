/*
 * Declares saving, deleting and listing team members, where a member list is chosen by team id
 * together with enterprise code.
 */
package com.daltavex.sns.teammember;

import java.util.List;

/**
 * 群成员信息管理接口
 * 
 *
 */
public interface ITeamMemberManager {

    void saveTeamMember(TeamMemberInfo tmi);

    void deleteTeamMember(TeamMemberInfo tmi);

    List<TeamMemberInfo> getAllTeamMembers(String teamid, String tqyescode);
    
    void deleteAllTeamMember(String tQyescode, String teamId);

}
