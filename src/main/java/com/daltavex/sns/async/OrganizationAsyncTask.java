/*
 * Loads one organization's profile and its department, team and member lists in the background,
 * then hands them to the calling screen. doInBackground first fetches the profile and stores it as
 * a renamed key map through OrgManager.updateOrgInfo. It then asks for the company view, sending
 * the last saved timestamp so the server can say whether anything changed. When it has, it parses
 * three arrays into the list fields and saves the server's new timestamp. onPostExecute runs on
 * the UI thread: a non-null result is an error text shown as a toast, and null means success,
 * which is then passed to OrganizationActivity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.department.DepartmentInfoBean;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.team.TeamInfoBean;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;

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
import org.json.JSONObject;

/**
 * 获取组织信息
 */
public class OrganizationAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "OrganizationAsyncTask";
	private Activity mActivity;

	private String tqyescode;

	private String tCompanyId;

	/**
	 * Set in doInBackground and read in onPostExecute to choose between setCompanyViewResult and
	 * setResult.
	 */
	private boolean hasNewData = false;

	/**
	 * This list and the next two are filled in doInBackground and reach the activity only when
	 * hasNewData is true; they stay empty if the response carried no content.
	 */
	private List<DepartmentInfoBean> departInfos = new ArrayList<DepartmentInfoBean>();

	private List<TeamInfoBean> teamInfos = new ArrayList<TeamInfoBean>();

	private List<OrgMemberInfoBean> orgMemberInfos = new ArrayList<OrgMemberInfoBean>();

	public OrganizationAsyncTask(Activity mActivity, String tCompanyId,
			String tqyescode) {
		this.mActivity = mActivity;
		this.tCompanyId = tCompanyId;
		this.tqyescode = tqyescode;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected String doInBackground(Void... arg0) {

		// Holds the raw company-view body once it arrives, so the debug exception record can
		// include what the server sent.
		String exInfo = "";
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker
					.getOrgInfo(tqyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String str = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(str);
				// A failed or unavailable profile response is not an error; the task still goes on
				// to the company view.
				if (jsonObj.getBoolean("result")) {
					if (jsonObj.has("content")) {
						JSONObject obj = jsonObj.getJSONObject("content");
						// Server field names are mapped to local keys, for example
						// invitePermission becomes inviteAuthority and isCompanyAdmin becomes
						// isSuperManager. Only isEc is optional. Any other missing field makes
						// getString throw a JSONException, which reaches the generic catch.
						Map<String, String> map = new HashMap<String, String>();
						map.put("inviteAuthority",
								obj.getString("invitePermission"));
						map.put("subindustry", obj.getString("subIndustry"));
						map.put("orgType", obj.getString("orgType"));
						if (obj.has("isEc")) {
							map.put("isEc", obj.getString("isEc"));
						}
						map.put("allowSeePhone", obj.getString("allowSeePhone"));
						map.put("mainindustry", obj.getString("mainIndustry"));
						map.put("qyescode", obj.getString("qyescode"));
						map.put("city", obj.getString("city"));
						map.put("brmfileurl", obj.getString("brmfileurl"));
						map.put("allowSeeMember",
								obj.getString("allowSeeMember"));
						map.put("address", obj.getString("address"));
						map.put("orgName", obj.getString("name"));
						map.put("brmurl", obj.getString("brmurl"));
						map.put("isSuperManager",
								obj.getString("isCompanyAdmin"));
						map.put("province", obj.getString("province"));
						map.put("isManager", obj.getString("isAdmin"));
						map.put("companyid", obj.getString("companyId"));
						map.put("orgshortName", obj.getString("shortName"));

						OrgManager.getInstance().updateOrgInfo(tqyescode, map);
					}

				}
			}

			// The timestamp entry is keyed by the org code joined to the company id, so code "A1"
			// with id "77" reads the entry "A177".
			String lastTime = new TimeStampUtil().getTimeStamp(mActivity,
					QyesApp.curAccount, "getCompanyView", tqyescode, tqyescode
							+ tCompanyId);
			httpResponse = ApplicationServiceInvoker.getCompanyView(tCompanyId,
					tqyescode, lastTime);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String str = EntityUtils.toString(httpResponse.getEntity());
				exInfo = str;
				JSONObject jsonObj = new JSONObject(str);
				if (jsonObj.getBoolean("result")) {
					hasNewData = jsonObj.getJSONObject("extra")
							.getBoolean("hasNewData");
					// With no new data the method returns null before the timestamp is saved, so
					// onPostExecute calls setResult and the stored timestamp stays as it was.
					if (!hasNewData) {
						return null;
					}

					// Without content the lists stay empty, but the new timestamp is still saved
					// and the activity still receives the empty lists.
					if (jsonObj.has("content")
							&& !jsonObj.isNull("content")) {
						JSONObject obj = jsonObj.getJSONObject("content");

						JSONArray jdepList = obj.getJSONArray("depList");
						JSONArray jgrpList = obj.getJSONArray("grpList");
						JSONArray jmemberList = obj
								.getJSONArray("memberList");

						JSONObject jdep;
						DepartmentInfoBean depInfo;
						for (int i = 0; i < jdepList.length(); i++) {
							jdep = jdepList.getJSONObject(i);
							depInfo = new DepartmentInfoBean();
							depInfo.setDepartmentid(jdep.getString("id"));
							depInfo.setDepartmentname(jdep
									.getString("name"));
							depInfo.setDepartmentMemCount(jdep
									.getInt("count"));
							// The response has no parent id or pinyin for departments, so both are
							// left null.
							depInfo.setPartentorgid(null);
							depInfo.setPinyin(null);
							depInfo.setQyescode(tqyescode);

							departInfos.add(depInfo);
						}

						JSONObject jgrp;
						TeamInfoBean teamInfo;
						for (int i = 0; i < jgrpList.length(); i++) {
							jgrp = jgrpList.getJSONObject(i);
							teamInfo = new TeamInfoBean();
							teamInfo.setTeamid(jgrp.getString("id"));
							teamInfo.setTeamname(jgrp.getString("name"));
							teamInfo.setTqyescode(tqyescode);
							teamInfo.setNumber(jgrp.getInt("count"));

							teamInfos.add(teamInfo);
						}

						JSONObject jmem;
						OrgMemberInfoBean member;
						for (int i = 0; i < jmemberList.length(); i++) {
							jmem = jmemberList.getJSONObject(i);
							member = new OrgMemberInfoBean();
							member.setDepartmentId(null);
							member.setDepartmentName(null);
							member.setLogidid(jmem.getString("loginId"));
							member.setMemberName(jmem.getString("name"));
							member.setPinyin(jmem.getString("pyszm"));
							member.setPosition(jmem.getString("position"));
							member.setQyescode(jmem.getString("qyescode"));
							// Every member parsed here is stored with status 1.
							member.setStatus(1);
							member.setTloginid(jmem.getString("tLoginId"));
							member.setTqyescode(tqyescode);

							// The company admin flag is checked first, so a member with
							// isCompanyAdmin 1 and isAdmin 1 gets rank 1. An admin gets rank 2 and
							// everyone else gets rank 3.
							if (jmem.getInt("isCompanyAdmin") == 1) {
								member.setRank(1);
							} else if (jmem.getInt("isAdmin") == 1) {
								member.setRank(2);
							} else {
								member.setRank(3);
							}

							orgMemberInfos.add(member);
						}
					}
					// The timestamp is saved only after all three arrays have parsed. If any item
					// throws, the old timestamp is kept and the next run asks again from the same
					// point.
					String lastTime1 = jsonObj.getJSONObject("extra")
							.getString("lastTime");
					new TimeStampUtil().saveTimeStamp(mActivity,
							QyesApp.curAccount, "getCompanyView", tqyescode,
							tqyescode + tCompanyId, lastTime1);
					return null;
				} else {
					// msg is read with getInt, so a non-numeric msg throws here and the generic
					// catch replaces the raw body as the result.
					System.out
							.println("CreateOrgAnsycTask error code : "
									+ jsonObj.getInt("msg"));
					exInfo = str;
					return exInfo;
				}
			}
		} catch (ClientProtocolException e) {
			// Outside debug mode this handler and the ParseException one fall through to the final
			// return, so the user sees the cannot-connect text rather than the exception text.
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				exInfo = e.getMessage();
				return exInfo;
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				exInfo = e.getMessage();
				return exInfo;
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
						"Server", exInfo, "createOrg");
			}
			// Unlike the two handlers above, an IOException always returns its prefixed message,
			// whether or not debug mode is on.
			exInfo = "服务端返回数据异常：" + e.getMessage();
			return exInfo;
		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
							"Server", exInfo, "createOrg");
				}
				exInfo = "请求异常：" + e.getMessage();
				return exInfo;
			}
			return "请求异常：";
		}
		// Reached when the company-view response is unavailable, or when a protocol or parse error
		// was caught outside debug mode.
		return "无法连接到服务器";
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// The class is compared exactly, so a subclass of OrganizationActivity receives
			// nothing.
			if (mActivity.getClass().equals(OrganizationActivity.class)) {
				if (hasNewData) {
					((OrganizationActivity) mActivity).setCompanyViewResult(
							departInfos, teamInfos, orgMemberInfos);
				} else {
					((OrganizationActivity) mActivity).setResult();
				}
			}
		}
	}

}
