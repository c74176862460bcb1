/*
 * Broadcast receiver tied to one AbsActivityGroup instance that re-applies that page's background
 * on any broadcast it gets. It keeps a reference to the page, so it must be registered and
 * unregistered by that page.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.AbsActivityGroup;

/**
 * 背景变化广播接收器
 * 
 */
public class BackgroundReceiver extends BroadcastReceiver {

	/**
	 * 广播名
	 */
	public static final String BACKGROUND_RECEIVER_NAME = "com.daltavex.sns.receiver.BackgroundReceiver";
	/**
	 * Page whose background is reset; set once in the constructor.
	 */
	private AbsActivityGroup activity;

	/**
	 * 
	 * @param activity 需要设置背景的页面
	 */
	public BackgroundReceiver(AbsActivityGroup activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is not read; every broadcast simply triggers a background refresh.
		activity.setBg();
	}
}
