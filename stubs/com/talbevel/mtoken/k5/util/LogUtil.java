/*
 * Stand-in for the K5 Bluetooth token library (outside code that can't be had here; the first commit
 * holds only some of its files): its log helper, written from its callers.
 */
package com.talbevel.mtoken.k5.util;

import android.util.Log;

/**
 * 蓝牙 Key 库的日志（android.util.Log）
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
