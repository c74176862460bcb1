/*
 * Requests public-account info in the background. It either toasts the server's error message or
 * hands the result to SubInfoActivity. doInBackground stores the successful ApiMsg in a field for
 * onPostExecute to read, while the returned string carries only the error.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

/**
 * 获取公众号(pteam)及其所属组织的信息，交给SubInfoActivity显示。pteamNo可以为空。
 */
public class GetPteamInfoAsyncTask extends AsyncTask<Void, Integer, String> {
	private Activity activity;
	private String qyescode;
	private String pteamNo;
	private ApiMsg msg;

	public GetPteamInfoAsyncTask(Activity activity, String qyescode, String pteamNo) {
		this.activity = activity;
		this.qyescode = qyescode;
		this.pteamNo = pteamNo;
	}

	@Override
	protected String doInBackground(Void... params) {
		String errorText = null;
		// The local msg shadows the field, and only a message that passes checkErr is copied into
		// the field.
		ApiMsg msg = AppApiService.getPteamInfo(qyescode, pteamNo);
		if (ApiUtil.checkErr(msg)) {
			errorText = msg.getErrMsg();
		} else {
			this.msg = msg;
		}
		return errorText;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A finishing activity gets neither a toast nor data.
		if (activity.isFinishing()) {
			return;
		}
		if (result != null) {
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		} else if (msg != null && msg.getOrContent() != null && activity instanceof SubInfoActivity) {
			// content: {pteam:{pteamName,summary}, company:{name,summary,isAdmin,isCompanyAdmin}}
			((SubInfoActivity) activity).setApiMsg(msg);
		}
	}
}
