/*
 * Creates a department on the server off the UI thread while a non-cancelable progress dialog
 * blocks input. doInBackground returns null on success, after building info from the request
 * values and the server's new id, and otherwise returns a text to show. onPostExecute dismisses
 * the dialog, then either toasts that text or hands info to the calling activity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.department.CreateDepartmentActivity;
import com.daltavex.sns.department.DepartmentInfoBean;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CreateDepartmentAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "CreateDepartmentAsyncTask";

	private Activity mActivity;

	private ProgressDialog dialog;
	private String tLoginId;
	private String companyId;
	private String parentDepId;
	private String depName;
	/**
	 * Set only on success, on the worker thread, and read in onPostExecute.
	 */
	private DepartmentInfoBean info = null;
	private String tQyescode;
	
	

	public CreateDepartmentAsyncTask(Activity mActivity, String tLoginId,String companyId,  String parentDepId,
			String depName, String tQyescode) {
		super();
		this.mActivity = mActivity;
		this.tLoginId = tLoginId;
		this.companyId = companyId;
		this.parentDepId = parentDepId;
		this.depName = depName;
		this.tQyescode = tQyescode;
	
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
	protected String doInBackground(Void... arg0) {

		String result = "";

		try {

			HttpResponse httpResponse = ApplicationServiceInvoker
					.createDepartment(tLoginId,companyId, parentDepId, depName, tQyescode);

			if (HttpUtil.isAvaliable(httpResponse)) {

				result = EntityUtils.toString(httpResponse.getEntity());

				JSONObject jsonObj = new JSONObject(result);

				boolean res = jsonObj.getBoolean("result");

				// Success needs both result true and a content object; a true result without
				// content is reported with the connection-failure text.
				if (res) {

					if (jsonObj.has("content")) {

						JSONObject obj = jsonObj.getJSONObject("content");

						info = new DepartmentInfoBean();
						info.setDepartmentname(depName);
						info.setPartentorgid(parentDepId);
						info.setDepartmentid(obj.getString("id"));
						result = null;
					} else {
						result = "无法连接到服务器";
					}
				} else // 后台逻辑错误
				{
					// When result is false, the raw reply body is returned and toasted as is; if
					// msg is missing or not an integer, getInt throws and the generic handler's
					// message is returned instead.
					System.out.println("CreateOrgAnsycTask error code : "
							+ jsonObj.getInt("msg"));
					return result;
				}
			} else {
				return"无法连接到服务器";
			}

		} catch (ClientProtocolException e) {

			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug) {
				result = e.getMessage();
			} else {
				result = "无法连接到服务器";
			}
		} catch (ParseException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug) {
				result = e.getMessage();
			} else {
				result = "无法连接到服务器";
			}
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));

			if (QyesApp.debug) {
				// result still holds either the empty start value or the reply body read before
				// the failure, and that is what gets saved.
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
						"Server", result, "createOrg");
			}

			result ="服务端返回数据异常：" + e.getMessage();

		} catch (Exception e) {

			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());

				if (QyesApp.debug) {
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
							"Server", result, "createOrg");
				}

				result ="请求异常：" + e.getMessage();
			} else
				result = "请求异常：";
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		dialog.dismiss();

		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
				// Uses class equality rather than instanceof, so a subclass of
				// CreateDepartmentActivity is not given the result.
				if (mActivity.getClass().equals(CreateDepartmentActivity.class)) {
					((CreateDepartmentActivity) mActivity).setCreateDepartResult(info);
			}
		}
	}

}
