/*
 * Resolves per-company server base URLs from a qyescode through AppRouteService, always returning
 * a value that ends in a slash unless the code is null.
 */
package com.daltavex.sns.service;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.db.AppRouteService;

public class DynamicResourceManager {
	private static String applicationFileServerURL;
	private static String applicationServerURL;
	
	private static SimpleCacheService cacheService = new SimpleCacheService(30);
	
	/**
	 * The lookup key is the qyescode up to and including its first digit, e.g. "ab12" gives "ab1".
	 * With no digit, or a digit in first place, position stays 0 and the "app" route is used. A
	 * null code returns "".
	 */
	public static String getApplicationServerURL(String qyescode) {
		if(qyescode != null) {
			// 找到第1个数字的位置
			char[] s = qyescode.toCharArray();
			int position = 0;
			for(int i = 0; i < s.length; i++) {
				if(isNumber(String.valueOf(s[i]))) {
					position = i;
					break;
				}
			}
			AppRouteService base = new AppRouteService(QYESApplication.getInstance());
			if(position > 0) {
				String p = qyescode.substring(0, position + 1);
				return base.getAppRouteByQyescode(p) + "/";
			} else {
				//采用默认
				return base.getAppRouteByQyescode("app") + "/";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * True only for a one-character string holding an ASCII digit 0 to 9.
	 */
	private static boolean isNumber(String s) {
		if(s.equals("0") || s.equals("1") || s.equals("2") || s.equals("3") || s.equals("4")
				|| s.equals("5") || s.equals("6") || s.equals("7") || s.equals("8") || s.equals("9"))
			return true;
		return false;
	}
	
	/**
	 * Stores the value with a trailing slash appended.
	 */
	public static void setApplicationServerURL(String val) {
		applicationServerURL = val + "/";
	}
	
	/**
	 * Same key rule as getApplicationServerURL, but reads the file-server route.
	 */
	public static String getApplicationFileServerURL(String qyescode) {
		if(qyescode != null) {
			// 找到第1个数字的位置
			char[] s = qyescode.toCharArray();
			int position = 0;
			for(int i = 0; i < s.length; i++) {
				if(isNumber(String.valueOf(s[i]))) {
					position = i;
					break;
				}
			}
			AppRouteService base = new AppRouteService(QYESApplication.getInstance());
			if(position > 0) {
				String p = qyescode.substring(0, position + 1);
				return base.getAppFileRouteByQyescode(p) + "/";
			} else {
				//采用默认
				return base.getAppFileRouteByQyescode("app") + "/";
			}
		} else {
			return "";
		}
	}
	
	public static void setApplicationFileServerURL(String val) {
		applicationFileServerURL = val + "/";
	}
	
}
