/*
 * Shows the recharge page in a web view under a fixed title. It uses the same layout, URL
 * stripping, user-agent suffix and button handling as the income screen, but with the recharge
 * path. onCreate binds the views, loads the URL, wires the back and share buttons and registers
 * with MyActivityManager; onDestroy hands the activity back. The hardware back key walks the web
 * history before it leaves the screen.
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

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.shangpiao.util.ShareTo;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.util.base.MyActivityManager;
import com.daltavex.sns.view.ProgressWebView;

public class RechargeActivity extends Activity implements View.OnClickListener {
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
		MyActivityManager.getAppManager().addActivity(RechargeActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyActivityManager.getAppManager().finishActivity(RechargeActivity.this);
	}

	private void initListener() {
		titleCancle.setOnClickListener(RechargeActivity.this);
		shareTo_tv.setOnClickListener(this);
	}

	private void initDada() {
		AppRouteService service = new AppRouteService(getApplicationContext());
		// Built as route + "/trade/recharge" + token and account parameters. checkurl then drops
		// the mtn= and loginId= pieces, so both the loaded URL and the shared URL end at the path
		// plus any other parameters the route carried.
		String url_cash = service.getRoute("sc:app") + "/trade/recharge&mtn=" + QyesApp.token + "&loginId="
				+ QyesApp.curAccount;
		url_cash = checkurl(url_cash);
		shareurl = url_cash;
		if (url_cash != null && !url_cash.equals("")) {
			WebViewloadUrl(progressWebViewwebView, url_cash);
		}
	}

	/**
	 * Appends ";ThingTalk" to whatever agent the settings currently hold, then loads the page.
	 */
	private void WebViewloadUrl(View webView, String url) {
		WebSettings settings = ((WebView) webView).getSettings();
		String ua = settings.getUserAgentString();
		settings.setUserAgentString(ua + ";ThingTalk");
		((WebView) webView).loadUrl(url);
	}

	private void initView() {
		this.setContentView(R.layout.myaccount_home_activity);
		progressWebViewwebView = (ProgressWebView) findViewById(R.id.webview);
		titleLayout = (RelativeLayout) findViewById(R.id.my_account_home_layout_title);
		titleCancle = (ImageView) findViewById(R.id.my_account_home_layout_title_cancle);
		shareTo_tv = (TextView) findViewById(R.id.my_account_home_layout_title_ic);
		TextView titleText = (TextView) findViewById(R.id.my_account_home_layout_title_tv);
		titleText.setText("充值");
		findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);//隐藏TabGroup
	}

	/**
	 * Keeps the first "&" piece and any later piece without "mtn=" or "loginId=". For example,
	 * "R/trade/recharge&mtn=T&loginId=A" yields "R/trade/recharge".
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

	private void shareTo(RelativeLayout titLayout, String shareurl) {
		ShareTo shareTo = new ShareTo(this, titLayout, shareurl);
		shareTo.popshareofsystem();
	}

	/**
	 * Unwinds every history entry, then finishes; if the web view is null, nothing happens.
	 */
	private void cancaleWebView() {
		if (progressWebViewwebView != null) {
			while (progressWebViewwebView.canGoBack()) {
				progressWebViewwebView.goBack();
			}
			RechargeActivity.this.finish();
		}
	}

	/**
	 * Back with history goes one step back and consumes the key. Back with no history calls finish
	 * and still passes the event to super.onKeyDown. Other keys, or a missing web view, go
	 * straight to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (progressWebViewwebView != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (progressWebViewwebView.canGoBack()) {
					progressWebViewwebView.goBack();
					return true;
				} else {
					RechargeActivity.this.finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
