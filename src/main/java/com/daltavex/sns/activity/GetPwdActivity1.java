/*
 * First step of password recovery: takes an account, optionally pre-filled from the "account"
 * extra, and asks for a verification code. next() checks first for an empty field, then for
 * network access. Only when both checks pass does it start GetVerifyCode4GetPwdAsyncTask, with
 * type 0 or 1 chosen from the text. When a result for request code 100 comes back as RESULT_OK
 * with "fromRegOrGet" true, that same data is passed to this screen's caller and the screen
 * closes.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.GetVerifyCode4GetPwdAsyncTask;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

/**
 * 找回密码第一步：输入帐号（邮箱或手机号），获取验证码
 */
public class GetPwdActivity1 extends DaltavexActivity {
	/** 找回类型：邮箱 */
	private static final int TYPE_EMAIL = 0;
	/** 找回类型：手机号 */
	private static final int TYPE_PHONE = 1;

	/**
	 * Holds the account typed by the user, either an email address or a phone number.
	 */
	private EditText accountEditText;// 帐号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getpwd1);
		accountEditText = (EditText) findViewById(R.id.account);
		// 登录页或帐号设置页传来的帐号预先填入
		String account = getIntent().getStringExtra("account");
		// A blank or whitespace-only extra leaves the field empty; any other value is filled in
		// trimmed.
		if (account != null && !"".equals(account.trim())) {
			accountEditText.setText(account.trim());
		}
	}

	/**
	 * 下一步：帐号含 "@" 按邮箱找回，否则按手机号找回
	 * 
	 * @param v
	 */
	public void next(View v) {
		// The empty check comes before the network check, so an empty field gives the input prompt
		// even when offline.
		if (WidgetUtil.isEditTextNull(accountEditText)) {
			Toast.makeText(this, getResources().getString(R.string.forget_password_input_account),
					Toast.LENGTH_SHORT).show();
		} else if (Utils.networkAvailable(this)) {
			String account = accountEditText.getText().toString().trim();
			int type = account.contains("@") ? TYPE_EMAIL : TYPE_PHONE;
			new GetVerifyCode4GetPwdAsyncTask(this, type, account).execute();
		} else {
			Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 后面几步完成后（fromRegOrGet）把结果交回调用方并关闭本页
		if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
			// A missing flag defaults to false, and then this screen stays open.
			boolean fromRegOrGet = data.getBooleanExtra("fromRegOrGet", false);
			if (fromRegOrGet) {
				// The data intent from the later step is passed on unchanged.
				setResult(Activity.RESULT_OK, data);
				this.finish();
			}
		}
	}
}
