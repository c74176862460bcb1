/*
 * Refreshes the business-card screen from the server: one request returns the user's organizations
 * and friend cards, which doInBackground writes into local storage before onPostExecute rebuilds
 * the screen from that storage. Organizations are reconciled against the locally stored list:
 * unknown codes are inserted, known ones are updated, and local ones absent from the response are
 * deleted. Friend cards are replaced wholesale when the response carries them. A null result means
 * success; any other string is shown as a toast, and the pull-to-refresh view, if given, is told
 * the load finished either way.
 */
package com.daltavex.sns.async;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取名片
 *
 */
public class GetBusinessCardAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "GetBusinessCardAsync";

	private ProgressDialog dialog;
	private BusinessCardActivity mActivity;
	private PullToRefreshBase pullToRefreshBase;
	/**
	 * When false, no dialog is created, so dialog stays null and onPostExecute must check it
	 * before dismissing.
	 */
	private boolean showDialog;

	public GetBusinessCardAsyncTask(BusinessCardActivity activity, PullToRefreshBase p, boolean show) {
		this.mActivity = activity;
		this.pullToRefreshBase = p;
		this.showDialog = show;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.showDialog) {
			dialog = new ProgressDialog(mActivity);
			dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
			dialog.setCancelable(false);
			dialog.show();
		}

	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;

		// Without a network no request is made, and the check-network message becomes the result.
		if (!Utils.networkAvailable(mActivity)) {
			result = mActivity.getResources().getString(R.string.check_network);
		} else {
			try {
				HttpResponse httpResponse = ApplicationServiceInvoker.listFriendAndCompany(QyesApp.qyescode);
				if (HttpUtil.isAvaliable(httpResponse)) {
					String str = EntityUtils.toString(httpResponse.getEntity());
					// create json object
					JSONObject jsonObj = new JSONObject(str);
					// A missing result, or one whose string form is not "true", returns the
					// failure text at once and leaves stored organizations and cards untouched.
					if (!jsonObj.has("result")) {
						return mActivity.getResources().getString(R.string.failed);
					}
					if (!"true".equals(jsonObj.getString("result"))) {
						return mActivity.getResources().getString(R.string.failed);
					}
					// 解析结果
					String contentStr = jsonObj.getString("content");

					JSONObject contentJson = new JSONObject(contentStr);

					/*
					 * 组织结构处理过程
					 */
					if (contentJson.has("companyList") && !contentJson.isNull("companyList")) {
						JSONArray companyJsonArray = contentJson.getJSONArray("companyList");
						// 处理服务端传过来的自己的组织列表

						// 获取本地存储的自己的组织列表
						IOrgManager orgMgr = OrgManager.getInstance();
						// Snapshot taken once: organizations saved in the loop below are not added
						// to it, so the update and delete passes only see rows that existed before
						// this sync.
						List<OrgInfoBean> orgList = orgMgr.getAllOrgInfo();
						/*
						 * 根据json中的tqyescode和本地的qyescode相比较，如果相同则更新，如果不同则新建。
						 */
						for (int i = 0; i < companyJsonArray.length(); i++) {

							// Example: local codes A and B, server codes A and C. For A the scan
							// finds a match, so it is updated below; C has none, so it is saved; B
							// is then removed by the deletion pass.
							boolean isAdd = true;

							JSONObject companyJson = companyJsonArray.getJSONObject(i);
							String tQyescode = companyJson.getString("tQyescode");

							// Linear scan of the snapshot for each server entry, so the cost grows
							// with the product of both list sizes.
							for (int j = 0; j < orgList.size(); j++) {
								OrgInfoBean orgBean = orgList.get(j);
								String loctqyescode = orgBean.getQyescode();
								if (tQyescode.equals(loctqyescode)) {

									isAdd = false;
									break;
								}
							}
							if (isAdd) {

								OrgInfoBean orgInfo = new OrgInfoBean();

								orgInfo.setOrgShortName(companyJson.getString("shortName"));
								orgInfo.setQyescode(companyJson.getString("tQyescode"));
								orgInfo.setCompanyId(companyJson.getString("tCompanyId"));
								// isAdmin and isCompanyAdmin must hold integer text. A
								// NumberFormatException falls to the generic Exception clause and
								// ends the task with a request-error message, after any
								// organizations already processed have been written.
								orgInfo.setIsManager(Integer.parseInt(companyJson.getString("isAdmin")));
								orgInfo.setIsSuperManager(Integer.parseInt(companyJson.getString("isCompanyAdmin")));
								orgInfo.setLoginId(companyJson.getString("tLoginId"));
								
								if (companyJson.has("orgType")) {
									orgInfo.setOrgType(companyJson.getString("orgType"));
								}

								if (companyJson.has("isEc")) {
									orgInfo.setIsEc(companyJson.getString("isEc"));
								}
								orgMgr.save(orgInfo);
							}

							for (int j = 0; j < orgList.size(); j++) {

								OrgInfoBean orgInfo = orgList.get(j);
								String loctqyescode = orgInfo.getQyescode();

								if (tQyescode.equals(loctqyescode)) {

									Map<String, String> map = new HashMap<String, String>();
									map.put("orgshortName", companyJson.getString("shortName"));
									map.put("qyescode", companyJson.getString("tQyescode"));
									map.put("companyid", companyJson.getString("tCompanyId"));
									map.put("isManager", companyJson.getString("isAdmin"));
									// As on the insert path, orgType is read only when present.
									if (companyJson.has("orgType")) {
										map.put("orgType", companyJson.getString("orgType"));
									}

									if (companyJson.has("isEc")) {
										map.put("isEc", companyJson.getString("isEc"));
									}

									map.put("loginId", companyJson.getString("tLoginId"));
									map.put("isSuperManager", companyJson.getString("isCompanyAdmin"));

									// Keyed by the server code, which equals the local code
									// matched above.
									orgMgr.updateOrgInfo(companyJson.getString("tQyescode"), map);

									break;
								}
							}

						}

						/*
						 * 暂定所有本地存储的组织都是要删除的，
						 * 根据本地的qyescode和json中的tqyescode相比较，如果相同，标记del=false。
						 * 最后本地缓存中云端没有的组织则删除。
						 */
						for (int i = 0; i < orgList.size(); i++) {
							// This pass runs only when companyList is present and non-null, so a
							// response without it never empties the local organizations.
							boolean del = true;
							OrgInfoBean orgInfo = orgList.get(i);
							String qyescode = orgInfo.getQyescode();
							for (int j = 0; j < companyJsonArray.length(); j++) {
								JSONObject companyJson = companyJsonArray.getJSONObject(j);
								String tQyescode = companyJson.getString("tQyescode");
								if (qyescode.equals(tQyescode)) {
									del = false;
									break;
								}
							}
							if (del) {
								orgMgr.deleteOrgInfoByQyescode(qyescode);
							}
						}
					}
					/*
					 * 好友名片处理过程：清空本地名片后重新保存
					 */
					if (contentJson.has("friendList") && !contentJson.isNull("friendList")) {

						JSONArray friendJsonArray = contentJson.getJSONArray("friendList");

						FriendService service = new FriendService(mActivity);
						// The cards are replaced only after the new ones have been parsed in full.
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();

						for (int i = 0; i < friendJsonArray.length(); i++) {
							JSONObject friendJson = friendJsonArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();

							map.put("loginId", friendJson.getString("loginId"));
							map.put("qyescode", friendJson.getString("qyescode"));
							map.put("name", friendJson.getString("name"));
							map.put("pyszm", friendJson.getString("pyszm"));
							map.put("pyszm", friendJson.getString("pyszm"));

							if (friendJson.has("name_ver")) {
								map.put("name_ver", friendJson.getString("name_ver"));
							} else {
								// Cards without version fields get version "0".
								map.put("name_ver", "0");
							}

							if (friendJson.has("avatar_ver")) {
								map.put("avatar_ver", friendJson.getString("avatar_ver"));
							} else {
								map.put("avatar_ver", "0");
							}

							list.add(map);
						}
						// Runs only when friendList is present and non-null. Otherwise the stored
						// cards stay, and onPostExecute shows them again.
						service.deleteAllBisCard();
						service.batchSaveBizcards(list);
					}
				} else {
					result = mActivity.getResources().getString(R.string.failed);
				}
			} catch (ClientProtocolException e) {
				result = e.getMessage();
				Log.e(TAG, result);
			} catch (ParseException e) {
				result = e.getMessage();
				Log.e(TAG, result);
			} catch (IOException e) {
				result = e.getMessage();
				Log.e(TAG, result);
			} catch (JSONException e) {
				// JSON errors, including a missing required key in any company or friend entry,
				// end the task with a request-error message. Writes done before the error stay.
				result = "请求异常：" + e.getMessage();
				Log.e(TAG, e.getMessage());
			} catch (Exception e) {
				if (e != null && e.getMessage() != null) {
					result = "请求异常：" + e.getMessage();
					Log.e(TAG, e.getMessage());
				} else {
					result = "请求异常：" + e.getMessage();
				}

			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Called before the result check so the refresh indicator stops on failure as well as on
		// success.
		if (pullToRefreshBase != null) {
			pullToRefreshBase.dataLoaded();
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			FriendService service = new FriendService(mActivity);

			// On success, the bizcardChange flag in the private "shangtan_cn" preferences is
			// cleared with commit, which writes synchronously on the UI thread.
			SharedPreferences sharedPref = mActivity.getSharedPreferences("shangtan_cn", android.content.Context.MODE_PRIVATE);

			sharedPref.edit().putBoolean("bizcardChange", false).commit();

			// The list is read back from FriendService storage, not from the response, so it
			// reflects what doInBackground saved.
			mActivity.createItemOfFriend(service.getAllBisCards(), false);

			// set my Organizations
			mActivity.setMyOrganizations();
			mActivity.refreshAllCount();
		}
	}
}
