/*
 * Holds one team membership: the member's account id, the team id and the enterprise code. Each is
 * a plain string with a getter and setter and no checks, so any field stays null until it is set.
 */
package com.daltavex.sns.teammember;

/**
 * 群成员信息
 * 
 *
 */
public class TeamMemberInfo {

    // 用户账号
    private String  tloginid;

    // 群ID
    private String  teamid;

    // 企业代码
    private String  tqyescode;

    public String getTloginid() {
        return tloginid;
    }

    public void setTloginid(String tloginid) {
        this.tloginid = tloginid;
    }

    public String getTeamid() {
        return teamid;
    }

    public void setTeamid(String teamid) {
        this.teamid = teamid;
    }

    public String getTqyescode() {
        return tqyescode;
    }

    public void setTqyescode(String tqyescode) {
        this.tqyescode = tqyescode;
    }

}
