/*
 * Plain data holder for one team member's display details, with a getter and setter for each field
 * and no validation, defaults or derived values; every field starts as null except rank, which
 * starts at 0.
 */
package com.daltavex.sns.department;

public class TeamMemberInfoUI {
	private int rank;// 等级
	/**
	 * Stored independently of loginId; neither setter reads or changes the other field.
	 */
	private String tLoginId;// 目标人员登录名
	private String loginId; // 登录名
	private String qyescode;//企业代码 
	private String name; // 用户名
	private String pyszm; // 用户名拼音
	private String position; // 用户职位
	
	/**
	 * Both version values are held as strings and are passed through unchanged by their accessors.
	 */
	private String avatar_ver; // 头像版本
	private String name_ver; // 用户名版本
	
	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
	public String gettLoginId() {
		return tLoginId;
	}

	public void settLoginId(String tLoginId) {
		this.tLoginId = tLoginId;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getQyescode() {
		return qyescode;
	}

	public void setQyescode(String qyescode) {
		this.qyescode = qyescode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPyszm() {
		return pyszm;
	}

	public void setPyszm(String pyszm) {
		this.pyszm = pyszm;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getAvatar_ver() {
		return avatar_ver;
	}

	public void setAvatar_ver(String avatar_ver) {
		this.avatar_ver = avatar_ver;
	}

	public String getName_ver() {
		return name_ver;
	}

	public void setName_ver(String name_ver) {
		this.name_ver = name_ver;
	}
	
}
