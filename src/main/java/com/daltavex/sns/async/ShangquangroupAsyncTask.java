/*
 * Loads a page of messages for ShangquangroupActivity and drives the loading views around it.
 * onPreExecute chooses between a pull-to-refresh state and a full loading panel. doInBackground
 * completes the query string and stores the raw body in resultStr. onPostExecute ends the refresh,
 * then either shows the retry view with a toast or hides the panel and passes start and resultStr
 * to the activity's create method, which does the parsing.
 */
package com.daltavex.sns.async;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.ShangquangroupActivity;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.SPUtils;
import com.daltavex.sns.util.SPUtilsForCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

public class ShangquangroupAsyncTask extends
		AsyncTask<Object, Integer, String> {
	private static final String TAG = "ShangquanAsyncTask";

	private ShangquangroupActivity mActivity;
	private String parameters;
	private int start;
	private int count = 0;
	private List columnList = new ArrayList();
	private RelativeLayout progressLayout;
	private PullToRefreshBase pullToRefreshBase;
	private String resultStr;
	private String spId;

	public ShangquangroupAsyncTask(ShangquangroupActivity activity, int start,
			PullToRefreshBase pullToRefreshBase,
			RelativeLayout progressLayout, String parameters, int count,
			String spId) {
		this.mActivity = activity;
		this.start = start;
		this.count = count;
		this.pullToRefreshBase = pullToRefreshBase;
		this.progressLayout = progressLayout;
		this.parameters = parameters;
		this.spId = spId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// With pull-to-refresh, both views exist and only the panel text is hidden; with just a
		// panel, it is shown with spinner and text and the retry view is hidden.
		if (pullToRefreshBase != null && progressLayout != null) {
			progressLayout.findViewById(R.id.text).setVisibility(View.GONE);

		} else if (progressLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
			progressLayout.findViewById(R.id.try_again).setVisibility(
					View.GONE);
			progressLayout.findViewById(R.id.progressBar).setVisibility(
					View.VISIBLE);
			progressLayout.findViewById(R.id.text).setVisibility(
					View.VISIBLE);
		}
	}

	@Override
	protected String doInBackground(Object... arg0) {
		try {
			String fQyescode = (String) SPUtils.get(mActivity, "mainOwnerCompany",
					"");
			String loginid = (String) SPUtilsForCommon.get(mActivity, "LoginId", "");
			// When QyesApp.isXianBei() is true, company code, login id, loc and fromType 2 are
			// appended after paging; otherwise only paging is added, e.g. start 0 and count 20 add
			// "&start=0&count=20".
			if (QyesApp.isXianBei()) {
				parameters = parameters + "&start=" + start + "&count=" + count
						+ "&fQyescode=" + fQyescode + "&createUser=" + loginid + "&loc=" + "zh-Hans" + "&fromType=" + "2";
			}else {
				parameters = parameters + "&start=" + start + "&count=" + count;
			}
			HttpResponse httpResponse = WebsiteServiceInvoker
					.listMessageNew(parameters);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String str = EntityUtils.toString(httpResponse.getEntity());
				resultStr = new String(str.getBytes("UTF-8"));
				// The body is not checked here; any usable response counts as success.
				return null;
			}else {
				return mActivity.getResources().getString(R.string.failed);
			}
		} catch (ClientProtocolException e) {
			// Outside debug mode these two catches fall through to the failure string returned at
			// the end.
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug)
				return e.getMessage();
		} catch (IOException e) {
			// String.valueOf turns a missing message into the text "null" before logging.
			Log.e(TAG, String.valueOf(e.getMessage()));
			return mActivity.getResources().getString(R.string.failed);
		} catch (Exception e) {
			return mActivity.getResources().getString(R.string.failed);
		}
		return mActivity.getResources().getString(R.string.failed);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Called on every outcome, so the refresh indicator stops whether the load failed or not.
		if (pullToRefreshBase != null) {
			pullToRefreshBase.dataLoaded();
		}
		if (result != null) {
			// On failure the retry view replaces the spinner and text.
			if (progressLayout != null) {
				progressLayout.findViewById(R.id.try_again).setVisibility(
						View.VISIBLE);
				progressLayout.findViewById(R.id.progressBar).setVisibility(
						View.GONE);
				progressLayout.findViewById(R.id.text).setVisibility(
						View.GONE);
			}
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		} else {
			if (progressLayout != null) {
				progressLayout.setVisibility(View.GONE);
			}
			if(mActivity instanceof ShangquangroupActivity){
				mActivity.create(start, resultStr);
			}
			
		}
	}

}
