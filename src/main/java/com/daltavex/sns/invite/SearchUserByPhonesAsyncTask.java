/*
 * Looks up a set of phone numbers on the server in the background and sorts the reply into three
 * lists: existing friends, registered users who are not friends, and numbers with no account.
 * onPreExecute shows a progress dialog, doInBackground sends the request and fills the lists, and
 * onPostExecute dismisses the dialog. It then either passes the lists to the launching activity or
 * shows a toast. A null return from doInBackground means success, and any other string is a
 * message for the user.
 */
package com.daltavex.sns.invite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUserByPhonesAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "SearchUserByPhonesAsyncTask";
	
	private Activity mActivity;
	private ProgressDialog dialog;
	private String phones, names, fromContact;
	/**
	 * An AsyncTask executes at most once, so these lists hold the result of a single request; they
	 * are filled on the worker thread and read in onPostExecute after it ends.
	 */
	private List<FriendUser> friends = new ArrayList<FriendUser>();
	private List<NotFriendUser> noFriends = new ArrayList<NotFriendUser>();
	private List<NotUser> notUsers = new ArrayList<NotUser>();
	
	public SearchUserByPhonesAsyncTask(Activity mActivity, String phones, String names, String fromContact){
		this.mActivity = mActivity;
		this.phones = phones;
		this.names = names;
		this.fromContact = fromContact;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
		// The back key cannot dismiss the dialog, and onPostExecute is the only place that closes
		// it.
		dialog.setCancelable(false);  
        dialog.show(); 
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String exInfo = "";
		
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker.searchUserByPhones4Request(phones, names, fromContact);
			// If the response is not available, control skips the parsing and reaches the fallback
			// failure text at the end.
			if(HttpUtil.isAvaliable(httpResponse) ){
				String str = EntityUtils.toString(httpResponse.getEntity());
				// The body is kept before parsing so a false result, or the debug crash report
				// below, can show what the server sent.
				exInfo = str;
				JSONObject jsonObj = new JSONObject(str);
				// A missing or non-boolean "result" key throws a JSONException, which is handled
				// by the generic catch.
				if(jsonObj.getBoolean("result")){
					// Without "content" the search still succeeds with three empty lists; with it,
					// all three arrays must exist or getJSONArray throws.
					if(jsonObj.has("content")){
						JSONObject jContent = jsonObj.getJSONObject("content");
						JSONArray jnoUserList = jContent.getJSONArray("notUserList");
						JSONObject jnoFriend;
						NotUser notUser;
						for(int i=0 ; i<jnoUserList.length() ; i++){
							String strNum = jnoUserList.getString(i);
							notUser = new NotUser();
							notUser.setPhone(strNum);
							notUser.setName("未知");
							notUsers.add(notUser);
						}
						JSONArray jnoFriendUserList = jContent.getJSONArray("notFriendUserList");
						NotFriendUser nFriend;
						for(int i=0 ; i<jnoFriendUserList.length() ; i++){
							jnoFriend = jnoFriendUserList.getJSONObject(i);
							nFriend = new NotFriendUser();
							nFriend.setLoginId(jnoFriend.getString("loginId"));
							// Only InputPhoneSearchActivity receives the server's name; any other
							// activity gets the same fixed placeholder name used for non-users.
							nFriend.setName(mActivity.getClass().equals(InputPhoneSearchActivity.class)?jnoFriend.getString("name"):"未知");
							nFriend.setPhone(jnoFriend.getString("phone"));
							nFriend.setQyescode(jnoFriend.getString("qyescode"));
							noFriends.add(nFriend);
						}
						
						JSONArray jfriendUserList = jContent.getJSONArray("friendUserList");
						JSONObject jFriend;
						FriendUser fUser;
						for(int i=0 ; i<jfriendUserList.length() ; i++){
							jFriend = jfriendUserList.getJSONObject(i);
							fUser = new FriendUser();
							fUser.setLoginId(jFriend.getString("loginId"));
							fUser.setName(mActivity.getClass().equals(InputPhoneSearchActivity.class)?jFriend.getString("name"):"未知");
							fUser.setPhone(jFriend.getString("phone"));
							fUser.setQyescode(jFriend.getString("qyescode"));
							friends.add(fUser);
						}
					}
					// onPostExecute treats null as success and delivers the lists.
					return null;
				}
				// on a failed result the raw response body is shown to the user
				return exInfo;
			}
		} catch (ClientProtocolException e) {
			// Log.e rejects a null message, so a missing message is logged as the text "null".
			Log.e(TAG, String.valueOf(e.getMessage()));
			// With debug off, this case and the ParseException case fall through to the final
			// failure text.
			if (QyesApp.debug){
				return exInfo = e.getMessage();
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug){
				return exInfo = e.getMessage();
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			return exInfo = "服务端返回数据异常：" + e.getMessage();
		}catch (Exception e) {
			if(e!=null && e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				return exInfo = "请求异常：" + e.getMessage();
			}else{
				return exInfo = "请求异常：";
			}
		}
		// Reached when the response is not available, or after a ClientProtocolException or
		// ParseException with debug off.
		return exInfo = "失败";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if(result == null){
			// The class comparison is exact, so a subclass of either activity matches neither
			// branch and a successful search then shows nothing.
			if(mActivity.getClass().equals(InputPhoneSearchActivity.class)){
				((InputPhoneSearchActivity) mActivity).setSearchResult(friends ,noFriends ,notUsers);
			}else if(mActivity.getClass().equals(InviteFromAddressActivity.class)){
				((InviteFromAddressActivity) mActivity).setSearchResult(friends, noFriends, notUsers);
			}
		}else{
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}
	}
}
