/*
 * Keeps values in the separate "sp_common" preferences file by forwarding to the SPUtils overloads
 * that take a file name, so its keys never collide with those in "sp_data".
 */
package com.daltavex.sns.util;

import android.content.Context;

/**
 * 公共键值保存（偏好文件 sp_common），读写规则同 SPUtils。
 */
public class SPUtilsForCommon {
	/** 保存数据的文件名 */
	private static final String FILE_NAME = "sp_common";

	public static void put(Context context, String key, Object object) {
		SPUtils.put(context, FILE_NAME, key, object);
	}

	public static Object get(Context context, String key, Object defaultObject) {
		return SPUtils.get(context, FILE_NAME, key, defaultObject);
	}
}
