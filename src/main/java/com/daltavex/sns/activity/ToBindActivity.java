/*
 * Handles binding by phone number or email plus a verification code. The send control checks the
 * account format and length, then starts WeiXinGetVerifyCodeAsyncTask. The submit button checks
 * the network and both fields, stores them, and starts LoginAsyncTask. gotoMainActivity picks the
 * next screen from the incoming intent extras: CreateNoteActivity, back to the caller with
 * RESULT_OK, or MainActivity. It runs when login finds no network, and in onResume when the
 * "logined" flag in the shangtan_cn preferences is set. The inner timeCount timer disables the
 * send control and shows the seconds left.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.LoginAsyncTask;
import com.daltavex.sns.async.WeiXinGetVerifyCodeAsyncTask;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.util.SPUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToBindActivity extends DaltavexActivity implements View.OnClickListener {
	private EditText account;
	private ImageView del;
	private EditText validCode;
	private Button submit;
	private TextView send;
	/**
	 * Replaced with a new 60-second timer, ticking every second, on each onResume.
	 */
	public timeCount time;
	public String code;
	/**
	 * Overwritten by each check() call before it is handed to nextnext.
	 */
	private int registFlag = 1;    // (Flag:0-邮箱  1-手机号码)
	/**
	 * 由Intent传递过来的待分享或上传的文件集合
	 */
	public List<String> filePathListFromOtherApps;
	/**
	 * 是否是由其他app跳转到Qyes的发帖界面
	 */
	public boolean fromOtherApps = false;
	
	/**
	 * Read from the intent in gotoMainActivity. When true, the activity returns RESULT_OK to its
	 * caller instead of opening another screen.
	 */
	public boolean fromEntranceFromWebSiteActivity = false;

	/**
	 * 由其他app分享过来的文件的类型（可能为空值）
	 */
	public String fileTypeFromOtherApps;
	/**
	 * 将其他app分享过来的文件重命名后对应的路径列表
	 */
	public List<String> newFilePathList4ShareFromOtherApps;
	/**
	 * SharedPreferences中保存的数据及登录参数
	 */
	public Map<String, String> map = new LinkedHashMap<String, String>();
	
	/**
	 * Passed to WeiXinGetVerifyCodeAsyncTask to identify which screen requested the code.
	 */
	public static final String Tag = "ToBindActivity";
	
	/**
	 * These keys are used both to read the incoming intent and to forward the same extras to
	 * CreateNoteActivity.
	 */
	public static final String FILE_PATH_FROM_OTHER_APPS = "filePathFromOtherApps";
	public static final String FILE_NEW_PATH_FROM_OTHER_APPS = "newPath4ShareFromOtherApps";
	public static final String FILE_TYPE_FROM_OTHER_APPS = "fileTypeFromOtherApps";
	public static final String FROM_OTHER_APPS = "fromOtherApps";
	public static final String FROM_ENTRANCEFROMWEBSITEACTIVITY = "fromEntranceFromWebSiteActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before initListener, because the listeners attach to the views it
		// looks up.
		initView();
		initData();
		initListener();
	}

	private void initData() {
		Map<String, ?> all = SPUtils.getAll(this.getApplicationContext());
		Iterator<String> it = all.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Each value is cast to String, so any other stored type would throw
			// ClassCastException here.
			String value = (String) all.get(key);
			map.put(key, value);
		}
	}

	/**
	 * 初始化各个View
	 */
	private void initView() {
		setContentView(R.layout.activity_bind_weixin);
		account = (EditText) findViewById(R.id.account);
		del = (ImageView) findViewById(R.id.del);
		// The verification code is entered in the view whose id is password.
		validCode = (EditText) findViewById(R.id.password);
		send = (TextView) findViewById(R.id.send);
		submit = (Button) findViewById(R.id.submitok);
	}
	/**
	 * 初始化按钮监听器
	 */
    private void initListener()
    {
    	del.setOnClickListener(this);
    	send.setOnClickListener(this);
    	submit.setOnClickListener(this);
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.del:
			account.setText(null);
			break;
		case R.id.send:
			// The text is checked for a phone or email format before a code is requested.
			check(account);
			break;
		case R.id.submitok:
			bindAcountByWeiXin();
			break;
		default:
			break;
		}
	}
	/**
	 * 绑定公共微信账号
	 */
	private void bindAcountByWeiXin() {
		checkNetwordkIsOk();
	}
	/**
	 * 判断当前网络是否是有效网络
	 */
	private void checkNetwordkIsOk() {

		// Without a network, only a toast is shown and neither field is read.
		if (Utils.networkAvailable(this)) {

			String accountString = account.getText().toString();
			String validCodeString = validCode.getText().toString();

			if ("".equals(accountString)) {
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.account_is_error),
						Toast.LENGTH_SHORT).show();
				account.requestFocus();
			} else if (accountString.equals("show console")
					|| accountString.equals("show me")) {
				QyesApp.devMode = "dev";
				Intent intent = new Intent();
				intent.setClass(this, DevelopConsoleActivity.class);
				startActivity(intent);
			} else if (validCodeString.equals("")) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.pwd_not_null),
						Toast.LENGTH_SHORT).show();
				validCode.requestFocus();
			} else {
				// Both values go into this activity's map and into the static LoginAsyncTask.maps.
				// login chooses which map the task receives.
				map.put("user", accountString);
				map.put("validCode", validCodeString);
				LoginAsyncTask.maps.put("user",accountString);
				LoginAsyncTask.maps.put("validCode",validCodeString);
				login(accountString, map);
			}
		} else {
			if (!Utils.networkAvailable(this)) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.check_network),
						Toast.LENGTH_SHORT).show();
			}
			return;
		}
	}

	/**
	 * 用户登录
	 * 
	 * @param accountString
	 * @param map
	 */
	public void login(String accountString, Map<String, String> map) {

		if (Utils.networkAvailable(this)) {
			// The account is saved to the same shangtan_cn preferences file whose "logined" flag
			// onResume checks.
			SharedPreferences datas = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = datas.edit();
			editor.putString("userLoginMobileOrMail", accountString);
			editor.commit();
			
			// When QyesApp.isDlkHeart() is true, the task gets the shared static maps. Otherwise
			// it gets the map passed in, which also holds the preference entries copied in
			// initData.
			if(QyesApp.isDlkHeart()){
				LoginAsyncTask asyncTask = new LoginAsyncTask(this, accountString,
						LoginAsyncTask.maps);
				asyncTask.execute();
			}else{
				LoginAsyncTask asyncTask = new LoginAsyncTask(this, accountString,
						map);
				asyncTask.execute();
			}
		} else {
			// With no network, login skips the server and goes straight to the post-login flow
			// after initializing the user config and trimming stored news rows.
			Utils.initUserConfig(this);
			NewsService newsService = new NewsService(this);
			newsService.deleteOverloadRows();
			gotoMainActivity();
		}
	}
	
	/**
	 * 跳转到发帖界面、返回上一界面或跳转到主界面
	 */
	public void gotoMainActivity() {
		// The extras are read again on each call, so the routing always follows the intent that
		// started this activity.
		fromEntranceFromWebSiteActivity = getIntent().getBooleanExtra(FROM_ENTRANCEFROMWEBSITEACTIVITY, false);
		filePathListFromOtherApps = (List<String>) getIntent().getSerializableExtra(FILE_PATH_FROM_OTHER_APPS);
		fileTypeFromOtherApps = getIntent().getStringExtra(FILE_TYPE_FROM_OTHER_APPS);
		newFilePathList4ShareFromOtherApps = (List<String>) getIntent().getSerializableExtra(FILE_NEW_PATH_FROM_OTHER_APPS);
		fromOtherApps = getIntent().getBooleanExtra(FROM_OTHER_APPS, false);
		// Coming from another app takes priority over the website entrance flag.
		if (fromOtherApps) { // 由其他app跳转到CreateNoteActivity的应用
			Intent intent = new Intent(this, CreateNoteActivity.class);
			intent.putExtra(FROM_OTHER_APPS, fromOtherApps);
			intent.putExtra(FILE_PATH_FROM_OTHER_APPS, (Serializable) filePathListFromOtherApps);
			intent.putExtra(FILE_TYPE_FROM_OTHER_APPS, fileTypeFromOtherApps);
			intent.putExtra(FILE_NEW_PATH_FROM_OTHER_APPS, (Serializable) newFilePathList4ShareFromOtherApps);
			this.startActivity(intent);
			ToBindActivity.this.finish();
		} else if (fromEntranceFromWebSiteActivity) {
			Utils.initUserConfig(this); //初始化用户信息
			// The result is set before finish so the caller receives RESULT_OK.
			this.setResult(Activity.RESULT_OK);
			ToBindActivity.this.finish();
		} else {
			Utils.initUserConfig(this);
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("fromlogin", true);
			startActivity(intent);
			ToBindActivity.this.finish();
		}
	}
	
	/**
	 * 验证输入的是手机号或邮箱
	 * 
	 * @param account
	 */
	private void check(EditText account) {
		// 手机格式验证
		Pattern p = Pattern.compile("^\\d{11}$");
		// Phone input must be exactly eleven digits. For example, 12345678901 matches, but ten or
		// twelve digits do not.
		Matcher m = p.matcher(account.getText());
		// 定义一个邮箱格式的正则表达式
		Pattern emailPattern = Pattern.compile("^(\\w-*\\.*)+@(\\w-?)+(\\.\\w{2,})+$");
		// 对用户录入的数据进行匹配
		Matcher emaileMatcher = emailPattern.matcher(account.getText());
		// Phone format is tested first. Eleven bare digits can never match the email pattern,
		// because it needs an @.
		if (m.matches()) {
			// (Flag:0-邮箱  1-手机号码)
			registFlag = 1;
			nextnext(account,registFlag);
		} else if (emaileMatcher.matches()) {
			// (Flag:0-邮箱  1-手机号码)
			registFlag = 0;
			nextnext(account,registFlag);
		} else {
			// Input matching neither format gets this hint, and no request is sent.
			Toast.makeText(this,	getResources().getString(R.string.correct_phone_number_tips),
					Toast.LENGTH_SHORT).show();
		}

	}
	  public void nextnext(EditText account ,int registFlag){
		  // Continues only when WidgetUtil reports the field as not empty.
		  if (!WidgetUtil.isEditTextNull(account))
			{
				if (account.getText().toString().length()<7) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.correct_phone_number),
							Toast.LENGTH_SHORT).show();
				}
				else {
					if (Utils.networkAvailable(this)) {
					// 给服务器发送手机号码或邮箱以获取验证码
					WeiXinGetVerifyCodeAsyncTask task = new WeiXinGetVerifyCodeAsyncTask(this, registFlag,
							account.getText().toString(), Tag);
					task.execute();
						} else {
							Toast.makeText(
									this,
									getResources().getString(R.string.check_network),
									Toast.LENGTH_SHORT).show();
						}
				}
			} else {
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.phone_number_hint),
						Toast.LENGTH_SHORT).show();
			}
	    }
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh timer is built on every resume.
		time = new timeCount(60000, 1000);//构造CountDownTimer对象
		Log.e("LOGin" , "onResume");
		
		super.onResume();
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn",
				Context.MODE_PRIVATE);
		// The flag is cleared before navigating, so later resumes do not redirect again. It is
		// ignored while QyesApp.isLogout is true.
		boolean logined = sharedPref.getBoolean("logined", false);
		if (logined && !QyesApp.isLogout) {
			sharedPref.edit().putBoolean("logined", false).commit();
			Utils.initUserConfig(this);
			NewsService newsService = new NewsService(this);
			newsService.deleteOverloadRows();
			gotoMainActivity();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/* 验证码60秒有效*/
		public class timeCount extends CountDownTimer {
			public timeCount(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);//第一个参数是总的时间，第二个是询问的时间间隔
			}
			@Override
			public void onFinish() {//计时完毕，执行这个方法
				// When the countdown ends, the control is enabled again and shows the resend text.
				send.setEnabled(true);
				send.setText(R.string.resend_valid_code_tip);
			}
			@Override
			public void onTick(long millisUntilFinished) {//在计时过程中，执行这里面的方法
				send.setEnabled(false);
				// Whole seconds are shown by integer division. For example, 42500 ms left displays
				// "42s".
				send.setText((millisUntilFinished / 1000) + "s");
			}
		}
}
