/*
 * Re-queries the Shangtan type list on the NewsActivity the receiver was built with, each time its
 * broadcast arrives; the intent and its extras are never read.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.NewsActivity;

public class RefreshShangtanTypesReceiver extends BroadcastReceiver {

	public static final String SHANGTAN_TYPES_REFRESH_RECEIVER_NAME="com.daltavex.sns.receiver.RefreshShangtanTypesReceiver";

	private NewsActivity activity;
	public RefreshShangtanTypesReceiver(NewsActivity activity){
		this.activity=activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//收到广播,重新获取
		activity.queryShangtanType(null);
	}
}
