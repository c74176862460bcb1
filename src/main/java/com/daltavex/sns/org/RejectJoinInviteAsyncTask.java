/*
 * Sends a reject request for one organization code on a worker thread while a progress dialog that
 * cannot be cancelled is shown. doInBackground returns null when the response's result reads
 * "true", and a user message in every other case. onPostExecute dismisses the dialog and toasts
 * any message. On null it calls setRejectJoinResult, but only when the activity's class is exactly
 * OrgInfoActivity.
 */
package com.daltavex.sns.org;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 拒绝邀请加入企业
 * 
 */
public class RejectJoinInviteAsyncTask extends AsyncTask<Void, Integer, String>
{
	private Activity mActivity;
	// 企业编号
	private String tQyescode;
	private final static String TAG = "RejectJoinInviteAsyncTask";
	private ProgressDialog dialog;

	public RejectJoinInviteAsyncTask(Activity activity, String qyescode)
	{
		this.mActivity = activity;
		this.tQyescode = qyescode;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Created here because onPostExecute dismisses it without a null check, so this method
		// must run first.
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
			HttpResponse hResponse = WebsiteServiceInvoker.rejectApplyOrg(tQyescode);
			if (HttpUtil.isAvaliable(hResponse))
			{
				String exInfo = EntityUtils.toString(hResponse.getEntity());

				JSONObject jsonObject = new JSONObject(exInfo.toString());
				// Android's getString converts a JSON boolean true to "true", so a boolean or a
				// string result both count as success.
				if (jsonObject.has("result") && "true".equals(jsonObject.getString("result")))// 成功
				{
					return null;
				}
				else
				{
					// A missing msg key throws and is caught below. Codes 11.104 and 12.107 get
					// specific strings, and any other code gets the generic failure string.
					String msg = jsonObject.getString("msg");
					if (msg.equals("11.104"))
					{
						// 已经是该组织成员
						return mActivity.getResources().getString(R.string.is_org_member);
					}
					else if (msg.equals("12.107"))
					{
						// 邀请已被取消
						return mActivity.getResources().getString(R.string.invite_has_canceled);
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
			// Every exception, including malformed JSON, is logged with the activity's toString as
			// tag and ends in the final connection-failure message.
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
			if (mActivity.getClass().equals(OrgInfoActivity.class))
			{
				((OrgInfoActivity) mActivity).setRejectJoinResult();
			}

		}
	}
}
