package com.daltavex.sns.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期显示
 */
public class DateUtil {

	/**
	 * 按 pattern 格式化毫秒时间，例如 showDate("yyyy.MM.dd", t)。
	 */
	public static String showDate(String pattern, long time) {
		// A new formatter is made per call, so no formatter state is shared between threads. It
		// uses the default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
