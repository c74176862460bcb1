/*
 * Removes a member, identified by login id, from the organization given by tqyescode, then tells
 * the calling screen so it can update. A non-cancelable progress dialog covers the background
 * request. The worker returns null on success or a message for a toast. On success the callback
 * checks the exact class of the calling activity and forwards fLoginId to that screen's
 * setMoveMemberFromOrgResult; DepartmentInfoActivity and OrganizationActivity are the only two
 * handled.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class KickOutOrganizationAsyncTask extends AsyncTask<Void, Integer, String>
{
	private static final String TAG = "KickOutOrganizationAsyncTask";
	/**
	 * Server error codes arrive in the "msg" field and are compared as strings.
	 */
	private static final String ERROR_CODE_NOAUTHORITY = "10.101";
	private static final String ERROR_CODE_HAS_NOT_MEMBER = "11.103";
	private static final String ERROR_CODE_SUPERMANAGER_DONOT_OUT = "12.201";
	private Activity mActivity;//发起task的activity
	private ProgressDialog dialog;
	private String tqyescode;
	private String fLoginId;//要踢出的人的登录帐号
	public KickOutOrganizationAsyncTask(Activity mActivity, String tqyescode, String fLoginId)
	{
		this.mActivity = mActivity;
		this.tqyescode = tqyescode;
		this.fLoginId = fLoginId;
	}
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting)+"...");
		dialog.setCancelable(false);
		dialog.show();
	}
	@Override
	protected String doInBackground(Void... arg0)
	{
		// Starts as failure text rather than null, so a response that HttpUtil rejects still
		// reports failure, since that branch has no else.
		String msg = "失败";
		String result = "";
		try
		{
			HttpResponse httpResponse = WebsiteServiceInvoker.kickOutOrganization(tqyescode, fLoginId);
			if (HttpUtil.isAvaliable(httpResponse))
			{
				result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(result);
				// getBoolean accepts a JSON boolean or the strings "true" and "false". A missing
				// key throws and ends in the generic handler below.
				if (jsonObj.getBoolean("result"))
				{
					msg = null;
				}
				else
				{
					if(jsonObj.getString("msg").equals(ERROR_CODE_NOAUTHORITY)){
						msg = "没有权限操作";
					}else if(jsonObj.getString("msg").equals(ERROR_CODE_HAS_NOT_MEMBER)){
						msg = "用户不是该企业成员";
					}else if(jsonObj.getString("msg").equals(ERROR_CODE_SUPERMANAGER_DONOT_OUT)){
						msg = "超级管理员不能被踢出企业！";
					}else{
						// Unknown codes make the whole raw response body the toast text. For
						// example, {"result":false,"msg":"11.103"} becomes "用户不是该企业成员", but any
						// unlisted code shows the JSON itself.
						msg = result;
					}
				}
			}
		}
		catch (ClientProtocolException e)
		{
			Log.e(TAG, String.valueOf(e.getMessage()));
			// Protocol and parse errors keep the generic "失败" unless it is a debug build and the
			// exception has a message. Outside debug builds users see no exception text.
			if (QyesApp.debug && e.getMessage() != null)
			{
				msg = e.getMessage();
			}
		}
		catch (ParseException e)
		{
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug && e.getMessage() != null)
			{
				msg = e.getMessage();
			}
		}
		catch (IOException e)
		{
			msg = e.getMessage();
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug)
			{
				ExceptionHandler.saveExceptionInfo2File(msg, "Server", result, "createOrg");
			}
			msg = "服务端返回数据异常：" + msg;
		}
		catch (Exception e)
		{
			// JSONException, from a malformed body or a missing key, lands here. An exception
			// without a message yields only the "请求异常：" prefix.
			if (e == null || e.getMessage() == null)
			{
				msg = "请求异常：";
			}
			else
			{
				msg = e.getMessage();
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug)
				{
				ExceptionHandler.saveExceptionInfo2File(msg, "Server", result, "createOrg");
				}
				msg = "请求异常：" + msg;
			}
		}
		return msg;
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
			// getClass().equals matches exact classes only, so a subclass of either activity, or
			// any other caller, gets no callback. The dialog is still dismissed.
			if(mActivity.getClass().equals(DepartmentInfoActivity.class)){
				((DepartmentInfoActivity)mActivity).setMoveMemberFromOrgResult(fLoginId);
			}else if(mActivity.getClass().equals(OrganizationActivity.class)){
				((OrganizationActivity)mActivity).setMoveMemberFromOrgResult(fLoginId);
			}
		}
	}
}
