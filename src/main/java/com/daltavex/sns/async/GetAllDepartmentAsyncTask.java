/*
 * Fetches a company's department list, asking only for changes since the last stored timestamp,
 * and shows a blocking progress dialog meanwhile. The timestamp is read from and written to
 * TimeStampUtil under the current account, "listAllDepartment", the target qyescode and a key made
 * from qyescode plus company id. When the reply says there is new data, each entry becomes an
 * unselected Dep in depListInfos. onPostExecute either toasts a non-null result or, on success
 * with new data, hands the list and the member info to DepartmentInfoActivity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.department.Dep;
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllDepartmentAsyncTask extends AsyncTask<Void, Integer, String> {

	private String tCompanyId; 
	
	private Activity mActivity;
	
	private ProgressDialog dialog;
	
	private String tQyescode;
	
	/**
	 * Set on the background thread and read in onPostExecute; when false the activity is not given
	 * a list.
	 */
	private boolean hasNewData = false;
	
	private OrgMemberInfoBean memberInfo;
	
	/**
	 * An AsyncTask instance runs once, so the list starts empty and holds only this call's
	 * entries.
	 */
	private List<Dep> depListInfos = new ArrayList<Dep>();
	
	private final static String TAG = "GetAllDepartmentAsyncTask";
	
	public GetAllDepartmentAsyncTask(Activity _activity, String _companyId, 
			OrgMemberInfoBean _memberInfo, String _tQyescode){
		this.mActivity = _activity;
		this.tCompanyId = _companyId;
		this.memberInfo = _memberInfo; 
		this.tQyescode = _tQyescode;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
		dialog.setCancelable(false); 
		dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... arg0) { 
		String exInfo = "";
		try {
			// Example key: tQyescode "Q1" and tCompanyId "C7" give the sub-key "Q1C7", so each
			// company under a qyescode keeps its own timestamp.
			String lastTime = new TimeStampUtil().getTimeStamp(mActivity, QyesApp.curAccount, "listAllDepartment", tQyescode, tQyescode + tCompanyId);
			HttpResponse httpResponse = ApplicationServiceInvoker.listAllDepartment(tCompanyId, tQyescode, lastTime);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String str = EntityUtils.toString(httpResponse.getEntity());
				exInfo = str;
				JSONObject jsonObj = new JSONObject(str);
				if (jsonObj.getBoolean("result")) {
					// A reply without "extra" or "hasNewData" throws and ends in the generic
					// exception branch.
					hasNewData = jsonObj.getJSONObject("extra").getBoolean("hasNewData");
					if(hasNewData){		
						if(jsonObj.has("content")){
							JSONArray obj = jsonObj.getJSONArray("content");
							for(int i=0;i<obj.length();i++){
								JSONObject depObj= obj.getJSONObject(i);
								Dep dep = new Dep();
								dep.setId(depObj.getString("id"));
								dep.setName(depObj.getString("name"));
								dep.setNamePath(depObj.getString("namePath"));
								dep.setSelected(false);
								depListInfos.add(dep);
							}
						}
					}
					// The server's new timestamp is saved even when nothing changed. It is saved
					// only after content parsed without error, so a failed parse makes the next
					// call ask again from the old time.
					lastTime = jsonObj.getJSONObject("extra").getString("lastTime");
					new TimeStampUtil().saveTimeStamp(mActivity, QyesApp.curAccount, "listAllDepartment", tQyescode, tQyescode + tCompanyId, lastTime);
					
					return null;
				} else {
				    // "msg" must be an integer, otherwise a JSONException is thrown. The toast
				    // shows the raw response body rather than this code.
				    int msg = jsonObj.getInt("msg");
					System.out.println("CreateOrgAnsycTask error code : " + msg);
					return exInfo;
				}
			}
		} catch (ClientProtocolException e) {
			// Outside debug builds, protocol and parse errors fall through to the final "失败"
			// return.
			Log.e(TAG, String.valueOf(e.getMessage()));
			if(QyesApp.debug){
				return e.getMessage();
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				return e.getMessage();
			}
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			// I/O failures always return a message; the raw body is written to file only in debug
			// builds.
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			// A null message is checked so that Log.e receives no null text.
			if(e!=null && e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				return "请求异常：" + e.getMessage();
			}else{
				return "请求异常：";
			}
		}
		// Also reached when the HTTP response is not usable.
		return "失败";
	}
	
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if(result != null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// The exact class is compared, so a subclass does not receive the list.
			if(mActivity.getClass().equals(DepartmentInfoActivity.class)) {
				// Without new data the activity keeps whatever list it already shows.
				if(hasNewData){
					((DepartmentInfoActivity) mActivity).setDepListResult(depListInfos, memberInfo); 
				}
			}
		} 
		
		
	}
	
}
