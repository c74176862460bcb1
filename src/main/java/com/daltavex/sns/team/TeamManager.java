/*
 * Implements the team operations as a lazily created shared instance. The constructor looks up a
 * team database interface once, and save, list and delete calls pass straight to it with their
 * arguments unchanged. getTeamInfo and updateTeamInfo have empty bodies and do nothing.
 */
package com.daltavex.sns.team;

import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.db.IDatabaseManager;

import java.util.List;

/**
 * 部门信息管理实现类
 * 
 *
 */
public class TeamManager implements ITeamManager {

    private static TeamManager mInstance = null;

    /**
     * 部门信息操作接口
     */
    private IDatabaseManager.IDBMTeam dbmTeam = null;

    public TeamManager() {
        // Looked up by interface class and ID; the forwarding methods below all use this field.
        dbmTeam = DatabaseManager.queryInterface(IDatabaseManager.IDBMTeam.class, IDatabaseManager.IDBMTeam.ID);
    }

    /**
     * Synchronized so concurrent first calls create only one instance, though the public
     * constructor can still make others.
     */
    public static synchronized ITeamManager getInstance() {
        if (mInstance == null) {
            mInstance = new TeamManager();

        }
        return mInstance;
    }

    @Override
    public void saveTeamInfo(TeamInfoBean tib) {
        dbmTeam.saveTeam(tib);
    }

    @Override
    public void getTeamInfo(String tloginid, String tqyescode) {
    }

    @Override
    public List<TeamInfoBean> getAllTeamInfo(String qyescode) {

       // Returns the database layer's list for this enterprise code as is.
       return  dbmTeam.queryTeamInfos(qyescode);
    }

    @Override
    public void deleteTeamInfo(String teamId, String qyescode) {
        dbmTeam.deleteTeamInfo(teamId, qyescode);
    }

    @Override
    public void updateTeamInfo(String tloginid, String tqyescode) {
    }
    
    @Override
    public void deleteAllTeamInfo(String tQyescode) {
        dbmTeam.deleteAllTeamInfo(tQyescode);
    }
    
    @Override
    public void deleteAllTeamInfo() {
        dbmTeam.deleteAllTeamInfo();
    }

   

}
