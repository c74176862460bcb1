/*
 * Fetches one page of published messages from the website service and hands the parsed content
 * array to a MyPubInterface callback. doInBackground builds the query string, parses the response
 * and records any notice in toast. onPostExecute shows that notice and calls getMyPub only when
 * doInBackground returned null and contentArray was set.
 */
package com.daltavex.sns.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.cs.interf.MyPubInterface;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.SPUtils;
import com.daltavex.sns.util.SPUtilsForCommon;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyPubAsyncTask extends AsyncTask<Object, Integer, String> {

	private Context context;
	private String parameters;
	private int start;
	private int count = 0;
	private JSONArray contentArray;
	private MyPubInterface myPubInterface;
	private String spId;
	private String resultStr;
	private String type;
	/** Set in the background, shown on the UI thread in onPostExecute. */
	private String toast;

	public MyPubAsyncTask(Context context, String parameters, int start,
			int count, String spId, String type,
			MyPubInterface myPubInterface) {
		this.context = context;
		this.parameters = parameters;
		this.start = start;
		this.count = count;
		this.spId = spId;
		this.type = type;
		this.myPubInterface = myPubInterface;
	}

	@Override
	protected String doInBackground(Object... arg0) {
		String fQyescode = (String) SPUtils.get(context, "mainOwnerCompany",
				"");
		String loginid = (String) SPUtilsForCommon.get(context, "LoginId", "");
		// With caller parameters, paging and spId are appended; e.g. start 20, count 10 and spId s
		// add "&start=20&count=10&spId=s". Without them, a default query for the logged-in user is
		// built with empty key and spId, a fixed loc and fromType 2.
		if (parameters != null) {
			parameters = parameters + "&start=" + start + "&count=" + count
					+ "&spId=" + spId;
		} else {
			parameters = "&type=user&key=" + "&spId=" + "&createUser="
					+ loginid + "&start=" + start + "&count=" + count
					+ "&fQyescode=" + fQyescode + "&loc=" + "zh-Hans"
					+ "&fromType=" + "2";
		}
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker
					.listMessageNew(parameters);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String str = EntityUtils.toString(httpResponse.getEntity());
				resultStr = new String(str.getBytes("UTF-8"));
				JSONObject jsonObj = new JSONObject(resultStr);
				if ("true".equals(jsonObj.getString("result"))) {
					String content = jsonObj.getString("content");
					contentArray = new JSONArray(content);
					// An empty first page sets the notice, but contentArray is already assigned,
					// so the callback still receives the empty array; an empty later page passes
					// with no notice.
					if (start == 0) {
						if (contentArray.length() == 0) {
							// A "false" result also returns null with contentArray unset, so
							// the callback is skipped.
							toast = "没有数据";
							return null;
						}
					}
					return null;
				} else if (jsonObj.getString("result").equals("false")) {
					return null;
				} else {
					// A result other than "true" or "false" sets the failure notice; contentArray
					// stays null, so the callback is skipped.
					toast = "失败";
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "失败";
		}
		return "失败";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Only the toast field is shown, so a non-null result from an unusable response or an
		// exception shows no message and skips the callback.
		if (toast != null) {
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
		}
		if (result == null && contentArray != null) {
			myPubInterface.getMyPub(contentArray);
		}
	}

}
