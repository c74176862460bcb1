/*
 * Background request that invites one or more comma-separated phone numbers through
 * WebsiteServiceInvoker.inviteFriendByPhone, while a non-cancelable progress dialog covers the
 * calling activity. doInBackground turns the response into null on success or into a message to
 * show. onPostExecute dismisses the dialog, then either toasts that message or calls
 * setInviteFriendByPhone when the activity is exactly an InviteFromAddressActivity or a
 * SearchResultActivity.
 */
package com.daltavex.sns.invite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 通过手机号邀请朋友入驻
 */
public class InviteFriendByPhoneAsyncTask extends AsyncTask<Void, Integer, String> {
	private final static String TAG = "InviteFriendByPhoneAsyncTask";
	/**
	 * Server message code mapped to the not_authority string in doInBackground; any refusal code
	 * other than the two constants is shown raw.
	 */
	private static final String ERROR_CODE_NOAUTHORITY = "10.101";
	private Activity mActivity;
	private ProgressDialog dialog;
	private String phone;
	private static final String ERROR_CODE_USER_REGISTERED = "12.110"; // 用户已注册
	
	public InviteFriendByPhoneAsyncTask(Activity mActivity, String phone) {
		this.mActivity = mActivity;
		this.phone = phone;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... arg0) {
	    // Declared outside the try so the catch blocks can write the raw response body to the
	    // exception file.
	    String exInfo = "";
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.inviteFriendByPhone(phone);
			// When HttpUtil reports the response unavailable, the block is skipped and the method
			// ends with the generic failure text.
			boolean isAvaliable = HttpUtil.isAvaliable(httpResponse);
			if (isAvaliable) {
			    exInfo = EntityUtils.toString(httpResponse.getEntity());
				// One {result, msg} per invited phone; the first refusal is shown.
			    JSONObject jsonObj = new JSONObject(exInfo);
			    // For example, phone "a,b" looks up keys "a" and "b" in the response; a missing
			    // key throws a JSONException, which reaches the last catch and yields the
			    // request-error text.
			    for (String each : phone.split(",")) {
			    	JSONObject one = jsonObj.getJSONObject(each);
			    	if (!"true".equals(one.getString("result"))) {
			    		String msg = one.getString("msg");
			    		if (msg.equals(ERROR_CODE_NOAUTHORITY)) {
			    			return mActivity.getResources().getString(R.string.not_authority);
			    		} else if (msg.equals(ERROR_CODE_USER_REGISTERED)) {
			    			return mActivity.getResources().getString(R.string.account_was_registered);
			    		}
			    		return msg;
			    	}
			    }
			    // Null means every phone was accepted; onPostExecute treats only null as success.
			    return null;
			}
		} catch (ClientProtocolException e) {
			Log.e(InviteFriendByPhoneAsyncTask.TAG, String.valueOf(e.getMessage()));
			// When QyesApp.debug is false, this case and the ParseException case fall through to
			// the generic failure text.
			if(QyesApp.debug)
				return String.valueOf(e.getMessage());
		} catch (ParseException e) {
			Log.e(InviteFriendByPhoneAsyncTask.TAG, String.valueOf(e.getMessage()));
			if(QyesApp.debug)
				return String.valueOf(e.getMessage());
		} catch (IOException e) {
			Log.e(InviteFriendByPhoneAsyncTask.TAG, String.valueOf(e.getMessage()));
            if(QyesApp.debug)
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			// IO failures return a message whatever the debug flag; the flag only controls the
			// file dump.
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			// An exception with a null message returns the prefix alone.
			if(e != null && e.getMessage() != null){
				Log.e(InviteFriendByPhoneAsyncTask.TAG, e.getMessage());
				if(QyesApp.debug)
	                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				return "请求异常：" + e.getMessage();
			}
			else
				return "请求异常：";
		}
		return "失败";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Dismissed before branching, so the dialog closes on success and failure alike.
		dialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// Exact class comparison: a subclass of either activity gets no success callback.
			if (mActivity.getClass().equals(
					InviteFromAddressActivity.class)) {
				((InviteFromAddressActivity) mActivity).setInviteFriendByPhone();
			} else if (mActivity.getClass().equals(SearchResultActivity.class)) {
				((SearchResultActivity) mActivity).setInviteFriendByPhone();
			}
		}
	}
	
}
