/*
 * Asks the server to accept an invitation to the group space whose code is given at construction,
 * while a non-cancelable progress dialog is shown. doInBackground returns null on success or else
 * a message to show. onPostExecute either shows that message as a long toast or calls
 * setAcceptJoinResult on the owning activity when it is exactly OrgInfoActivity.
 */
package com.daltavex.sns.org;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AcceptJoinIviteAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "AcceptJoinIviteAsyncTask";

	// 群空间编号，业务类
	private String tQyescode;

	// dialog
	private ProgressDialog dialog;

	private List<OrgMemUIBean> orgMembers = new ArrayList<OrgMemUIBean>();
	private Activity mActivity;

	public AcceptJoinIviteAsyncTask(Activity mActivity, String tQyescode) {
		this.mActivity = mActivity;
		this.tQyescode = tQyescode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources()
				.getString(R.string.waiting) + "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpResponse httpResponse = WebsiteServiceInvoker
					.acceptJoinInvite(tQyescode);
			// If the response is not usable, this block is skipped and the method ends with the
			// same server-unreachable text that the catch returns.
			if (HttpUtil.isAvaliable(httpResponse)) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				String jsonStr = result.toString();
				JSONObject jsonObject = new JSONObject(jsonStr);
				// The flag is compared as text, so success needs a "result" value whose string
				// form is exactly "true". A missing key takes the error branch.
				if (jsonObject.has("result")
						&& "true".equals(jsonObject.getString("result"))) {
					return null;
				} else {
					// A missing "msg" key throws here and is reported by the catch as a connection
					// failure. Codes not listed below get the generic failed string.
					String msg = jsonObject.getString("msg");
					if (msg.equals("11.102")) { // 群空间已经解散或者没有创建
						return "该组织未创建或已解散";

					} else if (msg.equals("11.104")) { // 用户已经是群空间成员
						return "用户已经是该组织成员";

					} else if (msg.equals("12.107")) {// 邀请已被取消
						return "邀请已被取消";

					} else {
						return mActivity.getResources()
								.getString(R.string.failed);
					}
				}

			}
		} catch (Exception e) {
			Log.e(mActivity.toString(), String.valueOf(e.getMessage()), e);
			return "无法连接到服务器";
		}

		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// This is an exact class match, so a subclass of OrgInfoActivity would get no
			// callback.
			if (mActivity.getClass().equals(OrgInfoActivity.class))
				((OrgInfoActivity) mActivity).setAcceptJoinResult();
		}
	}
}
