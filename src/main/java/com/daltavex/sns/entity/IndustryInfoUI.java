package com.daltavex.sns.entity;

/**
 * 行业（t_mainindustry 一行：code, name, level）及其在列表中的选中状态。
 */
public class IndustryInfoUI {
	private String code;
	private String name;
	private String level;
	private boolean selected;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
