/*
 * Reloads the friend list of the activity the receiver was built with, by starting a fresh
 * ReceiverAsyncTask with that activity's tQyescode. Only ReceiverActivity and
 * ReceiverIndexableActivity hosts do anything; a broadcast to any other activity class is ignored.
 */
package com.daltavex.sns.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.ReceiverActivity;
import com.daltavex.sns.activity.ReceiverIndexableActivity;
import com.daltavex.sns.async.ReceiverAsyncTask;

/**
 * 刷新好友界面的广播
 * 
 */
public class RefreshFriendReceiver extends BroadcastReceiver {
	
	public static final String REFRESH_FRIEND_RECEIVER_NAME="com.daltavex.sns.receiver.RefreshFriendReceiver";
	private Activity mActivity;
	public RefreshFriendReceiver(Activity activity) {
		mActivity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The match compares exact class names, so a subclass of either activity does not match
		// and gets no refresh.
		if(mActivity.getClass().toString().equals(ReceiverActivity.class.toString())){
			//好友界面
			ReceiverAsyncTask asyncTask=new ReceiverAsyncTask(mActivity, null, false, ((ReceiverActivity)mActivity).tQyescode);
			asyncTask.execute();
		}
		if(mActivity.getClass().toString().equals(ReceiverIndexableActivity.class.toString())){
			//可索引好友界面
			ReceiverAsyncTask asyncTask=new ReceiverAsyncTask(mActivity, null, false, ((ReceiverIndexableActivity)mActivity).tQyescode);
			asyncTask.execute();
		}
	}
	
	

}
