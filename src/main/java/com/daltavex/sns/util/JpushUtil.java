/*
 * Checks that a push alias or tag is non-null, non-empty and made only of allowed characters.
 */
package com.daltavex.sns.util;

import java.util.regex.Pattern;

/**
 * 推送别名/标签校验
 */
public class JpushUtil {

	// 别名和标签只允许字母、数字、下划线、汉字以及 @!#$&*+=.| 这些符号
	private static final Pattern TAG_ALIAS = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_@!#$&*+=.|]+$");

	public static boolean isValidTagAndAlias(String s) {
		return s != null && TAG_ALIAS.matcher(s).matches();
	}
}
