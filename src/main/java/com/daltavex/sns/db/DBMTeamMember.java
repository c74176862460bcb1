/*
 * Records which login ids belong to which team within an organization, as rows of (tqyescode,
 * teamid, tloginid) in table_teammember. Rows are added one at a time, read back per team and
 * organization, and removed singly or per team, through the SQLiteDatabase passed in.
 */
package com.daltavex.sns.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.teammember.TeamMemberInfo;

import java.util.ArrayList;
import java.util.List;

/**
 *团队和成员关系表增删改查类
 */
public class DBMTeamMember implements IDatabaseManager.IDBMTeamMember {

	private SQLiteDatabase db;
	
	public DBMTeamMember(SQLiteDatabase db){
		this.db = db;
	}
	
	@Override
	public void saveTeamMember(TeamMemberInfo memInfo) {
		// A null member is ignored without any error.
		if(memInfo == null){
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("tqyescode", memInfo.getTqyescode());
		cv.put("teamid", memInfo.getTeamid());
		cv.put("tloginid", memInfo.getTloginid());
		
		db.insert("table_teammember", null, cv);
	}

	@Override
	public OrgMemberInfoBean queryTeamMembers(TeamMemberInfo memInfo) {
		return null;
	}

	@Override
	public List<TeamMemberInfo> queryTeamMembers(String teamid,
			String tqyescode) {
		List<TeamMemberInfo> memLst = new ArrayList<TeamMemberInfo>();
		// Bind arguments follow the order of the placeholders, tqyescode first and then teamid,
		// which is the reverse of the parameter order.
		Cursor cursor = db.rawQuery("select * from table_teammember where tqyescode=? and teamid=?",
							new String[]{tqyescode,teamid});
		TeamMemberInfo mem = null;
		while(cursor.moveToNext()){
			mem = new TeamMemberInfo();
			mem.setTeamid(cursor.getString(cursor.getColumnIndex("teamid")));
			mem.setTloginid(cursor.getString(cursor.getColumnIndex("tloginid")));
			mem.setTqyescode(cursor.getString(cursor.getColumnIndex("tqyescode")));
			memLst.add(mem);
		}
		cursor.close();
		return memLst;
	}

	@Override
	public void deleteTeamMember(TeamMemberInfo memInfo) {
		// All three fields must match, so only that one membership is removed.
		db.execSQL("delete from table_teammember where teamid=? and tloginid=? and tqyescode=?", 
				new String[]{memInfo.getTeamid(),memInfo.getTloginid(),memInfo.getTqyescode()});
	}

	@Override
	public void deleteAllTeamMember(String tQyescode, String teamId) {
		// teamId is bound first to match the placeholder order, which is the reverse of the
		// parameter list.
		db.execSQL("delete from table_teammember where teamid=? and tqyescode=?", 
				new String[]{teamId,tQyescode});
	}

}
