/*
 * Unsubscribes the user from one subscription account in the background while a progress dialog
 * covers the screen. doInBackground calls AppApiService.exitPteam with the org code and account
 * number. If the reply passes the ApiUtil error check, it deletes the local record through
 * OrgManager and returns null; otherwise it returns the localized failure text. onPostExecute
 * treats null as success: it closes an info screen with a result, or hands the change to the
 * subscription list screen.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

/**
 * 取消我的订阅号异步任务
 * 
 */
public class CancelFollowSubAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "CancelFollowSubAsyncTask";
	private Activity mActivity;
	private ProgressDialog dialog;
	private String pteamNo;
	private String qyescode;

	/**
	 * The argument order (activity, code, number) differs from the field declaration order, so
	 * callers must pass qyescode before pteamNo.
	 */
	public CancelFollowSubAsyncTask(Activity mActivity, String qyescode,
			String pteamNo) {
		this.mActivity = mActivity;
		this.qyescode = qyescode;
		this.pteamNo = pteamNo;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		//调用公众号退订接口
		String result = null;
		ApiMsg msg = AppApiService.exitPteam(qyescode, pteamNo);
		if (msg != null && msg.getOrContent() != null) {
			// checkErr returning false means no error, so the local record is removed only then,
			// still on the background thread.
			if (!ApiUtil.checkErr(msg)) {
				OrgManager.getInstance().deletePteamByNo(pteamNo);
			} else {
				result = mActivity.getResources().getString(R.string.failed);
			}
		} else {
			// A null reply, or one with no content, is reported as the same failure text.
			result = mActivity.getResources().getString(R.string.failed);
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		dialog.dismiss();
		super.onPostExecute(result);
		if (result == null){
			Toast.makeText(mActivity, "您已成功取消订阅",
					Toast.LENGTH_SHORT).show();
			// Info screens are closed with RESULT_OK and a "finish" extra set to true. The list
			// screen stays open and gets the account number, the code and false instead.
			if (mActivity instanceof OrgInfoActivity || mActivity instanceof SubInfoActivity) {
				Intent intent = new Intent();
				intent.putExtra("finish", true);
				mActivity
						.setResult(Activity.RESULT_OK, intent);
				mActivity.finish();

			} else if (mActivity instanceof MySubscriptionActivity) {
				MySubscriptionActivity ac = (MySubscriptionActivity) mActivity;
				ac.processSubscription(pteamNo, qyescode, false);
			}
		} else {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		}
	}
 
}
