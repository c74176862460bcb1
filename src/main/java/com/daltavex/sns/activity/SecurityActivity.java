/*
 * Shows the security screen, whose disagree button opens SendVerificationCodeActivity. The
 * activity adds itself to MyActivityManager in onCreate and calls finishActivity on it in
 * onDestroy.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.daltavex.sns.R;
import com.daltavex.sns.util.base.MyActivityManager;

public class SecurityActivity extends Activity implements View.OnClickListener {
	private Button disagreeBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before initListener, since the listener is set on the button that
		// initView looks up.
		initView();
		initDada();
		initListener();
		MyActivityManager.getAppManager().addActivity(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyActivityManager.getAppManager().finishActivity(this);
	}
	private void initListener() {
		// The activity itself handles clicks; onClick dispatches by view id.
		disagreeBtn.setOnClickListener(this);
	}
	private void initDada() {
		 getIntent().getStringExtra("bindPhone");
	}
	private void initView() {
		setContentView(R.layout.activity_security_layout);
		disagreeBtn = (Button) findViewById(R.id.disagreeBtn);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//不同意
		case R.id.disagreeBtn:
			Intent intent = new Intent();
			intent.setClass(SecurityActivity.this,SendVerificationCodeActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
