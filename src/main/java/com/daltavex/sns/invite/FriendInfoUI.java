/*
 * Holds one contact row for the invite screen: login id, pinyin initials, name and group code,
 * whether the user has ticked it, and whether the contact already belongs to the group. isMember
 * is meant to hold IS_NOT_MEMBER or IS_MEMBER.
 */
package com.daltavex.sns.invite;

public class FriendInfoUI {
	//是否被选择
	private boolean isSelected;
	//登陆账号
	private String loginId;
	//汉字拼音首字母
	private String pysym;
	//名字
	private String name;
	//集团id
	private String qyescode;
	//是否已经加入该集团
	private int isMember;
	
	//0：表示还没有加入该集团
	public static final int IS_NOT_MEMBER = 0;
	//1：表示已经加入了该集团
	public static final int IS_MEMBER = 1;
	
	public FriendInfoUI() {		
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * GetAllFriendAsyncTask sets this to false for every entry it loads.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPysym() {
		return pysym;
	}

	public void setPysym(String pysym) {
		this.pysym = pysym;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQyescode() {
		return qyescode;
	}

	public void setQyescode(String qyescode) {
		this.qyescode = qyescode;
	}

	public int getIsMember() {
		return isMember;
	}

	/**
	 * Any int is accepted; the setter does not check it against IS_NOT_MEMBER or IS_MEMBER.
	 */
	public void setIsMember(int isMember) {
		this.isMember = isMember;
	}

}
