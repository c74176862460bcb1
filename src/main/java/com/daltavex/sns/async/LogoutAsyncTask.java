/*
 * Logs out in three steps. onPreExecute shows a wait dialog the user cannot cancel. doInBackground
 * turns off whichever push service QyesApp.PUSH_TYPE selects. onPostExecute clears the in-memory
 * session, the saved password and the cache, then opens LoginActivity and finishes the caller.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.JpushTagAliasCallback;
import com.igexin.sdk.PushManager;

/**
 * 注销：关闭推送，清除本地登录状态后回到登录页
 */
public class LogoutAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "LogoutAsyncTask";

	private Activity activity;// 发起task的activity
	private String loginId;// 注销的帐号
	private ProgressDialog dialog;

	public LogoutAsyncTask(Activity activity, String loginId) {
		this.activity = activity;
		this.loginId = loginId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		// Not cancellable, so the user cannot act while push is being turned off.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		Log.i(TAG, "logout " + loginId);
		// 关闭推送（极光推送先清除别名）
		Context appContext = activity.getApplicationContext();
		// JPush has its alias reset and is stopped. Any other push type is turned off through
		// PushManager instead.
		if (QyesApp.PUSH_TYPE == QyesApp.JPUSH) {
			JpushTagAliasCallback callback = new JpushTagAliasCallback(activity);
			JPushInterface.setAlias(appContext, "", callback);
			JPushInterface.stopPush(appContext);
		} else {
			PushManager.getInstance().turnOffPush(activity);
		}
		// Records in app state that push was stopped by logout.
		QyesApp.stopPush = true;
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		QyesApp.curAccount = null;
		QyesApp.token = null;
		// 恢复第一次被选中界面
		QyesApp.radioBtnId = R.id.activity_group_radioButton0;
		// 只清除密码，保留帐号给登录页；logout_flag 表示用户主动注销
		SharedPreferences sharedPref = activity.getSharedPreferences("shangtan_cn", Activity.MODE_PRIVATE);
		// commit writes synchronously, so the password is removed and the flag stored before the
		// login page starts.
		sharedPref.edit().remove("password").putBoolean("logout_flag", true).commit();
		CacheUtil.clearCache();
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("ConfigActivity", true);
		activity.startActivity(intent);
		// Finishing the caller removes it from the back stack, so Back from the login page does
		// not return to it.
		activity.finish();
	}
}
