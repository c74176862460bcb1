package com.daltavex.sns.util;

import com.daltavex.sns.QYESApplication;

/**
 * 国际化文字：按当前语言取字符串资源并填入参数。
 */
public class I18NUtil {

	/**
	 * 取字符串资源 resId，用 args 按格式（%1$s 等）填充。
	 */
	public static String getMessage(int resId, Object... args) {
		// Uses the application's resources, so the text follows the app's current locale. args
		// fill %1$s, %2$s and so on, in order.
		return QYESApplication.getInstance().getResources().getString(resId, args);
	}
}
