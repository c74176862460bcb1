/*
 * Sends a handling operation for one message to the server and, once the server confirms it,
 * applies the same operation to the local message store. doInBackground returns null only when the
 * HTTP response is usable and its JSON result is true. Any other outcome returns a message, which
 * onPostExecute toasts instead of updating local data.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgHandleAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "FavoriteAsyncTask";
	
	private Activity mActivity;
	private ProgressDialog dialog;
	private String msgIdentity;
	private String operation;
	
	public MsgHandleAsyncTask(Activity activity, String msgIdentity, String operation) {
		this.mActivity = activity;
		this.msgIdentity = msgIdentity;
		this.operation = operation;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		if (!Utils.networkAvailable(mActivity)) {
			return "请检查网络";
		}
		// Declared outside the try so the JSON and generic catch blocks can save the raw response
		// body while debugging.
		String exInfo = "";
		try {
			// The operation string is passed through as given, together with the current user's
			// qyescode.
			HttpResponse httpResponse = ApplicationServiceInvoker.updateMsgHandle(msgIdentity, operation, QyesApp.qyescode);
			// If the response is not usable, a failure message is returned, so the local update
			// does not run.
			if (HttpUtil.isAvaliable(httpResponse)) {
				exInfo = EntityUtils.toString(httpResponse.getEntity());
				String jsonStr = exInfo.toString();
				JSONObject jobj = new JSONObject(jsonStr);
				if (!jobj.getBoolean("result")) {
					return "操作失败";
				}
			} else {
				return "操作失败";
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// When QyesApp.debug is set, the exception text, the raw body and a label built from
			// the operation are written to a file.
			if (QyesApp.debug)
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, operation+"MsgHandle");
			return "服务端返回数据异常："+e.getMessage();
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, operation+"MsgHandle");
			return "请求异常："+e.getMessage();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Dismissed before either branch, so the dialog closes on both success and failure.
		dialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT)
			.show();
		}else {
			// The local update runs on the UI thread after the server has accepted the change, so
			// local state changes only when the server's did.
			MsgService msgService = new MsgService(mActivity);
			msgService.updateMsgHandle(msgIdentity, operation);
			Toast.makeText(mActivity, R.string.collect_cancel_in_msg_deatail, Toast.LENGTH_SHORT).show();
		}
	}

}
