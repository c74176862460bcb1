/*
 * Implements the team member operations as a lazily created shared instance. The constructor looks
 * up a member database interface once, and every method passes its arguments straight to that
 * interface. Deleting or saving takes a whole member object, while listing and bulk deletion take
 * a team id and an enterprise code.
 */
package com.daltavex.sns.teammember;

import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.db.IDatabaseManager;

import java.util.List;

/**
 * 群成员信息管理实现类
 * 
 *
 */
public class TeamMemberManager implements ITeamMemberManager {

    private static TeamMemberManager mInstance   = null;

    private IDatabaseManager.IDBMTeamMember dbmTeamMember = null;

    public TeamMemberManager() {
        dbmTeamMember = DatabaseManager.queryInterface(IDatabaseManager.IDBMTeamMember.class, IDatabaseManager.IDBMTeamMember.ID);
    }

    /**
     * Synchronized so concurrent first calls create only one instance, though the public
     * constructor can still make others.
     */
    public static synchronized ITeamMemberManager getInstance() {
        if (mInstance == null) {
            mInstance = new TeamMemberManager();
        }
        return mInstance;
    }

    @Override
    public void saveTeamMember(TeamMemberInfo tmi) {
        dbmTeamMember.saveTeamMember(tmi);
    }

    @Override
    public void deleteTeamMember(TeamMemberInfo tmi) {
        dbmTeamMember.deleteTeamMember(tmi);
    }

    @Override
    public List<TeamMemberInfo> getAllTeamMembers(String teamId, String qyescode) {
        return dbmTeamMember.queryTeamMembers(teamId, qyescode);
    }

    /**
     * Argument order is enterprise code then team id, the reverse of getAllTeamMembers, and is
     * passed on in that order.
     */
    @Override
    public void deleteAllTeamMember(String tQyescode, String teamId) {
        dbmTeamMember.deleteAllTeamMember(tQyescode, teamId);
    }

}
