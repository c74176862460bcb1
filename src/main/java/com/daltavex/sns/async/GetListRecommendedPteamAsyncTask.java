/*
 * Loads recommended pteams for a code and industry in the background and, on success, turns each
 * JSON entry into an OrgInfoBean for a MySubscriptionActivity host. Unlike the user's own pteam
 * list, nothing is stored locally and no progress dialog is shown. A failed call, an empty array
 * or any other kind of host leaves the screen unchanged, and error text is never shown to the
 * user.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListRecommendedPteamAsyncTask extends AsyncTask<Void, Integer, String> {
	private String tQyescode;
	private String mainIndustry;
	/**
	 * Set only by doInBackground on success; onPostExecute treats a null value as nothing to show.
	 */
	private ApiMsg msg;

	private Activity activity;

	public GetListRecommendedPteamAsyncTask(Activity activity, String tQyescode, String mainIndustry) {
		this.activity = activity;
		this.tQyescode = tQyescode;
		this.mainIndustry = mainIndustry;
	}

	@Override
	protected String doInBackground(Void... params) {
		String errorText = null;
		ApiMsg msg = AppApiService
				.listRecommendedPteam(tQyescode, mainIndustry);
		if (ApiUtil.checkErr(msg)) {
			errorText = msg.getErrMsg();
		} else {
			// Only a response that passes checkErr is kept; on error the field stays null and the
			// returned text is the error message.
			this.msg = msg;
		}
		return errorText;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result == null && msg != null && msg.getOrContent() != null) {
			JSONArray objList = ApiUtil.initJsonArray(msg.getOrContent());
			if (objList != null && objList.length() > 0) {
				List<OrgInfoBean> orgList = new ArrayList<OrgInfoBean>();
				for (int i = 0; i < objList.length(); i++) {
					JSONObject obj = ApiUtil.getJSONObject(objList, i);
					OrgInfoBean orgInfo = new OrgInfoBean();
					orgInfo.setQyescode(ApiUtil.getString(obj, "qyescode"));
					orgInfo.setOrgname(ApiUtil.getString(obj, "pteamName"));
					orgInfo.setOrgShortName(ApiUtil.getString(obj, "pteamName"));
					orgInfo.setPteamNo(ApiUtil.getString(obj, "pteamNo"));
					String mainIndustry = ApiUtil.getString(obj, "mainIndustry");
					// The literal text "null" is treated as no industry, leaving the bean's
					// mainIndustry unset.
					if(mainIndustry!=null && !"null".equals(mainIndustry)) {
						orgInfo.setMainIndustry(mainIndustry);
					}
					orgList.add(orgInfo);
				}
				// For any other host the built list is discarded.
				if (activity != null && activity instanceof MySubscriptionActivity) {
					MySubscriptionActivity ac = (MySubscriptionActivity) activity;
					ac.initMySubRemList(orgList);
				}
			}
		}
	}
}
