/*
 * Builds the header buttons and body rows of a business card from the JSON stored under
 * "tabMenuList" in the "shangtan_cn" preferences. It then hands one pair of lists to the
 * DataForBizcardInterface callback. The "contactInfo" object holds two arrays, "other" and "self".
 * In each array, element 0 supplies header buttons from extraInfo.button, and each later element
 * becomes a body row. isMyself picks which pair onPostExecute delivers, so both arrays are read
 * even though only one pair is used. The lists are delivered on every path, empty or partly filled
 * if parsing stopped early.
 */
package com.daltavex.sns.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.interf.DataForBizcardInterface;
import com.daltavex.sns.util.base.ACache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataForBizcardAsyncTask  extends AsyncTask<Object, Integer, String> {
	private Context context;
	/**
	 * headerList and bodyList are filled from "self", and the two "other" lists from "other".
	 * doInBackground writes them and onPostExecute only reads them.
	 */
	private List<Map<String,String>> headerList = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> otherheaderList = new ArrayList<Map<String, String>>();
	private List<Map<String,String>> bodyList = new ArrayList<Map<String,String>>();
	private List<Map<String,String>> otherbodyList = new ArrayList<Map<String,String>>();
	private DataForBizcardInterface dataForBizcardInterface;
	/**
	 * Must be non-null, because onPostExecute unboxes it in an if test.
	 */
	private Boolean isMyself;
	private ACache mCache;

	public DataForBizcardAsyncTask(Boolean isMyself,Context context,DataForBizcardInterface dataForBizcardInterface) {
		this.context = context;
		this.dataForBizcardInterface = dataForBizcardInterface;
		this.isMyself=isMyself;
		mCache = ACache.get(context); 
		
	}
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		SharedPreferences datas =context.getSharedPreferences("shangtan_cn",
				Context.MODE_PRIVATE);
		String configInfo = datas.getString("tabMenuList", null);
		// The literal text "null" counts as no config, the same as an absent key, and leads to the
		// failure toast.
		if (configInfo!=null && !configInfo.equals("null")) {
			 JSONObject jsonObj;
			try {
				 jsonObj = new JSONObject(configInfo);
				 // With no contactInfo, the task returns null without a toast, and onPostExecute
				 // delivers the still-empty lists.
				 if(!jsonObj.has("contactInfo")){
					 return null;
				 }
				JSONObject jsonObj2=jsonObj.getJSONObject("contactInfo");
				JSONArray jsonArrayother = jsonObj2.getJSONArray("other");
				for (int i = 0; i < jsonArrayother.length(); i++) {
					// Element 0 is not a row. Rows start at index 1, so an "other" array of 3
					// elements yields 2 body rows.
					if (i>0) {
						Map<String, String> otherMap = new HashMap<String, String>();
						otherMap.put("key",jsonArrayother.getJSONObject(i).getString("key"));
						otherMap.put("index", jsonArrayother.getJSONObject(i).getString("index"));
						// The title is set only for CN, TW or GB country codes; in any other
						// locale the row has no "title" key.
						if (context.getResources().getConfiguration().locale
								.getCountry().equals("CN")) {
							otherMap.put("title", jsonArrayother.getJSONObject(i).getJSONObject("title").getString("zh-Hans"));
						}
						if (context.getResources().getConfiguration().locale
								.getCountry().equals("TW")) {
							otherMap.put("title", jsonArrayother.getJSONObject(i).getJSONObject("title").getString("zh-Hant"));
						}
						if (context.getResources().getConfiguration().locale
								.getCountry().equals("GB")) {
							otherMap.put("title", jsonArrayother.getJSONObject(i).getJSONObject("title").getString("en"));
						}
						otherbodyList.add(otherMap);
					}
					if (i==0) {
						// For "other" the button list is optional. For "self" it is required: a
						// missing "button" there throws and ends parsing.
						if (jsonArrayother.getJSONObject(0).getJSONObject("extraInfo").has("button")) {//有额外信息
							JSONArray jsonArrayButton = jsonArrayother.getJSONObject(0).getJSONObject("extraInfo").getJSONArray("button");
							for (int j = 0; j < jsonArrayButton.length(); j++) {
								Map<String, String> oterMap2 = new HashMap<String, String>();
								oterMap2.put("key", jsonArrayButton.getJSONObject(j).getString("key"));
								// Button text always uses the zh-Hans entry, whatever the device
								// locale, unlike the row titles.
								oterMap2.put("text",jsonArrayButton.getJSONObject(j).getJSONObject("text").getString("zh-Hans"));
								otherheaderList.add(oterMap2);
							}
						}
						
					}
				}
				JSONArray jsonArrayself = jsonObj2.getJSONArray("self");
				for (int i = 0; i < jsonArrayself.length(); i++) {
					if (i>0) {
						Map<String, String> myMap = new HashMap<String, String>();
						myMap.put("key", jsonArrayself.getJSONObject(i).getString("key"));
						myMap.put("index", jsonArrayself.getJSONObject(i).getString("index"));
						// Same country rule as for the "other" rows. For any country other than
						// CN, TW or GB, the row has no "title" key.
						if (context.getResources().getConfiguration().locale
								.getCountry().equals("CN")) {
							myMap.put("title", jsonArrayself.getJSONObject(i).getJSONObject("title").getString("zh-Hans"));
						}
						if (context.getResources().getConfiguration().locale
								.getCountry().equals("TW")) {
							myMap.put("title", jsonArrayself.getJSONObject(i).getJSONObject("title").getString("zh-Hant"));
						}
						if (context.getResources().getConfiguration().locale
								.getCountry().equals("GB")) {
							myMap.put("title", jsonArrayself.getJSONObject(i).getJSONObject("title").getString("en"));
						}
						bodyList.add(myMap);
					}
					if (i==0) {
						// Here getJSONArray throws JSONException if extraInfo or button is
						// missing, so no "self" data is read past this point.
						JSONArray jsonArrayButton = jsonArrayself.getJSONObject(0).getJSONObject("extraInfo").getJSONArray("button");
						for (int j = 0; j <jsonArrayButton.length() ; j++) {
							Map<String, String> myMap2 = new HashMap<String, String>();
							myMap2.put("key", jsonArrayButton.getJSONObject(j).getString("key"));
							myMap2.put("text",jsonArrayButton.getJSONObject(j).getJSONObject("text").getString("zh-Hans"));
							headerList.add(myMap2);
						}
					}
				}
				
				
			} catch (JSONException e1) {
				// Parsing stops at the first bad field, but result stays null. Whatever was added
				// before that point is delivered without a toast.
				e1.printStackTrace();
			}
			
		}else {
			// Only a missing config sets a message. That message is shown as a toast, and the
			// lists are still delivered afterwards.
			result = context.getResources().getString(R.string.failed);
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A non-null result only adds the toast. Both branches deliver the same isMyself-selected
		// lists, body first and then header.
		if (result != null) {
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			if (isMyself){
				dataForBizcardInterface.getBodyData(bodyList);
				dataForBizcardInterface.getHeadData(headerList);
			} else {
				dataForBizcardInterface.getBodyData(otherbodyList);
				dataForBizcardInterface.getHeadData(otherheaderList);
			}
		} else {
			if (isMyself) {
				dataForBizcardInterface.getBodyData(bodyList);
				dataForBizcardInterface.getHeadData(headerList);
			}else {
				dataForBizcardInterface.getBodyData(otherbodyList);
				dataForBizcardInterface.getHeadData(otherheaderList);
			}
		}
	}
}
