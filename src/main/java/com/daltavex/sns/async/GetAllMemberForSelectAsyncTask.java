/*
 * Fetches, on a background thread, the members that can be chosen under the organization code
 * given to the constructor, parses them into MemberInfo objects, and hands the list to the calling
 * activity. A modal progress dialog is shown in onPreExecute and dismissed in onPostExecute.
 * doInBackground returns null only on success. Any other value is a message that onPostExecute
 * shows as a toast instead of delivering the list, which is collected in the members field shared
 * between the two phases.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.FieldConfigureActivity;
import com.daltavex.sns.activity.SelectEmployeeActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.MemberInfo;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllMemberForSelectAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "GetAllMemberForSelectAsyncTask";

	private ProgressDialog dialog;
	private Activity mActivity;
	private String tqyescode;

	/**
	 * Filled on the worker thread and read in onPostExecute; an AsyncTask runs only once, so the
	 * list never mixes the results of two requests.
	 */
	private List<MemberInfo> members = new ArrayList<MemberInfo>();

	public GetAllMemberForSelectAsyncTask(Activity activity, String tqyescode) {
		this.mActivity = activity;
		this.tqyescode = tqyescode;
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
	protected String doInBackground(Void... arg0) {
		String exInfo = "";
		// Default failure text, kept when the response is not usable, when result is true but
		// there is no content, and, outside debug mode, after a protocol or parse error. Only a
		// fully parsed content array sets result to null.
		String result = "失败";
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.listAllMember4Choose(tqyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {

				exInfo = EntityUtils.toString(httpResponse.getEntity());

				// create json object
				JSONObject jsonObj = new JSONObject(exInfo);
				if (jsonObj.getBoolean("result")) {
					if (jsonObj.has("content")) {

						JSONArray obj = jsonObj.getJSONArray("content");
						for (int i = 0; i < obj.length(); i++) {
							JSONObject ob = obj.getJSONObject(i);
							MemberInfo member = new MemberInfo();
							member.setId(ob.getString("id"));
							member.setName(ob.getString("name"));
							member.setPyszm(ob.getString("name"));

							members.add(member);
						}
						result = null;
					}
				} else {
					System.out.println("CreateOrgAnsycTask error code : " + jsonObj.getInt("msg"));
					result = exInfo;
				}
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so it must be caught before
			// the IOException clause to get this handling.
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				result = e.getMessage();
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				result = e.getMessage();
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			result = "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			if (null != e && null != e.getMessage()) {
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				result = "请求异常：" + e.getMessage();
			} else {
				result = "请求异常：";
			}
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
			// Exact class comparison: a subclass of either activity gets no list, and any other
			// activity gets nothing even on success.
			if (mActivity.getClass().equals(FieldConfigureActivity.class)) {
				((FieldConfigureActivity) mActivity).setMemberForSelectResult(members);
			}
			
			if(mActivity.getClass().equals(SelectEmployeeActivity.class)){
				((SelectEmployeeActivity) mActivity).createItem(members);
			}
		}
	}
}
