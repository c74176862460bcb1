/*
 * Keeps team rows in table_team, each tied to an organization through its tqyescode column, using
 * the SQLiteDatabase given to the constructor. Writes insert or delete rows directly, and
 * queryTeamInfos reads back every team for one code.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.team.TeamInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 团队信息增删改查类
 */
public class DBMTeam implements IDatabaseManager.IDBMTeam {

	private SQLiteDatabase db;
	
	public DBMTeam(SQLiteDatabase db){
		this.db = db;
	}
	
	@Override
	public void saveTeam(TeamInfoBean teamInfo) {
		// A null bean is ignored without any error or return value.
		if(teamInfo == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("teamid", teamInfo.getTeamid());
		cv.put("teamname", teamInfo.getTeamname());
		cv.put("number", teamInfo.getNumber());//团队成员数量
		cv.put("tqyescode", teamInfo.getTqyescode());//机构code值
		
		db.insert("table_team", null, cv);
	}

	@Override
	public void queryTeamInfo(String teamid, String tqyescode) {
	}

	@Override
	public List<TeamInfoBean> queryTeamInfos(String tqyescode) {
		List<TeamInfoBean> teamLst = new ArrayList<TeamInfoBean>();
		
		Cursor cursor = db.rawQuery("select * from table_team where tqyescode=?", new String[]{tqyescode});
		TeamInfoBean team = null;
		// Each row becomes a new TeamInfoBean; with no match the list is empty, never null.
		while(cursor.moveToNext()){
			team = new TeamInfoBean();
			team.setTeamid(cursor.getString(cursor.getColumnIndex("teamid")));
			team.setTeamname(cursor.getString(cursor.getColumnIndex("teamname")));
			team.setTqyescode(cursor.getString(cursor.getColumnIndex("tqyescode")));
			team.setNumber(cursor.getInt(cursor.getColumnIndex("number")));
			teamLst.add(team);
		}
		
		cursor.close();
		return teamLst;
	}

	@Override
	public void deleteTeamInfo(String teamid, String tqyescode) {
		// Both the team id and the organization code must match, so a team id reused under another
		// organization is left alone.
		db.execSQL("delete from table_team where teamid =? and tqyescode=?", new String[]{teamid, tqyescode});
	}

	@Override
	public void updateTeamInfo(String teamid, String tqyescode) {
	}

	@Override
	public void deleteAllTeamInfo(String tqyescode) {
		// This overload clears the teams of one organization only; the no-argument overload below
		// empties the whole table.
		db.execSQL("delete from table_team where tqyescode=?", new String[]{tqyescode});
	}
	
	@Override
	public void deleteAllTeamInfo() {
		db.delete("table_team", null, null);
	}

}
