/*
 * Runs a create-organization request off the UI thread and hands the parsed organization to the
 * creating screen. onPreExecute shows a blocking progress dialog, doInBackground calls
 * WebsiteServiceInvoker.createOrg and fills orgInfo from the JSON reply, and onPostExecute
 * dismisses the dialog and acts on the returned string. A null return means success and is the
 * only case in which orgInfo is delivered; any non-null string is shown as a toast.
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
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CreateOrgAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "CreateOrgAnsycTask";
	private Activity mActivity;
	private ProgressDialog dialog;
	/**
	 * Sent as the query key and also stored as the organization's full name on success, rather
	 * than read from the reply.
	 */
	private String key;
	/**
	 * Written by doInBackground and read by onPostExecute; it is only handed on when
	 * doInBackground returns null.
	 */
	private OrgInfoBean orgInfo = null;
	/**
	 * Must be non-null when a successful reply arrives, because onPostExecute calls equals on it.
	 */
	private String orgType = null;
	public CreateOrgAsyncTask(Activity activity, String queryKey, String orgType) {
		super();
		this.mActivity = activity;
		this.key = queryKey;
		this.orgType = orgType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting)+"...");
		// The dialog cannot be cancelled by the user and is dismissed only in onPostExecute.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Keeps the raw reply so the debug-mode handlers can save it with the exception; it stays
		// empty if the failure happens before the body is read.
		String exInfo = "";
		try{
			HttpResponse httpResponse = WebsiteServiceInvoker.createOrg(key, orgType);
			if(HttpUtil.isAvaliable(httpResponse)){
				String responseStr  = EntityUtils.toString(httpResponse.getEntity());
				exInfo = responseStr;
				
				JSONObject jsonObj = new JSONObject(responseStr);
				boolean result = jsonObj.getBoolean("result");
				if (result) {
					// A true result without content matches no return here and ends at the final
					// fallback message, so orgInfo is not delivered.
					if(jsonObj.has("content")){
						JSONObject obj = jsonObj.getJSONObject("content");
						orgInfo = new OrgInfoBean();
						orgInfo.setOrgname(key);
						// Each getString throws if its key is absent, so a partial content object
						// ends in the generic exception message; the partly filled orgInfo is then
						// not delivered because the return is non-null.
						orgInfo.setOrgShortName(obj.getString("shortName"));
						orgInfo.setQyescode(obj.getString("tQyescode"));
						orgInfo.setBrmurl(obj.getString("brmurl"));
						orgInfo.setBrmfileurl(obj.getString("brmfileurl"));
						orgInfo.setCompanyId(obj.getString("tCompanyId"));
						orgInfo.setLoginId(obj.getString("tLoginId"));
						orgInfo.setInviteAuthority(obj.getString("invitePermission"));
						orgInfo.setAllowSeePhone(obj.getString("allowSeePhone"));
						orgInfo.setAllowSeeMember(obj.getString("allowSeeMember"));
						// orgType and isEc are optional in the reply and stay unset on the bean
						// when missing.
						if(obj.has("orgType")){
							orgInfo.setOrgType(obj.getString("orgType"));
						}
						if(obj.has("isEc")){
							orgInfo.setIsEc(obj.getString("isEc"));
						}
						return null;
					}
				} else {
					String code = jsonObj.getInt("msg") + "";
					System.out.println("CreateOrgAnsycTask error code : "+code);
					// On refusal the whole raw reply, not just the code, becomes the toast text.
					return exInfo;
				}
			}
		}catch(ClientProtocolException e){
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				return e.getMessage();
			}
		}catch(ParseException e){
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				return e.getMessage();
			}
		}catch(IOException e){
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			return "服务端返回数据异常："+e.getMessage();
		}catch(Exception e){
			if(e!=null && e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				return "请求异常："+e.getMessage();
			}else{
				return "请求异常：";
			}
		}
		// Reached when HttpUtil.isAvaliable rejects the response, when a true result has no
		// content, or after a protocol or parse error in a non-debug build.
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		
		if(result != null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else{
			// The exact class is compared, so a subclass of CreateOrgActivity does not receive the
			// result.
			if(mActivity.getClass().equals(CreateOrgActivity.class)){
				((CreateOrgActivity)mActivity).setWebData(orgInfo);
				// For every orgType other than "3", two broadcasts are sent after the data is
				// handed over; the second carries refreshSubscription set to true.
				if(!orgType.equals("3")){
					//重发订阅广播消息
					Intent intent = new Intent();
					intent.setAction("com.daltavex.sns.receiver.RefreshShangtanTypesReceiver");
					mActivity.sendBroadcast(intent);
					//重发商圈广播消息
					Intent intent4shangquan = new Intent();
					intent4shangquan.setAction("com.daltavex.sns.receiver.ShangquanReceiver");
					intent4shangquan.putExtra("refreshSubscription", true);
					mActivity.sendBroadcast(intent4shangquan);
				}
			}
		}
	}

}
