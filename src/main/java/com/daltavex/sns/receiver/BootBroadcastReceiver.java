/*
 * Starts RegisterTimeTickService whenever this receiver gets a broadcast, which the class comment
 * ties to device boot. The intent's action is not checked.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.service.RegisterTimeTickService;

/**
 * 开机之后启动RegisterTimeTickService
 * 
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, RegisterTimeTickService.class);
		context.startService(serviceIntent);
		
	}
}
