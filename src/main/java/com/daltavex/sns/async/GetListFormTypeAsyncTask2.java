/*
 * Performs the same download-and-replace of one company's form types as the dialog version,
 * without any UI. It has no sourcecode check and ignores every failure. When the reply says "true"
 * and hasNewData is "true", it maps each form and deletes the company's stored form types. It then
 * batch-saves the new ones and records the server's lastTime under the "listFormType" key.
 */
package com.daltavex.sns.async;

import android.content.Context;
import android.os.AsyncTask;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台获取表单的线程
 * 
 */
public class GetListFormTypeAsyncTask2 extends AsyncTask<Void, Integer, String> {
	private String TAG = "GetListFormTypeAsyncTask";
	private String qyescode;
	/**
	 * Any Context works, because it is passed only to FormService and TimeStampUtil.
	 */
	private Context context;
	private String sourcecode;

	public GetListFormTypeAsyncTask2(Context context, String qyescode,
			String sourcecode) {
		this.context = context;
		this.qyescode = qyescode;
		this.sourcecode = sourcecode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Every exception, from the request, the parsing or the database, ends in the empty catch,
		// so the caller cannot tell success from failure.
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker
					.listFormType(qyescode, null, "1", "0");
			if (HttpUtil.isAvaliable(httpResponse)) {
				String resultStr = EntityUtils.toString(httpResponse
						.getEntity());
				JSONObject jsonObj = new JSONObject(resultStr);
				if ("true".equals(jsonObj.getString("result"))) {
					if (jsonObj.has("content") && !jsonObj.isNull("content")) {
						String hasNewData = jsonObj.getJSONObject("extra")
								.getString("hasNewData");
						// With hasNewData other than "true", the stored form types and timestamp
						// stay as they are.
						if ("true".equals(hasNewData)) {
							String lastTime = jsonObj.getJSONObject("extra")
									.getString("lastTime");
							JSONArray formArray = jsonObj
									.getJSONArray("content");
							List<Map<String, String>> list = new ArrayList<Map<String, String>>();
							for (int i = 0; i < formArray.length(); i++) {
								Map<String, String> map = new HashMap<String, String>();
								// jsonObj is reused for each element after lastTime was taken from
								// the top-level object.
								jsonObj = formArray.getJSONObject(i);
								map.put("fid", jsonObj.getString("id"));
								map.put("name", jsonObj.getString("name"));
								map.put("flag", "0");
								// The type is "0" only when isFlow is exactly "0"; any other value
								// maps to "1".
								map.put("type", "0".equals(jsonObj
										.getString("isFlow")) ? "0" : "1");
								map.put("qyescode", qyescode);
								map.put("updateTime",
										jsonObj.getString("lastTime"));
								if (jsonObj.has("iscolumns")) {
									map.put("iscolumns",
											jsonObj.getString("iscolumns"));
								}
								if (jsonObj.has("typecode")) {
									map.put("typecode",
											jsonObj.getString("typecode"));
								}
								if (jsonObj.has("systemcode")) {
									map.put("systemcode",
											jsonObj.getString("systemcode"));
								}
								if (jsonObj.has("sourcecode")) {
									map.put("sourcecode",
											jsonObj.getString("sourcecode"));
								}
								if (jsonObj.has("formPermission")) {
									map.put("formPermission",
											jsonObj.getString("formPermission"));
								}
								list.add(map);
							}
							// The company's forms are deleted before the batch save, so the stored
							// set then equals the downloaded one.
							FormService formService = new FormService(context);
							formService.deleteAllFormTypeByQyescode(qyescode);
							formService.batchSavingFormType(list);
							// 保存最近更新时间
							new TimeStampUtil().saveTimeStamp(context,
									QyesApp.curAccount, "listFormType", qyescode,
									"", lastTime);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		// Always null; with no onPostExecute override, nothing reacts to the result.
		return null;
	}

}
