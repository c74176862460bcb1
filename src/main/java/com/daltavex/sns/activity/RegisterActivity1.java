/*
 * First registration step: reads a phone account, checks it and starts GetVerifyCodeAsyncTask for
 * it. An "account" extra fills the field only when it is all digits. Results for request code 100
 * that carry fromRegOrGet are passed on as this activity's own result.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.GetVerifyCodeAsyncTask;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

/**
 * 注册页面1
 * 
 */
public class RegisterActivity1 extends DaltavexActivity implements View.OnFocusChangeListener {

	/**
	 * Starts true and changes only in agree(), following the button tag.
	 */
	private boolean agree = true;
	private Button agreeBtn;
	private Button tabPhoneBtn;
	private Button tabEmailBtn;
	private EditText accountEditText;// 帐号
	private TextView policyTextView;

	private int register_method = 1;

	// 注册验证码及其60秒有效的倒计时
	public String code;
	public CountDownTimer time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register1);

		accountEditText = (EditText) findViewById(R.id.account);
		String account = getIntent().getStringExtra("account");
		// A null, empty or whitespace-only account is never filled in.
		if (account != null && !"".equals(account.trim())) {
			// 只有纯数字的帐号才预先填入
			boolean b = true;
			// Any character other than 0–9 clears b; for example "138abc" is left out, while
			// "13800000000" is filled in.
			for(int i=0;i<account.length();i++) {
				String s = String.valueOf(account.charAt(i));
				if(!(s.equals("0") || s.equals("1") || s.equals("2")
				|| s.equals("3") || s.equals("4") || s.equals("5")
				|| s.equals("6") || s.equals("7") || s.equals("8") || s.equals("9"))) {
					b = false;
				}
			}
			if(b) {
				accountEditText.setText(account);
			}
		}
	}

	/**
	 * 同意按钮
	 * 
	 * @param v
	 */
	public void agree(View v) {
		// The tag alternates between 1 and 2 and tracks the agree flag. agreeBtn is taken from the
		// clicked view before it is used.
		agreeBtn = (Button) v;
		int i = Integer.parseInt(agreeBtn.getTag().toString());
		if (i == 1) {
			agreeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.select));
			agree = false;
			agreeBtn.setTag(2);
		} else {
			agreeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected));
			agree = true;
			agreeBtn.setTag(1);
		}
	}

	public void tabchange(View v){
	}

	/**
	 * 下一步
	 * 
	 * @param v
	 */
	public void next(View v) {
		if (WidgetUtil.isEditTextNull(accountEditText)) {
			Toast.makeText(RegisterActivity1.this,
					getResources().getString(R.string.phone_number_hint), Toast.LENGTH_SHORT).show();
		} else if (accountEditText.getText().toString().length() < 7) {
			Toast.makeText(RegisterActivity1.this,
					getResources().getString(R.string.correct_phone_number), Toast.LENGTH_SHORT).show();
		} else if (Utils.networkAvailable(RegisterActivity1.this)) {
			// Reached only when the field is filled, at least seven characters long and the
			// network is available.
			GetVerifyCodeAsyncTask task = new GetVerifyCodeAsyncTask(RegisterActivity1.this, 1,
					accountEditText.getText().toString());
			task.execute();
		} else {
			Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with RESULT_OK, non-null data and fromRegOrGet true becomes this activity's
		// result; this method does not finish the activity.
		if(requestCode == 100) {
			if(resultCode == RESULT_OK && data!=null) {
				boolean fromRegOrGet = data.getBooleanExtra("fromRegOrGet", false);
				if(fromRegOrGet) {
					setResult(RESULT_OK,data);
				}
			}
		}
	}
}
