/*
 * Displays the send-verification-code layout, the screen that SecurityActivity's disagree button
 * opens, and pairs its registration in MyActivityManager with removal on destroy.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.daltavex.sns.R;
import com.daltavex.sns.util.base.MyActivityManager;

public class SendVerificationCodeActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView sets the content view, so it comes first, before any later step that could look
		// up views.
		initView();
		initDada();
		initListener();
		// Registers with MyActivityManager; onDestroy removes it again.
		MyActivityManager.getAppManager().addActivity(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from MyActivityManager, matching the add in onCreate.
		MyActivityManager.getAppManager().finishActivity(this);
	}
	private void initListener() {
		
	}
	private void initDada() {
		
	}
	private void initView() {
		setContentView(R.layout.activity_send_verification_code);
		
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		default:
			break;
		}
	}
}
