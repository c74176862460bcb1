/*
 * Forwards to PinYinKit.getPingYin; if the format combination is rejected, it prints the stack
 * trace and returns the input.
 */
package com.daltavex.sns.util;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音，不抛受检异常（调用处没有 try/catch）
 */
public class PingYinUtil {

	/**
	 * 同 PinYinKit.getPingYin：汉字换成小写不带声调的拼音，其他字符原样保留。
	 * 输出格式组合出错时原样返回输入。
	 */
	public static String getPingYin(String src) {
		try {
			return PinYinKit.getPingYin(src);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
			return src;
		}
	}
}
