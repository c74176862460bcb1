/*
 * Splash screen that starts a version check and then moves to the login screen. When there is no
 * update, or the user declines one, the task handles that path itself. This subclass adds the move
 * to login for the error case only.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;

import com.daltavex.sns.R;
import com.daltavex.sns.async.VersionUpdateAsyncTask;

/**
 * 启动页：检查新版本，然后进入登录页
 */
public class LoadingActivity extends DaltavexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		// 没有新版本或用户不升级时，由任务本身进入登录页
		new VersionUpdateAsyncTask(this) {
			@Override
			protected void onPostExecute(String result) {
				// The base task's own handling runs first; this override only adds navigation when
				// result is non-null.
				super.onPostExecute(result);
				// 检查出错（无网络、数据异常）时提示后也进入登录页
				if (result != null) {
					gotoLoginActivity();
				}
			}
		}.execute();
	}

	/**
	 * Finishing after starting LoginActivity removes the splash screen from the back stack.
	 */
	private void gotoLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
}
