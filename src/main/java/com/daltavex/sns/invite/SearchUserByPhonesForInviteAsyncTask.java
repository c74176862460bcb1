/*
 * Checks a set of phone numbers on the server against membership identified by tQyescode, in the
 * background. It sorts the reply into members, registered non-members and numbers with no account.
 * onPreExecute shows a progress dialog, and doInBackground sends the request and fills the three
 * lists. onPostExecute then dismisses the dialog and either passes the lists to the launching
 * activity or shows a toast. A null return from doInBackground means success, and any other string
 * is a message for the user.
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

public class SearchUserByPhonesForInviteAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "SearchUserByPhonesForInviteAsyncTask";
	
	private Activity mActivity;
	private ProgressDialog dialog;
	private String phones, names, fromContact, tQyescode;
	/**
	 * The member lists reuse the friend types, so the receiving activities get the same
	 * setSearchResult shape as for a friend search; they are filled on the worker thread and read
	 * once onPostExecute runs.
	 */
	private List<FriendUser> members = new ArrayList<FriendUser>();
	private List<NotFriendUser> noMembers = new ArrayList<NotFriendUser>();
	private List<NotUser> notUsers = new ArrayList<NotUser>();
	
	public SearchUserByPhonesForInviteAsyncTask(Activity mActivity, String phones, String names, String fromContact, String tQyescode){
		this.mActivity = mActivity;
		this.phones = phones;
		this.names = names;
		this.fromContact = fromContact;
		this.tQyescode = tQyescode;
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
			// tQyescode is sent with the numbers, so membership is judged against that code.
			HttpResponse httpResponse = WebsiteServiceInvoker.searchUserByPhones4InviteJoin(phones, names, fromContact, tQyescode);
			// If the response is not available, control skips the parsing and reaches the fallback
			// failure text at the end.
			if(HttpUtil.isAvaliable(httpResponse) ){
				String str = EntityUtils.toString(httpResponse.getEntity());
				// The body is kept before parsing so a false result, or the debug crash report
				// below, can show what the server sent.
				exInfo = str;
				JSONObject jsonObj = new JSONObject(str);
				if(jsonObj.getBoolean("result")){
					// Without "content" the search still succeeds with empty lists; with it,
					// notUserList, notMemberUserList and memberUserList must all exist or
					// getJSONArray throws into the generic catch.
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
						JSONArray jnoFriendUserList = jContent.getJSONArray("notMemberUserList");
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
							noMembers.add(nFriend);
						}
						
						JSONArray jfriendUserList = jContent.getJSONArray("memberUserList");
						JSONObject jFriend;
						FriendUser fUser;
						for(int i=0 ; i<jfriendUserList.length() ; i++){
							jFriend = jfriendUserList.getJSONObject(i);
							fUser = new FriendUser();
							fUser.setLoginId(jFriend.getString("loginId"));
							fUser.setName(mActivity.getClass().equals(InputPhoneSearchActivity.class)?jFriend.getString("name"):"未知");
							fUser.setPhone(jFriend.getString("phone"));
							fUser.setQyescode(jFriend.getString("qyescode"));
							members.add(fUser);
						}
					}
					// onPostExecute treats null as success and delivers the lists.
					return null;
				}
				// on a failed result the raw response body is shown to the user
				return exInfo;
			}
		} catch (ClientProtocolException e) {
			// Log.e rejects a null message, so the message is converted to a string first.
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
				((InputPhoneSearchActivity) mActivity).setSearchResult(members ,noMembers ,notUsers);
			}else if(mActivity.getClass().equals(InviteFromAddressActivity.class)){
				((InviteFromAddressActivity) mActivity).setSearchResult(members, noMembers, notUsers);
			}
		}else{
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}
	}
}
