/*
 * Second registration step: shows the account and a resend countdown, then sends the typed SMS
 * code with registerCode and account to ActivationAsyncTask. The countdown is a Handler loop:
 * sendMessage4Seconds posts the current seconds one second later and decrements it, and
 * handleMessage shows that value and posts the next one until it gets 1, then shows the resend
 * button. resendValidCode resets seconds, requests a new code in the background and restarts the
 * countdown only when the server reports success.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ActivationAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面2
 * 
 */
public class RegisterActivity2 extends DaltavexActivity {

	private static final String TAG = "RegisterActivity2";

	private EditText codeEditText;// 短信验证码
	private String registerCode;

	private TextView countTextView;

	private String resend_valid_code_in_sixty_seconds_tip;

	private String account;

	/**
	 * 倒计时60秒，一次1s
	 */
	private int seconds = 60;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register2);

		resend_valid_code_in_sixty_seconds_tip=getResources().getString(R.string.resend_valid_code_in_sixty_seconds_tip);
		
		// The tip shows 60 at once, before the first delayed message arrives.
		String str = String.format(resend_valid_code_in_sixty_seconds_tip, seconds + "");
		countTextView = (TextView) findViewById(R.id.countTextView);
		countTextView.setText(str);

		codeEditText = (EditText) findViewById(R.id.code);
		registerCode = getIntent().getStringExtra("registerCode");

		account = getIntent().getStringExtra("account");
		String valid_code_tip = String.format(getResources()
				.getString(R.string.valid_code_tip), account);
		((TextView) findViewById(R.id.valid_code_tip)).setText(valid_code_tip);

		ImageView statusImg = (ImageView) findViewById(R.id.loadingImg);
		statusImg.setBackgroundResource(R.anim.animation_loading);
		AnimationDrawable draw = (AnimationDrawable) statusImg.getBackground();
		draw.start();

		sendMessage4Seconds();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		
			// Trace: onCreate posts 60 and leaves 59; each handled message shows its value and
			// posts the next, so messages 60 down to 2 show the tip, and message 1 stops the loop
			// and shows the resend button.
			if (msg.arg1 == 1) {
				// 重新发送
				findViewById(R.id.resendBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.tipRelativeLayout).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.resendBtn).setVisibility(View.INVISIBLE);
				findViewById(R.id.tipRelativeLayout).setVisibility(View.VISIBLE);

				String s = String.format(resend_valid_code_in_sixty_seconds_tip,
						msg.arg1 + "");
				countTextView.setText(s);

				sendMessage4Seconds();
			}
		}

	};

	public void sendMessage4Seconds() {
		Message msg = new Message();
		// The message keeps the value from before the decrement, so the number shown is one more
		// than the field.
		msg.arg1 = seconds;
		// 一秒后
		handler.sendMessageDelayed(msg, 1000);
		seconds--;
	}

	/**
	 * 下一步
	 * 
	 * @param v
	 */
	public void next(View v) {
		if (WidgetUtil.isEditTextNull(codeEditText)) {
			Toast.makeText(this,
					getResources().getString(R.string.verify_code_hint), Toast.LENGTH_SHORT).show();
		} else {
			if (Utils.networkAvailable(RegisterActivity2.this)) {
				ActivationAsyncTask task = new ActivationAsyncTask(
						RegisterActivity2.this, registerCode,
						account, codeEditText.getText().toString().trim());
				task.execute();
			} else {
				Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			// Same forwarding as in the first step: only a successful result with fromRegOrGet
			// true is passed on, and the activity stays open.
			if (resultCode == RESULT_OK && data != null) {
				boolean fromRegOrGet = data.getBooleanExtra("fromRegOrGet",
						false);
				if (fromRegOrGet) {
					setResult(RESULT_OK, data);
				}
			}
		}
	}

	/**
	 * 点击重新获取短信验证码
	 * 
	 * @param v
	 */
	public void resendValidCode(View v) {
		// Reset before the request so that a successful resend restarts the countdown from 60.
		seconds = 60;
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(RegisterActivity2.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				// Not cancelable, so the user must wait until onPostExecute dismisses it.
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// 重新发送
					HttpResponse httpResp = WebsiteServiceInvoker
							.sendValidCode(account, 4, "");
					if (HttpUtil.isAvaliable(httpResp)) {
						String resultStr = EntityUtils.toString(httpResp
								.getEntity());
						JSONObject jsonObj = new JSONObject(resultStr);
						// A null return means success; onPostExecute relies on this to tell
						// success from an error message.
						if (jsonObj.getString("result").equals("true")) {
							return null;
						} else {
							if (jsonObj.has("message")) {
								
								String msg = "";
								// Message codes "17" and "51" are replaced by localized strings;
								// any other message text is shown as is.
								if(jsonObj.getString("message").equals("17")) {
									msg = getResources().getString(R.string.account_was_registered);
								}else if (jsonObj.getString("message").equals("51")) {
									msg = getResources().getString(R.string.verify_code_wrong);
								}else {
									msg = jsonObj.getString("message");
								}
								
								
								return msg;
							}
						}
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (IOException e) {
					// An IOException with no message, like an Exception with no message below,
					// falls through to the generic failed text.
					if (e.getMessage() != null) {
						Log.e(TAG, e.getMessage());
						return e.getMessage();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (Exception e) {
					if (e != null && e.getMessage() != null) {
						Log.e(TAG, e.getMessage());
						return e.getMessage();
					}
				}
				// Also reached when the response is not usable or the result is not "true" and
				// there is no message.
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// Non-null is an error text to show; on null a success toast is shown and the
				// countdown restarts, and its first message hides the resend button again.
				if (result != null) {
					Toast.makeText(RegisterActivity2.this, result, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(RegisterActivity2.this, R.string.sucessful, Toast.LENGTH_LONG).show();
					sendMessage4Seconds();
				}
			}
		}.execute();

	}
}
