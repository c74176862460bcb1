/*
 * Shows the "我的投资项目" page, built from NetUrl.TRADE_INVESTMENT plus the common parameters, with the
 * bottom tabs and subscription icon hidden and the share icon shown. onCreate looks up views
 * before initDada and initListener use them, then registers the activity with MyActivityManager,
 * which onDestroy removes. The address is not filtered through checkurl, and the same string is
 * kept in shareurl. Sharing therefore always sends the starting address, not the page currently
 * shown. Close and back walk web history before finishing.
 */
package com.daltavex.sns.activity.shangpiao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.shangpiao.Constant.NetUrl;
import com.daltavex.sns.activity.shangpiao.util.ShareTo;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.util.base.MyActivityManager;
import com.daltavex.sns.view.ProgressWebView;

public class InvestmentActivity extends Activity implements View.OnClickListener {

	private ProgressWebView progressWebViewwebView;
	private ImageView titleCancle;
	private String shareurl;
	private RelativeLayout titleLayout;
	private ImageView shareTo_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initDada();
		initListener();
		MyActivityManager.getAppManager().addActivity(this);
	}

	private void initListener() {
		titleCancle.setOnClickListener(this);
		shareTo_tv.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyActivityManager.getAppManager().finishActivity(this);
	}

	private void initDada() {
		// Only the constructor's effect matters; the object itself is discarded.
		new AppRouteService(getApplicationContext());
		String url_cash = NetUrl.TRADE_INVESTMENT() + NetUrl.GEN_PARAM();
		shareurl = url_cash;
		if (url_cash != null && !url_cash.equals("")) {
			WebViewloadUrl(progressWebViewwebView, url_cash);
		}
	}

	/**
	 * Each call appends ";ThingTalk" to whatever user agent is set, then loads the address.
	 */
	private void WebViewloadUrl(View view2, String url) {
		WebSettings s = ((WebView) view2).getSettings();
		String ua = s.getUserAgentString();
		s.setUserAgentString(ua + ";" + "ThingTalk");
		((WebView) view2).loadUrl(url);
	}

	private void initView() {
		setContentView(R.layout.myaccount_home_activity);
		progressWebViewwebView = (ProgressWebView) findViewById(R.id.webview);
		titleCancle = (ImageView) findViewById(R.id.my_account_home_layout_title_cancle);
		titleLayout = (RelativeLayout) findViewById(R.id.my_account_home_layout_title);
		shareTo_tv = (ImageView) findViewById(R.id.my_account_home_layout_share_ic);
		TextView title = (TextView) findViewById(R.id.my_account_home_layout_title_tv);
		title.setText("我的投资项目");
		findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);
		findViewById(R.id.search_public_msg).setVisibility(View.GONE);
		findViewById(R.id.my_account_home_layout_share_ic).setVisibility(View.VISIBLE);

	}

	/**
	 * Drops later "&" segments containing "mtn=" or "loginId=", so "p?a=1&mtn=2" becomes "p?a=1";
	 * the first segment is kept whole.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_account_home_layout_title_cancle:
			cancaleWebView();

			break;
		case R.id.my_account_home_layout_share_ic:
			shareTo(titleLayout, shareurl);
			break;
		}

	}

	private void shareTo(RelativeLayout titleLayout2, String shareurl2) {
		ShareTo shareTo = new ShareTo(this, titleLayout2, shareurl2);
		shareTo.popshareofsystem();
	}

	/**
	 * Steps back through all history and finishes; a null web view leaves the activity open.
	 */
	private void cancaleWebView() {
		if (progressWebViewwebView != null) {
			while (progressWebViewwebView.canGoBack()) {
				progressWebViewwebView.goBack();
			}
			finish();
		}
	}

	/**
	 * Back with history goes back and consumes the key; without history it calls finish and still
	 * passes the key to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (progressWebViewwebView != null && keyCode == KeyEvent.KEYCODE_BACK) {
			if (progressWebViewwebView.canGoBack()) {
				progressWebViewwebView.goBack();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
