/*
 * Sends the account, the validation code and the register code to the activation service on a
 * background thread. A null result means success. In that case the pwdRegisterCode returned by the
 * server and the account are passed to RegisterActivity3, and the current activity finishes. Any
 * non-null result shows the same wrong-register-code toast, whatever message or exception text it
 * carries.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.RegisterActivity3;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "ActivationAsyncTask";
	private String registerCode;
	private String account;
	private String validCode;
	private Activity activity;
	private ProgressDialog dialog;
	/**
	 * Written only by doInBackground on a "true" result and read afterwards in onPostExecute.
	 */
	private String pwdRegisterCode;

	public ActivationAsyncTask(Activity activity, String registerCode,
			String account,String validCode) {
		this.registerCode = registerCode;
		this.account = account;
		this.activity = activity;
		this.validCode = validCode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		// The dialog can't be dismissed by the user, so it stays until onPostExecute runs.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... arg0) {
		String s = null;
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker
					.activationNewUser(account,validCode,registerCode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String resultStr = EntityUtils.toString(httpResponse.getEntity());
				final JSONObject jsonObj = new JSONObject(resultStr);

				// getString throws JSONException when "result" or "pwdRegisterCode" is missing.
				// That exception is caught below and becomes a non-null error string.
				if (jsonObj.getString("result").equals("true")) {
					pwdRegisterCode = jsonObj.getString("pwdRegisterCode");
				} else {
					s = jsonObj.getString("message");
				}
			} else {
				// A response that HttpUtil does not accept also yields a non-null result, so it is
				// reported as a failure.
				s = "注册失败";
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "activation request failed", e);
			s = e.toString();
		} catch (ParseException e) {
			Log.e(TAG, "activation request failed", e);
			s = e.toString();
		} catch (IOException e) {
			Log.e(TAG, "activation request failed", e);
			s = e.toString();
		} catch (JSONException e) {
			Log.e(TAG, "activation request failed", e);
			s = e.toString();
		} catch (Exception e) {
			Log.e(TAG, "activation request failed", e);
			s = e.toString();
		}

		return s;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// Any exception from dismissing is ignored so the result handling below still runs.
			dialog.dismiss();
		} catch (Exception e) {
		}
		if(result != null) {
			Toast.makeText(activity, 
					activity.getResources().getString(R.string.wrong_register_code),
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(activity, RegisterActivity3.class);
			intent.putExtra("pwdRegisterCode", pwdRegisterCode);
			intent.putExtra("account", account);
			activity.startActivityForResult(intent, 100);
			activity.finish();
		}
	}
}
