/*
 * Sends an invitation to one contact and, on success, turns the tapped button into a disabled
 * "邀请成功" label. A progress dialog blocks input while the background request runs. The worker
 * returns null for success or a failure string, and the main-thread callback branches on that. The
 * detailed failure text is built, but only the fixed "邀请失败" toast reaches the user.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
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
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "InviteFriendAsyncTask";

	private Activity mActivity;// 发起task的activity
	private ProgressDialog dialog;
	private Button btn;
	private String loginid;// 要邀请的联系人

	public InviteFriendAsyncTask(Activity mActivity,
			Button btn, String loginid) {
		this.mActivity = mActivity;
		this.btn = btn;
		this.loginid = loginid;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(
				R.string.help_text_waitting));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		String msg = null;
		// Kept outside the try so the debug file dump can include whatever body was read. It stays
		// empty if reading never happened.
		String result = "";
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker
					.inviteFriend(loginid);
			if (HttpUtil.isAvaliable(httpResponse)) {
				result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(result);
				// Success is judged by text: the "status" field must exist and contain "成功". For
				// example, a status of "邀请成功" passes, while a missing status or any other wording
				// fails.
				if (jsonObj.has("status")
						&& jsonObj.getString("status").contains("成功")) {
					msg = null;
				} else {
					msg = "邀请失败";
				}
			} else {
				msg = "邀请失败";
			}
		} catch (ClientProtocolException e) {
			msg = e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (ParseException e) {
			msg = e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			msg = e.getMessage();
			Log.e(TAG, e.getMessage());
		} catch (JSONException e) {
			msg = e.getMessage();
			Log.e(TAG, e.getMessage());
			// In debug builds the error, the raw body and the call name are kept in a file.
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(msg, "Server", result,
						"inviteFriend");
			}
			msg = "服务端返回数据异常：" + msg;
		} catch (Exception e) {
			msg = e.getMessage();
			Log.e(TAG, String.valueOf(msg), e);
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(msg, "Server", result,
						"inviteFriend");
			}
			msg = "请求异常：" + msg;
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// Any non-null result, whatever its content, shows the same fixed message.
		if (result != null) {
			Toast.makeText(mActivity,
					"邀请失败",
					Toast.LENGTH_LONG).show();
		} else {
			btn.setText("邀请成功");
			// Disabling the button keeps the same contact from being invited twice from this
			// button.
			btn.setEnabled(false);
		}
	}
}
