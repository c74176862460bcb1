/*
 * Sorts SortModel entries by their sort letters, puts "#" after every other value and treats equal
 * letters as equal.
 */
package com.daltavex.sns.util;

import com.daltavex.sns.entity.SortModel;

import java.util.Comparator;

/**
 * 按拼音首字母（SortModel.sortLetters）排序，"#" 组排在最后。
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			return 0;
		}
		// In plain string order "#" comes before letters, so it is handled here, before compareTo.
		if (o1.getSortLetters().equals("#")) {
			return 1;
		}
		if (o2.getSortLetters().equals("#")) {
			return -1;
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
