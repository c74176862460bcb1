/*
 * Loads the recommended companies for the search screen and passes them to SearchOrgActivity.
 * doInBackground turns each item of the content array into an OrgInfoBean with name, code and
 * short name, collects them in orgInfoList, and returns null on success or a message otherwise.
 * onPostExecute dismisses the dialog, then either toasts the message or hands over the list.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索页面获取搜索推荐单位的异步
 */
public class SearchOrgReCompanyAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "SearchOrgReCompanyAsyncTask";
	
	private Activity mActivity;
	private ProgressDialog dialog;
	private OrgInfoBean orgInfo;
	private List<OrgInfoBean> orgInfoList = new ArrayList<OrgInfoBean>();
	
	public SearchOrgReCompanyAsyncTask(Activity activity) {
		this.mActivity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		String waiting = mActivity.getResources().getString(R.string.waiting);
		dialog.setMessage(waiting+"...");
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		// Holds the raw body once it has been read, so the catch blocks can save it to a file in
		// debug mode.
		String exInfo = "";
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.searchOrgReCompany();
			if (HttpUtil.isAvaliable(httpResponse)) {
				String str = EntityUtils.toString(httpResponse.getEntity());
				exInfo = str;
				JSONObject jsonObj = new JSONObject(str);
				// A true result with a missing or empty content array still returns null and
				// leaves the list empty, so nothing is shown.
				if (jsonObj.getBoolean("result")) {
					if (jsonObj.has("content") && jsonObj.getJSONArray("content").length() > 0) {
						JSONArray jsonArray = jsonObj.getJSONArray("content");
						for( int i = 0; i < jsonArray.length(); i++ ) {
							JSONObject obj = jsonArray.getJSONObject(i);
							orgInfo = new OrgInfoBean();
							orgInfo.setOrgname(obj.getString("companyName"));
							orgInfo.setQyescode(obj.getString("companyCode"));
							orgInfo.setOrgShortName(obj.getString("shortName"));
							orgInfoList.add(orgInfo);
						}
					}
					return null;
				}else {
					// On a false result the raw response body itself is returned and becomes the
					// toast text.
					System.out.println("CreateOrgAnsycTask error code : "+jsonObj.getInt("msg"));
					return str;
				}
			}else {
				return "无法连接到服务器";
			}
		} catch (ClientProtocolException e) {
			// Outside debug mode these two catches fall through to the final connection-failure
			// message.
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			return "服务端返回数据异常："+e.getMessage();
		}catch(Exception e){
			if(e!=null&&e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug)
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				return "请求异常："+e.getMessage();
			}
			else
				return "请求异常：";
		}
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// The exact class is compared, so a subclass of SearchOrgActivity does not receive the
		// data; setWebData runs before setRecommendTxt.
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else if(mActivity.getClass().equals(SearchOrgActivity.class) && orgInfoList != null && orgInfoList.size() > 0){
			((SearchOrgActivity) mActivity).setWebData(orgInfoList);
			((SearchOrgActivity) mActivity).setRecommendTxt();
		}
	}
}
