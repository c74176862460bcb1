/*
 * Asks the server to disband the organization identified by tqyescode and reports the outcome to
 * OrgInfoActivity. Both a success reply and a refusal reply return null from doInBackground, with
 * the outcome carried in isSuccess and resultStr; onPostExecute then passes those two fields to
 * the activity. Only exceptions and a response rejected by HttpUtil.isAvaliable produce a non-null
 * string, which is toasted instead. A progress dialog blocks the screen from onPreExecute until
 * onPostExecute.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DisbandOrgAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "DisbandOrgAsyncTask";
	private ProgressDialog dialog;
	private Activity mActivity;
	
	/**
	 * Both fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
	 * after the background step finishes.
	 */
	private boolean isSuccess = false;
	private String resultStr;
	
	private String tqyescode;
	
	/**
	 * Compared against the reply's msg value to choose the refusal message.
	 */
	private static final String ERROR_CODE_UNAUTHORITY = "10.101";
	private static final String ERROR_CODE_UNBIND_OR_UNCREATE = "11.102";
	
	public DisbandOrgAsyncTask(Activity activity, String tqyescode) {
		super();
		this.mActivity = activity;
		this.tqyescode = tqyescode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting)+"...");
		dialog.setCancelable(false);
		// Non-cancelable; only onPostExecute dismisses it.
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		String exInfo = "";
		try{
			HttpResponse httpResponse = WebsiteServiceInvoker.disbandOrg(tqyescode);
			if(HttpUtil.isAvaliable(httpResponse)){
				String responseStr  = EntityUtils.toString(httpResponse.getEntity());
				exInfo = responseStr;
				JSONObject jsonObj = new JSONObject(responseStr);
				boolean result = jsonObj.getBoolean("result");
				if (result) {
					isSuccess = true;
					resultStr = null;
					return null;
				} else {
					isSuccess = false;
					// A code matching neither constant leaves resultStr at its earlier value, null
					// for a fresh task, so the activity receives false with a null message.
					String errorCode = jsonObj.getString("msg");
					if(ERROR_CODE_UNAUTHORITY.equals(errorCode)){
						resultStr = mActivity.getResources().getString(R.string.org_user_unauthority);
					}else if(ERROR_CODE_UNBIND_OR_UNCREATE.equals(errorCode)){
						resultStr = mActivity.getResources().getString(R.string.org_uncreate);
					}
					// Returning null routes the refusal to the activity rather than to a toast.
					return null;
				}
			}
		}catch(ClientProtocolException e){
			// String.valueOf turns a null exception message into the text "null", so Log.e always
			// gets a string.
			Log.e(TAG, String.valueOf(e.getMessage()));
			if(QyesApp.debug){
				return e.getMessage();
			}
		}catch(ParseException e){
			Log.e(TAG, String.valueOf(e.getMessage()));
			if(QyesApp.debug){
				return e.getMessage();
			}
		}catch(IOException e){
			Log.e(TAG, String.valueOf(e.getMessage()));
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			return "服务端返回数据异常："+e.getMessage();
		}catch(Exception e){
			if(e!=null && e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				return "请求异常："+e.getMessage();
			}else{
				return "请求异常：";
			}
		}
		// Reached when HttpUtil.isAvaliable rejects the response, or after a protocol or parse
		// error in a non-debug build; this message is toasted and the activity is not called.
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		
		if(result != null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else{
			// The exact class is required, so subclasses of OrgInfoActivity are not given the
			// result.
			if(mActivity.getClass().equals(OrgInfoActivity.class)){
				((OrgInfoActivity)mActivity).setUnbindOrgResult(isSuccess, resultStr);
			}
		}
	}

}
