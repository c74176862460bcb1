/*
 * Shows one screen in two modes, chosen by the "setSuperAdmin" extra. In the admin mode it checks
 * the typed text against the password saved in shared preferences. It then asks the server, on a
 * background task, to move the company admin role, and on success updates the local org and
 * bizcard records and finishes with RESULT_OK. In the other mode it collects a new mobile number
 * or mail address, validates it and sends it from a worker thread, and the main-thread handler
 * reads the JSON reply. A matching reply opens MailMobileChangeTwoActivity for the code step, and
 * that step's OK result is passed back up with the entered value.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MailMobileChangeOneActivity extends BaseActivity{
	private TextView labelText = null;
	private EditText inputText = null;
	private Button submitBtn = null;
	private String actionType = null;	
	private ProgressDialog progressDialog = null;
	/**
	 * Request code that ties onActivityResult to the MailMobileChangeTwoActivity started from the
	 * handler.
	 */
	private static final int TO_MAIL_MOBILE_CHANGE_TWO_REQUEST_CODE = 100;
	private Bitmap bgBitmap;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK return from the code step closes this screen, and a cancelled step two leaves
		// it open for another try. The entered value goes back under the "phoneNumber" extra
		// whatever the actionType was.
		if(requestCode == TO_MAIL_MOBILE_CHANGE_TWO_REQUEST_CODE && resultCode == RESULT_OK)
		{
			Intent intent = new Intent();
			intent.putExtra("phoneNumber", inputText.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		if(bgBitmap!= null && !bgBitmap.isRecycled()){
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}

	
	
	/**
	 * Set only in the admin mode, from intent extras. tQyescode and fLoginId go to the server
	 * call, and tLoginId and tQyescode key the local updates after it succeeds.
	 */
	private String tQyescode;
	private String fLoginId;
	private String tLoginId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_mobile_change_one);
		if(getIntent().getBooleanExtra("setSuperAdmin", false)){
			// Reuses this screen to confirm the login password before handing over the company admin role
			tQyescode = getIntent().getStringExtra("setSuperAdmin_tQyescode");
			fLoginId = getIntent().getStringExtra("setSuperAdmin_fLoginId");
			tLoginId = getIntent().getStringExtra("setSuperAdmin_tLoginId");
			String name = getIntent().getStringExtra("setSuperAdmin_name");
			((TextView) findViewById(R.id.titleTextView)).setText(R.string.set_super_admin);
			((TextView) findViewById(R.id.mailMobileChangeLabel)).setText(getResources().getString(R.string.grant_the_admin_to) + " " + name);
			((TextView) findViewById(R.id.mailMobileChangeLabel)).setTextColor(Color.RED);
			findViewById(R.id.mailMobileChangeLabel).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.mailMobileChangeBtn)).setText(R.string.ok);
			
			// The same EditText that initUI would bind is reused here as a password box, with its
			// hint switched to the login password.
			final EditText pwdText = (EditText) findViewById(R.id.mailMobileChangeText);
			pwdText.setHint(R.string.login_pwd);
			findViewById(R.id.mailMobileChangeBtn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// A blank or all-space entry is rejected before the stored password is read.
					// The later comparison uses the untrimmed text, so leading or trailing spaces
					// make it fail.
					if(pwdText.getText() == null || "".equals(pwdText.getText().toString().trim())){
						Toast.makeText(MailMobileChangeOneActivity.this, R.string.password_wrong_hint, Toast.LENGTH_SHORT)
						.show();
					}else{
						SharedPreferences pre = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
						// A missing stored password gives null, and equals(null) is false, so the
						// entry is then reported as wrong.
						String pwd = pre.getString("password", null);
						if(pwdText.getText().toString().equals(pwd)){
							if (Utils.networkAvailable(MailMobileChangeOneActivity.this)) {
								// The task reports through its return value: null means the server
								// call and local updates succeeded, and any string is the message
								// to toast.
								AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
									// Its own dialog field, separate from the activity's
									// progressDialog used by the mail/mobile flow.
									private ProgressDialog progressDialog;
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										progressDialog = new ProgressDialog(MailMobileChangeOneActivity.this);
										progressDialog.setMessage(getResources().getString(R.string.help_text_waitting));
										progressDialog.show();
									}
									@Override
									protected String doInBackground(Void... params) {
										try { 
											HttpResponse response = WebsiteServiceInvoker.changeCompanyAdmin(tQyescode, fLoginId);
											// The JSON body is read only when HttpUtil accepts the
											// response. Otherwise, or when "result" is not "true",
											// control falls through to the failed string below.
											if(HttpUtil.isAvaliable(response)){
												String jsonStr = EntityUtils.toString(response.getEntity());
												JSONObject jsonObj = new JSONObject(jsonStr);
												
												if(jsonObj.getString("result").equals("true")){
													
													// Once the server accepts, the target member's
													// bizcard in the org is marked as company admin, and
													// the org entry for tQyescode drops isSuperManager
													// to "0". Both updates run on the background thread
													// before the success null is returned.
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("isCompanyAdmin", "1");
													FriendService fs = new FriendService(MailMobileChangeOneActivity.this);
													fs.updateBizcardInfoInOrg(tLoginId, map);
													
													Map<String, String> orgMap = new HashMap<String, String>();
													orgMap.put("isSuperManager", "0");
													OrgManager.getInstance().updateOrgInfo(tQyescode, orgMap);
													
													return null;
												}
											}
										} catch (Exception e) {
											// Any exception, including a missing "result" key, is
											// logged when it has a message and ends in the failed
											// string.
											if(null != e && null != e.getMessage()){
												Log.e(MailMobileChangeOneActivity.this.getClass().toString(), e.getMessage());
											}
										}
										return getResources().getString(R.string.failed);
									}
									@Override
									protected void onPostExecute(String result) {
										// Dismissed before either branch, so the dialog never
										// outlives the task's result.
										progressDialog.dismiss();
										super.onPostExecute(result);
										if(result != null){
											Toast.makeText(MailMobileChangeOneActivity.this, result, Toast.LENGTH_SHORT)
													.show();
										}else{
											// RESULT_OK with no data tells the caller that the
											// admin role has moved.
											setResult(RESULT_OK);
											finish();
										}
									}
								};
								task.execute();
							} else {
								Toast.makeText(MailMobileChangeOneActivity.this, R.string.check_network, Toast.LENGTH_SHORT)
										.show();
							}
						}else{
							Toast.makeText(MailMobileChangeOneActivity.this, R.string.pwd_wrong, Toast.LENGTH_SHORT)
							.show();
						}
					}
					
				}
			});
		}else{
			// Any actionType other than "mobile" gets the mail label and plain text input, though
			// on submit only "email" is checked as an address.
			this.actionType = this.getIntent().getStringExtra("actionType");		
	    	this.initUI();
		}
	}
	/**
	 * Binds the label, input and button for the mail/mobile mode. actionType must be non-null here
	 * because equals is called on it.
	 */
	private void initUI()
	{
		this.labelText = (TextView)this.findViewById(R.id.mailMobileChangeLabel);
		this.labelText.setText(actionType.equals("mobile") ? getResources().getString(R.string.bizcard_new_mobile) : getResources().getString(R.string.bizcard_new_mail));
		this.inputText = (EditText)this.findViewById(R.id.mailMobileChangeText);
		if(actionType.equals("mobile"))
			this.inputText.setInputType(InputType.TYPE_CLASS_PHONE);
		else
			this.inputText.setInputType(InputType.TYPE_CLASS_TEXT );
		this.submitBtn = (Button)this.findViewById(R.id.mailMobileChangeBtn);
		this.submitBtn.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) {
				// Validation gates the request: mobile and email values must match their patterns,
				// and any other actionType is sent without a check.
				if(actionType.equals("mobile"))
				{
					boolean isMobileNum = checkMobileNum(inputText.getText().toString());
					if(!isMobileNum)
					{
						Toast.makeText(MailMobileChangeOneActivity.this, getResources().getString(R.string.bizcard_input_correct_mobile), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else if(actionType.equals("email"))
				{
					boolean isEmail = checkEmail(inputText.getText().toString());
					if(!isEmail)
					{
						Toast.makeText(MailMobileChangeOneActivity.this, getResources().getString(R.string.bizcard_input_correct_mail), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Kept in the field so the handler, which runs later on the main thread, can
				// dismiss it.
				progressDialog = new ProgressDialog(MailMobileChangeOneActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.help_text_waitting));
				progressDialog.show();
				// Network work runs on a plain thread. Results reach the UI only through handler,
				// which is created with the activity and so runs on the main thread.
				new Thread(new Runnable(){

					public void run() {
						try 
						{
							HttpResponse response = WebsiteServiceInvoker.changeUserBindInfo(actionType, inputText.getText().toString());
							if(response != null)
							{
								HttpEntity entity = response.getEntity();
								String temp = EntityUtils.toString(entity);
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("responseText", temp);
								message.setData(bundle);
								// The whole response body travels in the message bundle under
								// "responseText", which handleMessage parses.
								handler.sendMessage(message);
							}
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							// On an exception only the dialog is closed, posted to the main
							// thread; no toast is shown.
							handler.post(new Runnable() {
								public void run() {
									progressDialog.dismiss();
								}
							});
						}
					}
					
				}).start();	
			}
		});
	}
	/**
	 * Main-thread end of the bind request: it dismisses the dialog, then branches on the reply's
	 * "result" and "message" pair.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			String responseText = msg.getData().getString("responseText");
			try {
				JSONObject jsonObj = new JSONObject(responseText);
				String result = jsonObj.getString("result");
				String message = jsonObj.getString("message");
				// Only "71" with "true" goes on to the code step, passing actionType and the
				// entered value as extras. "73" or "74" with "false" toast the mobile or mail
				// refusal. Any other pair, or malformed JSON, leaves the screen as it is.
				if(message.equals("71") && result.equals("true"))
				{
					Intent intent = new Intent();
					intent.putExtra("actionType", actionType);
					intent.putExtra("bindValue", inputText.getText().toString());
					intent.setClass(MailMobileChangeOneActivity.this, MailMobileChangeTwoActivity.class);
					startActivityForResult(intent,TO_MAIL_MOBILE_CHANGE_TWO_REQUEST_CODE);
				}
				else if(message.equals("73") && result.equals("false"))
				{
					Toast.makeText(MailMobileChangeOneActivity.this, getResources().getString(R.string.bizcard_not_use_mobile), Toast.LENGTH_SHORT).show();
				}
				else if(message.equals("74") && result.equals("false"))
				{
					Toast.makeText(MailMobileChangeOneActivity.this, getResources().getString(R.string.bizcard_not_use_mail), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	private boolean checkMobileNum(String mobileNum)
	{
		// Accepts exactly 11 digits: a 1, then a second digit from 3 to 8, then eight more digits.
		// For example, 13800000000 matches, while 12800000000 fails on its second digit and the
		// ten-digit 1380000000 fails on length.
		Pattern pattern = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(16[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher matcher = pattern.matcher(mobileNum);
		return matcher.matches();
	}
	private boolean checkEmail(String email)
	{
		// Requires a local part of letters, digits, underscore, hyphen or dot, then "@", then
		// either dotted labels or a bracketed three-part numeric prefix. It ends with 2 to 4
		// letters or 1 to 3 digits and an optional closing bracket.
		Pattern pattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
}
