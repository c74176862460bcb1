/*
 * Shows the last registration screen. toLogin writes the account and password received by intent
 * to the private preferences file. It then opens LoginActivity with both values and a
 * fromRegisterActivity4 flag, and closes this screen.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.daltavex.sns.R;

public class RegisterActivity4 extends DaltavexActivity{
	private String account;
	private String pwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register4);
		account = getIntent().getStringExtra("account");
		pwd = getIntent().getStringExtra("pwd");
	}

	public void toLogin(View v) {
		Intent i = new Intent();
        SharedPreferences preferences=getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE); 
        SharedPreferences.Editor editor=preferences.edit();
		editor.putString("account", account);
		editor.putString("password", pwd);
		editor.commit();			
		i.setClass(this, LoginActivity.class);
		// With CLEAR_TOP, if a LoginActivity is already in the task, the activities above it are
		// closed instead of another being stacked.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("fromRegisterActivity4", true);
		i.putExtra("account", account);
		i.putExtra("password", pwd);
		startActivity(i);
		finish();	
	}
}
