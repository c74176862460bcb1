/*
 * Fetches the industry list for tQyescode through AppApiService.listIndustry and keeps the reply
 * when ApiUtil.checkErr reports no error. On the UI thread, onPostExecute converts each returned
 * object into an IndustryInfoUI with code, level and name. It then hands the list to
 * TMainIndustryService.saveAllIndustry. Nothing is shown to the user in either outcome.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.TMainIndustryService;
import com.daltavex.sns.entity.IndustryInfoUI;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListIndustryAsyncTask extends AsyncTask<Void, Integer, String> {
	private Activity activity;
	private String tQyescode;
	/**
	 * Written only on a successful reply and read in onPostExecute.
	 */
	private ApiMsg msg;

	public GetListIndustryAsyncTask(Activity activity, String tQyescode) {
		super();
		this.activity = activity;
		this.tQyescode = tQyescode;
	}
	@Override
	protected String doInBackground(Void... params) {
		ApiMsg msg = AppApiService.listIndustry(tQyescode);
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
		
		// An error result is ignored, and no message is shown.
		if (result == null) {
			if (msg != null && msg.getOrContent() != null) {
				//在返回后处理返回的数据
				JSONArray objList = ApiUtil.initJsonArray(msg.getOrContent());
				// An empty or unparsable array saves nothing, so the stored industries stay as
				// they were.
				if (objList != null && objList.length() > 0) {
					IndustryInfoUI info;
					List<IndustryInfoUI> list = new ArrayList<IndustryInfoUI>();
					for (int i = 0; i < objList.length(); i++) {
						JSONObject jo = ApiUtil.getJSONObject(objList, i);
						info = new IndustryInfoUI();
						info.setCode(ApiUtil.getString(jo, "code"));
						info.setLevel(ApiUtil.getString(jo, "level"));
						info.setName(ApiUtil.getString(jo, "name"));
						list.add(info);
					}
					// 批量保存最新行业信息
					TMainIndustryService service = new TMainIndustryService(activity);
					service.saveAllIndustry(list);
					
				}
				
				
				
			}
		}
		
	}

	
}
