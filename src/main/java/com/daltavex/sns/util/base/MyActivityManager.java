/*
 * Lazily created singleton that holds a stack of open activities. addActivity pushes one;
 * finishActivity removes the given one from any position and finishes it.
 */
package com.daltavex.sns.util.base;

import android.app.Activity;

import java.util.Stack;

/**
 * 界面栈管理（单例）：界面打开时加入，关闭时结束并移除。
 */
public class MyActivityManager {
	private static MyActivityManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private MyActivityManager() {
	}

	public static synchronized MyActivityManager getAppManager() {
		if (instance == null) {
			instance = new MyActivityManager();
		}
		return instance;
	}

	/**
	 * 添加界面到栈
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 结束指定的界面并从栈中移除
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			// The check skips finish when the activity is already closing, for example when this
			// is called from its own teardown.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
