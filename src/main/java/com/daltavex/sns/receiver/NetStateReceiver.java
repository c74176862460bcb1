/*
 * Handles two kinds of broadcast. A "com.daltavex.sns.msgstatus.receiver" broadcast shows its
 * "text" extra as a long toast. Any other action checks connectivity and, when mobile or Wi-Fi is
 * connected, restores the push alias, then wakes threads waiting on SyncNoteService.obj if
 * NewsService reports a pending sync record. The alias is the MD5 of the current account, set
 * through JPush or Getui depending on QyesApp.PUSH_TYPE.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.util.JpushTagAliasCallback;
import com.daltavex.sns.util.JpushUtil;
import com.daltavex.sns.util.Md5Encode;
import com.igexin.sdk.PushManager;

import java.util.Map;

/**
 * 网络状态广播接收器
 * 
 */
public class NetStateReceiver extends BroadcastReceiver {
	/**
	 * Holds the context of the last connectivity broadcast.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intnet) {
		String action = intnet.getAction();
		if ("com.daltavex.sns.msgstatus.receiver".equals(action)) {
			String text = intnet.getExtras().getString("text");
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		} else {
			this.context = context;
			ConnectivityManager cwjManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cwjManager != null) {
				NetworkInfo mobileInfo = cwjManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = cwjManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Either connected network is enough; both types are read because getNetworkInfo
				// returns one network type at a time.
				if ((mobileInfo != null && mobileInfo.isConnected())
						|| (wifiInfo != null && wifiInfo.isConnected())) {
					
					// The current account is hashed so the same account always maps to the same
					// push alias.
					String alias = Md5Encode.md5(QyesApp.curAccount);
					
					//判断是极光推送还是个推推送
					if(QyesApp.PUSH_TYPE == QyesApp.JPUSH){
						// With JPush the alias is only set again when push is stopped; running
						// push keeps its alias.
						if(JPushInterface.isPushStopped(context)){
							// 别名无效时不重新设置
							if (TextUtils.isEmpty(alias)
									|| !JpushUtil.isValidTagAndAlias(alias)) {
								// An empty or invalid alias would be rejected by JPush, so no call
								// is made and the sync wake-up below is skipped too.
								return;
							}

							JpushTagAliasCallback callback = new JpushTagAliasCallback(context);
							JPushInterface.setAlias(context.getApplicationContext(), alias, callback);
							// Cleared before the callback reports back, so the app treats push as
							// active from this point.
							QyesApp.stopPush = false;
						}
					}else{
						// With Getui, bindAlias is called on every connect; only a true result is
						// logged.
						if (PushManager.getInstance().bindAlias(context.getApplicationContext(),alias)) {
							Log.e("个推", "设置别名成功");
						}
					}
					
					NewsService service = new NewsService(context);
					Map<String, String> map = service.getSync();

					// notifyAll is called while holding the monitor, as Java requires, so a sync
					// thread waiting on obj resumes now that the network is back.
					if (map != null) {
						synchronized (SyncNoteService.obj) {
							SyncNoteService.obj.notifyAll();
						}
					}

				}
			}
		}
	}
}
