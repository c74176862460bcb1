/*
 * Fetches one page of messages, either the current user's or another owner's, turns each JSON
 * entry into a map via NewsAsyncTask.newJson2Map and saves them with NewsService. The list
 * returned by that save is passed to a GetListInterface callback. doInBackground returns null on
 * success and a localized failure string otherwise. onPostExecute either toasts that string or,
 * when the page is not empty, delivers the list.
 */
package com.daltavex.sns.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.interf.GetListInterface;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyThingAsync extends AsyncTask<Object, Integer, String> {
	private Context context;
	private int start;
	private int PAGE_COUNT;
	private String otherParams;
	private String ownerQyescode;
	private String thingType;
	/**
	 * Filled on the worker thread and read in onPostExecute. After saving it is replaced by
	 * whatever batchSavingNews returns.
	 */
	List<Map<String, String>> list = new ArrayList<>();
	private GetListInterface getListInterface;
	private Boolean isMyself;

	public GetMyThingAsync(Context context, Boolean isMyself,int start,
			int PAGE_COUNT, String otherParams, String ownerQyescode,
			String thingType, GetListInterface getListInterface) {
		this.context = context;
		this.start = start;
		this.PAGE_COUNT = PAGE_COUNT;
		this.otherParams = otherParams;
		this.ownerQyescode = ownerQyescode;
		this.thingType = thingType;
		this.getListInterface = getListInterface;
		this.isMyself=isMyself;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			HttpResponse httpResponse = null;
			// isMyself is a boxed Boolean; a null value throws on unboxing, and the catch below
			// turns that into the failure string.
			if(isMyself){
				httpResponse = ApplicationServiceInvoker.listMessage(start,
						PAGE_COUNT, otherParams, ownerQyescode, thingType, null, null);
			}else{
				httpResponse = ApplicationServiceInvoker.listMessage_otherthing(start,
						PAGE_COUNT, otherParams, ownerQyescode, thingType);
			}

			if (HttpUtil.isAvaliable(httpResponse)) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(result);
				// The result flag is compared as the string "true"; any other value or a missing
				// key falls through to the failure return.
				if (jsonObj.has("result")
						&& "true".equals(jsonObj.getString("result"))) {
					JSONArray jsonArray = jsonObj.getJSONArray("content");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject msg = jsonArray.getJSONObject(i);
						Map<String, String> map = NewsAsyncTask
								.newJson2Map(msg);
						list.add(map);
					}

					// The callback receives the list returned by batchSavingNews, not the raw
					// parsed maps.
					list = new NewsService(context).batchSavingNews(list);
					return null;
				}
			}
		} catch (Exception e) {
			// The message is checked for null before logging because Log.e will not accept a null
			// message.
			if (e != null && e.getMessage() != null)
				Log.e(context.getClass().toString(), e.getMessage());
		}
		// Reached for an unavailable response, a result that is not "true", or any exception
		// during the request or parsing.
		return context.getResources().getString(R.string.failed);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
		} else {
			// An empty page gives neither a toast nor a callback, so the caller is not told that
			// nothing came back.
			if (list.size() > 0)
				getListInterface.getListData(list);
		}
	}

}
