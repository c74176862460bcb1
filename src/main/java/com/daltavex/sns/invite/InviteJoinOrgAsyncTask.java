/*
 * Sends one invitation request for a comma-separated list of login ids and gathers the result for
 * each id. onPreExecute shows a progress dialog that cannot be cancelled. doInBackground calls the
 * website service, reads a JSON object keyed by each id, and stores its result and msg in
 * favResult. It returns null on success or an error text otherwise. onPostExecute dismisses the
 * dialog, then either toasts the text or hands favResult to the calling activity's
 * setInviteJoinResult, chosen by its exact class.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class InviteJoinOrgAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String ERROR_CODE_NO_ORG = "11.102";

	private static final String ERROR_CODE_NOAUTHORITY = "10.101";

	private static final String ERROR_CODE_ISMEMBER = "11.104";
	
	private static final String ERROR_CODE_INVITED = "12.103";
	
	private static final String TAG = "InviteJoinOrgAsyncTask";

	private String fLoginId;

	private String tQyescode;

	private ProgressDialog dialog;

	private List<OrgMemberInfoBean> orgMembers = new ArrayList<OrgMemberInfoBean>();
	
	/**
	 * Maps each login id to a single-entry map of its "result" value to its "msg", for example
	 * "u1" → {"false": "11.104"}. It is filled in doInBackground and read in onPostExecute.
	 */
	private Map<String, Map<String, String>> favResult = new HashMap<String, Map<String, String>>();

	private Activity mActivity;
	
	public InviteJoinOrgAsyncTask(Activity mActivity, String tQyescode, String fLoginId) {
		super();
		this.mActivity = mActivity;
		this.tQyescode = tQyescode;
		this.fLoginId = fLoginId;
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
			// If HttpUtil.isAvaliable rejects the response, the try block ends without returning,
			// and the method falls through to the fixed failure text.
			HttpResponse httpResponse = WebsiteServiceInvoker.inviteJoinCompany(fLoginId, tQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				content = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(content);
				// Every id in fLoginId must be a key in the response; for example, "a,b" looks up
				// "a" and then "b". A missing key throws a JSONException, which is caught by the
				// generic Exception branch, so an error text is returned and favResult is not
				// delivered.
				String[]arrLoginId = fLoginId.split(",");
				for(String loginId : arrLoginId){
					JSONObject contentJson = jsonObj.getJSONObject(loginId);
					String resultF = contentJson.getString("result");
					String msg = contentJson.getString("msg");
					Map<String, String> result =new HashMap<String, String>();
					result.put(resultF, msg);
					favResult.put(loginId, result);
				}
				// null is the success signal that onPostExecute checks.
				return null;
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException and ParseException return their message only in debug mode;
			// otherwise they fall through to the failure text. IOException always returns a
			// prefixed message and also saves the details to a file in debug mode.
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
		return "失败";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		this.dialog.dismiss();
		// Any non-null result, whether an exception text or the failure text, is shown as a long
		// toast.
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// getClass().equals requires an exact class match, so a subclass of these activities,
			// or any other caller, gets only the dialog dismissed.
			if (mActivity.getClass().equals(SearchResultActivity.class)) {
				((SearchResultActivity) mActivity).setInviteJoinResult(this.favResult);
			} else if (mActivity.getClass().equals(InviteFromAddressActivity.class)) {
				((InviteFromAddressActivity) mActivity).setInviteJoinResult(this.favResult);
			}else if (mActivity.getClass().equals(InviteFromFriendsActivity.class)) {
				((InviteFromFriendsActivity) mActivity).setInviteJoinResult(this.favResult);
			}else if (mActivity.getClass().equals(InviteFromOrgActivity.class)) {
				((InviteFromOrgActivity) mActivity).setInviteJoinResult(this.favResult);
			}
		}
	}


}
