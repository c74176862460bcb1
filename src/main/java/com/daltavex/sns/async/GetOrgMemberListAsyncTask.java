/*
 * Fetches the members of one department incrementally and passes them to SelectMemberActivity. A
 * timestamp stored per account and department is sent with the request. The server reports through
 * extra.hasNewData whether anything changed, and only then are members parsed and the new
 * timestamp saved. A null result means success, and any string is shown as a toast after the
 * progress dialog is dismissed.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.department.SelectMemberActivity;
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

public class GetOrgMemberListAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "GetOrgMemberListAsyncTask";

	private Activity mActivity;
	private String tCompanyId;
	private String depId;
	private String tQyescode;
	private List<OrgMemberInfoBean> orgMembers = new ArrayList<OrgMemberInfoBean>();
	/**
	 * Written in doInBackground and read in onPostExecute. When false, the activity's current list
	 * is left untouched.
	 */
	private boolean hasNewData ;
	private ProgressDialog dialog;
	

	/**
	 * Compared with the msg field of a failed response. Any other code falls through to the final
	 * connection-failure string.
	 */
	private static final String ERROR_CODE_NO_DEP = "21.102";

	public GetOrgMemberListAsyncTask(Activity mActivity, String tCompanyId,
			String depId, String tqyescode) {
		this.mActivity = mActivity;
		this.tCompanyId = tCompanyId;
		this.depId = depId;
		this.tQyescode = tqyescode;
	}

	protected void onPreExecute() {
		super.onPreExecute();

		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting)
				+ "...");
		dialog.setCancelable(false);
		dialog.show();

	}

	@Override
	protected String doInBackground(Void... params) {

		String exInfo = "";
		try {
			// The timestamp key joins code, company id and department id: Q1, C9 and D3 give
			// Q1C9D3, so each department keeps its own sync point.
			String lastTime = new TimeStampUtil().getTimeStamp(mActivity,
					QyesApp.curAccount, "listDepartmentMember", tQyescode, tQyescode + tCompanyId + depId);
			HttpResponse response = ApplicationServiceInvoker
					.listDepartmentMember(tCompanyId, depId,tQyescode,lastTime);

			if (HttpUtil.isAvaliable(response)) {

				exInfo = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(exInfo);

				if (jsonObj.getBoolean("result")) {
					hasNewData = jsonObj.getJSONObject("extra").getBoolean("hasNewData");
					if(hasNewData){
						if (jsonObj.has("content")) {
							JSONArray objarray = jsonObj.getJSONArray("content");

							for (int i = 0; i < objarray.length(); i++) {
								JSONObject obj = objarray.getJSONObject(i);
								OrgMemberInfoBean orgMember = new OrgMemberInfoBean();
								orgMember.setLogidid(obj.getString("loginId"));
								orgMember.setMemberName(obj.getString("name"));
								orgMember.setPinyin(obj.getString("pyszm"));
								orgMember.setPosition(obj.getString("position"));
								orgMember.setQyescode(obj.getString("qyescode"));
								// status is fixed at 1, and tqyescode and departmentId come from
								// the request rather than from the server record.
								orgMember.setStatus(1);
								orgMember.setTloginid(obj.getString("tLoginId"));
								orgMember.setTqyescode(tQyescode);
								orgMember.setDepartmentId(depId);
								
								String isCompanyAdmin = obj.getString("isCompanyAdmin");
								String isAdmin = obj.getString("isAdmin");
								
								// isCompanyAdmin takes precedence: a member with isCompanyAdmin
								// "1" and isAdmin "2" gets rank 1. isAdmin "2" alone gives rank 2,
								// and anything else gives rank 3.
								if(String.valueOf(1).equals(isCompanyAdmin)){
									// 超级管理员
									orgMember.setRank(1);
								
								}else if(String.valueOf(2).equals(isAdmin)){
									// 普通管理员
									orgMember.setRank(2);
								}else{
									// 普通成员
									orgMember.setRank(3);
								}
								

								orgMembers.add(orgMember);
							}
							// The new timestamp is saved only after every member has been parsed,
							// so a JSONException partway through keeps the old one and the next
							// run fetches again. When content is absent, the timestamp is not
							// advanced.
							String newLastTime = jsonObj.getJSONObject("extra").getString("lastTime");
							new TimeStampUtil().saveTimeStamp(mActivity, QyesApp.curAccount, "listDepartmentMember", tQyescode, tQyescode + tCompanyId + depId, newLastTime);
						}
					}
					// null is returned both with and without new data; hasNewData then decides
					// whether onPostExecute updates the activity.
					return null;
				} else {
					String errCode = jsonObj.getString("msg");
					if (errCode.equals(ERROR_CODE_NO_DEP)) {
						return "部门不存在";
					}
				}
			} else {
				return "无法连接到服务器";
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				return e.getMessage();
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				return e.getMessage();
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
						"Server", exInfo, "createOrg");
			}
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			// A null message returns the bare prefix without logging.
			if ((e == null) || (e.getMessage() == null)) {
				return "请求异常：";
			}
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
						"Server", exInfo, "createOrg");
			}

			return "请求异常：" + e.getMessage();
		}
		return "无法连接到服务器";

	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();

		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			if (mActivity.getClass().equals(SelectMemberActivity.class)) {
				if(hasNewData){
					((SelectMemberActivity) mActivity).setMembersResult(orgMembers);
				}
			}
		}
	}
}
