/*
 * Adds the selected members, given as one comma-separated loginId string, to department depId
 * under tQyescode, in the background behind a blocking progress dialog. doInBackground returns
 * null on success and a user-facing message otherwise. onPostExecute either toasts that message
 * or, on success, tells SelectMemberActivity to apply the selection.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.department.SelectMemberActivity;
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
 * 把选中的组织成员(逗号分隔的loginId)加入部门。结果为null表示成功，回调SelectMemberActivity；
 * 否则把结果文字提示给用户。
 */
public class SelectMemberForDepAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "SelectMemberForDepAsyncTask";

	/**
	 * Server msg values compared in doInBackground, so these two known failures get localized
	 * texts.
	 */
	private static final String ERROR_CODE_NO_AUTHORITY = "10.101";
	private static final String ERROR_CODE_NO_DEP = "21.102";

	private Activity mActivity;
	private String depId;
	private String fLoginIds;
	private String tQyescode;
	private ProgressDialog dialog;

	public SelectMemberForDepAsyncTask(Activity mActivity, String depId, String fLoginIds, String tQyescode) {
		this.mActivity = mActivity;
		this.depId = depId;
		this.fLoginIds = fLoginIds;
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
		// Declared outside the try so the IOException branch can save whatever raw body had been
		// read.
		String exInfo = "";
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.selectDepartmentMember(depId, fLoginIds, tQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				exInfo = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(exInfo);
				// Only the result flag decides success; msg is read only on failure.
				if (jsonObj.getBoolean("result")) {
					return null;
				}
				String msg = jsonObj.getString("msg");
				if (msg.equals(ERROR_CODE_NO_DEP)) {
					return mActivity.getResources().getString(R.string.dep_not_exist);
				} else if (msg.equals(ERROR_CODE_NO_AUTHORITY)) {
					return mActivity.getResources().getString(R.string.not_authority);
				} else {
					// For any other error code, the whole raw JSON body is shown to the user.
					return exInfo;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			// String.valueOf keeps a null message out of Log.e. In debug builds the raw exception
			// message is returned; otherwise control falls through to the final cannot-connect
			// text, and the ParseException branch below does the same.
			if (QyesApp.debug) {
				return e.getMessage();
			}
		} catch (ParseException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug) {
				return e.getMessage();
			}
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug) {
				// Debug builds also hand the message and the body read so far to ExceptionHandler
				// to be written to a file.
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "selectDepartmentMember");
			}
			// Unlike the two branches above, an IOException returns the data-error text whether or
			// not this is a debug build.
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				return "请求异常：" + e.getMessage();
			}
			return "请求异常：";
		}
		// Reached when the HTTP response is not usable, or after a client or parse exception in a
		// non-debug build.
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// The success callback fires only when the host is a SelectMemberActivity; other hosts see
		// nothing on success.
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else if (mActivity instanceof SelectMemberActivity) {
			((SelectMemberActivity) mActivity).setSelectMembersResult();
		}
	}
}
