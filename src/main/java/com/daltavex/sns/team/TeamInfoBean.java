/*
 * Plain data holder for one team row: id, name, organization code and member count, each with a
 * getter and setter and no checks on the values.
 */
package com.daltavex.sns.team;

/**
 * 团队信息（表 team：teamid, teamname, number, tqyescode）
 */
public class TeamInfoBean {
	private String teamid;// 团队id
	private String teamname;// 团队名称
	private String tqyescode;// 机构code值
	/**
	 * Stays 0 until setNumber is called.
	 */
	private int number;// 团队成员数量

	public String getTeamid() {
		return teamid;
	}

	public void setTeamid(String teamid) {
		this.teamid = teamid;
	}

	public String getTeamname() {
		return teamname;
	}

	public void setTeamname(String teamname) {
		this.teamname = teamname;
	}

	public String getTqyescode() {
		return tqyescode;
	}

	public void setTqyescode(String tqyescode) {
		this.tqyescode = tqyescode;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
