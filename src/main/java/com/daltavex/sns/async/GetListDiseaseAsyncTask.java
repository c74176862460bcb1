/*
 * Fetches the disease list through AppApiService.listDisease and keeps the reply in a field when
 * ApiUtil.checkErr reports no error. onPostExecute stores the raw content under "diseaseList" in
 * the "shangtan_cn" preferences and builds HosInfo items from each object's id, name and logo. It
 * then hands them to BusinessCardActivity.setListDisease or BingZhongActivity.init, depending on
 * the activity's runtime type. Error messages are returned but never shown.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.daltavex.sns.activity.BingZhongActivity;
import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.activity.HosInfo;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListDiseaseAsyncTask extends AsyncTask<Void, Integer, String> {
	private Activity activity;
	private String tQyescode;
	/**
	 * Written in doInBackground and read in onPostExecute; it stays null when checkErr reports an
	 * error.
	 */
	private ApiMsg msg;

	public GetListDiseaseAsyncTask(Activity activity, String tQyescode) {
		super();
		this.activity = activity;
		this.tQyescode = tQyescode;
	}
	@Override
	protected String doInBackground(Void... params) {
		// This local shadows the field, which is assigned only on success.
		ApiMsg msg = AppApiService.listDisease();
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
		
		// A non-null result is dropped without any message to the user.
		if (result == null) {
			if (msg != null && msg.getOrContent() != null) {
				//在返回后处理返回的数据，保存在share
				SharedPreferences sp = activity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
				// The raw content is saved before parsing, so it is kept even when it yields no
				// items.
				sp.edit().putString("diseaseList", msg.getOrContent()).commit();
				JSONArray objList = ApiUtil.initJsonArray(msg.getOrContent());
				// An empty or unparsable list calls neither activity, so the screen gets no
				// update.
				if (objList != null && objList.length() > 0) {
					HosInfo hosInfo;
					List<HosInfo> mList = new ArrayList<HosInfo>();
					for (int i = 0; i < objList.length(); i++) {
						JSONObject jo = ApiUtil.getJSONObject(objList, i);
						hosInfo = new HosInfo(ApiUtil.getString(jo, "id"), ApiUtil.getString(jo, "name"), ApiUtil.getString(jo, "logo"));
						mList.add(hosInfo);
					}
					
					// Activities of other types still get the preference write but no callback.
					if (activity instanceof BusinessCardActivity) {
						BusinessCardActivity ac = ((BusinessCardActivity)activity);
						ac.setListDisease(mList);
								
					}
					if (activity instanceof BingZhongActivity) {
						BingZhongActivity ac = ((BingZhongActivity)activity);
						ac.init(mList);
								
					}
				}
				
				
				
			}
		}
		
	}

	
}
