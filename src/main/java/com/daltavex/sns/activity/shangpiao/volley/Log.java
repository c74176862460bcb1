/*
 * Passes error logs from the request code through to android.util.Log.
 */
package com.daltavex.sns.activity.shangpiao.volley;

/**
 * 请求日志
 */
public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
