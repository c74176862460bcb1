/*
 * Shows one fixed web page under the title "提现" in a ProgressWebView, with the bottom tab bar
 * hidden. onCreate must run initView first, because initDada and initListener use the views it
 * looks up. initDada builds the address from NetUrl, strips the mtn and loginId parameters, keeps
 * the result in shareurl for the share button, and loads it. The close button and the back key
 * walk the web history before the activity finishes.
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
import com.daltavex.sns.view.ProgressWebView;

public class CashActivity extends Activity implements View.OnClickListener {



	private ProgressWebView progressWebViewwebView;
	private ImageView titleCancle;
	private String shareurl;
	private RelativeLayout titleLayout;
	private TextView shareTo_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initDada();
		initListener();

	}

	private void initListener() {
		titleCancle.setOnClickListener(this);
		shareTo_tv.setOnClickListener(this);
		
	}

	private void initDada() {
		// The created object is not kept; only its constructor runs before NetUrl is read.
		new AppRouteService(getApplicationContext());
		String url_cash = NetUrl.TRADE() + NetUrl.GEN_PARAM();
		url_cash = checkurl(url_cash);
		shareurl = url_cash;
		if (url_cash != null && !url_cash.equals("")) {
			WebViewloadUrl(progressWebViewwebView, url_cash);
		}
	}

	/**
	 * Appends ";ThingTalk" to the current user agent, so each call adds it again, then loads the
	 * address.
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
		shareTo_tv = (TextView) findViewById(R.id.my_account_home_layout_title_ic);
		TextView titleTv = (TextView) findViewById(R.id.my_account_home_layout_title_tv);
		titleTv.setText("提现");
		findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);
	}

	/**
	 * Splits on "&", keeps the first segment as is and drops later ones containing "mtn=" or
	 * "loginId=", so "p?a=1&mtn=7&b=2" becomes "p?a=1&b=2"; a match inside the first segment
	 * survives.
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
		case R.id.my_account_home_layout_title_ic:
			shareTo(titleLayout, shareurl);
			break;
		}

	}

	private void shareTo(RelativeLayout titleLayout2, String shareurl2) {
		ShareTo shareTo = new ShareTo(this, titleLayout2, shareurl2);
		shareTo.popshareofsystem();
	}

	/**
	 * Steps back through all history, then finishes; with no web view nothing happens.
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
	 * Back consumes the key while history remains; otherwise it calls finish and still passes the
	 * key to the superclass.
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
