/*
 * Shows the user's income page in a web view under a fixed title. A back button unwinds the page
 * history and closes the screen, and a share button passes the page URL on. onCreate binds the
 * views, builds and loads the URL, then wires the two buttons and registers the activity with
 * MyActivityManager, which onDestroy pairs with finishActivity.
 */
package com.daltavex.sns.activity.shangpiao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.shangpiao.util.ShareTo;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.util.base.MyActivityManager;
import com.daltavex.sns.view.ProgressWebView;

public class MyIncomeActivity extends Activity implements View.OnClickListener {
	private ProgressWebView progressWebViewwebView;
	private ImageView titleCancle;
	private RelativeLayout titleLayout;
	private String shareurl;
	private TextView shareTo_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initDada();
		initListener();
		MyActivityManager.getAppManager().addActivity(MyIncomeActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyActivityManager.getAppManager().finishActivity(MyIncomeActivity.this);
	}

	private void initListener() {
		titleCancle.setOnClickListener(MyIncomeActivity.this);
		shareTo_tv.setOnClickListener(this);
	}

	private void initView() {
		this.setContentView(R.layout.myaccount_home_activity);
		progressWebViewwebView = (ProgressWebView) findViewById(R.id.webview);
		titleLayout = (RelativeLayout) findViewById(R.id.my_account_home_layout_title);
		shareTo_tv = (TextView) findViewById(R.id.my_account_home_layout_title_ic);
		TextView titleText = (TextView) findViewById(R.id.my_account_home_layout_title_tv);
		titleText.setText("我的收益");
		titleCancle = (ImageView) findViewById(R.id.my_account_home_layout_title_cancle);
		findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);//隐藏TabGroup
	}

	/**
	 * The URL is the route stored for "sc:app" plus the income path, with token and account
	 * appended and then removed again by checkurl. The same stripped URL is kept in shareurl for
	 * the share button.
	 */
	private void initDada() {
		AppRouteService service = new AppRouteService(getApplicationContext());
		String url_income = service.getRoute("sc:app") + "/trade/income&mtn=" + QyesApp.token + "&loginId="
				+ QyesApp.curAccount;
		url_income = checkurl(url_income);
		shareurl = url_income;
		if (url_income != null && !url_income.equals("")) {
			WebViewloadUrl(progressWebViewwebView, url_income);
		}
	}

	/**
	 * Splits on "&", always keeps the first piece, and re-joins each later piece that contains
	 * neither "mtn=" nor "loginId=". For example, "R/trade/income&mtn=T&loginId=A&x=1" becomes
	 * "R/trade/income&x=1".
	 */
	private String checkurl(String url) {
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

	private void WebViewloadUrl(View webView, String url) {
		WebSettings settings = ((WebView) webView).getSettings();
		String ua = settings.getUserAgentString();
		// Reads the current user agent and appends ";ThingTalk" to it, so the page sees the
		// default agent followed by that suffix.
		settings.setUserAgentString(ua + ";ThingTalk");
		((WebView) webView).loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.my_account_home_layout_title_cancle:
				cancaleWebView();
				break;
			case R.id.my_account_home_layout_title_ic:
				shareTo(titleLayout, shareurl);
				break;
		}

	}

	private void shareTo(RelativeLayout titLayout, String shareurl) {
		ShareTo shareTo = new ShareTo(this, titLayout, shareurl);
		shareTo.popshareofsystem();
	}

	/**
	 * Steps back through every history entry before finishing; if the web view was never found,
	 * the button does nothing.
	 */
	private void cancaleWebView() {
		if (progressWebViewwebView != null) {
			while (progressWebViewwebView.canGoBack()) {
				progressWebViewwebView.goBack();
			}
			MyIncomeActivity.this.finish();
		}
	}
}
