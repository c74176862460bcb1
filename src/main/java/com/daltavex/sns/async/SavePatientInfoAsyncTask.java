/*
 * Saves patient information from a map through AppApiService behind a progress dialog, then
 * continues the HeartSelectActivity flow. A null return from doInBackground means the save
 * succeeded and the reply is kept in msg; otherwise the returned error text is toasted.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.HeartSelectActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.Utils;

import java.util.Map;

public class SavePatientInfoAsyncTask extends AsyncTask<Void, Integer, String> {
	private Map<String, String> map;
	private ApiMsg msg;
	private ProgressDialog dialog;

	private Activity activity;

	public SavePatientInfoAsyncTask(Activity activity,	Map<String, String> map){
		this.activity=activity;
		this.map=map;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		String waiting = activity.getResources().getString(R.string.waiting);
		dialog.setMessage(waiting + "...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		if (!Utils.networkAvailable(activity)) {
			return activity.getResources().getString(R.string.check_network);
		}
		// This local msg shadows the field, which is assigned only after checkErr passes, so the
		// field stays null on failure.
		ApiMsg msg = AppApiService.savePatientInfo(map);
		if (ApiUtil.checkErr(msg)) {
			return msg.getErrMsg();
		}
		this.msg = msg;
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		dialog.dismiss();
		super.onPostExecute(result);
		if (result == null && msg != null && msg.getOrContent() != null) {
			// When HeartSelectActivity.flag is "1", the activity returns RESULT_OK to its caller
			// and finishes; otherwise a HeartSelectActivity is sent on through TurnToMainActivity.
			if (HeartSelectActivity.flag.equals("1")) {
				Intent intent=new Intent();
				activity.setResult(this.activity.RESULT_OK,intent);
				activity.finish();
			}else if (activity instanceof HeartSelectActivity) {
				HeartSelectActivity ac = (HeartSelectActivity) activity;
				ac.TurnToMainActivity();
			}
		} else {
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		}
	}
}
