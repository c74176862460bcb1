/*
 * Runs an organization or subscription lookup off the UI thread while a non-cancelable progress
 * dialog covers the screen. doInBackground URL-encodes the trimmed key, calls the search service
 * and, when the reply has a true result and non-null content, fills the orgInfo field with an
 * OrgInfoBean. It returns null when the request itself succeeded, whether or not anything matched,
 * and a message string when it failed. onPostExecute toasts any message; otherwise it reads the
 * shared orgInfo field and passes it on according to the concrete type of the host activity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 按企业号或简称搜索组织(searchType "1")或订阅号(searchType "3")。
 * 找到时交给SearchOrgActivity.setWebData(组织)，没找到时setWebData(null)；
 * 从我的订阅(MySubscriptionActivity)搜索时直接打开订阅号信息页。
 */
public class SearchOrgAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "SearchOrgAsyncTask";

	private Activity mActivity;
	private String key;
	private String searchType;
	/**
	 * Set only by doInBackground when the server returns content. It stays null when nothing
	 * matched, which onPostExecute treats as "not found" rather than as an error.
	 */
	private OrgInfoBean orgInfo;
	private ProgressDialog dialog;

	/**
	 * When the host is MySubscriptionActivity, searchType is later parsed with Integer.parseInt,
	 * so it must hold a decimal number there.
	 */
	public SearchOrgAsyncTask(Activity activity, String key, String searchType) {
		this.mActivity = activity;
		this.key = key;
		this.searchType = searchType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is created here on the UI thread and dismissed in onPostExecute;
		// setCancelable(false) keeps the user from closing it in between.
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Returning a string here skips the request entirely and ends in a toast.
		if (!Utils.networkAvailable(mActivity)) {
			return mActivity.getResources().getString(R.string.check_network);
		}
		try {
			// The key is trimmed before encoding, so leading or trailing spaces never reach the
			// server.
			HttpResponse httpResponse = WebsiteServiceInvoker.searchOrg(URLEncoder.encode(key.trim(), "UTF-8"));
			if (!HttpUtil.isAvaliable(httpResponse)) {
				return mActivity.getResources().getString(R.string.request_failed);
			}
			JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
			// result为false或没有content表示没有此组织，orgInfo保持为null
			if (jsonObj.getBoolean("result") && jsonObj.has("content") && !jsonObj.isNull("content")) {
				JSONObject obj = jsonObj.getJSONObject("content");
				OrgInfoBean bean = new OrgInfoBean();
				// getString throws JSONException when any of these keys is absent, and the catch
				// turns that into request_failed. Only orgType, isEc and pteamNo are optional.
				bean.setOrgname(obj.getString("name"));
				bean.setQyescode(obj.getString("qyescode"));
				bean.setOrgShortName(obj.getString("shortName"));
				bean.setProvince(obj.getString("province"));
				bean.setCity(obj.getString("city"));
				bean.setAddress(obj.getString("address"));
				bean.setMainIndustry(obj.getString("mainIndustry"));
				bean.setSubIndustry(obj.getString("subIndustry"));
				bean.setInviteAuthority(obj.getString("invitePermission"));
				bean.setCompanyId(obj.getString("companyId"));
				bean.setBrmurl(obj.getString("brmurl"));
				bean.setBrmfileurl(obj.getString("brmfileurl"));
				bean.setAllowSeePhone(obj.getString("allowSeePhone"));
				bean.setAllowSeeMember(obj.getString("allowSeeMember"));
				if (obj.has("orgType")) {
					bean.setOrgType(obj.getString("orgType"));
				}
				if (obj.has("isEc")) {
					bean.setIsEc(obj.getString("isEc"));
				}
				// 订阅号带有其公众号编号
				if (obj.has("pteamNo")) {
					bean.setPteamNo(obj.getString("pteamNo"));
				}
				orgInfo = bean;
			}
			// null means the request succeeded; whether an organization was found is carried by
			// orgInfo.
			return null;
		} catch (Exception e) {
			// Any exception, including a JSON parse failure, ends with the generic request_failed
			// text; Log.e is only called when there is a message to log.
			if (e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
			return mActivity.getResources().getString(R.string.request_failed);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// A non-null result is always an error text from doInBackground, and orgInfo is ignored in
		// that case.
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
			return;
		}
		// SearchOrgActivity also receives null, so that activity decides how to show "not found".
		if (mActivity instanceof SearchOrgActivity) {
			((SearchOrgActivity) mActivity).setWebData(orgInfo);
		} else if (mActivity instanceof MySubscriptionActivity) {
			if (orgInfo == null) {
				Toast.makeText(mActivity, R.string.subscription_not_exist, Toast.LENGTH_SHORT).show();
				return;
			}
			// 本地已关注的订阅号(公众号表)可取消关注，否则可关注
			Intent intent = new Intent(mActivity, SubInfoActivity.class);
			intent.putExtra(SubInfoActivity.ACTIVITY_STATUS, 0);
			intent.putExtra(SubInfoActivity.ORG_INFO, orgInfo);
			intent.putExtra(SubInfoActivity.SEARCH_TYPE, Integer.parseInt(searchType));
			// Follow state is decided from local data. Only when the result carries a pteamNo that
			// OrgManager already holds does the page get the unfollow flag and the qyescode;
			// without a pteamNo it always gets the apply option.
			if (orgInfo.getPteamNo() != null && OrgManager.getInstance().hasPteam(orgInfo.getPteamNo())) {
				intent.putExtra(SubInfoActivity.SUB_CALCEL_FOLLOW, true);
				intent.putExtra(SubInfoActivity.QYESCODE, orgInfo.getQyescode());
			} else {
				intent.putExtra(SubInfoActivity.ORG_APPLY, true);
			}
			mActivity.startActivity(intent);
		}
	}
}
