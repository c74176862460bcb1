/*
 * Reads and writes single values in private SharedPreferences files, storing an int or a String
 * depending on the runtime type of the value or of the default. The package-private overloads take
 * a file name so that SPUtilsForCommon can reuse the same logic.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 键值保存（偏好文件 sp_data）：按默认值/保存值的类型读写 String 或 int。
 */
public class SPUtils {
	/** 保存数据的文件名 */
	private static final String FILE_NAME = "sp_data";

	/**
	 * 保存数据：Integer 存为 int，其余按字符串保存。
	 */
	public static void put(Context context, String key, Object object) {
		put(context, FILE_NAME, key, object);
	}

	/** 保存到指定的偏好文件（SPUtilsForCommon 用） */
	static void put(Context context, String fileName, String key, Object object) {
		SharedPreferences.Editor editor = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE).edit();
		if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else {
			// Every non-Integer value is saved as its String.valueOf text: null is stored as
			// "null", and a Long or Boolean comes back as a String.
			editor.putString(key, String.valueOf(object));
		}
		editor.commit();
	}

	/**
	 * 读取数据：默认值是 Integer 时按 int 读，否则按字符串读。
	 */
	public static Object get(Context context, String key, Object defaultObject) {
		return get(context, FILE_NAME, key, defaultObject);
	}

	/** 从指定的偏好文件读取（SPUtilsForCommon 用） */
	static Object get(Context context, String fileName, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		}
		// A default that is neither Integer nor String throws ClassCastException on this cast.
		// Reading an int key with a String default, or the reverse, also throws ClassCastException
		// from SharedPreferences.
		return sp.getString(key, (String) defaultObject);
	}

	/**
	 * 返回所有的键值对
	 */
	public static Map<String, ?> getAll(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getAll();
	}
}
