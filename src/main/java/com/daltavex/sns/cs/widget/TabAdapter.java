/*
 * Holds tab names and their option strings in two lists aligned by index. add and clear change
 * both lists together, so entry i of one matches entry i of the other, and subclasses turn a
 * position into a tab view.
 */
package com.daltavex.sns.cs.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class TabAdapter {

	List<String> tabsList = new ArrayList<String>();

	List<String> optionList = new ArrayList<String>();

	public int getCount() {
		return tabsList.size();
	}

	public void add(String name, String option) {
		tabsList.add(name);
		optionList.add(option);
	}

	public void clear() {
		tabsList.clear();
		optionList.clear();
	}

	public abstract View getView(final int position);

}
