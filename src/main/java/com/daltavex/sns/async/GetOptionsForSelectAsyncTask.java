/*
 * Loads selectable options for a form field: the endpoint depends on searchType, each content
 * entry becomes a MemberInfo with a name and id, and the options go to a SelectEmployeeActivity
 * host together with an optional pull-to-refresh view. The constructor takes that view out of the
 * caller's params map before the map is sent as request parameters. A non-cancelable progress
 * dialog covers the whole request. doInBackground returns null only on success, and any other text
 * is toasted.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.SelectEmployeeActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.MemberInfo;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetOptionsForSelectAsyncTask extends AsyncTask<Void, Integer, String> {

	/**
	 * Each searchType value picks both the request method and the JSON layout used to parse
	 * content.
	 */
	public static final String SEARCH_REF_OPTIONS = "searchRefOptions";
	public static final String SEARCH_DYNAMIC_OPTIONS = "searchDynamicOptions";
	public static final String LISTPATIENT4OPTIONS = "listPatient4Options";

	private Activity mActivity;
	private String searchType;
	private String searchKey;
	private String formTypeId;
	private Map<String, Object> params;
	private String tQyescode;
	private List<MemberInfo> options = new ArrayList<MemberInfo>();

	private ProgressDialog dialog;
	private PullToRefreshBase pullToRefresh;
	private final static String TAG = "GetOptionsForSelectAsyncTask";

	public GetOptionsForSelectAsyncTask(Activity mActivity, String searchType, String searchKey,
			Map<String, Object> params, String tQyescode, String formTypeId) {
		this.mActivity = mActivity;
		this.searchType = searchType;
		this.searchKey = searchKey;
		this.formTypeId = formTypeId;
		this.params = params;
		if (null != params) {
			// This mutates the caller's map. The cast throws in the constructor if the entry is
			// not a PullToRefreshBase; a missing entry gives null.
			pullToRefresh = (PullToRefreshBase) params.get("pullToRefresh");
			params.remove("pullToRefresh");
		}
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
	protected String doInBackground(Void... unused) {

		// 返回错误提示信息
		String errorInfo = "";
		HttpResponse httpResponse = null;
		String responseText = "";
		JSONObject jsonObj = null;
		try {
			if (SEARCH_REF_OPTIONS.equals(searchType)) {
				httpResponse = ApplicationServiceInvoker.getRefOptions(searchKey, tQyescode);
			} else if (SEARCH_DYNAMIC_OPTIONS.equals(searchType)) {
				// Dynamic options and patient options use the same request; they differ only in
				// how content is parsed below.
				httpResponse = ApplicationServiceInvoker.getDynamicOptions(searchKey, params, tQyescode, formTypeId);
			} else if (LISTPATIENT4OPTIONS.equals(searchType)) {
				httpResponse = ApplicationServiceInvoker.getDynamicOptions(searchKey, params, tQyescode, formTypeId);
			}
			// An unrecognized searchType leaves httpResponse null when it reaches this check.
			if (HttpUtil.isAvaliable(httpResponse)) {
				responseText = EntityUtils.toString(httpResponse.getEntity());
				jsonObj = new JSONObject(responseText);
				if (jsonObj.getBoolean("result")) {
					if (jsonObj.has("content")) {
						// Reference options use "text" as the display name and "value" as the id.
						if (SEARCH_REF_OPTIONS.equals(searchType)) {
							JSONArray obj = jsonObj.getJSONArray("content");
							for (int i = 0; i < obj.length(); i++) {
								JSONObject ob = obj.getJSONObject(i);
								MemberInfo option = new MemberInfo();
								option.setName(ob.getString("text"));
								option.setId(ob.getString("value"));
								options.add(option);
							}
						} else {
							JSONArray obj = jsonObj.getJSONArray("content");
							if (LISTPATIENT4OPTIONS.equals(searchType)) {
								for (int i = 0; i < obj.length(); i++) {
									JSONObject ob = obj.getJSONObject(i);
									MemberInfo option = new MemberInfo();
									// Patient options map "value" to the name and "key" to the id,
									// which is the reverse naming of reference options.
									option.setName(ob.getString("value"));
									option.setId(ob.getString("key"));
									options.add(option);
								}
							} else {
								// The layout is guessed from the array's serialized text. An
								// object array holding both words is read as key/value pairs;
								// otherwise each element is a plain string used as both name and
								// id, so ["A","B"] gives two options named and identified "A" and
								// "B".
								if (obj.toString().contains("value") && obj.toString().contains("key")) {
									for (int i = 0; i < obj.length(); i++) {
										JSONObject ob = obj.getJSONObject(i);
										MemberInfo option = new MemberInfo();
										option.setName(ob.getString("value"));
										option.setId(ob.getString("key"));
										options.add(option);
									}
								} else {
									for (int i = 0; i < obj.length(); i++) {
										String ob = obj.getString(i);
										MemberInfo option = new MemberInfo();
										option.setName(ob);
										option.setId(ob);
										options.add(option);
									}
								}
							}
						}
						// Success requires a true result with a content key; a true result without
						// content falls through to the generic failure text at the end.
						return null;
					}
				} else {
					// A non-numeric "msg" makes getInt throw, which lands in the generic Exception
					// branch; otherwise the whole raw response text becomes the toast.
					System.out.println("GetOptionsForSelectAsyncTask error code : " + jsonObj.getInt("msg"));
					return responseText;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			// Outside debug mode, protocol and parse errors return nothing here and fall through
			// to the generic failure text.
			if (QyesApp.debug) {
				return e.getMessage();
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				return e.getMessage();
			}
		} catch (IOException e) {
			// String.valueOf keeps a null exception message from reaching Log.e as null.
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (QyesApp.debug) {
				// 保存异常日志
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", responseText,
						"GetOptionsForSelectAsyncTask");
			}
			errorInfo = "服务端返回数据异常：" + e.getMessage();
			return errorInfo;

		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					// 保存异常日志
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", responseText,
							"GetOptionsForSelectAsyncTask");
				}
				errorInfo = "请求异常：" + e.getMessage();
				return errorInfo;
			}
			// An exception without a message still returns a non-null prefix, so onPostExecute
			// shows a toast instead of treating the call as a success.
			return "请求异常：";
		}
		// Reached when the response is unavailable, when a true result lacks content, or after
		// protocol and parse errors outside debug mode.
		errorInfo = "失败";
		return errorInfo;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {

			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// Only an exact SelectEmployeeActivity receives the options; a subclass or any other
			// host gets nothing on success.
			if (mActivity.getClass().equals(SelectEmployeeActivity.class)) {
				((SelectEmployeeActivity) mActivity).createOption(options, pullToRefresh);
			}
		}
	}

}
