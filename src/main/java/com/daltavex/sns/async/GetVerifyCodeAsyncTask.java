/*
 * Registers an account with the server and, on success, moves to the second registration screen
 * with the server-issued registration code. The callbacks run in order: a non-cancelable progress
 * dialog appears, then the request runs in the background and sets registerCode as a side effect,
 * then the dialog closes and either a toast or the next screen follows. A null return means
 * success, and any other string is the text shown to the user.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.RegisterActivity2;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取注册账号信息
 */
public class GetVerifyCodeAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "GetVerifyCodeAsyncTask";

	private ProgressDialog dialog;
	private int type;// 类型
	private String account;// 用户名
	private Activity activity;// 发起task的activity
	/**
	 * Written in doInBackground only on success and read in onPostExecute. AsyncTask makes the
	 * background write visible to the main-thread callback.
	 */
	private String registerCode;// 注册码

	public GetVerifyCodeAsyncTask(Activity activity, int type, String account) {
		this.type = type;
		this.account = account;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		String msg = null;
		// Declared outside the try so the catch blocks can save the raw response body in debug
		// builds. It stays empty if the request failed before the body was read.
		String result="";
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.registerUser(
					type, account);
			if (HttpUtil.isAvaliable(httpResponse)) {
				result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(result);
				if (jsonObj.getString("result").equals("true")) {
					msg = null;
					registerCode = jsonObj.getString("registerCode");
				} else {
					// Failure messages are translated: "17" becomes the account_was_registered
					// resource string, other values pass through unchanged, and a missing
					// "message" falls back to "注册失败".
					if(jsonObj.has("message")){
					if("17".equals(jsonObj.getString("message"))){
						msg=activity.getResources().getString(R.string.account_was_registered);
					}else{
						msg = jsonObj.getString("message");
					}
					}else{
						msg="注册失败";
					}
				}
			} else {
				msg = "注册失败";
			}
		} catch (ClientProtocolException e) {
			msg = e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (ParseException e) {
			msg = e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			msg = e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (JSONException e) {
			msg = e.getMessage();
			Log.e(TAG, e.getMessage());
			// In debug builds the error, the raw body and the call with its arguments are saved to
			// a file before the message is prefixed for display.
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(msg,"Server",result,"registerUser("+type+","+account+")");
			}
			msg= "服务端返回数据异常：" + msg;
		} catch (Exception e) {
			msg = e.getMessage();
			Log.e(TAG, String.valueOf(e.getMessage()), e);
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(msg,"Server",result,"registerUser("+type+","+account+")");
			}
			msg= "服务端返回数据异常：" + msg;
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {
			// Every failure is shown in full, including exception text.
			Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(activity, RegisterActivity2.class);
			intent.putExtra("registerCode",registerCode );
			intent.putExtra("account", account);
			activity.startActivityForResult(intent, 100);
			// The current screen finishes right after launching the next step, so pressing back
			// does not return here.
			activity.finish();
		}
	}
}
