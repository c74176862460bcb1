/*
 * Sends a team rename request on a background thread while a non-cancelable progress dialog is
 * shown. doInBackground returns null on success or a user-facing message on failure; onPostExecute
 * dismisses the dialog, then toasts that message, or on success calls setWebData(true) when the
 * caller is exactly a ChangeTeamNameActivity. The dialog is created only in onPreExecute, so the
 * task must run through execute.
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

/**
 * web端修改群组名称
 * 
 */
public class UpdateTeamAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "UpdateTeamAsyncTask";
	// 无权限
	private static final String ERROR_CODE_NOAUTHORITY = "10.101";
	//群组不存在
	private static final String ERROR_CODE_NOTEAM = "31.101";
	//群组名称重复
	private static final String ERROR_CODE_TEAMNAME_REPEAT = "31.102";
	
	private ProgressDialog dialog;
	private Activity mActivity;
	private String teamId;
	private String teamName;
	private String tQyescode;
	
	public UpdateTeamAsyncTask(Activity activity, String teamId, String teamName, String tQyescode) {
		super();
		this.mActivity = activity;
		this.teamId = teamId;
		this.teamName = teamName;
		this.tQyescode = tQyescode;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
		dialog.setCancelable(false);
		dialog.show();
	}
	@Override
	protected String doInBackground(Void... params) {
		HttpResponse httpResponse;
		String exInfo = "";

		try {
			httpResponse = ApplicationServiceInvoker.updateTeam(teamId, teamName, tQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				exInfo = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(exInfo);
				// Each known code maps to a string resource; a failed result with any other msg
				// code leaves the if chain, skips the catches and ends at the connection-failure
				// text below, as does an unavailable response.
				if(jsonObj.getBoolean("result") == true){
					return null;
				}else if(jsonObj.getString("msg").equals(ERROR_CODE_NOAUTHORITY)){
					return mActivity.getResources().getString(R.string.not_authority);
				}else if(jsonObj.getString("msg").equals(ERROR_CODE_NOTEAM)){
					return mActivity.getResources().getString(R.string.team_not_exist);
				}else if(jsonObj.getString("msg").equals(ERROR_CODE_TEAMNAME_REPEAT)){
					return mActivity.getResources().getString(R.string.team_name_not_same);
				}
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException and ParseException return their message only when
			// QyesApp.debug is set; otherwise they also fall through to the connection-failure
			// text.
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				return e.getMessage();
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				return e.getMessage();
			}
		} catch (IOException e) {
			// An I/O failure, from the request or while reading the body, always returns a
			// message, and in debug also writes the exception and whatever body was read so far to
			// a log file.
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			// This branch also receives JSONException, such as a missing result key or a body that
			// is not JSON.
			if(e != null && e.getMessage() != null){
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				return "请求异常：" + e.getMessage();
			}else{
				return "请求异常：";
			}
		}
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		dialog.dismiss();
		if(result != null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else{
			if(mActivity.getClass().equals(ChangeTeamNameActivity.class)){
				ChangeTeamNameActivity newActivity = (ChangeTeamNameActivity)mActivity;
				newActivity.setWebData(true);
			}
		}
	}
}
