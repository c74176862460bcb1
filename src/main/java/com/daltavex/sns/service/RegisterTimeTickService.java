/*
 * Started, unbound service that keeps a TimeTickBroadcast registered for the system's per-minute
 * time tick from onCreate until onDestroy.
 */
package com.daltavex.sns.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.daltavex.sns.receiver.TimeTickBroadcast;

/**
 * 注册系统时钟广播的服务，由BootBroadcastReceiver开机后启动。<br>
 * ACTION_TIME_TICK只能在代码中动态注册，所以由本服务持有TimeTickBroadcast，服务结束时注销。
 */
public class RegisterTimeTickService extends Service {

	private TimeTickBroadcast timeTickBroadcast;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; returning null means no client can bind.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 每分钟一次的系统时钟广播
		timeTickBroadcast = new TimeTickBroadcast();
		registerReceiver(timeTickBroadcast, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the field is cleared after unregistering to release it only once.
		if (timeTickBroadcast != null) {
			unregisterReceiver(timeTickBroadcast);
			timeTickBroadcast = null;
		}
	}
}
