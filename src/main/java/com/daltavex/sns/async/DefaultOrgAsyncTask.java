/*
 * Makes a company the user's default. It fetches the user's card for the login and org code,
 * copies its fields into a map with defaults for null values, adds the chosen mainCompany, and
 * posts the map back as an update. A non-cancelable progress dialog covers the screen from
 * onPreExecute until onPostExecute. doInBackground returns null only when both responses are
 * usable and report result "true". Every other path, including any exception, returns one fixed
 * error message. On null with an OrgInfoActivity host, onPostExecute shows the success toast and
 * stores mainCompany in QyesApp.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置默认企业AsyncTask
 * 
 */
public class DefaultOrgAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "DefaultOrgAsyncTask";
	/**
	 * Held as a Context, but the constructor takes an Activity, so the instanceof test in
	 * onPostExecute checks the real runtime type.
	 */
	private Context mActivity;
	private String fLoginId;
	private String fQyescode;
	private ProgressDialog dialog;
	private String mainCompany;// 所属公司

	public DefaultOrgAsyncTask(Activity mActivity, String fLoginId,
			String fQyescode, String mainCompany) {
		this.mActivity = mActivity;
		this.fLoginId = fLoginId;
		this.fQyescode = fQyescode;
		this.mainCompany = mainCompany;
	}

	@Override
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
		String result = null;
		try {
			//1、获取名片
			HttpResponse response = WebsiteServiceInvoker.getUserCardInfo(
					fLoginId, fQyescode);
			if (HttpUtil.isAvaliable(response)) {
				String resultString = EntityUtils.toString(response.getEntity());
				JSONObject resultObj = new JSONObject(resultString);
				String resultFlag = resultObj.getString("result");
				// Compared as text, so a JSON boolean true also passes, because org.json's
				// getString turns it into "true".
				if(resultFlag.equals("true")){
					JSONObject contentJson = resultObj.getJSONObject("content");
					//2、更新名片
					Map<String, Object> infoMap = new HashMap<String, Object>();
					// qyescode has no default: if it is absent, getString throws, and the catch
					// turns that into the error message.
					infoMap.put("qyescode", contentJson.getString("qyescode"));
					infoMap.put("loginId", fLoginId);
					// isNull is true both for an absent key and for JSON null, so each field falls
					// back to its default. Most defaults are empty text; gender gets "1",
					// inSameCompany "0", status "3" and album "{}".
					infoMap.put("name", contentJson.isNull("name") ? "" : contentJson.getString("name"));
					infoMap.put(
							"gender",
							contentJson.isNull("gender") ? "1" : contentJson
									.getString("gender"));
					infoMap.put(
							"address",
							contentJson.isNull("address") ? "" : contentJson
									.getString("address"));
					infoMap.put(
							"mobile_phone",
							contentJson.isNull("bindPhone") ? "" : contentJson
									.getString("bindPhone"));
					infoMap.put(
							"tel_phone",
							contentJson.isNull("phone") ? "" : contentJson
									.getString("phone"));
					infoMap.put("mail",
							contentJson.isNull("email") ? "" : contentJson
									.getString("email"));
					infoMap.put("qq",
							contentJson.isNull("qq") ? "" : contentJson
									.getString("qq"));
					infoMap.put("inSameCompany", contentJson.isNull("inSameCompany"
							) ? "0" : contentJson.getString(
									"inSameCompany"));
					infoMap.put(
							"website",
							contentJson.isNull("website") ? "" : contentJson
									.getString("website"));
					infoMap.put("status",
							contentJson.isNull("status") ? "3" : contentJson.getString("status"));
					infoMap.put("album", contentJson.isNull("album") ? "{}"
							: contentJson.getString("album"));
					infoMap.put("mainCompany", mainCompany);
					infoMap.put("signature", contentJson.isNull("signature") ? "" : contentJson.getString("signature"));
					infoMap.put("birthday", contentJson.isNull("birthday") ? "" : contentJson.getString("birthday"));
					infoMap.put("age", contentJson.isNull("age") ? "" : contentJson.getString("age"));
					if(contentJson.has("company")){
						infoMap.put("company", contentJson.isNull("company") ? "" : contentJson.getString("company"));	
					} else {
						infoMap.put("company", "");
					}
					
					if(contentJson.has("canSeePhone") && !contentJson.isNull("canSeePhone")){
						infoMap.put("canSeePhone", contentJson.getString("canSeePhone"));
					} else {
						infoMap.put("canSeePhone", "0");
					}
					
					// Both version keys are copied only as a pair. For example, name_ver present
					// with avatar_ver absent stores "0" for both.
					if (contentJson.has("name_ver")
							&& contentJson.has("avatar_ver")) {
						infoMap.put("name_ver",
								contentJson.getString("name_ver"));
						infoMap.put("avatar_ver",
								contentJson.getString("avatar_ver"));
					} else {
						infoMap.put("name_ver", "0"); 
						infoMap.put("avatar_ver", "0");
					}
					
					if(contentJson.has("extraInfo")){
						JSONObject extraInfo = contentJson.getJSONObject("extraInfo");
						Log.i("tag", extraInfo.toString());
						// A null companyRole is stored as "0" under "isDoctor". If extraInfo is
						// absent, the map has no "isDoctor" key at all.
						infoMap.put("isDoctor", extraInfo.isNull("companyRole") ? "0" : extraInfo.getString("companyRole"));
						// diseaseInfos holds the infos array as JSON text and is set only when
						// that array exists.
						if(extraInfo.has("infos")){
							JSONArray disease = extraInfo.getJSONArray("infos");
							String diseaseInfos = disease.toString();
							infoMap.put("diseaseInfos", diseaseInfos);
						}
					}
					
					if(contentJson.has("mainCompanyInfo")){
						JSONObject mainCompanyInfo = contentJson.getJSONObject("mainCompanyInfo");
						// companyName is added only when mainCompanyInfo is present; a null name
						// inside it becomes empty text.
						infoMap.put("companyName", mainCompanyInfo.isNull("name") ? "" : mainCompanyInfo.getString("name"));
					}
					
					HttpResponse updateResponse = WebsiteServiceInvoker.updateUserCardInfo(infoMap);
					if(HttpUtil.isAvaliable(updateResponse)){
						String updateResultStr = EntityUtils.toString(updateResponse.getEntity());
						JSONObject updateResultObj = new JSONObject(updateResultStr);
						String updateResultFlag = updateResultObj.getString("result");
						// This is the only path that returns null, so only a confirmed update
						// counts as success.
						if(updateResultFlag.equals("true")){
							return result;
						}
					}
					
				}
			}
			// Reached when the first response is unusable, the first result flag is not "true", or
			// the update is rejected.
			result = "无法连接到服务器";
		} catch (Exception e) {
			// The exception may carry no message, so it is passed through String.valueOf.
			Log.e(TAG, String.valueOf(e.getMessage()), e);
			result = "无法连接到服务器";
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is dismissed before any toast, on both success and error.
		dialog.dismiss();
		
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else if (mActivity instanceof OrgInfoActivity) {
			Toast.makeText(
					mActivity,
					mActivity.getResources().getString(
							R.string.set_default_org_success),
					Toast.LENGTH_LONG).show();
			
			// The app-wide value changes only after the server accepted the update, and it is set
			// on the UI thread.
			QyesApp.mainCompany = mainCompany;
		}

	}
}
