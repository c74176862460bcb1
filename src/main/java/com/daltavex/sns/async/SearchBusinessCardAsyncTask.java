/*
 * Searches the local friend store for business cards that match a key, in the background, behind a
 * progress dialog that cannot be cancelled. A null result means success, and the found list then
 * goes to BusinessCardActivity or SearchBizcardInFriendsActivity. Any other result is an error
 * text shown as a toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.activity.SearchBizcardInFriendsActivity;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;

/**
 * 搜索名片
 */
public class SearchBusinessCardAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "SearchBusinessCardAsyncTask";
	private Activity mActivity;
	/**
	 * Replaced by the search result in doInBackground and read in onPostExecute only when that run
	 * returned null.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private String key;
	private EditText searchEditText;
	private ProgressDialog dialog;
	
	public SearchBusinessCardAsyncTask(Activity mActivity, String key, EditText searchEditText) {
		this.mActivity = mActivity;
		this.key = key;
		this.searchEditText = searchEditText;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(
				R.string.waiting)+"...");
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String exInfo = "";
		try {
			FriendService service = new FriendService(mActivity);
			list = service.searchBizcard(key);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (Exception e) {
			// An exception without a message returns the bare error text.
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				if (QyesApp.debug) {
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
							"Server", exInfo, "searchCard");
				}
				return "请求异常：" + e.getMessage();
			}
			return "请求异常";
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is created in onPreExecute, which runs before this method, so it is never
		// null here.
		dialog.dismiss();
		
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			// The class is compared exactly. BusinessCardActivity is given the list together with
			// a true flag, while SearchBizcardInFriendsActivity is given only the list.
			if (mActivity.getClass().equals(BusinessCardActivity.class)) {
				((BusinessCardActivity) mActivity).createItemOfFriend(list, true);
			} else if (mActivity.getClass().equals(
					SearchBizcardInFriendsActivity.class)) {
				((SearchBizcardInFriendsActivity) mActivity).createItem(list);
			}
		}
	}
}
