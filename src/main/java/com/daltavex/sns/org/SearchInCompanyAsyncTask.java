/*
 * Searches inside one organization by keyword on a worker thread while a progress dialog that
 * cannot be cancelled is shown. Each result entry becomes a SearchResultBean, and which fields are
 * filled depends on the entry's type. A null return means success. onPostExecute dismisses the
 * dialog, toasts any message, and passes the result list on only when the activity's class is
 * exactly OrganizationActivity.
 */
package com.daltavex.sns.org;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业内部搜索
 * 
 */
public class SearchInCompanyAsyncTask extends AsyncTask<Void, Integer, String>
{
	private Activity mActivity;
	// 企业编号
	private String tQyescode;
	private final static String TAG = "AcceptJoinIviteAsyncTask";
	private ProgressDialog dialog;
	//搜索结果集
	private List<SearchResultBean> searchResults = new ArrayList<SearchResultBean>();;
	private String key;

	public SearchInCompanyAsyncTask(Activity activity, String qyescode, String key)
	{
		this.mActivity = activity;
		this.tQyescode = qyescode;
		this.key = key;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params)
	{
		try
		{
			HttpResponse hResponse = ApplicationServiceInvoker.searchInCompany(tQyescode, key);
			if (HttpUtil.isAvaliable(hResponse))
			{
				String exInfo = EntityUtils.toString(hResponse.getEntity());

				JSONObject jsonObject = new JSONObject(exInfo.toString());
				// getString turns a JSON boolean true into "true", so either form of the result
				// field counts as success.
				if (jsonObject.has("result") && "true".equals(jsonObject.getString("result")))// 成功
				{
					// A success with no content key still returns null, so the activity receives
					// an empty list.
					if (jsonObject.has("content"))
					{
						JSONArray jobj = jsonObject.getJSONArray("content");

						for (int i = 0; i < jobj.length(); i++)
						{
							JSONObject jmember = jobj.getJSONObject(i);
							SearchResultBean member = new SearchResultBean();
							// A missing or non-numeric type throws, which aborts the whole parse
							// and shows the connection-failure message.
							member.setType(jmember.getInt("type"));
							member.setName(jmember.getString("name"));
							member.setPyszm(jmember.getString("pyszm"));
							// Department and team entries (types 2 and 4) read only id. Member
							// entries (type 0) read the login, code and position fields. Any other
							// type, such as 5, keeps only type, name and pyszm.
							if (member.getType() == SearchResultBean.TYPE_ORG_DEP
								|| member.getType() == SearchResultBean.TYPE_ORG_TEAM)
							{
								member.setId(jmember.getString("id"));
							}
							else if (member.getType() == SearchResultBean.TYPE_ORG_MEMBER)
							{
								member.setLoginid(jmember.getString("loginId"));
								member.setQyescode(jmember.getString("qyescode"));
								member.settLoginId(jmember.getString("tLoginId"));
								member.settQyescode(jmember.getString("tQyescode"));
								member.setPosition(jmember.getString("position"));
							}
							searchResults.add(member);
						}
					}
					return null;
				}
				else
				{
					// The three known codes map to fixed texts; any other code shows the generic
					// failure string.
					String msg = jsonObject.getString("msg");
					if (msg.equals("11.102"))
					{
						// 该组织未创建或已解散
						return "该组织未创建或已解散";
					}
					else if (msg.equals("11.104"))
					{
						// 用户已经是该组织成员
						return "用户已经是该组织成员";
					}
					else if (msg.equals("12.107"))
					{
						// 邀请已被取消
						return "邀请已被取消";
					}
					return mActivity.getResources().getString(R.string.failed);
				}
			}
			else
			{
				return "无法连接到服务器";
			}

		}
		catch (Exception e)
		{
			// Any exception, including malformed JSON, ends in the final connection-failure
			// message after logging.
			Log.e(mActivity.toString(), e.getMessage());
		}
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null)
		{
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (mActivity.getClass().equals(OrganizationActivity.class))
			{
				((OrganizationActivity) mActivity).setSearchResult(searchResults);
			}

		}
	}
}
