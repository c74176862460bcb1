/*
 * Loads a patient's hospital information through the app API and then their card details from the
 * website service, for a PatientInfoActivity host. The second request runs only if the first
 * passes checkErr. Card fields fill map, and each value/label/key entry of the hospital response
 * becomes an element of list2. On success both are handed to the activity; on error the text is
 * toasted and the activity is finished. A non-cancelable dialog covers the work and is dismissed
 * at the end either way.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.PatientInfoActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetPatientAccoutAsyncTask extends AsyncTask<String, Integer, String>  {

	private Activity activity;
	private ProgressDialog dialog=null;
	/**
	 * Filled with card fields on the worker thread and passed to setData2 on success.
	 */
	private Map<String,String> map=new HashMap<String,String>();
	private List<Map<String,String>> list1=new ArrayList<Map<String,String>>();
	/**
	 * One map per hospital entry, each with the keys value, label and key.
	 */
	private List<Map<String,String>> list2=new ArrayList<Map<String,String>>();
	private String fLoginId;
	private String fQyescode;
	private ApiMsg msg;

	public GetPatientAccoutAsyncTask(){
		super();
	};

	/**
	 * activity must be non-null and, for the success path, a PatientInfoActivity, because
	 * onPostExecute casts it.
	 */
	public GetPatientAccoutAsyncTask(Activity activity, String fLoginId,String fQyescode){
		super();
		this.activity=activity;
		this.fLoginId=fLoginId;
		this.fQyescode=fQyescode;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
			dialog=new ProgressDialog(activity);
			dialog.setMessage(activity.getResources().getString(R.string.waiting)+"...");
			dialog.setCancelable(false);
			dialog.show();

	}

	@Override
	protected String doInBackground(String... params) {
		String errorText =null;
		/******************************获取就诊信息 start***************************************/
		ApiMsg msg = AppApiService.getPatientHospitalInfo(fLoginId);
		// The local msg shadows the field, and the hospital array below is read from this local
		// response.
		if(ApiUtil.checkErr(msg))
			errorText = msg.getErrMsg();
		else
		{
		/******************************获取就诊信息 end***************************************/
		/******************************获取人员信息 start***************************************/

			try {
				HttpResponse httpResponse=WebsiteServiceInvoker.getUserCardInfo(
						fLoginId, fQyescode);
				// If the response is unavailable, errorText stays null, so the host receives an
				// empty map and list2 as a success.
				if(HttpUtil.isAvaliable(httpResponse)){
					String result = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jsonObject=new JSONObject(result);
					// getString throws if "result" is missing; that exception is caught and its
					// text becomes the error.
					if(jsonObject.getString("result").equals("true")){
						JSONObject contentJson = jsonObject.getJSONObject("content");
						map.put("name", contentJson.getString("name"));
						map.put("mainCompany", contentJson.getString("mainCompany"));
						// The bound phone number is stored under the key "tel", which is the key
						// setData2 receives.
						map.put("tel", contentJson.getString("bindPhone"));
						map.put("age", contentJson.getString("age"));
						map.put("gender", contentJson.getString("gender"));
						map.put("address", contentJson.getString("address"));
						map.put("company", contentJson.getString("company"));
						map.put("mainCompanyRole", contentJson.getString("mainCompanyRole"));
						JSONArray ary = ApiUtil.initJsonArray(msg.getOrContent());
						for(int i = 0; i < ary.length(); i++) {
							JSONObject obj = ary.getJSONObject(i);
							// A fresh map per entry, shadowing the field map, so each list2
							// element is independent.
							Map<String,String> map=new HashMap<String,String>();
							map.put("value", obj.getString("value"));
							map.put("label", obj.getString("label"));
							map.put("key", obj.getString("key"));
							list2.add(map);
						}
					}else{
						errorText = jsonObject.getString("msg");
					}
				}
			} catch (Exception e) {
				// Exceptions are logged and returned as errorText, so the host is not given
				// partly filled map and list2.
				Log.e("GetAccoutInfoAsyncTask", e.toString());
				errorText = e.toString();
			}


		/******************************获取人员信息 end***************************************/
		}
		return errorText;
	}




	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
			if(result != null){
				// The exact code "10.106" is shown as the localized user_not_exist message; any
				// other error text is shown as it is.
				if(result.equals("10.106"))
					Toast.makeText(activity, R.string.user_not_exist, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
				// Every error closes the screen, including the empty-response case that never sets
				// errorText.
				activity.finish();
			}else{
				((PatientInfoActivity) activity).setData2(map, list2);
			}
		// Dismissed after finish or setData2, so the dialog stays up until the host has been
		// updated or closed.
		dialog.dismiss();
	}

}
