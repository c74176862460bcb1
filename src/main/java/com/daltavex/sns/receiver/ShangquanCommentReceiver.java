/*
 * Reloads the comments on the ShangquanCmtActivity the receiver was built with, calling
 * loadDataFromServer(false) for each broadcast it receives.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.ShangquanCmtActivity;

/**
 * 进入商圈消息评论时的通知
 */
public class ShangquanCommentReceiver extends BroadcastReceiver {
	
	private ShangquanCmtActivity activity;
	public ShangquanCommentReceiver(ShangquanCmtActivity activity){
		this.activity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		 // getExtras() returns null when the intent carries no extras, so a sender must attach a
		 // bundle or these reads throw before the reload runs.
		 String createUser=intent.getExtras().getString("createUser");
		 String cpcode=intent.getExtras().getString("cpcode");
		 String summary=intent.getExtras().getString("summary");
		 String createTime=intent.getExtras().getString("createTime");
		 String username=intent.getExtras().getString("username");
		 activity.loadDataFromServer(false);
	}
	
}
