/*
 * Sends a team membership request in the background, posting the team id and comma-separated login
 * ids to the server. doInBackground returns null on success or a message to display, whether an
 * error code message, the raw body, or an exception text. onPreExecute shows a non-cancelable
 * progress dialog, and onPostExecute dismisses it and then either toasts the message or calls
 * setSelectMemberForTeamResult on a SelectMemberActivity host.
 */
package com.daltavex.sns.department;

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

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SelectMemberForTeamAsyncTask extends AsyncTask<Void, Integer, String> {

	
	private static final String TAG="SelectMemberForTeamAsyncTask";
	
	
	private static final String ERROR_CODE_NO_AUTHORITY = "10.101";
	private static final String ERROR_CODE_NO_DEP="31.101";
	
	
	private String fLoginIds;
	private String tQyescode;
	private String teamId;
	
	private Activity mActivity;
	private ProgressDialog dialog;
	
	
	
	public SelectMemberForTeamAsyncTask(Activity mActivity,String tQyescode,String teamId,String fLoginIds) {
		this.mActivity=mActivity;
		this.tQyescode=tQyescode;
		this.teamId=teamId;
		this.fLoginIds=fLoginIds;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting)+"...");
		dialog.setCancelable(false);
		dialog.show();

	}
	
	
	@Override
	protected String doInBackground(Void... params) {
		
		// Holds the raw response body so that the error handlers below can record it with the
		// exception.
		String exInfo = "";

		try {
			
			HttpResponse httpResponse = ApplicationServiceInvoker.selectGroupMember(
					tQyescode, teamId, fLoginIds);

			if (HttpUtil.isAvaliable(httpResponse)) {
				exInfo = EntityUtils.toString(httpResponse.getEntity());

				JSONObject jsonObj = new JSONObject(exInfo);

				// getBoolean throws if "result" is missing or not boolean, and that error is
				// handled by the generic Exception branch.
				boolean result = jsonObj.getBoolean("result");
				String msg = null;
				if (result) {
					return null;
				} else {
					msg = jsonObj.getString("msg");
					
					if (msg.equals(ERROR_CODE_NO_DEP)) {
						return mActivity.getResources().getString(R.string.team_not_exist);
					} else if (msg.equals(ERROR_CODE_NO_AUTHORITY)) {
						return mActivity.getResources().getString(R.string.not_authority);
					} else {
						// Unrecognised error codes show the whole raw response body as the toast
						// text.
						return exInfo;
					}
				}

			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			// Outside debug builds, protocol and parse errors fall through to the final "cannot
			// connect" message.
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
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",
						exInfo, "createOrg");
			}
			return "服务端返回数据异常："+e.getMessage();
		} catch (Exception e) {
			if(e!=null&&e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",
							exInfo, "createOrg");
				}
				return "请求异常："+e.getMessage();
			}else{
				return "请求异常：";
			}
		}
		// Also returned when HttpUtil reports the response as not usable.
		return "无法连接到服务器";
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			// The host activity's window is already gone.
			Log.e(TAG, "dialog dismiss failed", e);
		}
		if(result!=null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else{
			// The exact class is compared, so a subclass host gets the dialog and toast handling
			// but no success callback.
			if(mActivity.getClass().equals(SelectMemberActivity.class)){
				((SelectMemberActivity) mActivity).setSelectMemberForTeamResult();
			}
		}
	
	}

}
