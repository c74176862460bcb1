/*
 * Shows the page whose address arrives in the intent's "url" extra, with the close and share icons
 * hidden and the title bar filled from each finished page's title. The address is filtered by
 * checkurl, stored under "url" in values, and read back by WebViewloadUrl. onCreate sets up the
 * bottom tabs through TabUtil and registers the activity with MyActivityManager, which onDestroy
 * undoes. The back key does not close the activity: a second press within two seconds sends the
 * whole task to the background.
 */
package com.daltavex.sns.activity.shangpiao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.util.base.MyActivityManager;
import com.daltavex.sns.view.ProgressWebView;

import java.util.LinkedHashMap;

public class FinancingActivity extends Activity implements View.OnClickListener {

	private ProgressWebView progressWebViewwebView;
	private LinkedHashMap<String, String> values = null;
	private ImageView titleCancle;
	private final static int FILECHOOSER_RESULTCODE = 1;
	private long mPressedTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initDada();
		initListener();
		TabUtil.initHost(this);
		MyActivityManager.getAppManager().addActivity(this);

	}

	private void WebViewloadUrl(View view2, LinkedHashMap values2) {
		String name = getIntent().getStringExtra("url");
		WebSettings s = ((WebView) view2).getSettings();
		String ua = s.getUserAgentString();
		s.setUserAgentString(ua + ";" + "ThingTalk");
		((WebView) view2).loadUrl((String) values2.get("url"));
	}

	private void initListener() {
		titleCancle.setOnClickListener(this);
	}

	public void tabOnClick(View v) {
		TabUtil.startActivity(v, this);
	}

	private void initDada() {
		// The extra must be present, since checkurl calls split on it.
		String url = getIntent().getStringExtra("url");
		url = checkurl(url);
		// values is only created for a non-empty address, and WebViewloadUrl reads it without a
		// check.
		if (url != null && !url.equals("")) {
			if (values != null) {
				values.put("url", url);
			} else {
				values = new LinkedHashMap<String, String>();
				values.put("url", url);
			}
		}
		// The client is set before loading so the first page also updates the title.
		progressWebViewwebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String title = view.getTitle();
				TextView titleTv = (TextView) findViewById(R.id.my_account_home_layout_title_tv);
				titleTv.setText(title);

			}
		});
		WebViewloadUrl(progressWebViewwebView, values);
	}

	private String checkurl(String url) {

		// Later "&" segments containing "mtn=" or "loginId=" are dropped, so "p?x=1&loginId=9"
		// becomes "p?x=1"; the first segment is kept whole.
		String[] segments = url.split("&");
		String urlStr = segments[0];
		for (int i = 1; i < segments.length; i++) {
			String s = segments[i];
			if (!(s.contains("mtn=") || s.contains("loginId="))) {
				urlStr += "&" + s;
			}
		}
		return urlStr;

	}

	private void initView() {
		setContentView(R.layout.myaccount_home_activity);
		progressWebViewwebView = (ProgressWebView) findViewById(R.id.webview);
		titleCancle = (ImageView) findViewById(R.id.my_account_home_layout_title_cancle);
		titleCancle.setVisibility(View.GONE);
		findViewById(R.id.my_account_home_layout_title_ic).setVisibility(
				View.GONE);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (progressWebViewwebView != null) {
			progressWebViewwebView.destroy();

		}
		MyActivityManager.getAppManager().finishActivity(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_account_home_layout_title_cancle:
			break;
		case R.id.my_account_home_layout_title_ic:
			break;
		}

	}

	private void cancaleWebView() {
		if (progressWebViewwebView != null) {
			while (progressWebViewwebView.canGoBack()) {
				progressWebViewwebView.goBack();
			}
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// A first press at 10000 ms with mPressedTime 0 gives a gap over 2000, so a toast shows
		// and the time is stored; a press at 11500 ms gives 1500 and moves the task back without
		// finishing it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 如果按下的是回退键
			long mNowTime = System.currentTimeMillis();
			if (mNowTime - mPressedTime > 2000) {
				Toast.makeText(FinancingActivity.this,
						R.string.to_home_notice, Toast.LENGTH_SHORT).show();
				mPressedTime = mNowTime;
				return false;
			} else {// 完成退出
				moveTaskToBack(true);
				return true;

			}

		}
		return super.onKeyDown(keyCode, event);

	}

}
