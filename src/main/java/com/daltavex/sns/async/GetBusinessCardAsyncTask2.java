/*
 * Downloads the user's company list and friend card list in the background and mirrors both into
 * local storage. doInBackground first checks the network, then calls listFriendAndCompany with
 * QyesApp.qyescode and parses the JSON. From companyList it adds companies that are not stored
 * yet, updates those already stored, and deletes stored ones the server no longer lists. From
 * friendList it replaces every stored card. It returns null on success or a message otherwise.
 * onPostExecute shows any message as a toast, and on null clears the "bizcardChange" flag in the
 * "shangtan_cn" preferences.
 */
package com.daltavex.sns.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.ActivityHeartFriends;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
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
 * 后台获取通讯录数据的线程
 * 
 */
public class GetBusinessCardAsyncTask2 extends AsyncTask<Void, Integer, String> {
	/**
	 * Log tag for the catch branches that log an exception message.
	 */
	private static final String TAG = "GetBusinessCardAsync";
	/**
	 * Supplies the Context for the network check, string resources, FriendService and
	 * SharedPreferences, and is kept for the task's whole lifetime.
	 */
	private ActivityHeartFriends mActivity;
	private ProgressDialog dialog;
	
	public GetBusinessCardAsyncTask2(final ActivityHeartFriends activity) {
		super();
		this.mActivity = activity;
	}
	/**
	 * The result is null only when the server answered "true" and every list present was stored
	 * without an exception; each other path returns a user-facing message for onPostExecute.
	 */
	@Override
	protected String doInBackground(Void... params) {
		String errMsg = null;
		// Without a network no request is sent, and the localized check_network text becomes the
		// result.
		if (!Utils.networkAvailable(mActivity)) {
			errMsg = mActivity.getResources().getString(R.string.check_network);
		} else {
			try {
				HttpResponse httpResponse = ApplicationServiceInvoker.listFriendAndCompany(QyesApp.qyescode);
				// If the response is not available, the generic failure string is returned, so
				// onPostExecute keeps the change flag.
				if (HttpUtil.isAvaliable(httpResponse)) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObj = new JSONObject(result);
					// A missing "result" key or any value other than the exact text "true" returns
					// the failed string at once, so nothing local is changed.
					if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
						// "content" is read as text and parsed a second time into its own object.
						String contentStr = jsonObj.getString("content");
						JSONObject contentJson = new JSONObject(contentStr);
						// When companyList is absent or JSON null, stored companies are left as
						// they are: nothing is added, updated or deleted.
						if (contentJson.has("companyList") && !contentJson.isNull("companyList")) {
							JSONArray companyJsonArray = contentJson.getJSONArray("companyList");
							IOrgManager orgMgr = OrgManager.getInstance();
							// One snapshot of the stored companies serves the existence check, the
							// update loop and the delete loop.
							List<OrgInfoBean> orgList = orgMgr.getAllOrgInfo();
							boolean isAdd;	
							for (int i = 0; i < companyJsonArray.length(); i++) {
								isAdd = true;
								JSONObject companyJson = companyJsonArray.getJSONObject(i);
								String tQyescode = companyJson.getString("tQyescode");
								//添加或更新企业
								for(int j = 0; j < orgList.size(); j++) {
									OrgInfoBean item = orgList.get(j);
									String loctqyescode = item.getQyescode();
									if (tQyescode.equals(loctqyescode)) {
										isAdd = false;
										break;
									}
								}
								// isAdmin and isCompanyAdmin must be numeric text; a non-numeric
								// value throws NumberFormatException, which the generic Exception
								// branch catches, and companies saved earlier in the loop stay
								// saved.
								if (isAdd) {
									OrgInfoBean orgInfo = new OrgInfoBean();
									orgInfo.setOrgShortName(companyJson.getString("shortName"));
									orgInfo.setQyescode(companyJson.getString("tQyescode"));
									orgInfo.setCompanyId(companyJson.getString("tCompanyId"));
									orgInfo.setIsManager(Integer.parseInt(companyJson.getString("isAdmin")));
									orgInfo.setIsSuperManager(Integer.parseInt(companyJson.getString("isCompanyAdmin")));
									orgInfo.setLoginId(companyJson.getString("tLoginId"));
									// 判断有没有orgType这个key
									if(companyJson.has("orgType")){
										orgInfo.setOrgType(companyJson.getString("orgType"));
									}
									if(companyJson.has("isSubscriber")){
										orgInfo.setOrgType(companyJson.getString("isSubscriber"));
									}
									if(companyJson.has("isEc")){
										orgInfo.setIsEc(companyJson.getString("isEc"));
									}
									orgMgr.save(orgInfo);	
								}
								// This update loop matches only orgs that were already local,
								// because orgList was read before the loop. The orgType read
								// here is guarded like the one used for new orgs.
								for(int j = 0; j < orgList.size(); j++) {
									OrgInfoBean item = orgList.get(j);
									String loctqyescode = item.getQyescode();
									if (tQyescode.equals(loctqyescode)) {
										Map<String, String> map = new HashMap<String, String>();
										map.put("orgshortName", companyJson.getString("shortName"));
										map.put("qyescode", companyJson.getString("tQyescode"));
										map.put("companyid", companyJson.getString("tCompanyId"));
										map.put("isManager", companyJson.getString("isAdmin"));
										if(companyJson.has("orgType")){
											map.put("orgType", companyJson.getString("orgType"));
										}
										if(companyJson.has("isEc")){
											map.put("isEc", companyJson.getString("isEc"));
										}
										map.put("loginId", companyJson.getString("tLoginId"));
										map.put("isSuperManager", companyJson.getString("isCompanyAdmin"));
										//更新企业信息
										orgMgr.updateOrgInfo(companyJson.getString("tQyescode"), map);
										break;
									}
								}
							}
							//删除服务端已删除的企业信息
							for(int i = 0; i < orgList.size(); i++) {
								boolean del = true;
								String qyescode = orgList.get(i).getQyescode();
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
						// As with companies, an absent or null friendList leaves the stored cards
						// untouched.
						if (contentJson.has("friendList") 
								&& !contentJson.isNull("friendList")) {
							JSONArray friendJsonArray = contentJson.getJSONArray("friendList");
							FriendService service = new FriendService(mActivity);
							// The cards are replaced only after the list has been parsed in full.
							List<Map<String, String>> list = new ArrayList<Map<String, String>>();
							for (int i = 0; i < friendJsonArray.length(); i++) {
								JSONObject friendJson = friendJsonArray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("loginId", friendJson.getString("loginId"));
								map.put("qyescode", friendJson.getString("qyescode"));
								map.put("name", friendJson.getString("name"));
								map.put("pyszm", friendJson.getString("pyszm"));
								map.put("pyszm", friendJson.getString("pyszm"));
								// A missing name_ver or avatar_ver is stored as "0".
								String name_ver = "";	// 版本号
								String avatar_ver = "";
								// 判断有没有key
								if (friendJson.has("name_ver")) {
									name_ver = friendJson.getString("name_ver");
									map.put("name_ver", name_ver);
								} else {
									name_ver = "0";
									map.put("name_ver", name_ver);
								}
								if (friendJson.has("avatar_ver")) {
									avatar_ver = friendJson.getString("avatar_ver");
									map.put("avatar_ver", avatar_ver);
								} else {
									avatar_ver = "0";
									map.put("avatar_ver", avatar_ver);
								}
								list.add(map);
							}
							// Deleting all cards before the batch save makes the stored cards
							// equal the server list; an empty friendList array leaves no cards.
							service.deleteAllBisCard();// 清空所有数据
							service.batchSaveBizcards(list);
						}
					} else {
						return mActivity.getResources().getString(R.string.failed);
					}
				} else {
					errMsg = mActivity.getResources().getString(R.string.failed);
				}
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.getMessage());
				errMsg = e.getMessage();
			} catch (org.apache.http.ParseException e) {
				Log.e(TAG, e.getMessage());
				errMsg = e.getMessage();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				errMsg = e.getMessage();
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				errMsg = "请求异常：" + e.getMessage();
			} catch (Exception e) {
				if(e != null && e.getMessage() != null) {
					Log.e(TAG, e.getMessage());
					errMsg = "请求异常：" + e.getMessage();
				} else {
					errMsg = "请求异常：" + e.getMessage();
				}
			}
		}
		return errMsg;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}
		else {
			FriendService service = new FriendService(mActivity);
			SharedPreferences sharedPref = mActivity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
			sharedPref.edit().putBoolean("bizcardChange", false).commit();
		}
	}
	
}
