/*
 * Login screen that prefills saved credentials and can skip straight into the app for a returning
 * user who has local form data and a saved password. Otherwise it validates the input and hands
 * the check to LoginAsyncTask. Intent extras recorded in onCreate decide where gotoMainActivity
 * goes: a note editor for files shared from other apps, back to the calling website screen, or
 * MainActivity. A FinishLoginActivityReceiver is registered with this instance and unregistered in
 * onDestroy. The "logined" preference is checked in onResume; when it is true, the flag is cleared
 * and the app moves into the main flow.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.LoginAsyncTask;
import com.daltavex.sns.db.DBOpenHelper;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.receiver.FinishLoginActivityReceiver;
import com.daltavex.sns.util.Utils;

import java.io.Serializable;
import java.util.List;

public class LoginActivity extends DaltavexActivity {

	private EditText accountEditText;

	private EditText pwdEditText;

	/**
	 * Extra keys read in onCreate. All of them except the website flag are written again when
	 * gotoMainActivity forwards to CreateNoteActivity.
	 */
	public static final String FROM_OTHER_APPS = "fromOtherApps";

	public static final String FROM_ENTRANCEFROMWEBSITEACTIVITY = "fromEntranceFromWebSiteActivity";

	public static final String FILE_PATH_FROM_OTHER_APPS = "filePathFromOtherApps";

	public static final String FILE_TYPE_FROM_OTHER_APPS = "fileTypeFromOtherApps";

	public static final String FILE_NEW_PATH_FROM_OTHER_APPS = "newPath4ShareFromOtherApps";

	/**
	 * Set in onCreate from the starting intent and read by gotoMainActivity. The lists stay null
	 * when their extras are absent.
	 */
	public boolean fromOtherApps = false;

	public boolean fromEntranceFromWebSiteActivity = false;

	public List<String> filePathListFromOtherApps;

	public String fileTypeFromOtherApps;

	public List<String> newFilePathList4ShareFromOtherApps;
	
	private FinishLoginActivityReceiver receiver;

	private RelativeLayout register_getpwd_layout;
	
	private Button toDevelopConsole = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isRegisted){
			unregisterReceiver(receiver);
			isRegisted = false;
		}
	}
	
	/**
	 * Guards unregisterReceiver so it runs only after registration, and only once.
	 */
	private boolean isRegisted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// The receiver is given this activity and listens for the action string named after the
		// receiver class.
		receiver = new FinishLoginActivityReceiver(this);
		IntentFilter intentFilter = new IntentFilter(
				"com.daltavex.sns.receiver.FinishLoginActivityReceiver");
		registerReceiver(receiver, intentFilter);
		isRegisted = true;

		accountEditText = (EditText) findViewById(R.id.account);
		pwdEditText = (EditText) findViewById(R.id.password);
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn",
				MODE_PRIVATE);
		// userLoginMobileOrMail is what login() saves from the account field. The separate
		// "account" key supplies the login name used for QyesApp.curAccount and the database name.
		String account = sharedPref
				.getString("userLoginMobileOrMail", null);
		String loginname = sharedPref.getString("account", null);
		if (account != null && !"".equals(account)) {
			accountEditText.setText(account);
		}
		String password = sharedPref.getString("password", null);
		if (password != null && !"".equals(password)) {
			pwdEditText.setText(password);
		}

		boolean fromRegisterActivity4 = false;
		fromOtherApps = getIntent().getBooleanExtra(FROM_OTHER_APPS, false);
		fromEntranceFromWebSiteActivity = getIntent().getBooleanExtra(
				FROM_ENTRANCEFROMWEBSITEACTIVITY, false);
		filePathListFromOtherApps = (List<String>) getIntent()
				.getSerializableExtra(FILE_PATH_FROM_OTHER_APPS);
		fileTypeFromOtherApps = getIntent().getStringExtra(
				FILE_TYPE_FROM_OTHER_APPS);
		newFilePathList4ShareFromOtherApps = (List<String>) getIntent()
				.getSerializableExtra(
						LoginActivity.FILE_NEW_PATH_FROM_OTHER_APPS);
		// When fromRegisterActivity4 is true, the account and password extras replace the
		// prefilled values and the automatic entry below is skipped.
		if (getIntent() != null) {
			fromRegisterActivity4 = getIntent().getBooleanExtra(
					"fromRegisterActivity4", false);
			if (fromRegisterActivity4) {
				accountEditText.setText(getIntent().getStringExtra("account"));
				pwdEditText.setText(getIntent().getStringExtra("password"));
			}
		}
		// A saved account selects the per-user database name before FormService is created. For
		// example, login name u1 gives "u1_DaltavexSns.db".
		if (account != null && !"".equals(account) && !fromRegisterActivity4) {
			QyesApp.curAccount = loginname;
			DBOpenHelper.DBNAME = loginname + "_DaltavexSns.db";
			FormService formService = new FormService(this);
			// With no stored forms or no saved password, the user must log in through the form, so
			// the current account and token are cleared. Otherwise the app is entered without
			// contacting the server.
			if (formService.getAllForm().size() == 0 || password == null || "".equals(password))
				// 如果本地数据库没有表单数据
				// 或者没有成功登陆过(没有从本地获取密码)
				//
				// 则先调用登陆接口检查用户名密码是否有效
				{
				accountEditText.setText(account);
				pwdEditText.setText(password);
				QyesApp.curAccount = null;
				QyesApp.token = null;
			}
			else {
				gotoMainAcitvityIgnoreCheckingAccount();// 直接跳入程序的首页，不检查账户
			}
		}
		
		toDevelopConsole = (Button)findViewById(R.id.toDevelopConsole);
		toDevelopConsole.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, DevelopConsoleActivity.class);
				startActivity(intent);
			}
		});
		
		// The console button stays visible in every mode except "release".
		if(QyesApp.devMode.equals("release"))
			toDevelopConsole.setVisibility(View.GONE);
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn",
				MODE_PRIVATE);
		boolean logined = sharedPref.getBoolean("logined", false);
		// The flag is reset before navigating, so it triggers at most once.
		if (logined) {
			sharedPref.edit().putBoolean("logined", false).commit();
			this.gotoMainAcitvityIgnoreCheckingAccount();
		}

	}

	/**
	 * 找回密码
	 */
	public void help(View view) {
		Intent intent = new Intent(this, GetPwdActivity1.class);
		intent.putExtra("account", accountEditText.getText().toString());
		// Register and password recovery both use request code 100, and onActivityResult handles
		// them the same way.
		startActivityForResult(intent, 100);
	}

	/**
	 * 注册
	 */
	public void register(View view) {
		Intent intent = new Intent(this, RegisterActivity1.class);
		intent.putExtra("account", accountEditText.getText().toString());
		startActivityForResult(intent, 100);
	}

	/**
	 * 登录按钮处理方法
	 */
	public void loginBtn_Click(View view) {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// Without a network no login is attempted; only a toast is shown.
		if (!Utils.networkAvailable(this)) {
			if (!Utils.networkAvailable(this)) {
				Toast.makeText(this,
						getResources().getString(R.string.check_network),
						Toast.LENGTH_SHORT).show();
			}
			return;
		}

		EditText accountEF = (EditText) findViewById(R.id.account);
		String account = accountEF.getText().toString().trim();
		if ("".equals(account)) {
			Toast.makeText(this, getResources()
					.getString(R.string.account_not_null), Toast.LENGTH_SHORT)
					.show();
			accountEF.requestFocus();
			return;
		}
		
		// The exact account text "show console" switches QyesApp.devMode to "dev" and opens the
		// console instead of logging in. The password is not checked.
		if(account.equals("show console")){
			QyesApp.devMode = "dev";
			Intent intent = new Intent();
			intent.setClass(this, DevelopConsoleActivity.class);
			startActivity(intent);
			return;
		}
		

		EditText passwordEF = (EditText) findViewById(R.id.password);
		// The password is sent untrimmed; only the empty check ignores surrounding spaces.
		String password = passwordEF.getText().toString();
		if ("".equals(password.trim())) {
			Toast.makeText(this, getResources()
					.getString(R.string.pwd_not_null), Toast.LENGTH_SHORT)
					.show();
			passwordEF.requestFocus();
			return;
		}

		login(account, password);
	}

	// 登陆之前检查用户名密码是否正确
	private void login(String account, String password) {
		// The typed account is saved before the async check, so onCreate can prefill it next time.
		// Without a network this method enters the app directly instead.
		if (Utils.networkAvailable(this)) {
			SharedPreferences datas = getSharedPreferences("shangtan_cn",MODE_PRIVATE);
			SharedPreferences.Editor edit = datas.edit();
			edit.putString("userLoginMobileOrMail", account);
			edit.commit();
			LoginAsyncTask task = new LoginAsyncTask(this, account, password,
					true);
			task.execute();
		} else {
			gotoMainAcitvityIgnoreCheckingAccount();
		}
	}

	private void gotoMainAcitvityIgnoreCheckingAccount() {
		// Resets the user config and prunes stored news rows before choosing the destination.
		Utils.initUserConfig(this);
		NewsService newsService = new NewsService(this);
		newsService.deleteOverloadRows();
		gotoMainActivity();
	}

	/**
	 * 监听按返回键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_OK and then ends the whole process, so super.onKeyDown is
		// reached only for other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("quit", true);
			setResult(RESULT_OK);
			finish();

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 注册或找回密码完成后自动填充所用的账号密码.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When fromRegOrGet is set, the whole preferences file is cleared, including any saved
		// password and "logined" flag. The returned account and pwd are then filled into the
		// fields.
		if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
			boolean fromRegOrGet = data.getBooleanExtra("fromRegOrGet", false);
			if (fromRegOrGet) {
				SharedPreferences sharedPref = getSharedPreferences(
						"shangtan_cn", MODE_PRIVATE);
				sharedPref.edit().clear().commit();
				String pwd = data.getStringExtra("pwd");
				String account = data.getStringExtra("account");
				accountEditText.setText(account);
				pwdEditText.setText(pwd);
			}
		}

	}

	public void gotoMainActivity() {
		// The shared-file extras are passed on as received, nulls included, and this screen
		// closes.
		if (fromOtherApps) // 从其他应用程序打开的笔记页面
		{
			Intent intent = new Intent(this, CreateNoteActivity.class);
			intent.putExtra(FROM_OTHER_APPS, fromOtherApps);
			intent.putExtra(FILE_PATH_FROM_OTHER_APPS,
					(Serializable) filePathListFromOtherApps);
			intent.putExtra(FILE_TYPE_FROM_OTHER_APPS, fileTypeFromOtherApps);
			intent.putExtra(FILE_NEW_PATH_FROM_OTHER_APPS,
					(Serializable) newFilePathList4ShareFromOtherApps);
			startActivity(intent);
			finish();
		} else if (fromEntranceFromWebSiteActivity) {
			Utils.initUserConfig(this);
			setResult(RESULT_OK);
			finish();
		} else {
			Utils.initUserConfig(this);
			// 跳主界面
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("fromlogin", true);
			startActivity(intent);
			finish();
		}

	}

}
