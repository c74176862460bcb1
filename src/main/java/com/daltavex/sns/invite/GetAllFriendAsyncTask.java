/*
 * Loads every contact for a group code and passes them to InviteFromFriendsActivity. onPreExecute
 * shows a non-cancelable dialog. doInBackground calls listAllFriend and turns each "content"
 * element into a FriendInfoUI in members. It returns null on success and a message string
 * otherwise. onPostExecute dismisses the dialog, then either shows that message as a toast or
 * hands members to the activity.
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
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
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

public class GetAllFriendAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "GetAllFriendAsyncTask";
	
	private Activity mActivity;
	private ProgressDialog dialog;
	private String fQyescode;
	/**
	 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs only after the
	 * background work completes.
	 */
	private List<FriendInfoUI> members = new ArrayList<FriendInfoUI>();
	
	public GetAllFriendAsyncTask(Activity mActivity, String fQyescode) {
		this.mActivity = mActivity;
		this.fQyescode = fQyescode;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting)
				+ "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... arg0) {			
		String exInfo = "";
		try {
			HttpResponse response = ApplicationServiceInvoker
					.listAllFriend(fQyescode);
			// If the response is not usable, control skips the parse and reaches the final return
			// of "失败".
			if (HttpUtil.isAvaliable(response)) {				
				String json = EntityUtils.toString(response.getEntity());				
				exInfo = json;
				
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj.getBoolean("result")) {
					if (jsonObj.has("content")) {
						JSONArray jobj = jsonObj.getJSONArray("content");
						for (int i = 0; i < jobj.length(); i++) {
							JSONObject jmember = jobj.getJSONObject(i);
							FriendInfoUI member = new FriendInfoUI();
							member.setLoginId(jmember.getString("loginId"));
							member.setQyescode(jmember.getString("qyescode"));
							member.setName(jmember.getString("name"));
							member.setPysym(jmember.getString("pyszm"));
							member.setIsMember(jmember.getInt("isMember"));
							//false:表示没有选中
							member.setSelected(false);
							members.add(member);
						}
					}
					// null is the success signal, even when "content" is absent and members stays
					// empty.
					return null;
				} 
				// 服务端返回失败时把原始响应作为提示
				return exInfo;
			}
		} catch (ClientProtocolException e) {
			// This and the ParseException branch return the message only in debug builds;
			// otherwise they fall through to "失败".
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				exInfo = e.getMessage();
				return exInfo;
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				exInfo = e.getMessage();
				return exInfo;
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				// exInfo holds the raw JSON if it was read before the failure, otherwise the empty
				// string.
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			// A null message yields only the bare prefix string.
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				return "请求异常：" + e.getMessage();
			} else {
				return "请求异常：";
			}
		}
		return "失败";
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// Any non-null result, including the raw server JSON on a false "result", is shown as a
		// toast.
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			//返回通讯录中所有的人都已经更新了是否为成员
			if (mActivity.getClass().equals(InviteFromFriendsActivity.class)) {
				((InviteFromFriendsActivity)mActivity).setAllFriend(members);
			}
		}
	}

}
