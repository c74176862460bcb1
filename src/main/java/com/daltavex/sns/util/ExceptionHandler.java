/*
 * Process-wide crash recorder. getInstance gives the single instance, and init installs it as the
 * default uncaught-exception handler. Each crash is then logged, saved through the exception
 * package's file saver together with device details, and finally passed on to the handler that was
 * installed before it.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * 全局崩溃捕获（QYESApplication 在非调试模式下安装）。
 * 未捕获的异常先写日志并存到 sdcard 的 shangtan_cn/exceptions/&lt;帐号&gt; 下，再交给原来的默认处理器；
 * 这里不结束进程。
 * 与 com.daltavex.sns.exception.ExceptionHandler（请求异常的处理和保存）不是同一个类。
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static ExceptionHandler instance;

	private Context context;
	// 安装前的默认处理器，崩溃记录后交给它
	private Thread.UncaughtExceptionHandler defaultHandler;

	private ExceptionHandler() {
	}

	public static synchronized ExceptionHandler getInstance() {
		if (instance == null) {
			instance = new ExceptionHandler();
		}
		return instance;
	}

	/**
	 * 把自己设为默认的未捕获异常处理器。重复调用不会把自己当成原处理器。
	 */
	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The check keeps a repeated init from storing this object as the previous handler, which
		// would make uncaughtException call itself forever.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			String trace = Log.getStackTraceString(ex);
			Log.e(TAG, "uncaught exception in thread " + thread.getName() + "\n" + trace);
			com.daltavex.sns.exception.ExceptionHandler.saveExceptionInfo2File(trace, "Crash",
					getDeviceInfo(thread), null);
		} catch (Throwable t) {
			Log.e(TAG, "saving crash info failed", t);
		}
		// With no previous handler, the method just returns after recording the crash.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 附加信息：版本、机型、系统版本、线程名
	 */
	private String getDeviceInfo(Thread thread) {
		String versionName = "unknown";
		// Uses the context given to init; if the version cannot be read, "unknown" is kept.
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return "versionName=" + versionName + "\nmodel=" + Build.MODEL + "\nandroid=" + Build.VERSION.RELEASE
				+ "\nthread=" + thread.getName();
	}
}
