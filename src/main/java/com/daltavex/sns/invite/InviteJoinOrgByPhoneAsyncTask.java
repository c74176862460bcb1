/*
 * Invites one or more phone numbers into an organisation using the same dialog and
 * background-request flow as the login-id invite task. It checks each phone's entry in the JSON
 * response in order, and the first entry whose result is not "true" ends the task. That entry is
 * turned into a localized message for a known code, or its raw msg otherwise. Nothing per phone is
 * kept. When every phone succeeds, only SearchResultActivity or InviteFromAddressActivity is told,
 * through setInviteJoinByPhone.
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
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class InviteJoinOrgByPhoneAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String ERROR_CODE_NO_ORG = "11.102";

	private static final String ERROR_CODE_NOAUTHORITY = "10.101";

	private static final String ERROR_CODE_USER_REGISTERED = "12.110";
	
	private static final String TAG = "InviteJoinOrgByPhoneAsyncTask";

	private String phone;

	private String tQyescode;

	private ProgressDialog dialog;

	private List<OrgMemberInfoBean> orgMembers = new ArrayList<OrgMemberInfoBean>();

	private Activity mActivity;
	
	public InviteJoinOrgByPhoneAsyncTask(Activity mActivity, String tQyescode, String phone) {
		super();
		this.mActivity = mActivity;
		this.tQyescode = tQyescode;
		this.phone = phone;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.dialog = new ProgressDialog(mActivity);
		this.dialog.setMessage(mActivity.getResources().getString(R.string.waiting)+"...");
		this.dialog.setCancelable(false);
		this.dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		String content = "";
		try {
			// phone may hold several comma-separated numbers and is sent as a single string. The
			// split below expects the response to be keyed by each of those parts.
			HttpResponse httpResponse = WebsiteServiceInvoker.inviteJoinCompanyByPhone(phone, tQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				content = EntityUtils.toString(httpResponse.getEntity());
				// One {result, msg} per invited phone; the first refusal is shown.
				JSONObject jsonObj = new JSONObject(content);
				for (String each : phone.split(",")) {
					// A phone missing from the response throws a JSONException, which is caught by
					// the generic Exception branch and becomes an error text.
					JSONObject one = jsonObj.getJSONObject(each);
					// Any result other than the exact string "true", such as "false" or "TRUE",
					// counts as a refusal.
					if (!"true".equals(one.getString("result"))) {
						String msg = one.getString("msg");
						if (msg.equals(ERROR_CODE_NOAUTHORITY)) {
							return mActivity.getResources().getString(R.string.not_authority);
						} else if (msg.equals(ERROR_CODE_NO_ORG)) {
							return mActivity.getResources().getString(R.string.org_notexist_or_notcreate);
						} else if (msg.equals(ERROR_CODE_USER_REGISTERED)) {
							return mActivity.getResources().getString(R.string.account_was_registered);
						}
						// An unknown code is returned as the raw msg, so the toast shows the
						// server's code text.
						return msg;
					}
				}
				// Reached only when every phone's result was "true".
				return null;
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
	        if(QyesApp.debug){
	        	return e.getMessage();
	        }
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
	        if(QyesApp.debug){
	        	return e.getMessage();
	        }
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
	        if(QyesApp.debug){
	        	ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", content,"createOrg");
	        }
			return "服务端返回数据异常："+e.getMessage();
		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
	    		Log.e(TAG, e.getMessage());
	    		if(QyesApp.debug){
	    			ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", content,"createOrg");
		        }
				return "请求异常：" + e.getMessage();
			}else{
				return "请求异常：";
			}
		}
		// Returned when the response is rejected as unavailable, or for ClientProtocolException
		// and ParseException outside debug mode.
		return "失败";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		this.dialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// The match is on the exact class, and only these two activities are notified. Any
			// other caller sees only the dialog close.
			if (mActivity.getClass().equals(SearchResultActivity.class)) {
				((SearchResultActivity) mActivity).setInviteJoinByPhone();
			} else if (mActivity.getClass().equals(InviteFromAddressActivity.class)) {
				((InviteFromAddressActivity) mActivity).setInviteJoinByPhone();
			}
		}
	}


}
