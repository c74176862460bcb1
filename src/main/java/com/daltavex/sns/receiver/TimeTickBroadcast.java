/*
 * A receiver whose constructor and onReceive have empty bodies, so any broadcast it gets causes no
 * action.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听系统时钟变化接收器，当系统时钟发生变化时会收到广播消息，我们可以在这里进行处理。<br>
 */
public class TimeTickBroadcast extends BroadcastReceiver {

	public TimeTickBroadcast() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

	}

}
