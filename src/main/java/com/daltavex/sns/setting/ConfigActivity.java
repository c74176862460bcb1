/*
 * Serves as the settings screen, wiring each row of the config layout to a click handler that
 * opens another screen. The personal card row first makes sure the user's card is in the local
 * database, fetching and storing it from the server when missing, before opening the editor.
 * Logout goes through a confirm dialog and then runs LogoutAsyncTask. onResume posts a delayed
 * message to mHandler that calls promptWindow only while the isPopupWindowShow flag, set in
 * onResume and cleared in onPause, is still true. The back key and the popup's own controls
 * dismiss popupWindow and record the screen as guided.
 */
package com.daltavex.sns.setting;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.AboutActivity;
import com.daltavex.sns.activity.AccountPasswordsettingActivity;
import com.daltavex.sns.activity.BizcardEditActivity;
import com.daltavex.sns.activity.ClearCacheActivity;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.NoticeActivity;
import com.daltavex.sns.activity.PreferenceSettingsActivity;
import com.daltavex.sns.activity.TongzhiSetActivity;
import com.daltavex.sns.async.GetAccoutInfoAsyncTask;
import com.daltavex.sns.async.LogoutAsyncTask;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.service.environment.Environment;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.SPUtilsForCommon;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.base.AppConfigUtil;
import com.daltavex.sns.view.MyPopupWindow;
import com.igexin.sdk.PushManager;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ConfigActivity extends Activity {

	private RelativeLayout toPersonInfo, toNotice,toClearCache,toPreference_settings,toAbout;
	private LinearLayout toDetailConfig = null;
	private LinearLayout toUpdate = null;
	private LinearLayout toWelcome = null;
	private LinearLayout toHelp = null;
	private LinearLayout toAboutApp = null;
	private Button logoutBtn = null;
	private RelativeLayout phoneTip;
	
	/**
	 * Request code for opening BizcardEditActivity; onActivityResult matches on it to detect a
	 * return from the card editor.
	 */
	protected static final int TO_EIDT_BIZCARD_REQUEST_CODE = 100;
	protected static final int TO_DETIAL_CONFIG_REQUEST_CODE = 100;
	
	/**
	 * Non-null only while the guide popup is showing; every dismiss path sets it back to null, and
	 * onResume schedules the prompt only when it is null.
	 */
	private PopupWindow popupWindow;
	
	private LinearLayout ll_config;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before showEnvironmentMsg and the findViewById calls below, since
		// they all look up views inside it.
		this.setContentView(R.layout.config);
		showEnvironmentMsg();
		
		ll_config = (LinearLayout) findViewById(R.id.ll_config);
		//跳转到个人名片
		toPersonInfo = (RelativeLayout)findViewById(R.id.toPersonInfo);
		toPersonInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FriendService service = new FriendService(ConfigActivity.this);
				// With no current account the session is torn down instead: token cleared, push
				// turned off unless JPush is in use, the selected tab reset, the saved password
				// removed from the "shangtan_cn" preferences, and LoginActivity started in a new
				// task before this screen finishes.
				if (QyesApp.curAccount==null) {
					QyesApp.curAccount=null;
					QyesApp.token=null;
					if (QyesApp.PUSH_TYPE != QyesApp.JPUSH) 
					{
						PushManager.getInstance().turnOffPush(ConfigActivity.this);
					}
					QyesApp.stopPush = true;
					QyesApp.radioBtnId = R.id.activity_group_radioButton0;
					SharedPreferences pre = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
					pre.edit().remove("password").commit();
					Intent intent = new Intent(ConfigActivity.this,LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
					return;
				}
				// A null map means the card is not cached locally, so it must be fetched before
				// the editor can show it.
				Map<String, String> map = service.getPersonalBizcardInfo(QyesApp.curAccount);
				if (map==null) {
					// 判断网络连接
					if (!Utils.networkAvailable(ConfigActivity.this)) {
						Toast.makeText(ConfigActivity.this, R.string.check_network,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The task returns null on success and a failure message otherwise;
					// onPostExecute branches on that to either open the editor or show the message
					// as a toast.
					new AsyncTask<Void, Void, String>(){
						private ProgressDialog progressDialog;
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = new ProgressDialog(ConfigActivity.this);
							progressDialog.setMessage(getResources().getString(R.string.waiting));
							progressDialog.show();
						}
						
						@Override
						protected String doInBackground(Void... params) {
							try {
								HttpResponse httpResponse = WebsiteServiceInvoker
										.getUserCardInfo(QyesApp.curAccount,null);
								if (HttpUtil.isAvaliable(httpResponse)) {
									String result = EntityUtils.toString(httpResponse
											.getEntity());
									JSONObject jsonObj = new JSONObject(result);
									// Success requires a "result" field whose string value is
									// "true"; the card is then stored under "person_bizcard" so a
									// later getPersonalBizcardInfo call finds it locally.
									if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
										//请求成功，存入sqlite中
										GetAccoutInfoAsyncTask task = new GetAccoutInfoAsyncTask();
										task.addOrUpdateBizcardInfo(jsonObj, null, QyesApp.qyescode, QyesApp.curAccount,ConfigActivity.this,"person_bizcard" );
										return null;
									}
								}
							} catch (Exception e) {
								// Any exception from the request, body read or JSON parse is only
								// logged, and control falls through to return the failure string.
								Log.e("DetailConfigActivity",String.valueOf(e.getMessage()));
							}
							return getResources().getString(R.string.failed);
						}
						
						@Override
						protected void onPostExecute(String result) {
							// The dialog is dismissed first so it closes on both the success and
							// the failure path.
							progressDialog.dismiss();
							super.onPostExecute(result);
							if (result==null) {
								intentToBizcardEditActivity();
							}else{
								Toast.makeText(ConfigActivity.this, result, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
				}else{
					intentToBizcardEditActivity();
				}
			}
			
			// Opens the editor for the user's own card with startActivityForResult, so
			// onActivityResult can react when the editor reports a changed head image.
			public void intentToBizcardEditActivity () {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, BizcardEditActivity.class);
				intent.putExtra("fLoginId", QyesApp.curAccount);
				intent.putExtra("isMyself", true);
				startActivityForResult(intent, TO_EIDT_BIZCARD_REQUEST_CODE);
			}
		});

		//跳转到消息提醒
		toNotice = (RelativeLayout)findViewById(R.id.toNotice);
		toNotice.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, NoticeActivity.class);
				startActivity(intent);
			}
		});
		
		//跳转到清除缓存
		toClearCache = (RelativeLayout)findViewById(R.id.toClearCache);
		toClearCache.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, ClearCacheActivity.class);
				startActivity(intent);
			}
		});
		//跳转到首選項設置
		toPreference_settings = (RelativeLayout)findViewById(R.id.preference_settings);
		toPreference_settings.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, PreferenceSettingsActivity.class);
				startActivity(intent);
			}
		});
		//跳转到关于
		toAbout = (RelativeLayout)findViewById(R.id.toAbout);
		toAbout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		logoutBtn = (Button)findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Custom confirm dialog; its ok button performs the logout and its cancel button
				// only closes it.
				final Dialog dialog = new Dialog(ConfigActivity.this, R.style.confirm_dialog);
				dialog.setContentView(R.layout.confirm_dialog);
				TextView msg = (TextView)dialog.findViewById(R.id.msg);
				msg.setText(R.string.notice_tip_out);
				dialog.show();
				//确定
				dialog.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
						// The dialog is already closed here, so when offline the user only sees a
						// toast and stays logged in.
						if (!Utils.networkAvailable(ConfigActivity.this)) {
							Toast.makeText(ConfigActivity.this, R.string.check_network,
									Toast.LENGTH_SHORT).show();
							return;
						}
						//推送的信息清零
						SPUtilsForCommon.put(ConfigActivity.this, "unhandleCount", 0);
						new LogoutAsyncTask(ConfigActivity.this,QyesApp.curAccount).execute();
						dialog.dismiss();
					}
				});
				//取消
				dialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			}
		});
		phoneTip = (RelativeLayout) findViewById(R.id.phoneTip);
		phoneTip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ConfigActivity.this, TongzhiSetActivity.class);
				startActivity(intent);
			}
		});
	
		//跳转到账号密码设置界面
		findViewById(R.id.toPassword).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ConfigActivity.this, AccountPasswordsettingActivity.class);
				startActivity(intent);
			}
		});
		// The title bar and logout button are tinted with the color AppConfigUtil returns for this
		// context.
		findViewById(R.id.title_ll).setBackgroundColor(AppConfigUtil.getAppColor(this,1));
		findViewById(R.id.logoutBtn).setBackgroundColor(AppConfigUtil.getAppColor(this,1));
	}
	
	@Override
	protected void onResume() {
		if (PushManager.getInstance() != null) {
			// Queries the push client id; the returned value is not used here.
			PushManager.getInstance().getClientid(getApplicationContext());
			System.out.println();
		}
		
		// Setting the flag before posting lets the message, delivered 500 ms later, see that the
		// screen is still resumed.
		isPopupWindowShow=true;
		if (popupWindow == null && !isFinishing()) {	
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
		super.onResume();
	}
	
	
	
	/**
	 * Message 0 is the only one handled; the finishing check and the flag mean that if the user
	 * leaves within the 500 ms delay, promptWindow is not called.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				if (!ConfigActivity.this.isFinishing() && isPopupWindowShow) {
					System.out.println(">>>>>>> ConfigActivity promptWindow <<<<<<<<");
					promptWindow();
				}
				break;
			}
		}
	};
	/**
	 * True between onResume and onPause; read by mHandler to decide whether a delayed prompt may
	 * still run.
	 */
	private boolean isPopupWindowShow = true;
	
	@Override
	protected void onPause() {
		// Clearing the flag makes any message still pending in mHandler do nothing.
		isPopupWindowShow=false;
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
		// When the guide popup is showing, back dismisses it and records this class name as guided
		// so it is not shown again; the key is still passed to super, so the activity also handles
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
			MyPreferences.setIsGuided(getApplicationContext(), getClass()
					.getName());
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void promptWindow() {
		if (MyPreferences.activityIsGuided(this, this.getClass().getName())) {}
	}
	
	/**
	 * Inflates layout_prompt_setting and shows it through MyPopupWindow, anchored on ll_config
	 * with the parent activity as context. The taste button, the prompt image and the back key
	 * each close it the same way: dismiss, clear popupWindow, and mark this class as guided.
	 */
	private void promptPopupWindow(){
		
		View popView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_prompt_setting, null);
		
		popupWindow = MyPopupWindow.createPromptPopupWindow(getParent(),ll_config, popView, false);
		System.out.println(">>>> ConfigActivity promptWindow is : " + popupWindow);
		Button btnTaste = (Button) popView.findViewById(R.id.btn_config_taste);
		btnTaste.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(), ConfigActivity.this.getClass()
							.getName());
				}
			}
		});
		
		ImageView imgConfigPrompt = (ImageView) popView.findViewById(R.id.imgConfigPrompt);
		imgConfigPrompt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(), ConfigActivity.this.getClass()
							.getName());
				}
			}
		});
		
		// 监听返回事件
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(),
							ConfigActivity.this.getClass().getName());
				}
				return false;
			}
		});
	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
   		/**结束退出/重启应用*/
		if (requestCode == TO_EIDT_BIZCARD_REQUEST_CODE && resultCode== Activity.RESULT_OK) {
			if (data!=null && data.getBooleanExtra("changeHead", false)) {
				Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
    	} 
	}
	
	private void showEnvironmentMsg() {
		String curEnvKey=EnvironmentManager.getInstance().getCurrentEnvironmentKey();
		// The environment banner appears only when the current key is not "product"; it then shows
		// the key and the website server URL joined by a colon.
		if (!"product".equals(curEnvKey)) {
			View envV=findViewById(R.id.cur_environment);
			envV.setVisibility(View.VISIBLE);
			TextView envTv=(TextView)findViewById(R.id.cur_environment_txt);
			Environment environment=EnvironmentManager.getInstance().getCurrentEnvironment();
			envTv.setText(curEnvKey+":"+environment.getWebsiteServerURL());
		} 
	}
}
