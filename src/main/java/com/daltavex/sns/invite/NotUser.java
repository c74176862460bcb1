package com.daltavex.sns.invite;

import java.io.Serializable;

/**
 * 按手机号查到的未注册的联系人（notUserList 一项），只有手机号和通讯录中的名字。
 */
public class NotUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String phone;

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
}
