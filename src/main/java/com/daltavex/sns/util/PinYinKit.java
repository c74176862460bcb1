/*
 * Converts the Chinese characters in a string to pinyin with pinyin4j, one char at a time, and
 * copies every other char unchanged.
 */
package com.daltavex.sns.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（pinyin4j）
 */
public class PinYinKit {

	/**
	 * 把字符串中的汉字换成小写、不带声调的拼音（ü 写作 v，多音字取第一个读音），其他字符原样保留。
	 * 例如 "中国A" 得到 "zhongguoA"。
	 */
	public static String getPingYin(String src) throws BadHanyuPinyinOutputFormatCombination {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		StringBuilder sb = new StringBuilder();
		// A null src throws NullPointerException here; an empty string gives "".
		for (char c : src.toCharArray()) {
			String[] pinyins = null;
			// 只有汉字才有拼音，其他字符得到 null
			if (Character.toString(c).matches("[\\u4E00-\\u9FA5]")) {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			}
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
