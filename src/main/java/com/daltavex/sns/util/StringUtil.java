/*
 * Null-tolerant string checks: emptiness, which also counts the text "null" as empty, and
 * equality.
 */
package com.daltavex.sns.util;

/**
 * 字符串判断工具
 */
public class StringUtil {

	/**
	 * null、空串以及文本 "null"（数据库或JSON里取出的空值）都算空。
	 */
	public static boolean isNull(String s) {
		return s == null || s.length() == 0 || "null".equals(s);
	}

	/**
	 * 两个字符串是否相等，两个都为 null 时也相等。
	 */
	public static boolean equal(String a, String b) {
		if (a == null) {
			return b == null;
		}
		return a.equals(b);
	}
}
