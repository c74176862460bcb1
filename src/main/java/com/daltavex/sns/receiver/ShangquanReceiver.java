/*
 * Refreshes the ShangquanActivity the receiver was built with. A true "refreshSubscription" extra
 * redraws the user's subscriptions; any other broadcast, including one without the extra,
 * refreshes the unread count instead.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.ShangquanActivity;

/**
 * 进入商圈主页时接收用户发来的通知
 * 
 */
public class ShangquanReceiver extends BroadcastReceiver {
	
	public static final String SHANGQUAN_RECEIVER_NAME="com.daltavex.sns.receiver.ShangquanReceiver"; 
	/**
	 * Extra key that senders set to true to choose the subscription refresh over the unread-count
	 * refresh.
	 */
	public static final String REFRESH_SUBSCRIPTION="refreshSubscription";
	private ShangquanActivity activity;
	public ShangquanReceiver(ShangquanActivity activity){
		this.activity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean refreshSub=intent.getBooleanExtra(REFRESH_SUBSCRIPTION, false);
		if(refreshSub){
			//刷新我订阅的内容
			activity.setSubscriptions();
		}else{
			//刷新未读数
			activity.refreshUnReadCount();
		}
	}
}
