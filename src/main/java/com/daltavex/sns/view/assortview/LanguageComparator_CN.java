/*
 * Compares strings by a romanized form built one character at a time with pinyin4j. A character
 * with readings is replaced by its first reading and any other character is kept. The two results
 * are then compared ignoring case.
 */
package com.daltavex.sns.view.assortview;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.Comparator;

/**
 * 按拼音排序：汉字换成拼音(多音字取第一个读音)，其他字符不变，再忽略大小写比较。
 */
public class LanguageComparator_CN implements Comparator<String> {

	@Override
	public int compare(String ostr1, String ostr2) {
		return toPinyin(ostr1).compareToIgnoreCase(toPinyin(ostr2));
	}

	private String toPinyin(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
