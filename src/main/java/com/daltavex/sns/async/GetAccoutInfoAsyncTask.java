/*
 * Loads one contact's business card in the background, stores it in the local FriendService
 * database and hands it to BizcardShowActivity. The three String params are the contact's login
 * id, its qyescode and the target qyescode. For a "person_bizcard" request, a contact not yet
 * stored locally triggers a full download of the current user's friend list, which replaces the
 * local one. If the contact turns out to be a friend, the card is requested without the target
 * qyescode. Other card types are fetched from the company service instead. addOrUpdateBizcardInfo
 * fills the shared map field and inserts or updates the row. onPostExecute then closes the
 * activity on any error, or shows the map if the activity still displays the same contact.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAccoutInfoAsyncTask extends AsyncTask<String, Integer, String> {


	/**
	 * The dialog is created even when it will not be shown, so onPostExecute can always call
	 * dismiss on it.
	 */
	private ProgressDialog dialog = null;
	
	private BizcardShowActivity activity = null;
	
	/**
	 * Filled on the background thread by addOrUpdateBizcardInfo and read on the UI thread by
	 * onPostExecute.
	 */
	private Map<String, String> map = null;
	
	/** 联系人是否具有查看电话号码的能力，0=不可以 1=可以*/
	private String allowSeePhone = "0";
	
	/** 获取名片失败时显示字符串的ID*/
	private int stringId = 0;
	
	private boolean setHeadImg;
	
	private String bizcardType;
	
	private boolean fromOrgnization;
	
	private boolean showDialog;
	/**
	 * Copied from params at the start of doInBackground; onPostExecute compares it with the
	 * activity's current login id.
	 */
	private String fLoginId;
	private String fQyescode;
	private String tQyescode;


	/**
	 * This instance has no activity or card type; it can only call addOrUpdateBizcardInfo, which
	 * takes both as arguments.
	 */
	public GetAccoutInfoAsyncTask() {}

	public GetAccoutInfoAsyncTask(BizcardShowActivity _activity, boolean showDialog,
			boolean _setHeadImg, String _bizcardType, boolean _fromOrgnization){
		this.activity = _activity;
		this.showDialog = showDialog;
		this.setHeadImg = _setHeadImg;
		this.bizcardType = _bizcardType;
		this.fromOrgnization = _fromOrgnization;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();

		dialog = new ProgressDialog(activity);
		if(showDialog){
			dialog.setMessage(activity.getResources().getString(R.string.waiting) + "...");
			dialog.setCancelable(false); 
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) { 
		
		// Without a network the check_network text is returned, so onPostExecute shows it and
		// finishes the activity.
		if(!Utils.networkAvailable(activity)){
			return activity.getResources().getString(R.string.check_network);
		}
		
		try {
			
			// At least three params are required; fewer throws inside the try and ends in the
			// generic card-fetch failure message.
			fLoginId = params[0];
			fQyescode = params[1];
			tQyescode = params[2];

			HttpResponse httpResponse = null;
			if(bizcardType.equals("person_bizcard")){
				// Starts as the target qyescode and becomes null when the contact is found to be a
				// friend, locally or in the freshly downloaded list.
				String t2Qyescode = tQyescode;
				FriendService friendService = new FriendService(activity);
				/**
				 * isFriend==true：已经是好友
				 * 
				 * isFriend==false：非好友
				 * */
				boolean isFriend = friendService.bisCardExistByLoginId(fLoginId);
				/*
				 * 1、若为好友，t2Qyescode置为null
				 * 2、若非好友，重新获取好友&企业信息并保存；若对方出现在好友列表中，t2Qyescode同样置为null
				 * */
				if(isFriend){
					t2Qyescode = null;
				} else {
					// The list is requested for the logged-in user's qyescode, not for the
					// contact's.
					HttpResponse httpResponse1 = ApplicationServiceInvoker.listFriendAndCompany(QyesApp.qyescode);
					if (HttpUtil.isAvaliable(httpResponse1)) {
						String result = EntityUtils.toString(httpResponse1.getEntity());
						JSONObject jsonObj = new JSONObject(result);
						// If the list request fails or is not "true", the local store is left as
						// it was and t2Qyescode keeps the target qyescode.
						if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
							String contentStr = jsonObj.getString("content");
							JSONObject contentJson = new JSONObject(contentStr);
							// The local friend list is replaced only after the new one has been
							// parsed in full.
							List<Map<String, String>> list = new ArrayList<Map<String,String>>();
							if(contentJson.has("friendList") && !contentJson.isNull("friendList")){
								JSONArray friendJsonArray = contentJson.getJSONArray("friendList");
								for(int i = 0; i<friendJsonArray.length(); i++){
									JSONObject friendJson = friendJsonArray.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									// Each field is read with getString, so a friend entry missing
									// loginId, qyescode, name or pyszm throws and fails the whole
									// task.
									String loginId = friendJson.getString("loginId"); 
									map.put("loginId", loginId);
									// Example: fLoginId "u1" is missing from the local store, but
									// the downloaded list has an entry with loginId "u1", so the
									// card is requested with a null qyescode.
									if(fLoginId.equals(loginId)){
										t2Qyescode = null;
									}
									map.put("qyescode", friendJson.getString("qyescode"));
									map.put("name", friendJson.getString("name"));
									map.put("pyszm", friendJson.getString("pyszm"));
									map.put("pyszm", friendJson.getString("pyszm"));
									
									// Missing version entries are stored as "0".
									if(friendJson.has("name_ver")){
										map.put("name_ver", friendJson.getString("name_ver"));
									} else {
										map.put("name_ver", "0");
									}
									
									if(friendJson.has("avatar_ver")){
										map.put("avatar_ver", friendJson.getString("avatar_ver"));
									} else {
										map.put("avatar_ver", "0");
									}
									
									list.add(map);
								}
								friendService.deleteAllBisCard();
								friendService.batchSaveBizcards(list);
							} else {
								// An absent or null friendList clears every locally stored card.
								friendService.deleteAllBisCard();
							}
						}
					}
				}
				// t2Qyescode here is either null, for a friend, or the original target qyescode.
				httpResponse = WebsiteServiceInvoker.getUserCardInfo(fLoginId, t2Qyescode);
				
			} else {
				httpResponse = ApplicationServiceInvoker.getUserCardInfoInCompany(fLoginId, tQyescode);
			}
			
			if(HttpUtil.isAvaliable(httpResponse)){
				String resultStr = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject = new JSONObject(resultStr);
				// A non-"true" result returns the server's "msg" text, for example "10.106", which
				// onPostExecute turns into a localized message.
				if(jsonObject.getString("result").equals("true")){
					addOrUpdateBizcardInfo(jsonObject, tQyescode, fQyescode, fLoginId, activity, bizcardType);
				} else {
					return jsonObject.getString("msg");
				}
				
			} else {
				return activity.getResources().getString(R.string.bizcard_info_get_fail);
			}
		} catch (Exception e) {
			Log.e("GetAccoutInfoAsyncTask", e.getMessage());
			return activity.getResources().getString(R.string.bizcard_info_get_fail);
		}
		// Null marks success, so onPostExecute goes on to update the screen.
		return null;
	}

	/**
	 * Builds the map field from the reply's "content" object and stores it locally. Person cards
	 * are keyed by the login id passed in; organization cards are keyed by the reply's tLoginId.
	 * Missing or null entries get defaults instead of failing: "" for text, "1" for gender, "3"
	 * for status and "0" for flags and versions.
	 */
	public void addOrUpdateBizcardInfo(JSONObject jsonObject,String tQyescode, String fQyescode, 
			String fLoginId, Activity activity, String bizcardType) throws JSONException {
		
		JSONObject contentJson = jsonObject.getJSONObject("content");
		map = new HashMap<String, String>();
		FriendService friendService = new FriendService(activity);
		if(bizcardType.equals("person_bizcard")){
			// The qyescode passed in wins unless it is null or blank. Example: "  " trims to "",
			// so the server's qyescode is used.
			if(fQyescode!=null && !"".equals(fQyescode.trim())){
				map.put("qyescode", fQyescode);
			}else{
				map.put("qyescode", contentJson.getString("qyescode"));
			}
			map.put("loginId", fLoginId);
			map.put("name", contentJson.isNull("name")?"":contentJson.getString("name"));
			map.put("gender", contentJson.isNull("gender")?
					"1":contentJson.getString("gender"));
			map.put("address", contentJson.isNull("address")?"":contentJson.getString("address"));
			map.put("mobile_phone", contentJson.isNull("bindPhone")?"":contentJson.getString("bindPhone"));
			map.put("tel_phone", contentJson.isNull("phone")?"":contentJson.getString("phone"));
			map.put("mail", contentJson.isNull("email")?"":contentJson.getString("email"));
			map.put("inSameCompany", contentJson.isNull("inSameCompany")?"0":contentJson.getString("inSameCompany"));
			map.put("website", contentJson.isNull("website")?"":contentJson.getString("website"));
			map.put("status", contentJson.isNull("status")?"3":contentJson.getString("status"));
			if(contentJson.has("company")){
				map.put("company", contentJson.isNull("company")?"":contentJson.getString("company"));
			}else{
				map.put("company","");
			}
			
			if (contentJson.has("canSeePhone") && !contentJson.isNull("canSeePhone")) {
				map.put("canSeePhone", contentJson.getString("canSeePhone"));
			} else {
				map.put("canSeePhone", "0");
			}
			
			// Versions are copied only when both keys exist; otherwise both are stored as "0".
			if(contentJson.has("name_ver") && contentJson.has("avatar_ver")){
				map.put("name_ver", contentJson.getString("name_ver"));
				map.put("avatar_ver", contentJson.getString("avatar_ver"));
			} else {
				map.put("name_ver", "0");
				map.put("avatar_ver", "0");
			}
			
			// Existing cards are updated in place and new ones are inserted, so repeated fetches
			// do not create duplicates.
			if(friendService.getPersonalBizcardInfo(fLoginId) != null){
				friendService.updateBizcardInfo(fLoginId, map);
			} else {
				friendService.saveBisCardInfo(map);
			}
		} else {
			map.put("position", contentJson.isNull("position")?"":contentJson.getString("position"));
			map.put("tQyescode", tQyescode);
			map.put("tLoginId", contentJson.isNull("tLoginId")?"":contentJson.getString("tLoginId"));
			// The server keys depName and depId are stored under deptName and deptId.
			map.put("deptName", contentJson.isNull("depName")?"":contentJson.getString("depName"));
			map.put("deptId", contentJson.isNull("depId")?"":contentJson.getString("depId"));
			map.put("loginId", fLoginId);
			map.put("isAdmin", contentJson.isNull("isAdmin")?"0":contentJson.getString("isAdmin"));
			map.put("isCompanyAdmin", contentJson.isNull("isCompanyAdmin")?"0":contentJson.getString("isCompanyAdmin"));
			
			// tLoginId is read here with getString, so the reply must contain that key even though
			// the map entry above defaults it to "".
			if(friendService.getBizcardInfoOfOrgByTLogindId(contentJson.getString("tLoginId")) != null){
				friendService.updateBizcardInfoInOrg(contentJson.getString("tLoginId"), map);
			} else {
				friendService.saveBisCardInfoOfOrg(map);
			}
		}
	}
	
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		// Safe to call even when showDialog was false, because the dialog object always exists.
		dialog.dismiss();
		if(result != null){
			// The server code "10.106" gets a localized user-not-found message; any other text is
			// shown as it is.
			if(result.equals("10.106")){
				Toast.makeText(activity, R.string.user_not_exist, Toast.LENGTH_LONG).show();	
			} else {
				Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
			}
			// Any error closes the card screen.
			activity.finish();
		}else{
			//仅当结果属于界面当前显示的用户时才更新界面
			if(fLoginId.equals(activity.fLoginId)){
				if(bizcardType.equals("person_bizcard")){
					activity.setPersonalData(map, setHeadImg, fromOrgnization);
				} else {
					activity.setDataInOrg(map);
				}
			}
		}
	}
}
