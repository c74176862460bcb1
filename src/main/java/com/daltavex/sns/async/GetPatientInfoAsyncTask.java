/*
 * Fetches patient info for one code and, when the host is a BizcardShowActivity, passes the main
 * doctor's name to setCompany, or the fixed text "没有主治医生" when that field is absent. No dialog is
 * shown, and an error result or missing content leaves the screen unchanged without telling the
 * user.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPatientInfoAsyncTask extends AsyncTask<Void, Integer, String> {

	private Activity mActivity;
	private String qyescode;
	/**
	 * Assigned only when the API call passes checkErr; onPostExecute skips all work while it is
	 * null.
	 */
	private ApiMsg msg;
	private OrgInfoBean orgInfoBean = null;

	public GetPatientInfoAsyncTask(Activity activity,String key) {
		this.mActivity = activity;
		qyescode = key;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... unused) {
		// 返回错误提示信息
		String errorText = null;
		ApiMsg msg = AppApiService.getPatientInfo(qyescode);
		if (ApiUtil.checkErr(msg)) {
			errorText = msg.getErrMsg();
		}else {
			// Storing only a successful response lets onPostExecute rely on the null check instead
			// of the error text alone.
			this.msg = msg;
		}
		return errorText;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result == null && msg != null && msg.getOrContent() != null) {
			JSONObject content = ApiUtil.initJsonObj(msg.getOrContent());
			try {
				// Comparing class names matches only an exact BizcardShowActivity, not a subclass.
				if (mActivity.getClass().toString().equals(BizcardShowActivity.class.toString())) {
					((BizcardShowActivity) mActivity).setCompany((content.has("mainDoctorName"))?content.getString("mainDoctorName"):"没有主治医生");
				}
			} catch (JSONException e) {
				// A JSON error only prints a stack trace, so the company text simply stays as it
				// was.
				e.printStackTrace();
			}
		}

	}

}
