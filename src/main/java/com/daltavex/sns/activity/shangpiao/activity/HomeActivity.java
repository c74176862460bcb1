/*
 * Hosts the main web page, built from NetUrl.TRADE_HOME plus the common parameters, inside a
 * ProgressWebView with a title bar and bottom tabs. After each page finishes, the client copies
 * the page title into the bar and uses exact title matches to reveal either the share and close
 * icons or the subscription icon. Nothing hides these icons again, so they stay visible on later
 * pages. Clicks close the view, share the page currently shown, or open MySubscriptionActivity.
 * The back key walks web history first, then needs a second press within two seconds to send the
 * task to the background.
 */
package com.daltavex.sns.activity.shangpiao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.shangpiao.Constant.NetUrl;
import com.daltavex.sns.activity.shangpiao.util.ShareTo;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.util.base.MyActivityManager;
import com.daltavex.sns.view.ProgressWebView;

import java.util.LinkedHashMap;

public class HomeActivity extends Activity implements View.OnClickListener {

	private ProgressWebView progressWebViewwebView;
	private LinkedHashMap<String, String> values = null;
	private ImageView titleCancle;
	private RelativeLayout titleLayout;
	private String shareurl;
	private long mPressedTime = 0;
	private ImageView shareTo_img;
	private ImageView to_sub_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before initDada and initListener, which use the views it finds.
		initView();
		initDada();
		initListener();
		TabUtil.initHost(this);
		MyActivityManager.getAppManager().addActivity(this);
	}

	/**
	 * Loads the address stored under "url" in values after appending ";ThingTalk" to the user
	 * agent.
	 */
	private void WebViewloadUrl(View view2, LinkedHashMap values2) {
		String name = getIntent().getStringExtra("url");
		WebSettings s = ((WebView) view2).getSettings();
		String ua = s.getUserAgentString();
		s.setUserAgentString(ua + ";" + "ThingTalk");
		((WebView) view2).loadUrl((String) values2.get("url"));
	}

	private void initListener() {
		// 退出视图
		titleCancle.setOnClickListener(this);
		// 分享
		shareTo_img.setOnClickListener(this);
		// 订阅
		to_sub_img.setOnClickListener(this);
	}

	/**
	 * 添加页面数据
	 */
	private void initDada() {
		new AppRouteService(getApplicationContext());
		// This address does not pass through checkurl, so mtn and loginId parameters stay in it.
		String url = NetUrl.TRADE_HOME() + NetUrl.GEN_PARAM();

		// values is created just before the check, so only the first branch can run; with an empty
		// address the map stays empty and get returns null.
		values = new LinkedHashMap<String, String>();
		if (url != null && !url.equals("")) {
			if (values != null) {
				values.put("url", url);
			} else {
				values = new LinkedHashMap<String, String>();
				values.put("url", url);
			}
		}
		progressWebViewwebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String title = view.getTitle();
				TextView titleTv = (TextView) findViewById(R.id.my_account_home_layout_title_tv);
				titleTv.setText(title);
				// Matching is exact on the whole title string, so any change in a page's title
				// text stops the icons from appearing.
				if (title.equals("商票-详情")) {
					findViewById(R.id.my_account_home_layout_share_ic)
							.setVisibility(View.VISIBLE);
					titleCancle.setVisibility(View.VISIBLE);
				}
				if(title.equals("商票-首页") || title.equals("票据理财")){
					findViewById(R.id.search_public_msg).setVisibility(View.VISIBLE);
				}

			}

		});
		WebViewloadUrl(progressWebViewwebView, values);
	}

	/**
	 * 去掉地址中的mtn和loginId参数
	 */
	private String checkurl(String url) {
		// For "p?a=1&mtn=3&loginId=4&b=2" the result is "p?a=1&b=2"; the first segment is kept
		// even if it holds one of these names.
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
		titleLayout = (RelativeLayout) findViewById(R.id.my_account_home_layout_title);
		progressWebViewwebView = (ProgressWebView) findViewById(R.id.webview);
		titleCancle = (ImageView) findViewById(R.id.my_account_home_layout_title_cancle);
		to_sub_img = (ImageView) findViewById(R.id.search_public_msg);
		shareTo_img = (ImageView) findViewById(R.id.my_account_home_layout_share_ic);
		findViewById(R.id.my_account_home_layout_title_ic).setVisibility(
				View.GONE);
		// The share and close icons start hidden and only onPageFinished shows them.
		shareTo_img.setVisibility(View.GONE);
		titleCancle.setVisibility(View.GONE);

	}

	@Override
	protected void onResume() {

		super.onResume();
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
		// 退出
		case R.id.my_account_home_layout_title_cancle:
			cancaleWebView();

			break;
		// 分享信息页
		case R.id.my_account_home_layout_share_ic:
			// Shares the live address rather than the initial one; a null address skips sharing.
			shareurl = progressWebViewwebView.getUrl();
			if (shareurl != null) {
				shareTo(titleLayout, shareurl);
			}

			break;
		case R.id.search_public_msg:
			Intent intentToDingyue = new Intent(this,MySubscriptionActivity.class);
			startActivity(intentToDingyue);
			break;
		}
	}

	private void shareTo(RelativeLayout titleLayout2, String shareurl2) {
		ShareTo shareTo = new ShareTo(this, titleLayout2, shareurl2);
		shareTo.popshareofsystem();
	}

	public void tabOnClick(View v) {
		TabUtil.startActivity(v, this);
	}

	/**
	 * Pops all web history, then finishes the activity.
	 */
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
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& progressWebViewwebView.canGoBack()) {// 如果按下的是回退键且历史记录里确实还有页面
			progressWebViewwebView.goBack(); // 后退
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// 两秒以内再次按下返回键，才会退到后台
			long mNowTime = System.currentTimeMillis();
			// With presses at 5000 and 6200 ms the second gap is 1200, so the task moves back; a
			// gap of exactly 2000 also counts as a second press.
			if (mNowTime - mPressedTime > 2000) {
				Toast.makeText(HomeActivity.this, R.string.to_home_notice,
						Toast.LENGTH_SHORT).show();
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
