package com.daltavex.sns.invite;

import java.io.Serializable;

/**
 * 按手机号查到的已是好友的用户（friendUserList 一项）；作为 ArrayList extra 传递，所以可序列化。
 */
public class FriendUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String loginId;
	private String name;
	private String phone;
	private String qyescode;

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getQyescode() {
		return qyescode;
	}

	public void setQyescode(String qyescode) {
		this.qyescode = qyescode;
	}
}
