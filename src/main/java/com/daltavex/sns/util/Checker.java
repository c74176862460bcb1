/*
 * Static input checks against fixed patterns; each returns false for null instead of throwing.
 */
package com.daltavex.sns.util;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class Checker {

	// 网址：协议可省略，如 www.example.com、http://a.b.cn:8080/path?x=1
	private static final Pattern URL = Pattern.compile(
			"^((https?|ftp)://)?([A-Za-z0-9-]+\\.)+[A-Za-z0-9-]+(:\\d{1,5})?(/\\S*)?$", Pattern.CASE_INSENSITIVE);
	// 手机号：1开头的11位数字
	private static final Pattern TEL = Pattern.compile("^1\\d{10}$");
	// 全部是汉字
	private static final Pattern CHINESE = Pattern.compile("^[\u4e00-\u9fa5]+$");
	// 全部是英文字母或空格
	private static final Pattern ENGLISH_OR_SPACE = Pattern.compile("^[A-Za-z ]+$");

	public static boolean isURL(String str) {
		// Only the URL check trims the input, so surrounding spaces pass here but fail the other
		// checks.
		return str != null && URL.matcher(str.trim()).matches();
	}

	public static boolean checkTelNum(String str) {
		// An 11-digit string starting with 1 passes; a country prefix, spaces or dashes make it
		// fail.
		return str != null && TEL.matcher(str).matches();
	}

	public static boolean isChinese(String str) {
		// The range is the basic CJK ideograph block, so Chinese punctuation fails, and the empty
		// string fails because at least one character is required.
		return str != null && CHINESE.matcher(str).matches();
	}

	public static boolean strIsEnglishOrSpace(String str) {
		return str != null && ENGLISH_OR_SPACE.matcher(str).matches();
	}
}
