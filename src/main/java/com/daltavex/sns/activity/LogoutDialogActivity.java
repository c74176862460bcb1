/*
 * Shows why the session ended and, on OK or Back, logs the user out and returns to LoginActivity.
 * The text is built from a login time and device info, either from the fromSnsReceiver extras or
 * from a msg extra shaped "code|json". A msg that does not split into exactly two parts is shown
 * as is, and a missing one falls back to a default tip. logout clears the account and token, stops
 * the configured push service, removes the saved password and sets logout_flag.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Utils;
import com.igexin.sdk.PushManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class LogoutDialogActivity extends DaltavexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.logout_dialog);
		boolean fromSnsReceiver = getIntent().getBooleanExtra("fromSnsReceiver", false);
		String msg = "";
		if(fromSnsReceiver) {
			// loginTime must be a decimal count of epoch milliseconds for Long.parseLong to accept
			// it.
			String loginTime = getIntent().getStringExtra("loginTime");
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			Date date = new Date(Long.parseLong(loginTime));
			String deviceInfo = getIntent().getStringExtra("deviceInfo");
			msg = I18NUtil.getMessage(R.string.invalid_token_tip, new Object[] {sdf.format(date), deviceInfo});
		} else {
			msg = getIntent().getStringExtra("msg");
			if (msg == null)
				msg = this.getResources().getString(R.string.logout_tip);
			else {
				// "X|{...}" splits into two parts and the second is parsed as JSON.
				// "INVALID_TOKEN|" yields a single part, because split drops the trailing empty
				// string, so it is shown unchanged.
				String[] infos = msg.split("\\|");
				if (infos.length == 2) {
					try {
						JSONObject jsonObj = new JSONObject(infos[1]);
						String deviceInfo = jsonObj.getString("extraInfo");
						if (Utils.isEmpty(deviceInfo)) {
							deviceInfo = "UNKNOWN";
						}
						String loginTime = jsonObj.getString("lastmodifytime");
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						Date date = new Date(Long.parseLong(loginTime));
						msg = I18NUtil.getMessage(R.string.invalid_token_tip,
								new Object[] { sdf.format(date), deviceInfo });
					} catch (Exception e) {
						System.out.println();
					}

				}
			}
		}
		TextView tip = (TextView) findViewById(R.id.tip);
		tip.setText(msg);
		// The bare "INVALID_TOKEN|" message also resets the user config and relaunches the launch
		// activity.
		if (msg != null && "INVALID_TOKEN|".equals(msg)) {
			Utils.initUserConfig(this);
			// start launcher
			Intent intent = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public void ok(View v) {
		logout();
	}

	/**
	 * Invalid token, logout user, go to the login interface.
	 */
	private void logout() {
		QyesApp.curAccount = null;
		QyesApp.token = null;
		// JPush is stopped when PUSH_TYPE is JPUSH; otherwise the other push manager is turned
		// off. stopPush records that push was switched off.
		if(QyesApp.PUSH_TYPE == QyesApp.JPUSH)
			JPushInterface.stopPush(this.getApplicationContext());
		else
			PushManager.getInstance().turnOffPush(this);
		QyesApp.stopPush = true;
		QyesApp.radioBtnId = R.id.activity_group_radioButton0;
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn",
				MODE_PRIVATE);
		// Only the password is removed; the account stays saved. LoginActivity can then prefill
		// the account, but without a password it will not enter automatically.
		sharedPref.edit().remove("password")
				.putBoolean("logout_flag", true).commit();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back performs the same logout as OK and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			logout();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
