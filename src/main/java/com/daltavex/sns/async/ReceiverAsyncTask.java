/*
 * Refreshes the locally stored contact lists used for choosing receivers, then rebuilds the
 * calling screen. doInBackground checks the network. If the requested org has no local friends, it
 * resets the stored timestamp to "0". It then always syncs the login org's list, and also syncs
 * the requested org when that org differs and OrgManager knows it. refreshDataOfOrgInDB parses
 * each response, replaces that org's rows in FriendService, saves the new timestamp and raises the
 * static friendsHasChanged flag. onPostExecute closes the dialog and the pull-to-refresh state,
 * and on success rebuilds the list only if that flag was raised.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.ReceiverActivity;
import com.daltavex.sns.activity.ReceiverIndexableActivity;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取个人通讯录信息
 */
public class ReceiverAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "ReceiverAsyncTask";
	private PullToRefreshBase pullToRefreshBase;
	private boolean showdialog;
	private Activity mActivity = null;
	private ProgressDialog dialog;
	/**当数据有变化时，刷新界面*/
	private static boolean friendsHasChanged = false;
	private String tQyescode;

	/**
	 * @param pullToRefreshBase
	 * 	获取刷新提示对象，通过操作此对象停止刷新提示，使界面可操作
	 * @param mActivity
	 * 	调用此类的界面
	 * @param showdialog
	 * 	是否显示等待进度框
	 */
	public ReceiverAsyncTask(Activity mActivity,
			PullToRefreshBase pullToRefreshBase, boolean showdialog,
			String tQyescode) {
		this.mActivity = mActivity;
		this.pullToRefreshBase = pullToRefreshBase;
		this.showdialog = showdialog;
		this.tQyescode = tQyescode;
		// Because the flag is static, it is cleared here so a change found by an earlier task does
		// not trigger a reload. Tasks that run at the same time share the one flag.
		ReceiverAsyncTask.friendsHasChanged = false;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showdialog) {
			dialog = new ProgressDialog(mActivity);
			dialog.setMessage(mActivity.getResources().getString(
					R.string.waiting));
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// 查询个人通讯录是否需要刷新
		
		if (!Utils.networkAvailable(mActivity)) {
			// Like every non-null result from this method, this text is not shown by
			// onPostExecute; it only skips the reload.
			return mActivity.getResources().getString(R.string.check_network);
		}
		try {
			FriendService service = new FriendService(mActivity);
			
			int count = service.getFriendCount(tQyescode);
			// With no local rows the timestamp is reset to "0", so the next request asks for the
			// full list instead of only changes. The login org and other orgs use different
			// timestamp entries.
			if(count == 0){
				// 本地无数据时重置时间戳
				if (tQyescode.equals(QyesApp.qyescode)) {
					new TimeStampUtil().saveTimeStamp(mActivity,
							QyesApp.curAccount, "listFriend4Choose",
							QyesApp.qyescode, "", "0");
				} else {
					new TimeStampUtil().saveTimeStamp(mActivity,
							QyesApp.curAccount, "listFriendOfCompany4Choose",
							tQyescode, "", "0");
				}
			}
			
			// The login org's list is synced on every run, even when tQyescode names another org.
			String lastTime = new TimeStampUtil().getTimeStamp(mActivity,
					QyesApp.curAccount, "listFriend4Choose", QyesApp.qyescode,
					"");

			HttpResponse httpResponse = ApplicationServiceInvoker
					.listFriend4Choose(lastTime, QyesApp.qyescode);

			if (HttpUtil.isAvaliable(httpResponse)) {
				// A false result for the login org is ignored and the run goes on to the other
				// org.
				if (!refreshDataOfOrgInDB(httpResponse, mActivity,
						QyesApp.qyescode)) {
				}
			}

			// 非登陆企业单独处理
			OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tQyescode);
			
			// Another org is synced only when OrgManager has its info; otherwise only the login
			// org's list is refreshed.
			if (!tQyescode.equals(QyesApp.qyescode) && bean!=null) {
				lastTime = new TimeStampUtil().getTimeStamp(mActivity,
						QyesApp.curAccount, "listFriendOfCompany4Choose",
						tQyescode, "");

				httpResponse = ApplicationServiceInvoker
						.listFriendOfCompany4Choose(tQyescode, lastTime);

				if (HttpUtil.isAvaliable(httpResponse)) {
					if (!refreshDataOfOrgInDB(httpResponse, mActivity,
							tQyescode)) {
						return mActivity.getResources()
								.getString(R.string.failed);
					}
				}
			}

		} catch (Exception e) {
			// An exception without a message returns the generic failed text instead.
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				return e.getMessage();
			}
			return mActivity.getResources().getString(R.string.failed);
		}
		// A null result means success, and onPostExecute then clears the friendChange flag and
		// reloads the screen.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is null when the task was created with showdialog false.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (pullToRefreshBase != null) {
			pullToRefreshBase.dataLoaded();
		}

		// On an error nothing is shown to the user; only the dialog and the refresh indicator are
		// closed.
		if (result == null) {
			SharedPreferences sharedPref = mActivity.getSharedPreferences(
					"shangtan_cn", Context.MODE_PRIVATE);
			// commit writes the preference synchronously before the screen is rebuilt.
			sharedPref.edit().putBoolean("friendChange", false).commit();
			if (mActivity.getClass().equals(ReceiverActivity.class)) {
				if (friendsHasChanged) {
					// For another org the list combines friends and that org's members; for the
					// login org it holds only the user's own friends.
					FriendService service = new FriendService(mActivity);
					((ReceiverActivity) mActivity).searchEditText.setText("");
					if (!tQyescode.equals(QyesApp.qyescode)) {
						((ReceiverActivity) mActivity).allFriends = service
								.getMyFriendsAndOrgMemebersByTQyescode(tQyescode);
					} else {
						((ReceiverActivity) mActivity).allFriends = service
								.getMyFriends();
					}
					((ReceiverActivity) mActivity)
							.createItemOfFriend(((ReceiverActivity) mActivity).allFriends);
					((ReceiverActivity) mActivity).searchEditText
							.addTextChangedListener(((ReceiverActivity) mActivity).textWatcher);
				}
			} else if (mActivity.getClass().equals(
					ReceiverIndexableActivity.class)) {
				((ReceiverIndexableActivity) mActivity).init();
			}

		}
	}

	/**
	 * 刷新数据库中我的通讯录数据
	 * @param httpResponse 服务器返回数据
	 * @param activity 界面
	 * @param tQyescode 企业编码
	 * @return 服务器返回结果为true时返回true，否则返回false
	 */
	public static boolean refreshDataOfOrgInDB(HttpResponse httpResponse,
			Activity activity, String tQyescode) throws IOException,
			JSONException {
		// Returns false only when result is missing or not "true". A missing extra or a hasNewData
		// other than "true" still returns true and leaves the database untouched.
		List<Map<String, String>> friendList = new ArrayList<Map<String, String>>();
		Map<String, String> friendMap = null;
		String result = EntityUtils.toString(httpResponse.getEntity());
		JSONObject jsonObj = new JSONObject(result);
		// getString turns a JSON boolean true into "true", so both a boolean and the string form
		// pass this check.
		if (jsonObj.has("result")
				&& "true".equals(jsonObj.getString("result"))) {
			if (jsonObj.has("extra") && !jsonObj.isNull("extra")) {
				JSONObject extraJsonObj = jsonObj.getJSONObject("extra");
				String hasNewData = extraJsonObj.getString("hasNewData");
				if ("true".equals(hasNewData)) {
					String lastTime = extraJsonObj.getString("lastTime");
					// The flag is raised before any rows change, so it stays true even if parsing
					// fails later.
					friendsHasChanged = true;
					FriendService friendService = new FriendService(activity);
					// All rows for this org are deleted and then reinserted from the response, so
					// the sync replaces the list rather than merging into it.
					friendService.deleteFriendInOrgByTQyescode(tQyescode);
					String contentStr = jsonObj.getString("content");
					JSONArray contentJson = new JSONArray(contentStr);
					for (int i = 0; i < contentJson.length(); i++) {
						// jsonObj is reused for each item; the outer response is no longer needed
						// after content is read.
						jsonObj = contentJson.getJSONObject(i);
						String type = jsonObj.getString("type");
						if ("3".equals(type)) {// type为3时数据不用处理
							continue;
						} else {// 好友信息处理
							friendMap = new HashMap<String, String>();
							if (jsonObj.has("loginId")) {
								String loginId = jsonObj.getString("loginId");
								friendMap.put("loginId", loginId);
							}
							friendMap.put("tQyescode", tQyescode);
							if (jsonObj.has("qyescode")) {
								String qyescode = jsonObj.getString("qyescode");
								friendMap.put("qyescode", qyescode);
							}
							// name and pyszm are required. If either is missing, a JSONException
							// propagates to the caller after the org's rows were already deleted
							// and before the timestamp is saved.
							String name = jsonObj.getString("name");
							String pyszm = jsonObj.getString("pyszm");
							friendMap.put("name", name);
							friendMap.put("pyszm", pyszm);
							friendMap.put("type", type);
							if (jsonObj.has("position")) {
								String position = jsonObj.getString("position");
								friendMap.put("position", position);
							}
							// 无tLoginId时以loginId代替
							if (jsonObj.has("tLoginId")) {
								String tLoginId = jsonObj
										.getString("tLoginId");
								friendMap.put("tLoginId", tLoginId);
							} else if (jsonObj.has("loginId")) {
								String loginId = jsonObj.getString("loginId");
								// If the item has neither tLoginId nor loginId, the map gets no
								// tLoginId key.
								friendMap.put("tLoginId", loginId);
							}
							if (jsonObj.has("id")) {
								// The item's id is stored under deptId.
								String deptId = jsonObj.getString("id");
								friendMap.put("deptId", deptId);
							}

							friendList.add(friendMap);
						}
					}
					// The timestamp is saved only after the batch save, under the entry that
					// matches the org that was synced.
					friendService.batchSaveFriends(friendList);
					if (tQyescode.equals(QyesApp.qyescode)) {
						// 获取个人通讯录成功
						new TimeStampUtil().saveTimeStamp(activity,
								QyesApp.curAccount, "listFriend4Choose",
								QyesApp.qyescode, "", lastTime);
					} else {
						new TimeStampUtil().saveTimeStamp(activity,
								QyesApp.curAccount,
								"listFriendOfCompany4Choose", tQyescode, "",
								lastTime);
					}

				}
			}
		} else {
			return false;
		}
		return true;
	}
}
