/*
 * Downloads the list of forms for the id passed as the first execute parameter. Each form's
 * definition is then fetched and both records are stored through FormService. A non-null result
 * means success: onPostExecute shows a toast with the count, sets RESULT_OK and finishes
 * BusinessFormNewActivity. A null result shows an error toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormNewActivity;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessDownloadAsyncTask extends AsyncTask<Object, Integer, String> {
	private BusinessFormNewActivity activity;
	private ProgressDialog dialog;

	/**
	 * Incremented at the start of each loop pass, so it counts every list entry reached, including
	 * forms whose definition was unavailable or had no components.
	 */
	private int successCount = 0;
	
	public BusinessDownloadAsyncTask(BusinessFormNewActivity actvt) {
		activity = actvt;
	}
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage("正在下载...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Object... params) {
		
		FormService service = new FormService(activity);
		HttpResponse response;
		String returnJsonStr = null;
		try {
			
			// No HttpUtil check is made on this first response. A failure here surfaces as an
			// exception and becomes a null result.
			response = ApplicationServiceInvoker.initFormXml(params[0].toString(), "");
			HttpEntity entity = response.getEntity();
			returnJsonStr = EntityUtils.toString(entity);
			
			JSONArray arrayObj = new JSONArray(returnJsonStr);
			for (int i = 0; i < arrayObj.length(); i++) {
				successCount++;
				String str = arrayObj.getString(i);
				Map<String , String> map = new HashMap<String, String>();
				// Each entry is a comma-separated "fid,name,type,updateTime". For example
				// "12,Leave,1,t" gives fid "12", name "Leave", type "1" and updateTime "t". An
				// entry with fewer than four parts throws, which the generic catch turns into a
				// null result.
				String[] ss = str.split(",");
				String fid = ss[0];
				String name = ss[1];
				String type = ss[2];
				String updateTime = ss[3];
				
				map.put("fid", fid);
				map.put("name", name);
				map.put("flag", "0");
				map.put("type", type);
				map.put("updateTime", updateTime);
				response = ApplicationServiceInvoker.getFormType(fid, "0");
				if(HttpUtil.isAvaliable(response)){
					returnJsonStr = EntityUtils.toString(response.getEntity());
					JSONObject jsonObj = new JSONObject(returnJsonStr);
					// A form and its definition are saved as a pair, and only when the definition
					// JSON has a "components" array.
					if (jsonObj.has("components")) {
						Map<String, String> m = new HashMap<String, String>();
						m.put("fid", fid);
						m.put("components", jsonObj.getJSONArray("components").toString());
						m.put("type", "0");
						
						if (jsonObj.has("current_node"))
							m.put("current_node", jsonObj.getString("current_node"));
						
						if (jsonObj.has("buttons"))
							m.put("buttons", jsonObj.getJSONArray("buttons").toString());
						
						if (jsonObj.has("chooseEmpsStr"))
							m.put("chooseEmpsStr", jsonObj.getString("chooseEmpsStr").toString());

						
						// typecode goes into the form record, not the definition record.
						if (jsonObj.has("typecode"))
							map.put("typecode", jsonObj.getString("typecode"));
						service.saveForm(map);
						service.saveFormDefine(m);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			returnJsonStr = null;
		} catch (Exception e) {
			returnJsonStr = null;
		}
		// On success this holds the last response body read, so it is non-null. Both catch blocks
		// set it to null.
		return returnJsonStr;
	}
	

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null && !"error".equals(result)) {
			// The "?" in the string resource is replaced with the count. For example, 3 forms turn
			// "?" into "3".
			String showc = activity.getString(R.string.form_info_download_success).replace("?", "" + successCount);
			Toast.makeText(activity, showc, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else {
			Toast.makeText(activity, R.string.form_info_download_error, Toast.LENGTH_SHORT).show();
		}
	}

}
