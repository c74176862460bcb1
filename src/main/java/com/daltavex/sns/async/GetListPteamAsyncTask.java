/*
 * Fetches the user's pteam list from the app API in the background, then on the UI thread replaces
 * every locally stored pteam with what the server returned. doInBackground keeps a successful
 * ApiMsg in the msg field and returns error text only on failure. onPostExecute reads that field,
 * so a failed call leaves local data untouched. A progress dialog covers the request except when
 * the host is a LoginActivity, and a MySubscriptionActivity host also receives the saved list for
 * display.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListPteamAsyncTask extends AsyncTask<Void, Integer, String> {
	/**
	 * Stays null when the host is a LoginActivity, since onPreExecute creates it only for other
	 * hosts.
	 */
	private ProgressDialog progressDio;
	private String tQyescode;
	private String mainIndustry;
	private ApiMsg msg;

	private Activity activity;

	public GetListPteamAsyncTask(Activity activity, String tQyescode, String mainIndustry) {
		this.activity = activity;
		this.tQyescode = tQyescode;
		this.mainIndustry = mainIndustry;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dismiss check in onPostExecute repeats this same LoginActivity test, so the two must
		// change together or dismiss would run on a null dialog.
		if (!(activity instanceof LoginActivity)) {
			progressDio = new ProgressDialog(activity);
			progressDio.setMessage(activity.getResources().getString(R.string.waiting) + "...");
			progressDio.show();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		String errorText = null;
		// This local msg shadows the field; only a response that passes checkErr is copied into
		// the field for onPostExecute.
		ApiMsg msg = AppApiService.listPteamOfUser(tQyescode,
				mainIndustry);
		if (ApiUtil.checkErr(msg)) {
			errorText = msg.getErrMsg();
		} else {
			this.msg = msg;
		}
		return errorText;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Skips dismissing when the activity is already finishing, which avoids touching the
		// window of a closing activity.
		if (!(activity instanceof LoginActivity) && !activity.isFinishing()) {
			progressDio.dismiss();
		}
		// A null result means success, but content is parsed only when the stored message actually
		// carries content.
		if (result == null && msg != null && msg.getOrContent() != null) {
			JSONArray objList = ApiUtil.initJsonArray(msg.getOrContent());
			if (objList != null && objList.length() > 0) {
				// save or Update Pteam to Local
				List<OrgInfoBean> orgList = new ArrayList<OrgInfoBean>();
				for (int i = 0; i < objList.length(); i++) {
					JSONObject obj = ApiUtil.getJSONObject(objList, i);
					OrgInfoBean orgInfo = new OrgInfoBean();
					orgInfo.setQyescode(ApiUtil.getString(obj, "qyescode"));
					orgInfo.setOrgname(ApiUtil.getString(obj, "pteamName"));
					orgInfo.setOrgShortName(ApiUtil.getString(obj, "pteamName"));
					orgInfo.setPteamNo(ApiUtil.getString(obj, "pteamNo"));
					String mainIndustry = ApiUtil.getString(obj, "mainIndustry");
					// The literal text "null" counts as absent, so mainIndustry stays unset on the
					// bean instead of holding that word.
					if(mainIndustry!=null && !"null".equals(mainIndustry)) {
						orgInfo.setMainIndustry(mainIndustry);
					}
					orgList.add(orgInfo);
				}
				// 清除历史pteam
				OrgManager.getInstance().deleteAllPteam();
				// The delete just above runs first, so the stored pteams are replaced by this list
				// rather than merged with older entries.
				OrgManager.getInstance().batchedSavePteam(orgList);
				if (activity != null && activity instanceof MySubscriptionActivity) {
					MySubscriptionActivity ac = (MySubscriptionActivity) activity;
					ac.initMySubscription(orgList);
				}
			} else {
				// 若后台删除了所有的pteam,本地pteam全部删除
				OrgManager.getInstance().deleteAllPteam();
			}
		}
	}
}
