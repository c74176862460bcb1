/*
 * Forwards broadcasts to a ShangquangroupActivity, and one boolean extra decides between reloading
 * its subscriptions and refreshing its unread count.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.ShangquangroupActivity;

/**
 * 商圈主页(ShangquangroupActivity)接收用户发来的通知，与ShangquanReceiver相同的动作
 * com.daltavex.sns.receiver.ShangquanReceiver
 */
public class ShangquangroupReceiver extends BroadcastReceiver {

	private ShangquangroupActivity activity;

	public ShangquangroupReceiver(ShangquangroupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 没有该标志时刷新未读数
		boolean refreshSub = intent.getBooleanExtra(ShangquanReceiver.REFRESH_SUBSCRIPTION, false);
		// An intent without the REFRESH_SUBSCRIPTION extra defaults to false and so only refreshes
		// the unread count.
		if (refreshSub) {
			//刷新我订阅的内容
			activity.setSubscriptions();
		} else {
			//刷新未读数
			activity.refreshUnReadCount();
		}
	}
}
