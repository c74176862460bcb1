/*
 * Deletes a team inside a group space on the server on a background thread, with a non-cancelable
 * progress dialog. doInBackground returns null on success or else a message. Known error codes map
 * to string resources; other failures return the raw response body or exception text.
 * onPostExecute shows a non-null message as a toast. On success it calls setDeleteTeamResult with
 * the team id, but only when the owning activity is exactly OrganizationActivity.
 */
package com.daltavex.sns.org;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DeleteTeamAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "DeleteTeamAsyncTask";

	// 服务器端返回的错误信息
	private static final String ERROR_CODE_NO_AUTHORITY = "10.101";
	private static final String ERROR_CODE_NO_TEAM = "31.101";

	// 群空间编号，业务类
	private String tQyescode;

	// 提示
	private ProgressDialog dialog;

	// 删除群组
	private String teamId;

	private List<OrgMemUIBean> orgMembers = new ArrayList<OrgMemUIBean>();
	private Activity mActivity;

	public DeleteTeamAsyncTask(Activity mActivity, String tQyescode,
			String teamId) {
		this.mActivity = mActivity;
		this.tQyescode = tQyescode;
		this.teamId = teamId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources()
				.getString(R.string.waiting) + "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		// This holds the raw response body so the catch blocks can log it. It stays empty if the
		// failure happened before the body was read.
		String exInfo = "";
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.deleteTeam(
					teamId, tQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) { // 服务停止或网络故障等情况
				exInfo = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(exInfo);
				// getBoolean throws when "result" is missing or not a boolean. That case ends in
				// the generic Exception branch.
				boolean isSuccess = jsonObj.getBoolean("result");
				if (isSuccess) {
					return null;
				} else {
					// msg: 10.101
					if (jsonObj.getString("msg").equals(ERROR_CODE_NO_AUTHORITY)) {
						return mActivity.getResources().getString(
								R.string.no_authority);
					}else if(jsonObj.getString("msg").equals(ERROR_CODE_NO_TEAM)){
						return mActivity.getResources().getString(R.string.team_not_exist);
					} else {
						// Unrecognised codes show the whole response body to the user.
						return exInfo;
					}
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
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
			// Unlike the two branches above, this one returns a message in every build, prefixed
			// with a data-error label.
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			// When the exception has no message, only the request-error prefix is returned.
			if (e == null || e.getMessage() == null) {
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

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG)
					.show();
		} else {
			// On success the deleted team's id is handed back so the activity can update its own
			// list.
			if (mActivity.getClass().equals(OrganizationActivity.class))
				((OrganizationActivity) mActivity)
						.setDeleteTeamResult(teamId);
		}
	}
}
