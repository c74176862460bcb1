/*
 * Loads the doctors for fQyescode through AppApiService.listDoctor and keeps the reply when
 * ApiUtil.checkErr reports no error. On the UI thread, onPostExecute turns each returned object
 * into a map of loginId and name. It passes the list to ChooseDocActivity.init when the activity
 * is of that type. Errors are silently ignored.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.daltavex.sns.activity.ChooseDocActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListDoctorAsyncTask extends AsyncTask<Void, Integer, String> {
	private Activity activity;
	/**
	 * Set only on a successful reply; onPostExecute reads it after doInBackground returns.
	 */
	private ApiMsg msg;
	private String fQyescode;

	public GetListDoctorAsyncTask(Activity activity, String fQyescode) {
		super();
		this.activity = activity;
		this.fQyescode = fQyescode;
	}
	@Override
	protected String doInBackground(Void... params) {
		ApiMsg msg = AppApiService.listDoctor(fQyescode);
		String errMsg = null;
		if (ApiUtil.checkErr(msg)) {
			errMsg = msg.getErrMsg();
		} else {
			this.msg = msg;
		}
		return errMsg;
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		// An error result is ignored, so the activity is never told that the request failed.
		if (result == null) {
			if (msg != null && msg.getOrContent() != null) {
				//在返回后处理返回的数据
				JSONArray objList = ApiUtil.initJsonArray(msg.getOrContent());
				// An empty array skips the init call entirely, rather than passing an empty list.
				if (objList != null && objList.length() > 0) {
					List<Map<String,String>> mList=new ArrayList<Map<String,String>>();
					for (int i = 0; i < objList.length(); i++) {
						Map<String,String> map=new HashMap<String, String>();
						JSONObject jo = ApiUtil.getJSONObject(objList, i);
						// Logs each raw doctor object at info level under the tag "tag".
						Log.i("tag", "/////////////"+jo.toString());
						String loginId = ApiUtil.getString(jo, "loginId");;//得到医生的loginid
						String name = ApiUtil.getString(jo, "name"); // 得到医生的姓名
						map.put("loginId", loginId);
						map.put("name", name);
						mList.add(map);
					}
					
					// Any other activity type gets no callback, and the built list is discarded.
					if (activity instanceof ChooseDocActivity) {
						ChooseDocActivity ac=(ChooseDocActivity)activity;
						ac.init(mList);
					}
					
				}
				
				
			}
		}
		
	}

	
}
