package com.daltavex.sns.department;

/**
 * 部门列表项（调整成员部门时选择）：id、名称、完整路径名，以及是否选中。
 */
public class Dep {
	private String id;
	private String name;
	private String namePath;// 部门完整路径
	private boolean selected;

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

	public String getNamePath() {
		return namePath;
	}

	public void setNamePath(String namePath) {
		this.namePath = namePath;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
