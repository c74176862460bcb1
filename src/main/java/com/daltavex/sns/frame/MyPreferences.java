package com.daltavex.sns.frame;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 首次使用引导的记录（偏好文件 guide）：每个界面以类名为 key，看过引导后记为 true。
 */
public class MyPreferences {
	private static final String FILE_NAME = "guide";

	/**
	 * 该界面是否已经看过引导
	 */
	public static boolean activityIsGuided(Context context, String className) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(className, false);
	}

	/**
	 * 记录该界面已经看过引导
	 */
	public static void setIsGuided(Context context, String className) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().putBoolean(className, true).commit();
	}
}
