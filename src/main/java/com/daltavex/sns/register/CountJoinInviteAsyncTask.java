/*
 * Fetches how many join invitations are waiting for a login id, behind a progress dialog that
 * cannot be cancelled. doInBackground calls the website service, parses the JSON and stores the
 * count in a field. It returns null on success or a message string otherwise. onPostExecute then
 * runs on the UI thread: it dismisses the dialog and either shows that message in a toast or
 * passes the count to RegisterSuccessActivity.
 */
package com.daltavex.sns.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CountJoinInviteAsyncTask extends AsyncTask<Void, Integer, String>{

	private Activity mActivity;
	private ProgressDialog dialog;
	private String loginId;
	/**
	 * Written by doInBackground and read by onPostExecute, which AsyncTask runs in that order. The
	 * value stays 0 when the response has no "content".
	 */
	private int count;
	private static final String TAG="CountJoinInviteAsyncTask";
	
	public CountJoinInviteAsyncTask(Activity activity, String loginId) {
		mActivity=activity;
		this.loginId = loginId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog=new ProgressDialog(mActivity);
		dialog.setMessage(
				mActivity.getResources().getString(R.string.waiting)+"...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... arg0) {
		String exInfo="";
		HttpResponse httpResponse = null ;
		try {
			httpResponse = WebsiteServiceInvoker.countJoinInvite(loginId);
			if(HttpUtil.isAvaliable(httpResponse)){
				exInfo = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(exInfo);
				boolean result = jsonObj.getBoolean("result");
				if (result){
					if(jsonObj.has("content")){
						String strCount = jsonObj.getString("content");
						// Integer.valueOf throws NumberFormatException for content that is not a
						// number; the generic Exception catch turns that into a "请求异常：" message.
						count = Integer.valueOf(strCount);
					}
					// onPostExecute treats null as success; every other return value is shown to
					// the user as a toast.
					return null;
				}else{
					//失败时返回服务端原始内容
					return exInfo;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			// Outside debug builds, this catch and the ParseException catch fall through to the
			// "失败" return below.
			if(QyesApp.debug) return e.getMessage();
		}catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug) return e.getMessage();
		}catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			if(QyesApp.debug) ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			return "服务端返回数据异常："+e.getMessage();
		} catch (Exception e) {
			if(e!=null && e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug) ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				return "请求异常："+e.getMessage();
			}
			return "请求异常：";
		}
		// Reached when HttpUtil.isAvaliable rejects the response, or after a protocol or parse
		// error in a non-debug build.
		return "失败";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			// The dialog's window is gone with its activity, so there is nothing to deliver to.
			return;
		}
		if(result!=null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else{
			if(mActivity.getClass().equals(RegisterSuccessActivity.class)){
				((RegisterSuccessActivity) mActivity).setCountJoinInviteResult(count);
			}
		}
	}

}
