/*
 * Settings screen whose rows open detail settings, update, welcome guide, help, about and PC
 * edition pages, and whose logout button clears the session and returns to login. Logout needs a
 * confirmation dialog, then clears the static session fields, stops whichever push service is
 * configured, edits the saved preferences, clears the cache and starts LoginActivity before
 * finishing. onResume posts message 0 to mHandler with a 500 ms delay. The handler calls
 * promptWindow only if the activity is not finishing and isPopupWindowShow is still true, so a
 * pause inside that delay cancels it. Dismissing the guide popup always records, through
 * MyPreferences, that this class has been guided.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.jpush.android.api.JPushInterface;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.JpushTagAliasCallback;
import com.daltavex.sns.view.MyPopupWindow;
import com.igexin.sdk.PushManager;

/**
* 功能：个人、设置
*/
public class ConfigActivity extends Activity {

	/**
	 * Anchor view used when the guide popup is created.
	 */
	private LinearLayout ll_config;
	/**
	 * Non-null while a guide popup is showing; every dismissal path sets it back to null, and
	 * onResume schedules the prompt only when it is null.
	 */
	private PopupWindow popupWindow;
	/**
	 * Request code for DetailConfigActivity; onActivityResult only acts on results carrying this
	 * code.
	 */
	protected static final int TO_DETIAL_CONFIG_REQUEST_CODE = 100;
	// 详细设置
	private LinearLayout toDetailConfig = null;
	// 版本更新
	private LinearLayout toUpdate = null;
	// 引导页
	private LinearLayout toWelcome = null;
	// 帮助
	private LinearLayout toHelp = null;
	// 关于app
	private LinearLayout toAboutApp = null;
	// 注销按钮
	private Button logoutBtn = null;
	/**
	 * Created with the activity on the main thread, so message 0 is handled there; it checks both
	 * isFinishing and isPopupWindowShow because the message arrives 500 ms after it was posted.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!isFinishing()) {
					if (isPopupWindowShow) {
						System.out.println(">>>>>>> ConfigActivity promptWindow <<<<<<<<");
						promptWindow();
					}
				}
				break;

			default:
				break;
			}
		}

	};
	/**
	 * Set true in onResume and false in onPause, so a delayed prompt message is ignored once the
	 * screen has been left.
	 */
	private boolean isPopupWindowShow = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		ll_config = (LinearLayout) this.findViewById(R.id.ll_config);

		// 详细设置
		toDetailConfig = (LinearLayout) this.findViewById(R.id.toDetailConfig);
		toDetailConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, DetailConfigActivity.class);
				// Started for a result so that a "changeHead" answer can come back to
				// onActivityResult.
				startActivityForResult(intent, TO_DETIAL_CONFIG_REQUEST_CODE);
			}
		});
		// 版本更新
		toUpdate = (LinearLayout) this.findViewById(R.id.toUpdate);
		toUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, UpdateActivity.class);
				startActivity(intent);
			}
		});
		// 引导页
		toWelcome = (LinearLayout) this.findViewById(R.id.toWelcome);
		toWelcome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Tells WelcomeActivity it was opened from this settings screen.
				intent.putExtra("fromActivity", "configActivity");
				intent.setClass(ConfigActivity.this, WelcomeActivity.class);
				startActivity(intent);
			}
		});
		// 帮助
		toHelp = (LinearLayout) this.findViewById(R.id.toHelp);
		toHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, HelpActivity.class);
				startActivity(intent);
			}
		});
		// 关于APP
		toAboutApp = (LinearLayout) this.findViewById(R.id.toAboutApp);
		toAboutApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, AboutAppActivity.class);
				startActivity(intent);
			}
		});
		// 注销
		logoutBtn = (Button) this.findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ConfigActivity.this).setTitle(ConfigActivity.this.getResources().getString(R.string.notice))
						.setMessage(ConfigActivity.this.getResources().getString(R.string.notice_tip_out))
						.setPositiveButton(ConfigActivity.this.getResources().getString(R.string.determine_btn), 
								new DialogInterface.OnClickListener() {
							// 此处的响应事件为：注销并回到登录页
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// Clears the static account and token first so no later code sees
								// a logged-in session while logout continues.
								QyesApp.curAccount = null;
								QyesApp.token = null;

								if (QyesApp.PUSH_TYPE == QyesApp.JPUSH){
							        JpushTagAliasCallback callback = new JpushTagAliasCallback(ConfigActivity.this);
									// With JPush, the alias is set to an empty string before push
									// is stopped; the callback receives the outcome of setAlias.
									JPushInterface.setAlias(getApplicationContext(), "",callback);
							        JPushInterface.stopPush(getApplicationContext());
								}else {
									// Any PUSH_TYPE other than JPUSH is handled by turning off the
									// PushManager service.
									PushManager.getInstance().turnOffPush(ConfigActivity.this);
								}
								QyesApp.stopPush = true;
								// Resets the remembered tab to the first radio button for the next
								// login.
								QyesApp.radioBtnId = R.id.activity_group_radioButton0;
								dialog.dismiss();
								SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Activity.MODE_PRIVATE);
								// Removes only the saved password and sets logout_flag; commit
								// writes synchronously, so the change is stored before
								// LoginActivity starts.
								sharedPref.edit().remove("password").putBoolean("logout_flag", true).commit();
								CacheUtil.clearCache();
								Intent intent = new Intent(ConfigActivity.this, LoginActivity.class);
								// Marks that the login screen was opened from a logout here.
								intent.putExtra("ConfigActivity", true);
								startActivity(intent);
								finish();
							}
						})
						.setNegativeButton(ConfigActivity.this.getResources().getString(R.string.cancel_btn),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 取消后响应事件为：取消【取消】按钮
										dialog.cancel();
									}
								}).create().show();

			}
		});

	}
	
	public void  toEditionOfPc(View v){
		Intent intent = new Intent(this, PcEditionActivity.class);
		startActivity(intent);
	}

	
	@Override
	protected void onResume() {
		if (PushManager.getInstance() != null) {
			PushManager.getInstance().getClientid(getApplicationContext());
			System.out.println();
		}
		
		// Re-enabled on every resume so a prompt scheduled now can run; it is scheduled only when
		// no popup is showing and the activity is not finishing.
		isPopupWindowShow = true;
		if (popupWindow == null) {
			if (!isFinishing()) {
				mHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		isPopupWindowShow = false;
		System.out.println("<<<<<<<< NewsActivity onPause <<<<<<<");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		System.out.println(">>>>>> ConfigActivity onDestroy <<<<<<");
		super.onDestroy();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 捕获返回按键，用于关闭popupWindow
		if (keyCode == KeyEvent.KEYCODE_BACK)// 点击返回按钮
		{
			// Back closes an open guide popup and records this class as guided; the event still
			// goes to super, so the default back handling also runs.
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
				MyPreferences.setIsGuided(getApplicationContext(),this.getClass().getName());
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void promptWindow() {
		if (MyPreferences.activityIsGuided(this, this.getClass().getName())) {
		}
	}

	/* 提示PopupWindow */
	private void promptPopupWindow() {
		// 引入inflater的布局,并找到相关的控件
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflates the guide layout; the popup is created through getParent() and anchored on
		// ll_config.
		View view = inflater.inflate(R.layout.layout_prompt_setting, null);

		popupWindow = MyPopupWindow.createPromptPopupWindow(getParent(),ll_config, view, false);
		System.out.println(">>>> ConfigActivity promptWindow is : " + popupWindow);
		// The taste button, the prompt image and the back key each dismiss the popup in the same
		// way: dismiss, null the field, and record this class as guided.
		Button btnTaste = (Button) view.findViewById(R.id.btn_config_taste);
		btnTaste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(),
							ConfigActivity.this.getClass().getName());
				}
			}
		});

		ImageView imgConfigPrompt = (ImageView) view.findViewById(R.id.imgConfigPrompt);
		imgConfigPrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(),
							ConfigActivity.this.getClass().getName());
				}
			}
		});

		// 注意：需专门为popupWindow设置 back 退出事件
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				// 捕获back键，关闭PopupWindow
				if (arg2.getAction() == KeyEvent.ACTION_DOWN
						&& arg1 == KeyEvent.KEYCODE_BACK) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(),
								ConfigActivity.this.getClass().getName());
					}
				}
				// Returning false leaves the key event unconsumed, so other handlers still see it.
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on an OK result from the detail settings screen that carries data.
		if (requestCode == TO_DETIAL_CONFIG_REQUEST_CODE
				&& resultCode == RESULT_OK && data != null) {
			if (data.getBooleanExtra("changeHead", false)) {
				// When the head image changed, the app's launch intent is started with
				// FLAG_ACTIVITY_CLEAR_TOP.
				Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	};
}
