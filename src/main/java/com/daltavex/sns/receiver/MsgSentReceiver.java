/*
 * Closes an open SendNoteActivity when the broadcast's msgId equals the one it is sending. The
 * whole intent goes back as the RESULT_OK result, so the caller gets every extra of the broadcast.
 */
package com.daltavex.sns.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.SendNoteActivity;

/**
 * 消息发送广播接收器
 *
 */
public class MsgSentReceiver extends BroadcastReceiver {
	/**
	 * 消息发送广播名
	 */
	public static final String MSG_SENT_RECEIVER_NAME = "com.daltavex.sns.receiver.MsgSentReceiver";
	
	/**
	 * Sending page; its msgId field must not be null, since equals is called on it.
	 */
	private SendNoteActivity activity;
	
	public MsgSentReceiver(SendNoteActivity activity){
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent data) {
		String msgId = data.getStringExtra("msgId");
		// Broadcasts for other messages are ignored, so several send pages can each wait for their
		// own message.
		if(activity.msgId.equals(msgId)){
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		}
		
		
	}

}
