/*
 * Loads the profile of one organization for an organization code in the background and, on
 * success, passes the filled OrgInfoBean to OrgInfoActivity. A progress dialog is always shown in
 * onPreExecute and dismissed in onPostExecute. doInBackground returns null only after the bean has
 * been fully built, and every other outcome returns a message that onPostExecute shows as a toast.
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
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetOrgInfoAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "GetOrgInfoAsyncTask";

	private Activity mActivity;
	private String tqyescode;
	/**
	 * Set only on the success path. onPostExecute reads it only when the result is null, so a bean
	 * left half-filled by an exception is never handed over.
	 */
	private OrgInfoBean orgInfoBean = null;
	private ProgressDialog dialog;

	public GetOrgInfoAsyncTask(Activity mActivity, String tqyescode) {
		this.mActivity = mActivity;
		this.tqyescode = tqyescode;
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
			HttpResponse response = WebsiteServiceInvoker.getOrgInfo(tqyescode);

			if (HttpUtil.isAvaliable(response)) {

				exInfo = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(exInfo);

				// Here result is read as a JSON boolean. A true result without content falls
				// through to the connection-failure string at the end of the method.
				if (jsonObj.getBoolean("result")) {
					if (jsonObj.has("content")) {
						JSONObject obj = jsonObj.getJSONObject("content");
						orgInfoBean = new OrgInfoBean();

						// Each of these keys is required: a missing one throws JSONException,
						// which lands in the catch-all Exception branch. orgType and isEc are
						// optional.
						orgInfoBean.setOrgname(obj.getString("name"));
						orgInfoBean.setQyescode(obj.getString("qyescode"));
						orgInfoBean.setOrgShortName(obj.getString("shortName"));
						orgInfoBean.setProvince(obj.getString("province"));
						orgInfoBean.setCity(obj.getString("city"));
						orgInfoBean.setAddress(obj.getString("address"));
						orgInfoBean.setMainIndustry(obj
								.getString("mainIndustry"));
						orgInfoBean.setSubIndustry(obj.getString("subIndustry"));
						orgInfoBean.setInviteAuthority(obj
								.getString("invitePermission"));
						orgInfoBean.setIsSuperManager(obj
								.getInt("isCompanyAdmin"));
						orgInfoBean.setIsManager(obj.getInt("isAdmin"));
						orgInfoBean.setCompanyId(obj.getString("companyId"));
						orgInfoBean.setBrmurl(obj.getString("brmurl"));
						orgInfoBean.setBrmfileurl(obj.getString("brmfileurl"));

						orgInfoBean
								.setAllowSeePhone((obj.getString("allowSeePhone")));
						orgInfoBean.setAllowSeeMember(obj
								.getString("allowSeeMember"));

						if (obj.has("orgType")) {
							orgInfoBean.setOrgType(obj.getString("orgType"));
						}
						if (obj.has("isEc")) {
							orgInfoBean.setIsEc(obj.getString("isEc"));
						}
						return null;
					}
				} else {
					// msg is read as an int. If it is not numeric, getInt throws and the catch-all
					// branch answers instead of the raw body.
					System.out.println("CreateOrgAnsycTask error code : "
							+ jsonObj.getInt("msg"));
					// the raw server response is shown to the user
					return exInfo;
				}
			} else {
				return "无法连接到服务器";
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug) {
				return e.getMessage();
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				return e.getMessage();
			}
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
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
			if (mActivity.getClass().equals(OrgInfoActivity.class)) {
				((OrgInfoActivity) mActivity).setWebData(orgInfoBean);
			}
		}
	}
}
