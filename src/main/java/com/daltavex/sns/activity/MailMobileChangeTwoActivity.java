/*
 * Runs the verification-code step for changing the bound mail or mobile value passed in as
 * "bindValue". The user types a six-character code, which a worker thread sends with the value to
 * the server. The handler reads the JSON reply, saves a new mobile number into the current
 * account's local bizcard on success and returns RESULT_OK. A countdown, in which secondsHandler
 * and sendMessage4Seconds call each other once a second over the shared seconds field, controls
 * when resending is offered. resendValidCode requests a new code and restarts that countdown.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MailMobileChangeTwoActivity extends BaseActivity {

	private static final String TAG = "MailMobileChangeTwoActivity";
	private EditText inputText = null;
	private Button submitBtn = null;
	private String actionType = null;
	private String bindValue = null;
	/**
	 * The next value the countdown will post. sendMessage4Seconds reads and then decrements it,
	 * and resendValidCode resets it to 60.
	 */
	private int seconds = 60;

	private TextView countTextView;

	/**
	 * Format string loaded in onCreate; its placeholder takes the seconds value as text.
	 */
	private String resend_valid_code_in_sixty_seconds_tip;
	// Counts down once per second; at 1 the resend button replaces the countdown tip
	private Handler secondsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.arg1 == 1) {
				findViewById(R.id.resendBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.tipRelativeLayout).setVisibility(
						View.INVISIBLE);
			} else {
				findViewById(R.id.resendBtn).setVisibility(View.INVISIBLE);
				findViewById(R.id.tipRelativeLayout).setVisibility(
						View.VISIBLE);

				// Any value above 1 redraws the tip and schedules the next tick, so the chain
				// keeps itself alive until the message carrying 1 arrives.
				String str = String.format(resend_valid_code_in_sixty_seconds_tip,
						String.valueOf(msg.arg1));
				countTextView.setText(str);
				sendMessage4Seconds();
			}
		}

	};

	/**
	 * Posts the current value after a one-second delay, then lowers it. Trace: onCreate posts 60
	 * and leaves 59, and each handled message posts the next value. After the message carrying 1
	 * is handled nothing more is posted, and seconds is left at 0.
	 */
	public void sendMessage4Seconds() {
		Message msg = new Message();
		msg.arg1 = seconds;
		secondsHandler.sendMessageDelayed(msg, 1000);
		seconds--;
	}

	public void resendValidCode(View v) {
		// Reset before the request, so a successful resend restarts the countdown from 60 in
		// onPostExecute.
		seconds = 60;
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(MailMobileChangeTwoActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... arg0) {

				HttpResponse httpResponse;
				try {
					// The bound value, the number 6 and QyesApp.curAccount are passed through
					// unchanged.
					httpResponse = WebsiteServiceInvoker
							.sendValidCode4ChangePhoneNum(bindValue, 6,
									QyesApp.curAccount);

					if (HttpUtil.isAvaliable(httpResponse)) {
						String resultStr = EntityUtils.toString(httpResponse
								.getEntity());
						JSONObject jsonObj = new JSONObject(resultStr);
						// Null marks success. A "false" reply yields its "message", with "17"
						// replaced by the account_was_registered text. A "false" reply without
						// "message", or a response HttpUtil rejects, ends in the failed string.
						if (jsonObj.getString("result").equals("true")) {
							return null;
						} else {

							if (jsonObj.has("message")) {
								return "17".equals(jsonObj.getString("message")) ? getResources()
										.getString(
												R.string.account_was_registered)
										: jsonObj.getString("message");
							}
						}

					}
				} catch (ClientProtocolException e) {
					// Each specific exception returns its own message, or the failed string when
					// that message is null.
					Log.e(TAG, String.valueOf(e.getMessage()));
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				} catch (ParseException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				} catch (IOException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				} catch (JSONException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				}catch (Exception e) {
					// The general catch returns the message only when there is one; otherwise
					// control reaches the failed string after it.
					if(null != e && null != e.getMessage()){
						Log.e(TAG, e.getMessage());
						return e.getMessage();
					}
				}
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				if (result != null) {
					Toast.makeText(MailMobileChangeTwoActivity.this, result,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MailMobileChangeTwoActivity.this,R.string.sucessful, Toast.LENGTH_LONG).show();
					// Only a confirmed send restarts the countdown, which hides the resend button
					// again on its first tick.
					sendMessage4Seconds();
				}
			}
		};
		task.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mail_mobile_change_two);
		resend_valid_code_in_sixty_seconds_tip = getResources().getString(
				R.string.resend_valid_code_in_sixty_seconds_tip);
		// The tip already reads the starting value before the first tick arrives.
		String str = String.format(resend_valid_code_in_sixty_seconds_tip,
				String.valueOf(seconds));
		countTextView = (TextView) findViewById(R.id.countTextView);
		countTextView.setText(str);

		this.actionType = this.getIntent().getStringExtra("actionType");
		// Only mobile changes make resendFrameLayout visible; the countdown below starts for both
		// types.
		if (actionType.equals("mobile")) {
			findViewById(R.id.resendFrameLayout).setVisibility(View.VISIBLE);
		}
		this.bindValue = this.getIntent().getStringExtra("bindValue");
		this.initUI();

		ImageView statusImg = (ImageView) this.findViewById(R.id.loadingImg);
		statusImg.setBackgroundResource(R.anim.animation_loading);
		// The cast holds when the background resource is an animation list; starting it animates
		// the loading image.
		AnimationDrawable draw = (AnimationDrawable) statusImg.getBackground();
		draw.start();
		// First tick of the countdown; see sendMessage4Seconds.
		sendMessage4Seconds();

	}

	/**
	 * Shared between the submit click, which creates it, and handler, which dismisses it.
	 */
	private ProgressDialog progressDialog = null;

	private void initUI() {
		this.inputText = (EditText) this
				.findViewById(R.id.mailMobileChangeText);
		this.submitBtn = (Button) this.findViewById(R.id.mailMobileChangeBtn);
		this.submitBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The code must be exactly six characters long; its content is not checked here.
				if (inputText.getText().toString().length() != 6) {
					Toast.makeText(
							MailMobileChangeTwoActivity.this,
							getResources().getString(
									R.string.bizcard_not_correct_code),
							Toast.LENGTH_SHORT).show();
					return;
				}
				progressDialog = new ProgressDialog(
						MailMobileChangeTwoActivity.this);
				progressDialog.setMessage(getResources().getString(
						R.string.help_text_waitting));
				progressDialog.show();
				// Every path on this worker thread ends in a handler message. It carries the body
				// under "responseText", or is an empty message 0 after a null response or an
				// exception.
				new Thread(new Runnable() {

					public void run() {
						try {
							HttpResponse response = WebsiteServiceInvoker
									.saveUserBindInfo(actionType, bindValue,
											inputText.getText().toString());
							if (response != null) {
								HttpEntity entity = response.getEntity();
								String temp = EntityUtils.toString(entity);
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("responseText", temp);
								message.setData(bundle);
								handler.sendMessage(message);
							} else {
								handler.sendEmptyMessage(0);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(0);
						}
					}

				}).start();

			}
		});
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			String responseText = msg.getData().getString("responseText");
			// An empty message has no "responseText", and that is how the null-response and
			// exception paths reach the failed toast.
			if (responseText == null) {
				Toast.makeText(MailMobileChangeTwoActivity.this,
						R.string.failed, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject jsonObj = new JSONObject(responseText);
				String result = jsonObj.getString("result");
				if (result.equals("true")) {
					
					// Only a mobile change is copied into the local bizcard, under "mobile_phone"
					// for QyesApp.curAccount; a mail change writes nothing locally.
					if ("mobile".equals(actionType)) {
						FriendService friendService = new FriendService(MailMobileChangeTwoActivity.this);
						Map<String, String> contentValues = new HashMap<String, String>();
						contentValues.put("mobile_phone", bindValue);
						friendService.updateBizcardInfo(QyesApp.curAccount, contentValues);
					}

					// RESULT_OK lets MailMobileChangeOneActivity finish with the new value.
					setResult(RESULT_OK);
					finish();
				} else if (result.equals("false")) {
					// Any result other than "true" or "false", or bad JSON, leaves the screen
					// without a message.
					Toast.makeText(
							MailMobileChangeTwoActivity.this,
							getResources().getString(
									R.string.bizcard_not_correct_code),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

}
