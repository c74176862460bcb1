/*
 * Fetches form types for the current company in the background. It hands the content array, as
 * JSON text, to the activity, or shows a failure toast. doInBackground turns every failure into
 * null, and onPostExecute treats null as the single error case.
 */
package com.daltavex.sns.async;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormNewActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 获取可下载的表单包列表（getFormTypes），交给BusinessFormNewActivity.getDownloadListJson展示。<br>
 * 返回的content为数组，每项含id、picturePath、typeName。
 */
public class GetBusinessFormListAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "GetBusinessFormListAsyncTask";
	private BusinessFormNewActivity activity;

	public GetBusinessFormListAsyncTask(BusinessFormNewActivity actvt) {
		activity = actvt;
	}

	/**
	 * 返回content数组的JSON文本，失败时返回null
	 */
	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.getFormTypes(
					QyesApp.daltavexCompanyId, QyesApp.qyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(result);
				// result must be present and equal to the string true; otherwise null is returned.
				if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
					return jsonObj.getJSONArray("content").toString();
				}
			}
		} catch (Exception e) {
			// String.valueOf keeps a null message from breaking the log call.
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// Runs on the main thread, so the activity can update its views directly.
			activity.getDownloadListJson(result);
		} else {
			Toast.makeText(activity, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
}
