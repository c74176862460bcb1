/*
 * Asks the server to start password recovery for an account and, on success, opens the next
 * recovery screen. onPreExecute shows a non-cancelable progress dialog. doInBackground runs the
 * request off the main thread and reduces the outcome to one string. onPostExecute dismisses the
 * dialog and acts on that string, where null means success and any other value is a server code, a
 * server message or exception text.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.GetPwdActivity2;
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
 * 获取找回密码验证码
 */
public class GetVerifyCode4GetPwdAsyncTask extends
		AsyncTask<Void, Integer, String> {
	private static final String TAG = "GetVerifyCode4GetPwdAsyncTask";

	private ProgressDialog dialog;
	private int type;// 类型
	private String account;// 用户名
	private Activity activity;// 发起task的activity

	public GetVerifyCode4GetPwdAsyncTask(Activity activity, int type,
			String account) {
		this.type = type;
		this.account = account;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(
				R.string.help_text_waitting));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... arg0) {
		// Null is the success marker, and every failure path below overwrites it.
		String msg = null;
		
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker
					.findUserPassword(type, account);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(result);
				// The server sends "result" as a string, so only the exact text "true" counts as
				// success. Anything else returns the server's "message" field, for example "43" or
				// "12".
				if (jsonObj.getString("result").equals("true")) {
					msg = null;
				} else {
					msg = jsonObj.getString("message");
				}
			} else {
				// Reached when HttpUtil rejects the response, so no body is read.
				msg = "获取失败";
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so this handler must stay ahead of the
			// IOException one to be reached.
			msg=e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (ParseException e) {
			msg=e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			msg=e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (JSONException e) {
			msg=e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			msg=e.toString();
			Log.e(TAG, msg, e);
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// Only "43" (shown as the account-error resource string) and "12" (bad phone number
		// format) produce a toast. Any other non-null value closes the dialog and shows nothing.
		if (result != null) {
			if(result.equals("43")){
			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.forget_password_account_error),
					Toast.LENGTH_SHORT).show();}
			else if(result.equals("12")){
				Toast.makeText(
						activity,
						"手机号码格式不正确",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// On success the account goes to GetPwdActivity2, launched for a result under request
			// code 100, and this activity stays open.
			Intent intent = new Intent(activity, GetPwdActivity2.class);
			intent.putExtra("account", account);
			activity.startActivityForResult(intent, 100);
		}
	}
}
