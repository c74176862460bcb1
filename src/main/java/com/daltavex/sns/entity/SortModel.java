package com.daltavex.sns.entity;

/**
 * 按拼音排序的列表项（国家/地区区号）：名称、首字母分组（A-Z 或 #）、附加信息（区号）。
 */
public class SortModel {
	private String name;
	private String sortLetters;// 拼音首字母
	private String info;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
