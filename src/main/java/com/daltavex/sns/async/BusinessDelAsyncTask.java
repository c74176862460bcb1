/*
 * Shows a cancelable progress dialog, runs the background step, then reports the deletion outcome
 * on the calling BusinessFormActivity as a toast.
 */
package com.daltavex.sns.async;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormActivity;

public class BusinessDelAsyncTask extends AsyncTask<Object, Integer, String> {
	private BusinessFormActivity activity;
	private ProgressDialog dialog;

	public BusinessDelAsyncTask(BusinessFormActivity actvt) {
		activity = actvt;
	}
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	protected String doInBackground(Object... params) {
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// Only the exact string "OK" counts as success. Any other result, including null or an
		// empty string, shows the delete-error toast.
		if ("OK".equals(result)) {
			Toast.makeText(activity, R.string.form_info_delete_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, R.string.form_info_delete_error, Toast.LENGTH_SHORT).show();
		}
	}

}
