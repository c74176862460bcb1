/*
 * Immutable holder for one disease entry's id, name and logo, which can only be set through the
 * constructor.
 */
package com.daltavex.sns.activity;

/**
 * 病种（listDisease 一项）：id、名称、图标。
 */
public class HosInfo {
	private String id;
	private String name;
	private String logo;

	public HosInfo(String id, String name, String logo) {
		this.id = id;
		this.name = name;
		this.logo = logo;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}
}
