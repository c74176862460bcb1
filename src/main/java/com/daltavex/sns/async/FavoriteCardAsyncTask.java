/*
 * Sends a friend request for one or more login ids through WebsiteServiceInvoker.addFriendRequest.
 * The constructor chosen sets the mode. In button mode imr is null and the reply must be {result,
 * content}; on success the given button is disabled on BizcardContactActivity. In invite mode the
 * reply holds one object per comma-separated login id, which is passed to
 * InviteFromAddressActivity or SearchResultActivity. Any failure shows only the generic failed
 * toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardContactActivity;
import com.daltavex.sns.invite.InviteFromAddressActivity;
import com.daltavex.sns.invite.SearchResultActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏名片的异步方法
 * 
 */
public class FavoriteCardAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "FavoriteCardAsyncTask";
	/** 通过该值判断是否是邀请好友 */
	private String imr = null;
	/** 进度条 */
	private ProgressDialog dialog;
	/** fLoginId */
	private String empLogind;
	/** 按钮 */
	private Button btn;
	/** 当前页面的activity */
	private Activity mActivity;
	/** 将登录ID进行分割 */
	private String[] arrLoginId;
	
	/**
	 * Filled only in invite mode, keyed by login id.
	 */
	private Map<String, JSONObject> favResult = new HashMap<String, JSONObject>();
	
	/**
	 * Button mode: imr stays null, so onPostExecute can update btn.
	 */
	public FavoriteCardAsyncTask(Activity activity, Button btn, String loginId) {
		this.mActivity = activity;
		this.btn = btn;
		this.empLogind = loginId;
	}
		
	/**  
	 * @param activity
	 * @param loginId 多个fLoginId用,隔开
	 */
	public FavoriteCardAsyncTask(Activity activity, String loginId, String imr) {
		// Invite mode: btn stays null, and loginId may list several ids separated by commas.
		this.mActivity = activity;
		this.empLogind = loginId;
		this.imr = imr;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.help_text_waitting));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... paramVarArgs) {
		HttpResponse response;
		String result;
		try {
			// "y" picks the three-argument call; any other non-null imr still uses the
			// two-argument call but parses the reply per id.
			if (imr != null && imr.equals("y")) {
				response = WebsiteServiceInvoker.addFriendRequest(empLogind, "n", "y");
			} else {
				response = WebsiteServiceInvoker.addFriendRequest(empLogind, "n");
			}
			if (HttpUtil.isAvaliable(response)) {
				result = EntityUtils.toString(response.getEntity());
				JSONObject retJsonObj = new JSONObject(result.toString());
				if (imr != null) {
					// For "a,b" the reply must hold objects under "a" and "b"; a missing id throws
					// JSONException, whose message becomes the result.
					arrLoginId = empLogind.split(",");
					for (String logindId : arrLoginId) {
						JSONObject obj = retJsonObj.getJSONObject(logindId);
						favResult.put(logindId, obj);
					}
				} else {
					if ("true".equals(retJsonObj.getString("result"))) {
						if (!retJsonObj.isNull("content")) {
							JSONObject obj = retJsonObj.getJSONObject("content");
							// These calls only check that the fields exist; their values are
							// discarded, and a missing field throws.
							obj.getString("name");
							obj.getString("loginId");
							obj.getString("qyescode");
						}
					} else {
						return mActivity.getResources().getString(R.string.failed);
					}
				}
				return null;

			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		}
		// Reached only when the response is unusable.
		return mActivity.getResources().getString(R.string.failed);

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {
			// The specific error text is not shown; every failure gets the same toast.
			Toast.makeText(mActivity, R.string.failed, Toast.LENGTH_LONG).show();
		} else {
			// 如果是从名片中而来，改变状态
			if (mActivity.getClass().equals(BizcardContactActivity.class)) {

				btn.setText(mActivity.getResources().getString(R.string.collect_success));
				btn.setEnabled(false);
				btn.setOnClickListener(null);
				
			}else if(mActivity.getClass().equals(InviteFromAddressActivity.class)){
				((InviteFromAddressActivity)mActivity).setInviteJoinFriendResult(favResult);
			}else if(mActivity.getClass().equals(SearchResultActivity.class)){
				((SearchResultActivity)mActivity).setInviteJoinFriendResult(favResult);
			}

		}
	}

}
