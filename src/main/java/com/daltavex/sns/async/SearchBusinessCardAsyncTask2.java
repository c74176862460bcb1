/*
 * Looks up one user by a search key through a website service call, in the background, behind a
 * progress dialog that cannot be cancelled. On success, the user's name, login id, org code and
 * status go into a single map in the list, which is then passed to SearchBisCardActivity. Any
 * non-null result shows a fixed failure toast, and the exception text goes only to the log.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.SearchBisCardActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 捉取个人信息
 */
public class SearchBusinessCardAsyncTask2 extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "SearchBusinessCardAsyncTask2";
	private Activity mActivity;

	private String key;

	/**
	 * Holds at most one entry, added only when the server reports success.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	private ProgressDialog dialog;

	public SearchBusinessCardAsyncTask2(Activity mActivity, String key) {
		this.mActivity = mActivity;
		this.key = key;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(
				R.string.help_text_waitting));
		dialog.setCancelable(false);
		dialog.show();
	}

	protected String doInBackground(Void... params) {
		Map<String, String> map = null;
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker
					.searchUser4Request(key);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject json = new JSONObject(result);
				// When the response is unavailable or result is not "true", the list stays empty
				// and the method returns null, so the activity is given an empty list.
				if (json.getString("result").equals("true")) {

					// content is read as a string and then parsed, so it is accepted whether the
					// server sends it as an object or as JSON text.
					JSONObject jobj = new JSONObject(json.getString("content"));

					map = new HashMap<String, String>();
					map.put("name", jobj.getString("name"));
					map.put("loginId", jobj.getString("loginId"));
					// The user's qyescode is stored under the key cpcode.
					map.put("cpcode", jobj.getString("qyescode"));
					map.put("status", jobj.getString("status"));

					list.add(map);
				}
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
			return e.getMessage();
		} catch (Exception e) {
			// An unexpected exception that has a message returns null, so onPostExecute treats it
			// as success and passes the list as built so far. Only an exception without a message
			// returns error text.
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				return null;
			}
			return "请求异常：";
		}
		return null;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();

		if (result != null) {
			// The toast text is fixed, so the returned message never reaches the user.
			Toast.makeText(mActivity, "查询异常", Toast.LENGTH_LONG).show();
		} else {
			if (mActivity.getClass().equals(SearchBisCardActivity.class)) {
				((SearchBisCardActivity) mActivity)
						.createItemOfBisCard(list);
			}
		}
	}

}
