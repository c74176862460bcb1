/*
 * Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (JPush is not available).
 * There is no push service behind it: it keeps the stopped/resumed state and accepts every alias.
 * A push reaches the app as a broadcast with one of the ACTION_* actions below and the EXTRA_*
 * extras, which receiver/SnsReceiver reads (the manifest registers it for these actions).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class JPushInterface {

	/** 注册成功，附带 EXTRA_REGISTRATION_ID */
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	/** 注销，附带 EXTRA_REGISTRATION_ID */
	public static final String ACTION_UNREGISTER = "cn.jpush.android.intent.UNREGISTRATION";
	/** 自定义消息，内容（JSON 文本）在 EXTRA_MESSAGE */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** 收到通知，附带 EXTRA_NOTIFICATION_ID */
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	/** 用户点开了通知 */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	/** 与推送服务的连接状态变化，boolean 在 EXTRA_CONNECTION_CHANGE */
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String TAG = "JPushInterface";

	private static boolean debugMode;
	private static boolean stopped;

	/** 调试模式下记录每次调用 */
	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		// Only logs here; JPush's init starts the push service.
		log("init");
	}

	public static void stopPush(Context context) {
		stopped = true;
		log("stopPush");
	}

	public static void resumePush(Context context) {
		stopped = false;
		log("resumePush");
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	/** 设置别名（空串表示清除）；结果在主线程回调，总是成功（code 0） */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		log("setAlias " + alias);
		// Every alias gets code 0 here; JPush can report a non-zero error code.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, null);
			}
		});
	}

	private static void log(String msg) {
		if (debugMode) {
			Log.d(TAG, msg);
		}
	}
}
