/*
 * Holds one organization member record as a serializable JavaBean, with int constants named for
 * manager levels and check status. Most String setters turn the exact text "null" into a real
 * null. avatar_ver and name_ver, like the int fields, are stored as given.
 */
package com.daltavex.sns.orgmember;

import java.io.Serializable;

public class OrgMemberInfoBean implements Serializable {
	/**
	 * None of these constants is referenced inside the bean. setRank and setStatus accept any int,
	 * and an unset rank or status reads 0, which matches none of them.
	 */
	public static final int SUPERMANAGER = 1;
	public static final int MANAGER = 2;
	public static final int MEMBER = 3;
	
	public static final int STATUS_CHECKED = 1;
	public static final int STATUS_UNCHECKED = 2;
	
	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getTloginid() {
		return tloginid;
	}

	public void setTloginid(String tloginid) {
		// Example: setTloginid("null") stores null, while setTloginid("Null") keeps "Null", since
		// equals is case-sensitive.
		if(tloginid != null && tloginid.equals("null")) {
			tloginid = null;
		}
		this.tloginid = tloginid;
	}

	public String getTqyescode() {
		return tqyescode;
	}

	public void setTqyescode(String tqyescode) {
		if(tqyescode != null && tqyescode.equals("null")) {
			tqyescode = null;
		}
		this.tqyescode = tqyescode;
	}

	/**
	 * The accessor pair is named logidid while the field is logindid, so bean tools that go by
	 * accessors see a property called logidid.
	 */
	public String getLogidid() {
		return logindid;
	}

	public void setLogidid(String logidid) {
		if(logidid != null && logidid.equals("null")) {
			logidid = null;
		}
		this.logindid = logidid;
	}

	public String getQyescode() {
		return qyescode;
	}

	public void setQyescode(String qyescode) {
		if(qyescode != null && qyescode.equals("null")) {
			qyescode = null;
		}
		this.qyescode = qyescode;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		if(departmentId != null && departmentId.equals("null")) {
			departmentId = null;
		}
		this.departmentId = departmentId;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		if(departmentName != null && departmentName.equals("null")) {
			departmentName = null;
		}
		this.departmentName = departmentName;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		if(position != null && position.equals("null")) {
			position = null;
		}
		this.position = position;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		if(memberName != null && memberName.equals("null")) {
			memberName = null;
		}
		this.memberName = memberName;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		if(pinyin != null && pinyin.equals("null")) {
			pinyin = null;
		}
		this.pinyin = pinyin;
	}

	private int rank;
	private String tloginid;
	private String tqyescode;
	/**
	 * The bean keeps tloginid and tqyescode separately from logindid and qyescode; no setter
	 * copies one pair into the other.
	 */
	private String logindid;
	private String qyescode;
	private String departmentId;
	private String departmentName;
	private String position;
	private String memberName;
	private String pinyin;
	private int status;
	private String avatar_ver;
	private String name_ver;
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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
