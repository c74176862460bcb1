/*
 * Applies to join an organization named by key. Built with an OrgInfoBean, it follows a public
 * account instead, and the account's pteamNo is appended to the key. doInBackground returns null
 * whenever the server sent parsable JSON, and leaves the outcome in isSuccess and resultStr. A
 * non-null return is an error message that onPostExecute shows as a toast. Otherwise onPostExecute
 * hands the outcome to OrgInfoActivity or to the subscription screens, depending on the calling
 * activity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApplyOrgAsyncTask extends AsyncTask<Void, Integer, String> {
	/**
	 * Server codes read from the "msg" field are mapped to localized messages. Any other code
	 * leaves resultStr null.
	 */
	private static final String ERROR_CODE_APPLYED = "12.101";
	private static final String ERROR_CODE_UNCREATE = "11.102";
	private static final String ERROR_CODE_ISMEMBER = "11.104";

	private final static String TAG = "ApplyOrgAsyncTask";
	private Activity mActivity;
	private ProgressDialog dialog;

	/**
	 * Holds the message for a rejected apply. It is null on success and for unmapped error codes.
	 */
	private String resultStr;
	private String key;
	private boolean isSuccess = false;

	public ApplyOrgAsyncTask(Activity activity, String key) {
		this.mActivity = activity;
		this.key = key;
	}

	/** 关注的订阅号（三个参数的构造时） */
	private OrgInfoBean orgInfo;

	/**
	 * 关注公众号：向公众号所属企业 key 申请，带上公众号编号 pteamNo；
	 * 成功后交给订阅号信息页(SubInfoActivity)或我的订阅(MySubscriptionActivity)。
	 */
	public ApplyOrgAsyncTask(Activity activity, String key, OrgInfoBean orgInfo) {
		// For example, key "k" with pteamNo "9" becomes "k&pteamNo=9". A missing orgInfo or
		// pteamNo leaves the key unchanged. orgInfo itself is assigned only after the delegated
		// constructor returns.
		this(activity, orgInfo != null && orgInfo.getPteamNo() != null ? key + "&pteamNo=" + orgInfo.getPteamNo() : key);
		this.orgInfo = orgInfo;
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
		String exInfo = "";
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker
					.applyOrg(key);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String str = EntityUtils.toString(
						httpResponse.getEntity());
				exInfo = str;
				JSONObject jsonObj = new JSONObject(str);
				if (jsonObj.getBoolean("result")) {
					// success
					isSuccess = true;
					if (orgInfo != null) {
						// The followed account is saved locally only after the server confirms
						// success.
						OrgManager.getInstance().batchedSavePteam(Collections.singletonList(orgInfo));
					}
					resultStr = null;
				} else {
					isSuccess = false;
					String errorCode = jsonObj.getString("msg");
					if (errorCode.equals(ERROR_CODE_UNCREATE)) {
						resultStr = mActivity.getResources().getString(
								R.string.org_uncreate);
					} else if (errorCode.equals(ERROR_CODE_ISMEMBER)) {
						resultStr = mActivity.getResources().getString(
								R.string.org_ismember);
					} else if (errorCode.equals(ERROR_CODE_APPLYED)) {
						resultStr = mActivity.getResources().getString(
								R.string.org_applyed);
					}
				}
				// Returning null even for a rejected apply routes the outcome through isSuccess
				// and resultStr rather than through the toast for transport errors.
				return null;
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			// Outside debug mode, these two exceptions skip the return and fall through to the
			// final "cannot connect" message.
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
			// An IOException always returns its message. Only in debug mode is it also written to
			// a file together with the raw response.
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
							"Server", exInfo, "createOrg");
				}
				return "请求异常：" + e.getMessage();
			} else {
				return "请求异常：";
			}
		}
		// Reached when HttpUtil rejects the response, or after a non-debug protocol or parse
		// exception.
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// This is an exact class comparison, so a subclass of OrgInfoActivity takes the later
			// branches. When orgInfo is null and the activity is not OrgInfoActivity, nothing
			// further happens.
			if (mActivity.getClass().equals(OrgInfoActivity.class)) {
				((OrgInfoActivity) mActivity).setApplyOrgResult(isSuccess,resultStr);
			} else if (orgInfo != null && !isSuccess) {
				Toast.makeText(mActivity, resultStr != null ? resultStr : mActivity.getString(R.string.failed), Toast.LENGTH_LONG).show();
			} else if (orgInfo != null && mActivity instanceof SubInfoActivity) {
				((SubInfoActivity) mActivity).applySubInfoResult();
			} else if (orgInfo != null && mActivity instanceof MySubscriptionActivity) {
				((MySubscriptionActivity) mActivity).processSubscription(orgInfo.getPteamNo(), orgInfo.getQyescode(), true);
			}
		}
	}
}
