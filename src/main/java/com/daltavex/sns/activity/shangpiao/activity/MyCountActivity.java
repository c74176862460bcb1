/*
 * Shows the signed-in user's account summary: four animated money figures, four holding counts, a
 * bound phone number and a head image. Buttons open the income, withdraw, recharge, investment and
 * settings screens. onCreate runs initView, initDada and initListener in that order, because the
 * listeners and the data callbacks use the view fields that initView binds. initDada starts
 * asynchronous GET requests through one shared FinalHttp client, and each success callback fills
 * only its own views. The activity registers itself with MyActivityManager on create and is handed
 * back to it on destroy.
 */
package com.daltavex.sns.activity.shangpiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.shangpiao.activity.base.BaseActivity;
import com.daltavex.sns.activity.shangpiao.util.JsonUtils;
import com.daltavex.sns.activity.shangpiao.view.MoneyNumberView;
import com.daltavex.sns.activity.shangpiao.view.PullLayout;
import com.daltavex.sns.activity.shangpiao.volley.ReqListener;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.maps.util.ToastUtil;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ShangpiaoHangwebsiteServiceInvoker;
import com.daltavex.sns.setting.ConfigActivity;
import com.daltavex.sns.util.base.ACache;
import com.daltavex.sns.util.base.MyActivityManager;
import com.daltavex.sns.view.CircularImage;
import com.android.volley.VolleyError;

import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The MoneyNumberView fields receive floats parsed from the fortune reply, while the count
	 * TextViews receive the server's strings unparsed.
	 */
	private MoneyNumberView lastInconme_tv, totalAssets_tv, tatalIncome_tv, usableAssets_tv;
	private TextView holdNum_tv, redeemingNum_tv, botNum_tv, canSellOffNum_tv;
	private TextView ToChashActivity_tv, ToInvestmentActivity, ToRechargeActivity_tv;
	private TextView bindPhone_tv;
	private ImageView setting;
	private PullLayout pullLayout;
	private CircularImage headImg;
	private CircularImage headImg_small;
	private RelativeLayout ToMyIncomeActivity;
	private LinearLayout ToMyIncomeActivity_to;
	/**
	 * Assigned in initDada before initDataFromCache runs, because getMyInData reads it when it
	 * sends the holdings request.
	 */
	private String url_MyIn;

	/**
	 * One FinalHttp client, obtained with UTF-8 when the activity is constructed, is reused for
	 * every FinalHttp request on this screen.
	 */
	FinalHttp fh = QYESApplication.getFinalHttp("UTF-8");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initListener dereferences the views that initView looks up, and the callbacks started by
		// initDada write into them, so initView must come first or a NullPointerException follows.
		initView();// 初始化View
		initDada();// 数据初始化
		initListener();
		TabUtil.initHost(this);
		MyActivityManager.getAppManager().addActivity(MyCountActivity.this);
	}

	/**
	 * Receives the tapped tab view and leaves the navigation to TabUtil.
	 */
	public void tabOnClick(View view) {
		TabUtil.startActivity(view, this);
	}

	/**
	 * Every view registered here is dispatched by id in onClick; a view with no matching case
	 * there does nothing when tapped.
	 */
	private void initListener() {
		// 跳转提现，充值，理财
		ToChashActivity_tv.setOnClickListener(this);
		ToRechargeActivity_tv.setOnClickListener(this);
		ToInvestmentActivity.setOnClickListener(this);
		setting.setOnClickListener(this); // 进入设置界面
		ToMyIncomeActivity.setOnClickListener(this);
		ToMyIncomeActivity_to.setOnClickListener(this);
	}

	/**
	 * Builds three URLs and starts the fortune and card-info requests at once; the holdings
	 * request goes out only through initDataFromCache. The card-info URL is requested twice: once
	 * through FinalHttp, whose reply sets the phone text, and once through appReqToGet, whose
	 * reply is only logged.
	 */
	private void initDada() {
		// 绑定手机号
		String url_MyuserCardInfo = ShangpiaoHangwebsiteServiceInvoker.getUserCardInfoURL(QyesApp.curAccount,
				QyesApp.qyescode);
		// 四块资产
		String url_MyF = ShangpiaoHangwebsiteServiceInvoker.getMyFortuneURL(this);

		url_MyIn = ShangpiaoHangwebsiteServiceInvoker.getMyInvestURL(this);
		initDataFromCache();

		// The fortune reply must carry result "true" and a content value that is itself JSON text,
		// hence the second parse; any other result leaves the four figures as they were.
		fh.get(url_MyF, new AjaxCallBack<String>() {

			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			public void onSuccess(String t) {
				super.onSuccess(t);
				try {

					JSONObject jsonObj = new JSONObject(t);
					if (jsonObj.has("result")) {
						if ("true".equals(jsonObj.getString("result"))) {
							String contentStr = jsonObj.getString("content");
							JSONObject contentJson = new JSONObject(contentStr);
							// Float.parseFloat throws NumberFormatException, which is caught
							// below. A missing key throws
							// JSONException, and any figures already shown stay as they are.
							lastInconme_tv.showNumberWithAnimation(Float
									.parseFloat(contentJson.getString("lastIncome")));
							totalAssets_tv.showNumberWithAnimation(Float.parseFloat(contentJson.getString("totalAssets"))); // 总资产
							tatalIncome_tv.showNumberWithAnimation(Float.parseFloat(contentJson.getString("totalIncome"))); // 总收益
							usableAssets_tv.showNumberWithAnimation(Float.parseFloat(contentJson.getString("usableAssets"))); // 可用资产
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			public void onStart() {
				super.onStart();
			}

			// A failed fortune request changes no view.
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});

		// Only the bindPhone field of the parsed content is shown; if it is missing, a
		// JSONException is printed and the phone text keeps its current value.
		fh.get(url_MyuserCardInfo, new AjaxCallBack<String>() {
			public void onSuccess(String t) {
				super.onSuccess(t);
				Log.d("MyCountActivity.MyuserCardInfo", t);
				try {
					JSONObject jsonObj = new JSONObject(t);
					if (jsonObj.has("result")) {
						if ("true".equals(jsonObj.getString("result"))) {
							String contentStr = jsonObj.getString("content");
							JSONObject contentJson = new JSONObject(contentStr);
							bindPhone_tv.setText(contentJson.getString("bindPhone"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Only status code 100 is handled; every other code is dropped, along with the VolleyError
		// passed in.
		appReqToGet(url_MyuserCardInfo, null, new ReqListener() {

			@Override
			public void resData(int startCode, String res, VolleyError err) {
				switch (startCode) {
					case 100:
						Log.d("uercardInfo", res);
						Map<String, Object> result = JsonUtils.getMapForGet(res);
						// A null map from JsonUtils.getMapForGet shows a network-error toast and
						// returns; otherwise the reply is only logged and no view changes.
						if (result == null) {
							ToastUtil.show(MyCountActivity.this.getApplicationContext(), "网络异常");
							return;
						}
						if ("true".equals(result.get("result"))) {
							Log.d("uercardInfo", res);
						}
						break;
					default:
						break;
				}

			}
		});
	}

	/**
	 * Reads the cache entry keyed "url_MyIn". Only a null or empty entry triggers getMyInData, so
	 * when an entry is stored no holdings request is sent and this method fills none of the four
	 * count views.
	 */
	private void initDataFromCache() {
		String value = ACache.get(this).getAsString("url_MyIn");
		if (value == null || "".equals(value)) {
			getMyInData();// 持仓信息
		}
	}

	/**
	 * Uses the same result/content envelope as the fortune reply, but sets the four counts as raw
	 * strings, so any value the server sends appears as sent.
	 */
	private void getMyInData() {
		fh.get(url_MyIn, new AjaxCallBack<String>() {
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject jsonObj = new JSONObject(t);
					if (jsonObj.has("result")) {
						if ("true".equals(jsonObj.getString("result"))) {
							String contentStr = jsonObj.getString("content");
							JSONObject contentJson = new JSONObject(contentStr);
							holdNum_tv.setText(contentJson.getString("holdNum"));
							redeemingNum_tv.setText(contentJson.getString("redeemingNum"));
							botNum_tv.setText(contentJson.getString("botNum"));
							canSellOffNum_tv.setText(contentJson.getString("canSellOffNum"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Displays one head-icon URL into both the large and the small circular image, with myhead
	 * shown while loading and on failure. The two size arguments come to 1024*1024*2 = 2,097,152
	 * and 1024*1024*20 = 20,971,520 bytes.
	 */
	private void setHeadImg() {
		String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(QyesApp.qyescode, QyesApp.curAccount);
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display(headImg, head_url);
		fb.display(headImg_small, head_url);
	}

	private void initView() {
		setContentView(R.layout.myaccount_account_activity);
		pullLayout = (PullLayout) findViewById(R.id.pull);
		// The small head image starts GONE. Pulling down hides it and pulling up shows it; the pos
		// argument is ignored in both listeners.
		pullLayout.setOnpullDownListener(new PullLayout.OnpullDownListener() {

			@Override
			public void onpullDown(int pos) {
				headImg_small.setVisibility(View.GONE);

			}
		});

		pullLayout.setOnpullUpListener(new PullLayout.OnpullUpListener() {

			@Override
			public void onpullUp(int pos) {
				headImg_small.setVisibility(View.VISIBLE);

			}
		});

		lastInconme_tv = (MoneyNumberView) findViewById(R.id.ll_weather_tv01);// 最近收益
		totalAssets_tv = (MoneyNumberView) findViewById(R.id.my_account_num_Lin_tv);// 总资产
		tatalIncome_tv = (MoneyNumberView) findViewById(R.id.my_account_lin03_lin01_tv02);// 总收益
		usableAssets_tv = (MoneyNumberView) findViewById(R.id.my_account_lin03_lin02_tv02);// 可用资产

		holdNum_tv = (TextView) findViewById(R.id.my_account_lin06_lin01_tv02);
		redeemingNum_tv = (TextView) findViewById(R.id.my_account_lin06_lin02_tv02);
		botNum_tv = (TextView) findViewById(R.id.my_account_lin06_lin03_tv02);
		canSellOffNum_tv = (TextView) findViewById(R.id.my_account_lin06_lin04_tv02);

		ToChashActivity_tv = (TextView) findViewById(R.id.my_account_lin04_tv01);
		ToRechargeActivity_tv = (TextView) findViewById(R.id.my_account_lin04_tv02);
		ToInvestmentActivity = (TextView) findViewById(R.id.my_account_lin05_tv02);
		bindPhone_tv = (TextView) findViewById(R.id.text);
		headImg = (CircularImage) findViewById(R.id.ev_img);
		headImg_small = (CircularImage) findViewById(R.id.ev_img_small);
		headImg_small.setVisibility(View.GONE);
		setting = (ImageView) findViewById(R.id.tv_img);
		ToMyIncomeActivity = (RelativeLayout) findViewById(R.id.ll_lin01_l01_re);
		ToMyIncomeActivity_to = (LinearLayout) findViewById(R.id.ll_weather_re);
		// Runs last because it displays into headImg and headImg_small, which must already be
		// bound.
		setHeadImg();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		MyActivityManager.getAppManager().finishActivity(MyCountActivity.this);
	}

	@Override
	public void onClick(View v) {
		// tv_img opens settings, and ll_lin01_l01_re and ll_weather_re both open MyIncomeActivity;
		// ids with no case are ignored.
		switch (v.getId()) {
			case R.id.tv_img:
				Intent toConfigActivityintent = new Intent(MyCountActivity.this, ConfigActivity.class);
				startActivity(toConfigActivityintent);
				break;
			case R.id.ll_lin01_l01_re:
				Intent toMyIncomeActivityintent = new Intent(MyCountActivity.this, MyIncomeActivity.class);
				startActivity(toMyIncomeActivityintent);
				break;
			case R.id.ll_weather_re:
				Intent toMyIncomeActivityintent_re = new Intent(MyCountActivity.this, MyIncomeActivity.class);
				startActivity(toMyIncomeActivityintent_re);
				break;
			case R.id.my_account_lin04_tv01:// 提现
				Intent intent = new Intent(MyCountActivity.this, CashActivity.class);
				startActivity(intent);
				break;
			case R.id.my_account_lin04_tv02:// 充值
				Intent intent_toRechargeActivity = new Intent(MyCountActivity.this, RechargeActivity.class);
				startActivity(intent_toRechargeActivity);

				break;
			case R.id.my_account_lin05_tv02:// 理财
				Intent intent_toInvestmentActivity = new Intent(MyCountActivity.this, InvestmentActivity.class);
				startActivity(intent_toInvestmentActivity);
				break;
		}
	}

}
