/*
 * Finishes the given LoginActivity on any broadcast it receives, without reading the intent's
 * action or extras, so which broadcasts close the page depends only on where it is registered.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.LoginActivity;

/**
 * 关闭登录页广播接收器（从网站入口登录成功后发出）
 */
public class FinishLoginActivityReceiver extends BroadcastReceiver {

	private LoginActivity activity;

	/**
	 * @param activity 要关闭的登录页
	 */
	public FinishLoginActivityReceiver(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
