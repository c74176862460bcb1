/*
 * Collects a display name and password for the account and registration code passed in by intent,
 * checks them locally and hands them to GeneratePwdAsyncTask. The public setRegisterResult takes
 * an account, password and login id. It stores the id in a static field, writes account and
 * password to the private preferences file, then runs the login path. That path saves the account
 * under a second key and starts LoginAsyncTask. Every step that starts a task first checks the
 * network and shows a toast when it is down.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.GeneratePwdAsyncTask;
import com.daltavex.sns.async.LoginAsyncTask;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

public class RegisterActivity3 extends DaltavexActivity{
	private String account;
	private String pwd;
	private EditText nameEditText;
    private EditText pwdEditText;
    private String pwdRegisterCode;
    /**
     * Static, so the value is shared by all instances and outlives this screen; it stays null
     * until setRegisterResult runs.
     */
    public static String loginId = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register3);
		account = getIntent().getStringExtra("account");
		pwdRegisterCode = getIntent().getStringExtra("pwdRegisterCode");
		pwdEditText = (EditText)findViewById(R.id.pwd);
		
		// drop a space as soon as it is typed at the end of the password
		pwdEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {
				// Only the final character is tested, so typing "abc " leaves "abc", while a space
				// that is not last, as in pasted "ab c", is kept.
				if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
					text.delete(text.length() - 1, text.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		
		nameEditText = (EditText)findViewById(R.id.userName);
	}
	
	/**
	 * Checks run in order and the first failure shows its toast and stops: empty name, then empty
	 * password, then length; only after all three pass is the network checked.
	 */
	public void next(View v) {
		if(WidgetUtil.isEditTextNull(nameEditText)) {
			Toast.makeText(this, this.getResources().getString(R.string.create_username_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		if(WidgetUtil.isEditTextNull(pwdEditText)) {
			Toast.makeText(this, this.getResources().getString(R.string.password_wrong_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		
		String textStrPass = pwdEditText.getText().toString();
		// Length is measured after trailing spaces were dropped while typing, so "abc12" (5
		// characters) is rejected and "abc123" passes.
		if (textStrPass.length() < 6) {
			Toast.makeText(this, this.getResources().getString(R.string.more_than_6), Toast.LENGTH_SHORT).show();
			return ;
		}
		
		if(Utils.networkAvailable(this)) {
			GeneratePwdAsyncTask task = new GeneratePwdAsyncTask(this, pwdRegisterCode, account
					, pwdEditText.getText().toString(), nameEditText.getText().toString());
			task.execute();			
		}
		else
			Toast.makeText(this, this.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is passed on only for request code 100 with RESULT_OK and fromRegOrGet true;
		// any other case leaves this activity's result unchanged.
		if(requestCode == 100 && resultCode == Activity.RESULT_OK && data != null){
			boolean fromRegOrGet = data.getBooleanExtra("fromRegOrGet", false);
			if(fromRegOrGet){
				this.setResult(Activity.RESULT_OK, data);
			}
		}
	}
	
	public void setRegisterResult(String account, String password,
			String loginId) {
		// The static id is set before the save and login, so it is already in place when the login
		// task starts.
		RegisterActivity3.loginId = loginId;
		saveAccountAndPwd(account, password);
		loginBtn_Click();
	}
	
	private void saveAccountAndPwd(String account, String password){
		SharedPreferences preferences=getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString("account", account);
		editor.putString("password", password);
		editor.commit();
	}
	
	public void loginBtn_Click(){
		if(Utils.networkAvailable(this)){
			if("".equals(account)){
				Toast.makeText(this, this.getResources().getString(R.string.account_not_null), Toast.LENGTH_SHORT).show();
			}else{
				// The literal account "show console" switches the app to dev mode and opens
				// DevelopConsoleActivity instead of logging in, closing this screen.
				if(account.equals("show console")){
					QyesApp.devMode = "dev";
					Intent i = new Intent();
					
					i.setClass(this, DevelopConsoleActivity.class);
					startActivity(i);
					finish();
				} else if("".equals(pwdEditText.getText().toString().trim())){
					Toast.makeText(this, this.getResources().getString(R.string.pwd_not_null), Toast.LENGTH_SHORT).show();
				}else{
					// Logs in with the password field's current text and the account from the
					// intent, not the values given to setRegisterResult.
					login(account, pwdEditText.getText().toString());
				}
			}
		}else if(!Utils.networkAvailable(this)){
			Toast.makeText(this, this.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			
		}
	}
	
	private void login(String account, String password){
		if(Utils.networkAvailable(this)){
			SharedPreferences datas= getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor=datas.edit();
			// commit writes synchronously, so the stored account is in place before LoginAsyncTask
			// starts.
			editor.putString("userLoginMobileOrMail",account);
			editor.commit();			
			
			LoginAsyncTask asyncTask = new LoginAsyncTask(this, account, password, true);
			asyncTask.execute();
		}else{
			Toast.makeText(this, this.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		}
	}	
	
}
