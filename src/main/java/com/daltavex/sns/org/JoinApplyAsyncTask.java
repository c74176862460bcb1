/*
 * Loads the pending join applications for one organization code on a worker thread and hands them
 * to the screen that started it. doInBackground calls the service, then turns each JSON entry into
 * an OrgMemberInfoBean with a one-letter index key. It wraps each bean in an OrgMemUIBean that
 * carries the apply time and collects them in orgMembers. Returning null means success; any other
 * return value is a message for the user. onPostExecute then either toasts that message or passes
 * the list to the matching activity.
 */
package com.daltavex.sns.org;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.department.SelectMemberActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.Checker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.PingYinUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取企业邀请加入申请列表
 * 
 */
public class JoinApplyAsyncTask extends AsyncTask<Void, Integer, String>
{
	private Activity mActivity;
	// 企业编号
	private String tQyescode;
	/**
	 * Written only by doInBackground and read only in onPostExecute, which AsyncTask runs after
	 * the background work ends; the reference itself is handed to the activity.
	 */
	private List<OrgMemUIBean> orgMembers = new ArrayList<OrgMemUIBean>();
	private final static String TAG = "JoinApplyAsyncTask";

	public JoinApplyAsyncTask(Activity activity, String qyescode)
	{
		this.mActivity = activity;
		this.tQyescode = qyescode;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... arg0)
	{
		// Declared outside the try so the exception handlers can attach the raw body to the saved
		// error report; it is still empty if the failure comes before the body is read.
		String exInfo = "";
		try
		{
			HttpResponse hResponse = WebsiteServiceInvoker.listJoinApply(tQyescode);
			if (HttpUtil.isAvaliable(hResponse))
			{
				exInfo = EntityUtils.toString(hResponse.getEntity());
				JSONObject jsonObj = new JSONObject(exInfo);
				boolean result = jsonObj.getBoolean("result");
				if (!result)// 失败
				{
					String msg = jsonObj.getString("msg");
					// Only code 11.102 gets a localized text; any other failure code makes the
					// whole raw JSON body the toast text.
					if (msg.equals("11.102"))
					{
						return mActivity.getResources().getString(R.string.org_not_exist_or_delete);
					}
					return exInfo;
				}
				else
				{
					// When result is true but there is no content key, control falls past this
					// block to the final connection-failure message instead of returning null.
					if (jsonObj.has("content"))
					{
						JSONArray obj = jsonObj.getJSONArray("content");

						for (int i = 0; i < obj.length(); i++)
						{
							JSONObject jm = obj.getJSONObject(i);
							OrgMemberInfoBean member = new OrgMemberInfoBean();
							member.setLogidid(jm.getString("loginId"));
							member.setQyescode(jm.getString("qyescode"));
							member.setMemberName(jm.getString("name"));
							member.setStatus(2);
							// 获取拼音首字母
							String fristChar = member.getMemberName().substring(0, 1);
							if (Checker.isChinese(fristChar)
								|| Checker.strIsEnglishOrSpace(fristChar))
							{
								String tmpPinyin = PingYinUtil.getPingYin(fristChar);
								member.setPinyin(tmpPinyin.substring(0, 1).toUpperCase());
							}
							else
							{
								member.setPinyin(member.getMemberName().substring(0, 1));
							}
							OrgMemUIBean orgMem = new OrgMemUIBean();
							orgMem.setApplyTime(jm.getLong("createTime"));
							orgMem.setMember(member);
							orgMembers.add(orgMem);
						}
						return null;
					}
				}
			}
			else
			{
				return "无法连接到服务器";
			}
		}
		catch (ClientProtocolException e)
		{
			// Protocol and parse errors return their message only in debug builds; otherwise they
			// fall through to the final connection-failure message.
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
			{
				return e.getMessage();
			}
		}
		catch (org.apache.http.ParseException e)
		{
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
			{
				return e.getMessage();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug)
			{
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			return "服务端返回数据异常：" + e.getMessage();
		}
		catch (Exception e)
		{
			if (e == null || e.getMessage() == null)
			{
				return "请求异常：";
			}
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
			{
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			return "请求异常：" + e.getMessage();
		}
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		if (result != null)
		{
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}
		else
		{
			// The class comparison is exact, so a subclass of either activity, or any other
			// activity, receives nothing.
			if (mActivity.getClass().equals(OrganizationActivity.class))
			{
				OrganizationActivity activity = (OrganizationActivity) mActivity;
				activity.setJoinApplyResult(orgMembers);
			}
			else if (mActivity.getClass().equals(SelectMemberActivity.class))
			{
				SelectMemberActivity activity = (SelectMemberActivity) mActivity;
				activity.setJoinApplyResult(orgMembers);
			}

		}
	}
}
