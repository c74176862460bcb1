package com.daltavex.sns.org;

import java.io.Serializable;

/**
 * 可选人员（选择人员/下拉选项）：id、姓名、拼音首字母（pyszm）。
 */
public class MemberInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String pyszm;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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
}
