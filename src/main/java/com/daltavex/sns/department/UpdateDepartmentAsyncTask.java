/*
 * Sends a department update carrying the new name to the server off the UI thread and reports the
 * outcome to the launching activity. onPreExecute shows a non-cancelable progress dialog,
 * doInBackground calls the service and turns the reply into either null for success or a message
 * string, and onPostExecute dismisses the dialog and then toasts that message or, on success,
 * tells a ChangeDepNameActivity to refresh via setWebData(true). The dialog is only created in
 * onPreExecute, so the task must be started through execute.
 */
package com.daltavex.sns.department;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * web端修改部门
 * 
 */
public class UpdateDepartmentAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "UpdateDepartmentAsyncTask";
	
	private ProgressDialog dialog;
	private Activity mActivity;
	private String tCompanyId;
	private String depId;
	private String depName;
	private String tLoginId;
	private String tQyescode;
	
	public UpdateDepartmentAsyncTask(Activity activity, String tCompanyId, String depId, String depName, String tLoginId, String tQyescode) {
		super();
		this.mActivity = activity;
		this.tCompanyId = tCompanyId;
		this.depId = depId;
		this.depName = depName;
		this.tLoginId = tLoginId;
		this.tQyescode = tQyescode;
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
	protected String doInBackground(Void... params) {
		HttpResponse httpResponse;
		String exInfo = "";

		try {
			httpResponse = ApplicationServiceInvoker.updateDepartment(tCompanyId, depId, depName, tLoginId, tQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				exInfo = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(exInfo);
				
				// A JSON reply with result true yields null, which onPostExecute treats as
				// success; the two known msg codes map to localized text, and any other failure
				// code returns the raw reply body as the toast text.
				if(jsonObj.getBoolean("result") == true){
					return null;
				}else if(jsonObj.getString("msg").equals("10.101")){
					return mActivity.getResources().getString(R.string.not_authority);
				}else if(jsonObj.getString("msg").equals("21.102")){
					return mActivity.getResources().getString(R.string.dep_not_exist);
				}
				
				return exInfo;
			}else {
				return "无法连接到服务器";
			}
		} catch (ClientProtocolException e) {
			// Protocol and parse errors return their message only when QyesApp.debug is set;
			// otherwise control leaves the try and ends at the connection-failure text at the
			// bottom.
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
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			// This branch also receives JSONException, for example when the body is not JSON or
			// lacks the result or msg key.
			if(e != null && e.getMessage() != null){
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				return "请求异常：" + e.getMessage();
			}else{
				return "请求异常：";
			}
		}
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		dialog.dismiss();
		if(result != null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else{
			// Exact class comparison, so a subclass of ChangeDepNameActivity gets no callback.
			if(mActivity.getClass().equals(ChangeDepNameActivity.class)){
				ChangeDepNameActivity activity = (ChangeDepNameActivity)mActivity;
				activity.setWebData(true);
			}
		}
	}
}
