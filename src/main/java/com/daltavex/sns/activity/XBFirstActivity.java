/*
 * Runs the app's home screen, with a drop-down shortcut menu, a sliding side drawer and a header
 * showing the user's name, avatar, amount and star rating. On creation a background task fetches
 * the account's asset info from a routed server address and stores the values in fields and
 * preferences. The main thread then fills the amount text and stars, and it may open an activity
 * popup. Taps open other screens, and the back key needs a second press within two seconds to send
 * the task to the back. A home-key broadcast closes the popup opened by PopWindowActivityTool, and
 * returning from any result-started screen reloads the avatar.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.RequestInvokeHelper;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.LeftDrawer4XB;
import com.daltavex.sns.util.SPUtils;
import com.daltavex.sns.util.base.PopWindowActivityTool;
import com.daltavex.sns.view.SlidingMenu;


import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class XBFirstActivity extends Activity{
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; with 0 the first
	 * press always shows it, since the current time is far above 2000.
	 */
	private long mPressedTime = 0;
	private PopupWindow popupWindow;
	private ImageView add_more;
	private TextView username;
	private Activity mActivity;
	private ImageView headImg;
	private TextView jifen;
	private String head_url;
	/**
	 * These strings start empty and are overwritten only by the background fetch, so they stay
	 * empty when the call fails or the server reports no result.
	 */
	private String point = "";
	private String creditLevel = "";
	private String credit = "";
	private String virtualAmount = "";
	private LinearLayout xingxing;
	/**
	 * Null until the fetch reads extraInfo; only the value "1" opens the activity popup.
	 */
	private String giving;
	
	/**
	 * Request code for the card screen; onActivityResult does not check it and reloads the avatar
	 * for every code.
	 */
	public static int BIZCARDSHOW = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("XBFirstActivity", "oncreate");

		setContentView(R.layout.xb_first);
		mActivity = this;

		// Must run before the fetch task, because onPostExecute writes to jifen and xingxing and
		// left_my_things uses popupWindow, all of which are set up here.
		initView();

		drawerLayout = (SlidingMenu) findViewById(R.id.drawer_layout_news);
		left = new LeftDrawer4XB(this, drawerLayout);
		left.init();
		TabUtil.initHost(this);

		// Fetches asset info off the main thread. The fields it writes in doInBackground are read
		// back in onPostExecute, and the return value picks whether the header is updated.
		new AsyncTask<Void, Void, String>() {

			private JSONObject extraInfo;

			@Override
			protected String doInBackground(Void... params) {
				String result;
				try {
					// Missing preference values fall back to empty strings, so the query is still
					// sent with an empty industryCode or mtn.
					String mainOwnerCompany = (String) SPUtils.get(
							getApplicationContext(), "mainOwnerCompany", "");
					String mtn = (String) SPUtils.get(getApplicationContext(),
							"tokenForxianbei", "");
					AppRouteService routeService = new AppRouteService(XBFirstActivity.this);
					String route = routeService.getRoute("sc:app");
					String urlGetAssetsInfo2 = route + "/"
							+ WebsiteServiceInvoker.getBaseStr()
							+ "?_s=user&_m=getAssetsInfo&fLoginId="
							+QyesApp.curAccount+ "&industryCode="
							+ mainOwnerCompany + "&mtn=" + mtn
							+ RequestInvokeHelper.getSimpleFixedParams();
					HttpResponse getAssetsInfo2 = HttpUtil
							.postDataOfGet(urlGetAssetsInfo2);

					// 获取返回值
					if (!HttpUtil.isAvaliable(getAssetsInfo2)) {
						return mActivity.getResources().getString(
								R.string.failed);
					}
					result = EntityUtils.toString(getAssetsInfo2.getEntity());
					JSONObject jsonObject = new JSONObject(result);

					// Values are read in this order. If a later key is missing, the JSONException
					// is caught below, so the values read before it are kept and the null return
					// still lets the UI show them.
					if (jsonObject.getBoolean("result")) {
						JSONObject jsonData = jsonObject
								.getJSONObject("content");
						point = jsonData.getString("point");
						creditLevel = jsonData.getString("creditLevel");
						credit = jsonData.getString("credit");
						virtualAmount = jsonData.getString("virtualAmount");
						extraInfo = jsonData.getJSONObject("extraInfo");
						giving = extraInfo.getString("giving");
						// Credit and amount are kept in preferences as well, so other screens can
						// read them without fetching again.
						SPUtils.put(getApplicationContext(), "credit", credit);
						SPUtils.put(getApplicationContext(), "virtualAmount",
								virtualAmount);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Null is returned after success, after a false result flag and after any
				// exception alike, so onPostExecute cannot tell these apart.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				String vir = "";
				// Only a null result updates the header; with the defaults untouched, the amount
				// shows as empty text and no star changes.
				if (result == null) {
					if (virtualAmount != null) {
						// The amount is shown unchanged, e.g. "12.50" stays "12.50".
						vir = virtualAmount;
						jifen.setText(vir);
					}

					// The level fills the first n star views: "3" sets children 0, 1 and 2 to the
					// filled image and leaves 3 and 4 as laid out. Any value other than "1" to
					// "5", including the empty default, changes none, and level "5" needs five
					// ImageView children in xingxing.
					if (creditLevel.equals("1")) {
						((ImageView) xingxing.getChildAt(0))
								.setImageResource(R.drawable.chihuoxxw);
					} else if (creditLevel.equals("2")) {
						((ImageView) xingxing.getChildAt(0))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(1))
								.setImageResource(R.drawable.chihuoxxw);
					} else if (creditLevel.equals("3")) {
						((ImageView) xingxing.getChildAt(0))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(1))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(2))
								.setImageResource(R.drawable.chihuoxxw);
					} else if (creditLevel.equals("4")) {
						((ImageView) xingxing.getChildAt(0))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(1))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(2))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(3))
								.setImageResource(R.drawable.chihuoxxw);
					} else if (creditLevel.equals("5")) {
						((ImageView) xingxing.getChildAt(0))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(1))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(2))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(3))
								.setImageResource(R.drawable.chihuoxxw);
						((ImageView) xingxing.getChildAt(4))
								.setImageResource(R.drawable.chihuoxxw);
					}
					// Comparing from the literal keeps a null giving, as after a failed fetch,
					// from throwing.
					if ("1".equals(giving)) {
						PopWindowActivityTool.checkActivityIsShow(
								R.layout.xb_first, XBFirstActivity.this);
					}

				}
			}

		}.execute();

		// 注册广播
		IntentFilter homeFilter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Registered here and unregistered in onDestroy, so the receiver is active for this
		// activity's lifetime.
		registerReceiver(homeListenerReceiver, homeFilter);

	}

	private SlidingMenu drawerLayout;

	private LeftDrawer4XB left;

	/**
	 * Builds the add menu from xbfirst_add, where each of the three entries dismisses the menu
	 * before starting its screen with CLEAR_TOP. It then wires the header views and starts loading
	 * the avatar.
	 */
	private void initView() {
		LinearLayout add = (LinearLayout) getLayoutInflater().inflate(
				R.layout.xbfirst_add, null);
		add.findViewById(R.id.add_friend).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						Intent bizcard_add_actvity = new Intent(mActivity,
								BizcardAddActivity.class);
						bizcard_add_actvity
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						bizcard_add_actvity.putExtra("flag", "addFriends");
						startActivity(bizcard_add_actvity);
					}
				});
		add.findViewById(R.id.scan_ll).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						Intent openCameraIntent = new Intent(mActivity,
								MipcaActivityCapture.class);
						openCameraIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(openCameraIntent);

					}
				});
		add.findViewById(R.id.more_ll).setOnClickListener(
				new View.OnClickListener() {
					// 新建便签
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();

						Intent translate_void_address_intent = new Intent(
								mActivity, CreateNoteActivity.class);
						translate_void_address_intent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(translate_void_address_intent);
					}
				});
		// Width and height both use the gridview_two dimension, so the menu is square.
		popupWindow = new PopupWindow(add,
				(int) getResources().getDimension(R.dimen.gridview_two),
				(int) getResources().getDimension(R.dimen.gridview_two));
		// A background drawable is set together with outside touchability so that taps outside the
		// window close it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);// popupwindow点击无法退出问题
		add_more = (ImageView) findViewById(R.id.add_more);
		add_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shows the menu below the tapped button, shifted 20 pixels down.
				popupWindow.showAsDropDown(v, 0, 20);
			}
		});
		
		jifen = (TextView) findViewById(R.id.jifen);
		jifen.setTextColor(getResources().getColor(R.color.xianbeititle));
		
		xingxing = (LinearLayout) findViewById(R.id.xingxing);
		// Opens the user's own card for a result so that onActivityResult reloads the avatar
		// afterwards; qyescode is sent under both fQyescode and qyescode.
		findViewById(R.id.chihuo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent bizcard_show = new Intent(mActivity,
						BizcardShowActivity.class);
				bizcard_show.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				bizcard_show.putExtra("fLoginId",
						QyesApp.curAccount);
				bizcard_show.putExtra("fQyescode",
						QyesApp.qyescode);
				bizcard_show.putExtra("qyescode",
						QyesApp.qyescode);
				bizcard_show.putExtra("bizcard_type",
						"person_bizcard");
				mActivity.startActivityForResult(bizcard_show,BIZCARDSHOW);
			}
		});

		// 获取用户名称
		username = (TextView) findViewById(R.id.username);
		username.setTextColor(getResources().getColor(R.color.mywhite));
		username.setText(QyesApp.employeeName);
		// 获取用户头像
		headImg = (ImageView) findViewById(R.id.headImg);
		// Avatar URL is built from the code and account; the myhead image is shown while loading
		// and when loading fails.
		head_url = ApplicationFileServiceInvoker.getUserHeadIcon(
				QyesApp.qyescode, QyesApp.curAccount);
		FinalBitmap fb = FinalBitmap
				.create(this, QyesApp.getCacheDir(), 2097152,
						20971520, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display(headImg, head_url);
	}

	// 关闭弹窗并切换侧边菜单
	public void left_my_things(View v) {
		// popupWindow is always set by initView, and dismissing a menu that is not shown has no
		// effect, so this is safe to call at any time.
		popupWindow.dismiss();
		drawerLayout.toggle();
	}

	/**
	 * Dispatches by view id; ids other than credit, eat and circle are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.credit:
			Intent credit = new Intent(XBFirstActivity.this,
					CreditActivity.class);
			credit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			credit.putExtra(TabUtil.TABFLAG, TabUtil.TABFLAG);
			// Passes the fetched credit string, which is still empty if the fetch has not finished
			// or failed.
			credit.putExtra("credit", XBFirstActivity.this.credit);
			startActivity(credit);
			break;
		case R.id.eat:
			Intent shangquan = new Intent(XBFirstActivity.this,
					ShangquanActivity.class);
			shangquan.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shangquan.putExtra(TabUtil.TABFLAG, TabUtil.TABFLAG);
			startActivity(shangquan);
			break;
		case R.id.circle:
			Intent news = new Intent(XBFirstActivity.this, NewsActivity.class);
			news.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			news.putExtra(TabUtil.TABFLAG, TabUtil.TABFLAG);
			startActivity(news);
			break;

		default:
			break;
		}
	}

	static WindowManager windowManager;
	static View view;

	/**
	 * 捕获按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long mNowTime = System.currentTimeMillis();
			// E.g. a first press at time 10000 with 0 stored is over 2000 apart, so it toasts and
			// stores 10000. A press at 11500 is 1500 apart and sends the task back, while one at
			// 12500 toasts again.
			if ((mNowTime - mPressedTime) > 2000) {
				Toast.makeText(this, R.string.to_home_notice, Toast.LENGTH_SHORT).show();
				mPressedTime = mNowTime;
			} else {
				// Moves the whole task to the back instead of finishing, so this activity stays
				// alive, and true marks the key as handled.
				moveTaskToBack(true);
				result = true;
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Static and shared by all instances of this activity. It reacts only to the
	 * system-dialogs-closed broadcast whose reason extra is "homekey", and it closes the popup
	 * kept by PopWindowActivityTool.
	 */
	private static final BroadcastReceiver homeListenerReceiver = new BroadcastReceiver() {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				// Some close broadcasts carry no reason extra, so null is skipped before
				// comparing.
				if (reason != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						PopWindowActivityTool.closePopWindow();
					}
				}
			}
		}
	};
	private static boolean flag = false;
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(homeListenerReceiver!=null){
			unregisterReceiver(homeListenerReceiver);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes an open add menu, then normal handling
		// continues.
		if(popupWindow!=null){
			if(popupWindow.isShowing()){
				popupWindow.dismiss();
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Builds the URL again from the current account and code so that an avatar changed on the
		// returning screen appears.
		head_url = ApplicationFileServiceInvoker.getUserHeadIcon(
				QyesApp.qyescode, QyesApp.curAccount);
		FinalBitmap fb = FinalBitmap
				.create(XBFirstActivity.this, QyesApp.getCacheDir(), 2097152,
						20971520, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display(headImg, head_url);
		
	}
}
