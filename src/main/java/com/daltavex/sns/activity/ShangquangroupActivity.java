/*
 * Shows a pull-to-refresh feed of posts with search, column, organization and subscription
 * filters, praise and delete actions on each post, and a banner that counts unread news. onCreate
 * stacks every scrolling part inside one container, shows the rows cached by ShangquanService,
 * then asks the network for the first page. The public load stores the chosen filter in the fields
 * type, fQyescode, titleName, createUser and spId and starts ShangquangroupAsyncTask. The private
 * load rebuilds the request from those stored fields, so search, reload and both pull gestures
 * repeat the last filter. create takes a response string and turns each entry into a view through
 * createItemOfShangquan. It also advances start, so pull-up paging continues from the right
 * offset. Results from child screens arrive in onActivityResult, which reloads the list or redraws
 * one item in place.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.subscription.SubscriptionGridActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.async.ShangquangroupAsyncTask;
import com.daltavex.sns.cs.ui.BusinessDrawerFragment;
import com.daltavex.sns.cs.ui.CustomDrawerLayout;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.fragment.DlkFragment1;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.ShangquangroupReceiver;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.view.MyPopupWindow;
import com.daltavex.sns.weisha.AddFragment;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShangquangroupActivity extends BaseActivity{
	public static final String FROM_SHANGQUAN = "come_from_shangquan";
	/**
	 * Delimiter placed between the URL, title, cover, summary, width and height when
	 * showTuWenLayout builds the share string on a long press.
	 */
	public static final String SEPARATE = "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@";
	static final String TAG = "ShangquanActivity";
	public LinearLayout linearLayout;
	/**
	 * Spinner area handed to loads that should show progress while the list is hidden;
	 * reload(null) and both pull gestures pass null instead, which makes a silent refresh.
	 */
	public RelativeLayout progressLayout;
	PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	EditText searchEditText;
	private LinearLayout shangtan;
	private LinearLayout ll_Shangquan;//上圈点击事件外层布局
	/**
	 * Static so that showSearchLayout and hideSearchLayout can reach it without an instance; each
	 * onCreate replaces it, so those calls act on the view of the most recently created instance.
	 */
	public static LinearLayout searchLayout;//搜索框
	private Button tryBtn;
	
	TextView titleTextView;
	private RadioGroup lanmuRadioGroup;
	private RadioGroup topLanmuRadioGroup;
	public String titleName;
	public String fQyescode;
	public String companyName;
	private String cpName;
	private LinearLayout columnsLayout;//栏目布局
	private LinearLayout newsLayout;
	private TextView app_doulaikan_name;//斗来看标题
	private TextView all_subscription;//全部商圈
	private TextView my_publish;//我的发布
	private LinearLayout doulaikan_scroll;//标题下方横向scrollView

	private BusinessDrawerFragment mNavigationDrawerFragment;//侧边栏

	public static final int INDEX = 2;
	String createUser;
	private ShangquangroupReceiver receiver;
	private static final int TO_BIZCARD_REQUEST_CODE = 121;
	protected static final int TO_REPLIES_ACTIVITY_REQUEST_CODE = 110;
	protected static final int REQUEST_CODE_FINISH = 500;
	/**
	 * True when the activity was started with the fromBizcardShow extra; it skips the cache-first
	 * load in onCreate, runs the load at the end of onCreate instead, and hides doulaikan_scroll
	 * when QyesApp.isWeiSha() holds.
	 */
	private boolean fromBizcardShow;

	private Bitmap bgBitmap;
	private List<Map<String, String>> subscriptions;
	/**
	 * Date label, in MM/dd form, of the most recent item built by createItemOfShangquan.
	 */
	private String dateStr = "";
	/**
	 * Current feed filter; "pub", "company" and "user" are the only values the private load turns
	 * into request parameters, and any other value makes it send nothing.
	 */
	public String type = "pub";
	/**
	 * Search keyword, appended URL-encoded as &key= by the private load; an empty string means no
	 * keyword.
	 */
	public String key = "";
	/**
	 * Column id handed to ShangquangroupAsyncTask with every request. It is reset to an empty
	 * string whenever a filter other than a column is chosen. setTypeChecked reads it to decide
	 * whether an organization row counts as selected.
	 */
	public String spId = "";
	/**
	 * Offset of the next page. create sets it to the page's start and adds one per item built, so
	 * after a first page of 10 items it holds 10, and pull-up asks from there.
	 */
	public int start = 0;
	private PopupWindow selectPopupWindow = null;
	protected int currentFontStyle = 0;
	private boolean isRegisted = false;
	/**
	 * Maps an organization code to a map whose "name" entry becomes companyName when a column or
	 * subscription is opened; those readers call get(code).get("name") with no check, so the code
	 * must already be present.
	 */
	public Map<String, Map<String, String>> companyMap = new HashMap<String, Map<String, String>>();
	protected int currentBackImageId = 0;
	protected String fileDir = Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/";
	/**
	 * Code of the current selection; load copies fQyescode into it, and iniSubscriptions checks
	 * the radio button whose tag equals it.
	 */
	private String subscription = "all";
	/**
	 * Sent back in the refresh extra when the back key closes the screen.
	 */
	private boolean refresh = false;


	/**
	 * 根据主题，获取字体
	 * @return
	 */
	@Override
	protected int getFontStyle() {
		// The font style resource is stored under fontStyle in the shangtan_cn preferences, with
		// the normal font style as the default; onCreate applies it through setTheme.
		return getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getInt("fontStyle", R.style.normal_font_style);
	}

	/**
	 * 背景图片
	 */
	@Override
	protected int getBackImageId() {
		// The id is stored as a string, so Integer.parseInt throws NumberFormatException for a
		// saved value that is not a plain integer; the default "0" yields 0.
		String temp = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString("currentBackImage", "0");
		return Integer.parseInt(temp);
	}

	/**
	 * 界面销毁调用
	 */
	@Override
	public void onDestroy() {
		// The isRecycled check avoids recycling the same bitmap twice; recycle frees its pixel
		// memory at once instead of waiting for collection.
		if(bgBitmap!=null&&!bgBitmap.isRecycled()){
			bgBitmap.recycle();
			System.gc();
		}
		// isRegisted mirrors the registerReceiver call in onCreate. Unregistering a receiver that
		// is not registered throws IllegalArgumentException, so the flag guards the call and is
		// cleared afterwards.
		if(isRegisted){
			unregisterReceiver(receiver);
			isRegisted=false;
		}
		super.onDestroy();
	}

	/**
	 * Collapsed column state: only the recently used row shows, and its more_for_columns button
	 * stays visible so the full list can be opened.
	 */
	public void showLatestColumns(){
		columnsLayout.findViewById(R.id.scrollLayout).setVisibility(View.GONE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).setVisibility(View.VISIBLE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).findViewById(R.id.more_for_columns).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Expanded column state: the full scrollLayout shows above the recent row, and
	 * more_for_columns becomes INVISIBLE rather than GONE, so the row keeps its space.
	 */
	public void showColumnsOfOrganization(){
		columnsLayout.findViewById(R.id.scrollLayout).setVisibility(View.VISIBLE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).setVisibility(View.VISIBLE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).findViewById(R.id.more_for_columns).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Hides both the full column list and the recent row; setLatestColumn uses it for the pub
	 * feed, which has no columns.
	 */
	public void hideColumnLayout(){
		columnsLayout.findViewById(R.id.scrollLayout).setVisibility(View.GONE);
		columnsLayout.findViewById(R.id.recently_used_columns_layout).setVisibility(View.GONE);
	}
	/**
	 * 界面第一次加载
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){

		// The theme must be applied before super.onCreate and setContentView, otherwise the
		// inflated views would not pick up the saved font style.
		currentFontStyle = getFontStyle();
		setTheme(currentFontStyle);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangquan);
		if(QyesApp.isXianBei()){
			findViewById(R.id.shanguan_title).setBackgroundColor(getResources().getColor(R.color.xianbeiicon));
		}

		// Only a launch that carries TabUtil.TABFLAG keeps the bottom tab bar; any other caller
		// gets the screen without it.
		String fromMain = getIntent().getStringExtra(TabUtil.TABFLAG);
		if(fromMain==null){
			findViewById(R.id.bottom_tab_id).setVisibility(View.GONE);
		}
		TabUtil.initHost(this);
		titleName = getResources().getString(R.string.my_shangquan);
		lanmuRadioGroup = (RadioGroup)findViewById(R.id.lanmuLayout);
		app_doulaikan_name = (TextView) findViewById(R.id.app_doulaikan_name);
		shangtan = (LinearLayout) findViewById(R.id.shangtan);
		ll_Shangquan = (LinearLayout) findViewById(R.id.ll_shangquan);
		// linearLayout_parent becomes the single child of the pull-to-refresh ScrollView, which
		// takes only one direct child. The search box, header strip, columns, news banner and post
		// list are stacked inside it in that order.
		LinearLayout linearLayout_parent = new LinearLayout(this);
		linearLayout_parent.setId(R.id.linear);
		linearLayout_parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout_parent.setOrientation(LinearLayout.VERTICAL);
		// Inflated with no parent, so linearLayout_parent supplies its layout params when it is
		// added; it starts hidden and is shown through showSearchLayout.
		searchLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.search_layout, null);
		searchLayout.setBackgroundResource(R.color.light_gray);
		searchLayout.setVisibility(View.GONE);
		linearLayout_parent.addView(searchLayout);

		searchLayout.findViewById(R.id.under_line).setVisibility(View.GONE);
		// The header strip inflated depends on QyesApp.isWeiSha(); it starts GONE and is shown
		// later only in the isDlkHeart and isWeiSha branches.
		if(QyesApp.isWeiSha()){
			doulaikan_scroll = (LinearLayout) getLayoutInflater().inflate(R.layout.doulaikan_scroll_weisha, null);
		}else{
			doulaikan_scroll = (LinearLayout) getLayoutInflater().inflate(R.layout.doulaikan_scroll, null);
		}
		doulaikan_scroll.setVisibility(View.GONE);

		fromBizcardShow = getIntent().getBooleanExtra("fromBizcardShow", false);

		linearLayout_parent.addView(doulaikan_scroll);

		columnsLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.shangquan_columns_layout, null);
		// The fold button collapses the column area to the recent row, and more_for_columns below
		// expands it to the full list; both listeners only switch visibility and load nothing.
		columnsLayout.findViewById(R.id.fold).setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				showLatestColumns();
			}
		});;
		columnsLayout.findViewById(R.id.more_for_columns).setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				
				showColumnsOfOrganization();
			}
		});;
		linearLayout_parent.addView(columnsLayout);

		// Unread-news banner, hidden until refreshUnReadCount finds a positive count. A tap opens
		// ShangquanNewsActivity for result, so an OK return reloads the list through
		// onActivityResult.
		newsLayout = new LinearLayout(this);
		newsLayout.setBackgroundResource(R.drawable.orange_round_border_for_shangquan_column);
		newsLayout.setOrientation(LinearLayout.HORIZONTAL);
		newsLayout.setPadding(10, 10, 10, 10);
		newsLayout.setVisibility(View.GONE);
		newsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(ShangquangroupActivity.this, ShangquanNewsActivity.class);
				startActivityForResult(intent, TO_NEWS_ACTIVITY_REQUEST_CODE);
			}
		});
		ImageView myHeadImg = new ImageView(this);
		myHeadImg.setLayoutParams(new android.view.ViewGroup.LayoutParams(50, 50));
		FinalBitmap fb_cmt = FinalBitmap.create(this,QyesApp.getCacheDir(), 2 * 1024 * 1024,20 * 1024 * 1024, 2);//假设缓存2M，20M内的图片
		fb_cmt.configLoadfailImage(R.drawable.myhead);
		fb_cmt.configLoadingImage(R.drawable.myhead);
		// The banner shows the current user's small avatar; FinalBitmap shows the default head
		// image both while loading and when loading fails.
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode,QyesApp.curAccount);       
		fb_cmt.display(myHeadImg, head_url, 50, 50);//url src如果存在sd下则不访问web
		newsLayout.addView(myHeadImg);
		// LinearLayout turns the plain ViewGroup params into its own LayoutParams during addView,
		// which is why this cast and the margin settings come after the view is added.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) myHeadImg.getLayoutParams();
		params.leftMargin = 5;
		params.gravity = Gravity.CENTER_VERTICAL;

		TextView newsTextView = new TextView(this);
		// The tag lets refreshUnReadCount find this TextView with findViewWithTag, since it has no
		// id.
		newsTextView.setTag("newsTextView");
		newsTextView.setTextColor(Color.parseColor("#ff9500"));
		newsTextView.setPadding(0, 0, 20, 0);
		newsTextView.setGravity(Gravity.CENTER_VERTICAL);

		Resources res = getResources();
		Drawable arrow_right = res.getDrawable(R.drawable.arrow_right);
		arrow_right.setBounds(0,0, arrow_right.getMinimumWidth(), arrow_right.getMinimumHeight());
		newsTextView.setCompoundDrawables(null, null, arrow_right, null);

		newsLayout.addView(newsTextView);
		((LinearLayout.LayoutParams) newsTextView.getLayoutParams()).setMargins(20, 0, 0, 0);
		((LinearLayout.LayoutParams) newsTextView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

		// As with the avatar, the banner's centering and margins can only be set through
		// LinearLayout.LayoutParams after addView has created them.
		linearLayout_parent.addView(newsLayout);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) newsLayout.getLayoutParams();
		params1.gravity = Gravity.CENTER_HORIZONTAL;
		params1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params1.setMargins(0, 20, 0, 20);

		progressLayout = (RelativeLayout)findViewById(R.id.progressing);

		// linearLayout holds one view per post; create clears it on a first page and
		// createItemOfShangquan appends to it. Its gray background shows through the 1px margins
		// set on each item.
		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundColor(Color.parseColor("#cccccc"));
		linearLayout.setPadding(0, 0, 0, 0);

		linearLayout_parent.addView(linearLayout);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		mScrollView.addView(linearLayout_parent);

		searchEditText = (EditText) findViewById(R.id.search_edittext);
		// The editor action hides the keyboard and runs the search. It returns true when offline,
		// so the action is consumed, and false after starting a search. A key that
		// Utils.isStrictlyEmpty rejects is replaced by an empty keyword, and the field is tagged
		// "searching".
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(getCurrentFocus()!=null){
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
				}
				searchLayout.clearFocus();
				String key = Utils.getString(v.getText());
				if(Utils.isStrictlyEmpty(key)){
					searchEditText.setTag("searching");
					if(!Utils.networkAvailable(ShangquangroupActivity.this)){
						Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
						return true;
					}
					// Hiding the list before searching leaves the screen to progressLayout, which
					// reload passes to the task.
					mPullRefreshScrollView.setVisibility(View.GONE);
					search("");
				}else{
					if(!Utils.networkAvailable(ShangquangroupActivity.this)){
						Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
						return true;
					}
					mPullRefreshScrollView.setVisibility(View.GONE);
					search(key);
				}
				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher(){

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button shows when this edit inserted characters and hides when it
				// inserted none.
				if(count>0){
					((LinearLayout) searchEditText.getParent()).findViewById(R.id.clearBtn).setVisibility(View.VISIBLE);
				}else{
					((LinearLayout) searchEditText.getParent()).findViewById(R.id.clearBtn).setVisibility(View.GONE);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
			
		});
		// Default request parameters for the pull-to-refresh view until a load sets its own.
		mPullRefreshScrollView.setParamters("&type=pub");
		tryBtn = (Button)findViewById(R.id.try_again);
		// The retry button reloads the current filter from offset 0 with the progress layout.
		tryBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				reload(progressLayout);
			}
		});
		//加载点缓存代码之前 先显示数据库里面的内容 
		ShangquanService service = new ShangquanService(this);
		// getAllShangquan returns the rows that create saved from the first pub page, which are
		// the first five items of each such load, plus any later updates made by msgId.
		final List<Map<String, String>> list = service.getAllShangquan();
		// With cached rows, the list is filled from them after a 50 ms delay and then reloaded
		// from the network; from a business card the load further below runs instead.
		if(list.size()>0){//有缓存时只显示上次存储的数据
			if(!fromBizcardShow){
				Handler handle = new Handler();
				handle.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// The rows are reversed before being appended, so they appear in the
							// opposite order to the one getAllShangquan returned them in.
							Collections.reverse(list);
							for(int i =0;i<list.size();i++){
								Map<String, String> map = list.get(i);
								JSONObject jsonObj = new JSONObject(JSON.toJSONString(map));
								JSONArray filesJson = new JSONArray();
								// msgFiles is parsed only when it is a non-empty string that is
								// not "null" and contains both brackets; anything else leaves an
								// empty array, and the item is built without images.
								if(jsonObj.has("msgFiles") 
										&& !jsonObj.isNull("msgFiles")
										&& !"".equals(jsonObj.getString("msgFiles"))
										&& !"null".equals(jsonObj.getString("msgFiles"))
										&& jsonObj.getString("msgFiles").contains("[")
										&& jsonObj.getString("msgFiles").contains("]")){
									filesJson = new JSONArray(jsonObj.getString("msgFiles"));
								}
								createItemOfShangquan(jsonObj, filesJson, null);
							}
							mPullRefreshScrollView.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG,e.getMessage());
						}
						// loadDataFromCache tells pullUpToLoadMore that cached rows are on screen.
						// This load passes no progressLayout, so the cached list stays visible
						// while it runs, and create clears the flag once a pub page arrives.
						loadDataFromCache = true;
						load("&type=pub",0,null,"pub","",getResources().getString(R.string.all_shangquan),"",pageCount,null);
					}
				}, 50);
			}
		}else if(!fromBizcardShow){//没有缓存则直接从网络加载

			// With no cached rows, the first page is requested with progressLayout, so a spinner
			// shows while the list is empty.
			load("&type=pub",0,null,"pub","",getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
		}

		// The receiver is built with this activity and registered for the action string below;
		// isRegisted records the registration for onDestroy.
		receiver = new ShangquangroupReceiver(this);
		IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.ShangquanReceiver");
		registerReceiver(receiver, intentFilter);
		isRegisted = true;

		initHost();//加载主题判断

		if(QyesApp.isDoulaikan()){//斗来看名字显示
			app_doulaikan_name.setText(R.string.my_publish);
		}

		// When QyesApp.isDlkHeart() holds, the public-message search button is hidden, the header
		// strip and search underline are shown, and the top radio group is set up. When isWeiSha
		// holds, the strip shows unless the screen was opened from a business card.
		if(QyesApp.isDlkHeart()){
			findViewById(R.id.search_public_msg_id).setVisibility(View.INVISIBLE);
			app_doulaikan_name.setText("社区");
			doulaikan_scroll.setVisibility(View.VISIBLE);
			searchLayout.findViewById(R.id.under_line).setVisibility(View.VISIBLE);
			// findViewById returns null when the current layout lacks the view, so each optional
			// tab label is checked before its text changes.
			if((TextView)findViewById(R.id.contactss)!=null){
				((TextView)findViewById(R.id.contactss)).setText(R.string.heart_groupp);
			}
			if((TextView)findViewById(R.id.discovery)!=null){
				((TextView)findViewById(R.id.discovery)).setText("社区");
			}
			//初始化标题栏	
			initHeartTopSpName();
		}else if(QyesApp.isWeiSha()){
			doulaikan_scroll.setVisibility(View.VISIBLE);
			if(fromBizcardShow){
				doulaikan_scroll.setVisibility(View.GONE);
			}
			initHeartTopSpName();
		}

		// isMyself defaults to true, so only callers that pass false change the header text.
		if(!getIntent().getBooleanExtra("isMyself", true)){
			((TextView)findViewById(R.id.app_doulaikan_name)).setText("他的发布");
		}

		// From a business card, the first page is loaded here with spId cleared. isXianBei
		// requests &type=user and the other case requests &type=pub, while the type stored by load
		// is "pub" in both.
		if(fromBizcardShow){
			spId = "";
			if(QyesApp.isXianBei()){
				load("&type=user",0,null,"pub","",getResources().getString(R.string.my_shangquan),"",pageCount,progressLayout);
			}else{
				load("&type=pub",0,null,"pub","",getResources().getString(R.string.my_shangquan),"",pageCount,progressLayout);
			}
		}
	}

	/**
	 * 初始化导航栏
	 */
	private void initHost() {
		// Highlights the discovery tab of the bottom bar and, for isWeiSha, sets the host message
		// label to the app name; both views may be absent, hence the null checks.
		TextView tvTextView = (TextView) findViewById(R.id.discovery);
		if(tvTextView!=null){
			tvTextView.setTextColor(getResources().getColor(R.color.myorange));
		}

		if(QyesApp.isWeiSha()&&(TextView) findViewById(R.id.host_msg_id)!=null){
			((TextView) findViewById(R.id.host_msg_id)).setText(R.string.app_name);
		}
	}

	/**
	 * 清除搜索框
	 * @param v
	 */
	public void clear(View v){
		// Clearing reloads the feed at once with an empty keyword, so it needs the network;
		// offline, the text is left as it is.
		if(!Utils.networkAvailable(ShangquangroupActivity.this)){
			Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
		}else{
			mPullRefreshScrollView.setVisibility(View.GONE);
			searchEditText.setText("");
			search("");
		}
	}
	
	/**
	 * True from the moment onCreate shows cached rows until create builds a pub page from the
	 * network.
	 */
	private boolean loadDataFromCache;
	/**
	 * Items requested per page; pullUpToLoadMore raises it to 20 for one request while cached rows
	 * are on screen, then sets it back to 10.
	 */
	int pageCount = 10;
	/**
	 * 加载数据
	 * @param paramters
	 * @param start
	 * @param pullToRefreshBase
	 * @param type
	 * @param fQyescode
	 * @param titleName
	 * @param createUser
	 * @param count
	 * @param progressLayout
	 */
	public void load(String paramters,int start,
			PullToRefreshBase pullToRefreshBase,String type,String fQyescode,String titleName,String createUser,int count,
			RelativeLayout progressLayout){
		//隐藏掉键盘
		if(getCurrentFocus()!=null){
			InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
		}
		// Offline, nothing is stored and no request starts, so the previous filter fields stay in
		// effect.
		if(!Utils.networkAvailable(ShangquangroupActivity.this)){
			Toast.makeText(ShangquangroupActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		}else{
			// The filter fields are written before the task starts, so create and the private load
			// see the new type, code, title and user. subscription follows fQyescode so
			// iniSubscriptions can re-check the matching button.
			mPullRefreshScrollView.setParamters(paramters);
			this.type = type;
			this.fQyescode = fQyescode;
			this.subscription = fQyescode;
			this.titleName = titleName;
			this.createUser = createUser;

			// spId is read from the field at this moment, so callers set it before calling load.
			// The task also gets start, count and the progressLayout to show, which is null for
			// silent loads.
			ShangquangroupAsyncTask asyncTask = new ShangquangroupAsyncTask(this,start,pullToRefreshBase,progressLayout,paramters,count,spId);
			asyncTask.execute();
		}
	}	
	
	public void refreshUnReadCount(){
		// Asks the server for the unread count on a plain worker thread and touches views only
		// inside runOnUiThread. A "true" result with content 3 shows the banner with 3 followed by
		// the news tip text, and 0 or less hides it. Any network or parse failure leaves the
		// banner as it was.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpResponse httpResponse = WebsiteServiceInvoker.getNewsCount();
					if(HttpUtil.isAvaliable(httpResponse)){
						final String str = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(str);
						if("true".equals(jsonObj.getString("result"))){
							final int newsCount = jsonObj.getInt("content");
							runOnUiThread(new Runnable() {								
								public void run() {
									if(newsCount>0){
										newsLayout.setVisibility(View.VISIBLE);
										((TextView)newsLayout.findViewWithTag("newsTextView")).setText(newsCount+getResources().getString(R.string.news_count_tip));
									}else{
										newsLayout.setVisibility(View.GONE);
									}
								}
							});
						}
					}
				} catch (ParseException e) {
				} catch (IOException e) {
				} catch (JSONException e) {
				} catch (Exception e) {
				}				
			}
		}).start();
	}

	protected static final int TO_SUBSCRIPTION_GRID_REQUEST_CODE = 107;
	protected static final int TO_NEWS_ACTIVITY_REQUEST_CODE = 104;
	/**
	 * 设置上次列
	 */
	private void setLatestColumn(){
		// The pub feed has no columns, so the area is hidden and nothing is read from the
		// database.
		if(type!=null&&"pub".equals(type)){
			hideColumnLayout();
			return;
		}
		ShangquanService service = new ShangquanService(this);
		final List<Map<String, String>> list;
		// A company feed with a code shows that company's ten most recent columns; anything else
		// shows the ten most recent columns overall.
		if(fQyescode!=null&&!"".equals(fQyescode)&&"company".equals(type)){
			list = service.getLatestColumnsOfCompany(10,fQyescode);
		}else{
			list = service.getLatestColumns(10);
		}
		showLatestColumns();
		final LinearLayout latest_itemLayout = (LinearLayout) columnsLayout.findViewById(R.id.latest_item);
		latest_itemLayout.removeAllViews();
		// With no recent columns, the recent row is hidden after showLatestColumns made it
		// visible.
		if(list.size()==0){
			columnsLayout.findViewById(R.id.recently_used_columns_layout).setVisibility(View.GONE);
		}else{
			// The width is read inside post, which runs after layout, when getWidth no longer
			// returns 0.
			latest_itemLayout.post(new Runnable() {
				public void run() {
					int remainWidth = latest_itemLayout.getWidth();
					for(final Map columnMap:list){
						final TextView tv = createColumn(columnMap);
						Paint paint = new Paint();
						paint.setTextSize(tv.getTextSize());
						// Each chip is as wide as its measured text plus 35dp, and chips are added
						// only while they fit strictly. With 600px free and 200px chips, two are
						// added; the third sees 200 not greater than 200, and the loop stops.
						final float itemWidth = paint.measureText(tv.getText().toString())+Utils.dip2px(ShangquangroupActivity.this, 35);
						if(remainWidth>itemWidth){
							latest_itemLayout.addView(tv);
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
							params.setMargins(10, 10, 10, 10);
							remainWidth -= itemWidth;
							
						}else{
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * 根据接口返回结果创建列表
	 * @param start
	 * @param resultJson
	 */
	public void create(int start, String resultJson){
		try {
			if(getIntent().getBooleanExtra("fromBizcardShow", false)){
			}
			ShangquanService service = new ShangquanService(this);
			// A result other than "true" only shows a failure toast and leaves the list and start
			// unchanged; an unparsable response reaches the catch and shows the same toast.
			JSONObject jsonObj = new JSONObject(resultJson);
			if(!"true".equals(jsonObj.getString("result"))){
				Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
			}else{
				mPullRefreshScrollView.setVisibility(View.VISIBLE);
				String content = jsonObj.getString("content");
				JSONArray contentArray = new JSONArray(content);
				this.start = start;
				// A first page replaces the whole list; an empty first page leaves it empty with
				// the no-data toast, while an empty later page changes nothing.
				if(start==0){
					linearLayout.removeAllViews();
					if(contentArray.length()==0){
						Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
					}
				}
				// For the pub feed, a network page ends cache mode, and a first page also wipes
				// the cached rows, so the five saved below replace them.
				if(type.equals("pub")){
					loadDataFromCache = false;
					if(start==0){
						service.delAllShangquan();
					}
				}
				for(int i=0;i<contentArray.length();i++){
					JSONArray msgFiles = new JSONArray();
					JSONObject json = contentArray.getJSONObject(i);
					if(json.has("msgFiles")&&!json.isNull("msgFiles")){
						msgFiles = json.getJSONArray("msgFiles");
					}
					//只缓存第一页的前五条
					if(type.equals("pub")&&start==0&&i<5){
						// The item is stored as a fastjson map so that onCreate can rebuild it
						// next time before the network answers.
						Map map = JSON.parseObject(json.toString(), new TypeReference<Map>(){});
						service.saveShangquan(map);
					}
					createItemOfShangquan(json, msgFiles, null);
					// start counts the items built: starting at 10 with a page of 10, it ends at
					// 20, the offset the next pull-up requests.
					this.start++;
				}
			}
		} catch (JSONException e) {
			Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获取订阅号栏目并保存
	 */
	public void setSubscriptions(){
		// On a worker thread, fetches the subscription columns, replaces the stored ones, keeps
		// the list returned by batchSaveSubscriptionColumns in subscriptions, then rebuilds the
		// radio buttons on the UI thread. A JSON error inside the loop reaches the catch after the
		// delete, before anything is saved, leaving no stored columns until a later fetch
		// succeeds.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpResponse response = WebsiteServiceInvoker.listSquareProgram("n");
					if(HttpUtil.isAvaliable(response)){
						String result = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject = new JSONObject(result);
						if(jsonObject.getString("result").equals("true")){
							List<Map<String, String>> columnList = new ArrayList<Map<String, String>>();
							JSONArray array = jsonObject.getJSONArray("content");
							ShangquanService service = new ShangquanService(ShangquangroupActivity.this);
							service.delSubscriptionColumn();
							for(int i=0;i<array.length();i++){
								JSONObject json = array.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								// Every column entry must carry name, qyescode, isAdmin and sps,
								// because getString throws for a missing key.
								String name = json.getString("name");
								map.put("name", name);
								String qyescode = json.getString("qyescode");
								map.put("qyescode", qyescode);
								String isAdmin = json.getString("isAdmin");
								map.put("isAdmin", isAdmin);
								String sps = json.getString("sps");
								map.put("sps", sps);
								columnList.add(map);
							}
							subscriptions = service.batchSaveSubscriptionColumns(columnList);
							runOnUiThread(new Runnable() {
								public void run() {
									iniSubscriptions();
								}
							});
						}
					}
				} catch (Exception e) {
					if(e!=null&&e.getMessage()!=null){
						Log.e(TAG,e.getMessage());
					}
				}
			}
		}).start();
	}
	
	/**
	 * 创建列(首页)
	 * @param columnMap
	 * @return
	 */
	public TextView createColumn(final Map columnMap){
		// The column map must hold spId, name and qyescode. An empty name is replaced in the map
		// itself with the default column label, so a later click passes that label to
		// updateLatestColum.
		final String spId = columnMap.get("spId").toString();
		if("".equals(columnMap.get("name"))){
			columnMap.put("name", getResources().getString(R.string.default_column));
		}
		final String columnName = columnMap.get("name").toString();
		TextView tv = new TextView(this);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setTextColor(Color.parseColor("#cccccc"));
		tv.setText(columnName);
		tv.setSingleLine(true);
		final String qyescode = columnMap.get("qyescode").toString();
		tv.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		// When online, a click stores the current time as last_time through updateLatestColum and
		// rebuilds the recent row. It then loads the company feed for this column's spId, passing
		// the stored type on unchanged.
		tv.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				if(!Utils.networkAvailable(ShangquangroupActivity.this)){
					Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				}else{
					//保存当前列
					ShangquanService service = new ShangquanService(ShangquangroupActivity.this);
					columnMap.put("last_time", String.valueOf(System.currentTimeMillis()));
					service.updateLatestColum(columnMap);
					setLatestColumn();
					
					ShangquangroupActivity.this.spId = spId;
					mPullRefreshScrollView.setVisibility(View.GONE);
					companyName = companyMap.get(qyescode).get("name");
					load("&type=company&fQyescode="+qyescode,0,null,type,qyescode,columnName,"",pageCount,progressLayout);
				}
			}
		});
		return tv;
	}
	public void typeClick(View v){
		// Builds the filter popup: the fixed all and mine rows come from initPopuWindow, then one
		// row per organization from OrgManager, each tagged with its code for setTypeChecked.
		// Separator lines go between rows only, not after the last.
		selectPopupWindow = initPopuWindow();
		View contentView = selectPopupWindow.getContentView();

		List<OrgInfoBean> list = OrgManager.getInstance().getAllOrgInfo();
		contentView.findViewById(R.id.seprate4org).setVisibility(View.GONE);
		LinearLayout orgLayout = (LinearLayout) contentView.findViewById(R.id.orgLayout);
		orgLayout.removeAllViews();
		if(list.size()>0){
			contentView.findViewById(R.id.seprate4org).setVisibility(View.VISIBLE);

		}
		// n counts organizations but stops at three, so the popup grows with the first three and
		// keeps that height beyond them.
		int n = 0;
		for(int i=0;i<list.size();i++){
			if(i<3){
				n++;
			}
			OrgInfoBean orgInfo = list.get(i);
			final String qyescode = orgInfo.getQyescode();
			final String orgName = orgInfo.getOrgShortName();
			LinearLayout itemView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.organizations_item_popupwindow, null);
			itemView.setTag(qyescode);
			orgLayout.addView(itemView);

			((TextView) itemView.findViewById(R.id.orgName)).setText(orgInfo.getOrgShortName());
			itemView.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					selectPopupWindow.dismiss();
					if(!Utils.networkAvailable(ShangquangroupActivity.this)){
						Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					}else{
						mPullRefreshScrollView.setVisibility(View.GONE);
						spId = "";
						companyName = orgName;
						// An organization row clears spId and loads that company's feed with the
						// short name as title and companyName.
						load("&type=company&fQyescode="+qyescode,0,null,"company",qyescode,orgName,"",pageCount,progressLayout);
					}

				}
			});
			if(i!=list.size()-1){
				View seprateLine = new View(this);
				orgLayout.addView(seprateLine);
				seprateLine.setBackgroundColor(Color.parseColor("#e4e4e4e4"));
				seprateLine.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, Utils.px2dip(this, 1)));
			}
		}
		setTypeChecked(contentView, orgLayout);
		// The height starts at px2dip(n*50) + 170, adds 35 when there is at least one
		// organization, and is converted back with dip2px. Three or more organizations give
		// px2dip(150) + 205; none give 170.
		int height2 = Utils.px2dip(this, n*50)+170;
		if(n>0){
			height2 += 35;
		}
		int height = Utils.dip2px(this,height2);
		selectPopupWindow.setHeight(height);
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		// The popup drops from the title bar, shifted right by a quarter of the screen width; on a
		// 1080px screen that is 270px.
		selectPopupWindow.showAsDropDown(findViewById(R.id.titleBarLayout), new Float(widthPixels*0.25).intValue(), 0);
		Resources res = getResources();
		Drawable img_arrow_up = res.getDrawable(R.drawable.arrow_up);
		img_arrow_up.setBounds(0,0, img_arrow_up.getMinimumWidth(), img_arrow_up.getMinimumHeight());

	}

	/**
	 * Resets every row to its plain icon and white text, then marks the row of the current type in
	 * orange. For a company feed, an organization row counts only when its tag equals fQyescode
	 * and spId is empty, so with a column selected no row is marked.
	 */
	private void setTypeChecked(View contentView, LinearLayout orgLayout) {
		((ImageView) contentView.findViewById(R.id.all_img)).setImageResource(R.drawable.all_icon);
		((TextView) contentView.findViewById(R.id.all_text)).setTextColor(Color.WHITE);
		((ImageView) contentView.findViewById(R.id.pubmsg_img)).setImageResource(R.drawable.mine_icon);
		((TextView) contentView.findViewById(R.id.pubmsg_text)).setTextColor(Color.WHITE);
		int count = orgLayout.getChildCount();
		for(int i=0;i<count;i++){
			View childView = orgLayout.getChildAt(i);
			if(childView instanceof LinearLayout){
				((ImageView) childView.findViewById(R.id.img)).setImageResource(R.drawable.organization);
				((TextView) childView.findViewById(R.id.orgName)).setTextColor(Color.WHITE);
			}
		}
		if(type!=null&&type.equals("all")){
			((ImageView) contentView.findViewById(R.id.all_img)).setImageResource(R.drawable.all_icon_selected);
			((TextView) contentView.findViewById(R.id.all_text)).setTextColor(Color.parseColor("#ff9500"));
		}else if(type!=null&&type.equals("pub")){
			((ImageView) contentView.findViewById(R.id.pubmsg_img)).setImageResource(R.drawable.mine_icon_selected);
			((TextView) contentView.findViewById(R.id.pubmsg_text)).setTextColor(Color.parseColor("#ff9500"));
		}else{
			for(int i=0;i<count;i++){
				View childView = orgLayout.getChildAt(i);
				if(childView instanceof LinearLayout){
					String tag = childView.getTag().toString();
					if(fQyescode!=null&&fQyescode.equals(tag)){
						if(spId==null||"".equals(spId)){
							((ImageView) childView.findViewById(R.id.img)).setImageResource(R.drawable.organization_selected);
							((TextView) childView.findViewById(R.id.orgName)).setTextColor(Color.parseColor("#ff9500"));
							return;
						}
					}
				}
			}
		}


	}

	/**
	 * Builds the filter popup at half the screen width. The all and mine rows both dismiss first
	 * and, when online, clear spId and load the pub feed; they differ only in the title passed.
	 * The unread, favorites and types rows are hidden.
	 */
	private PopupWindow initPopuWindow() {
		// 获取自定义布局文件options.xml的视图
		View optionwindow = getLayoutInflater().inflate(R.layout.options,null);
		((TextView) optionwindow.findViewById(R.id.all_text)).setText(R.string.all_shangquan);
		optionwindow.findViewById(R.id.all).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				selectPopupWindow.dismiss();
				if(!Utils.networkAvailable(ShangquangroupActivity.this)){
					Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				}else{
					mPullRefreshScrollView.setVisibility(View.GONE);
					spId = "";
					load("&type=pub",0,null,"pub","",getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
				}

			}
		});
		((TextView) optionwindow.findViewById(R.id.pubmsg_text)).setText(R.string.my_shangquan);
		optionwindow.findViewById(R.id.line_below_pubmsg).setVisibility(View.GONE);
		optionwindow.findViewById(R.id.pubmsg).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				selectPopupWindow.dismiss();
				if(!Utils.networkAvailable(ShangquangroupActivity.this)){
					Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				}else{
					mPullRefreshScrollView.setVisibility(View.GONE);
					spId = "";
					load("&type=pub",0,null,"pub","",getResources().getString(R.string.my_shangquan),"",pageCount,progressLayout);
				}

			}
		});
		optionwindow.findViewById(R.id.unread).setVisibility(View.GONE);
		optionwindow.findViewById(R.id.line_below_unread).setVisibility(View.GONE);

		optionwindow.findViewById(R.id.favorites).setVisibility(View.GONE);
		optionwindow.findViewById(R.id.line_below_favorites).setVisibility(View.GONE);


		optionwindow.findViewById(R.id.types).setVisibility(View.GONE);

		int widthPixels = getResources().getDisplayMetrics().widthPixels;

		// Focusable true lets the popup take key events such as back; with setOutsideTouchable and
		// a background drawable, a touch outside it dismisses it.
		selectPopupWindow= new PopupWindow(optionwindow, new Float(widthPixels*0.5).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT,true);

		selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			public void onDismiss() {
				Resources res = getResources();
				Drawable img_arrow_down = res.getDrawable(R.drawable.arrow_down);
				img_arrow_down.setBounds(0,0, img_arrow_down.getMinimumWidth(), img_arrow_down.getMinimumHeight());
			}
		});
		//点击窗口之外的时候，窗口消失
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		return selectPopupWindow;	
	}
	
	@Override
	protected void onResume() {
		// isPopupWindowShow is true between onResume and onPause. Message 0, sent 500ms later,
		// calls promptWindow only if that still holds and the activity is not finishing, so
		// leaving the screen within that time skips it.
		isPopupWindowShow = true;

		if(popupWindow == null && !this.isFinishing()){
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
		super.onResume();
		// The unread count is refreshed on every resume.
		refreshUnReadCount();
	}

	@Override
	protected void onPause() {
		isPopupWindowShow = false;
		System.out.println("<<<<<<<< NewsActivity onPause <<<<<<<");
		super.onPause();
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs there; only what 0 is
	 * acted on.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:{
				if(!ShangquangroupActivity.this.isFinishing()&&isPopupWindowShow){
					promptWindow();
				}
				break;
			}
			default:
				break;
			}
		};
	};
	private boolean isPopupWindowShow = true;
	public static final String TONG_GAO = "通告";
	private PopupWindow popupWindow;
	private Button btnSkip,btnNext,btnTaste;
	private ImageView imgBg;//上圈指导介绍背景
	private void promptWindow() {
		if(MyPreferences.activityIsGuided(ShangquangroupActivity.this, this.getClass().getName())){
		}
	}

	private void promptPopupwindow(){
		// Builds the guide overlay over ll_Shangquan. count is shared by the background image and
		// the next button: the first tap on either hides skip and next and shows the try button,
		// and a second tap on the image closes the overlay. Every close path dismisses, clears
		// popupWindow and records this class with MyPreferences.setIsGuided.
		View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_prompt_square, null);
		popupWindow = MyPopupWindow.createPromptPopupWindow(this,ll_Shangquan,view,false);
		imgBg = (ImageView) view.findViewById(R.id.img_square_bg);//上圈指导说明图片
		imgBg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				count++;
				if(count==1){
					btnSkip.setVisibility(View.GONE);//跳过按钮隐藏
					btnNext.setVisibility(View.GONE);//下一步按钮隐藏
					btnTaste.setVisibility(View.VISIBLE);//演示按钮显示
				}else{
					if(popupWindow!=null){
						popupWindow.dismiss();
						popupWindow=null;
						MyPreferences.setIsGuided(ShangquangroupActivity.this.getApplicationContext(), ShangquangroupActivity.this.getClass().getName());
					}
				}
			}
		});
		btnTaste = (Button) view.findViewById(R.id.btn_square_taste);
		btnTaste.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(popupWindow!=null){
					popupWindow.dismiss();
					popupWindow=null;
					MyPreferences.setIsGuided(ShangquangroupActivity.this.getApplicationContext(), ShangquangroupActivity.this.getClass().getName());
				}
			}
		});
		btnSkip = (Button) view.findViewById(R.id.btn_square_skip);
		btnSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(popupWindow!=null){
					popupWindow.dismiss();
					popupWindow=null;
					MyPreferences.setIsGuided(ShangquangroupActivity.this.getApplicationContext(), ShangquangroupActivity.this.getClass().getName());
				}
			}
		});
		btnNext = (Button) view.findViewById(R.id.btn_square_next);
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				count++;
				if(count==1){
					btnSkip.setVisibility(View.GONE);//隐藏
					btnNext.setVisibility(View.GONE);//隐藏
					btnTaste.setVisibility(View.VISIBLE);//显示
				}
			}
		});
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				// Back on key down closes the overlay; returning false lets the event go on to
				// other handlers.
				if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
					if(popupWindow!=null){
						popupWindow.dismiss();
						popupWindow=null;
						MyPreferences.setIsGuided(ShangquangroupActivity.this.getApplicationContext(), ShangquangroupActivity.this.getClass().getName());
					}
				}
				return false;
			}
		});
	}

	/**
	 * Tap counter shared by the guide overlay's image and next button.
	 */
	private int count;
	public void add(View v){
		// Opens CreateShangquanActivity for result; an OK result reloads the feed silently in
		// onActivityResult.
		Intent intent = new Intent(this,
				CreateShangquanActivity.class);
		startActivityForResult(intent, TO_CREATE_ACTIVITY_REQUEST_CODE);
	}

	private static final int TO_CREATE_ACTIVITY_REQUEST_CODE = 103;
	protected static final int TO_CMT_ACTIVITY_REQUEST_CODE = 105;
	private static final int TO_EDIT_BIZCARD_REQUEST_CODE = 100;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled. The create, replies and news screens trigger
		// reload(null), which keeps the current filter and shows no progress layout.
		if(resultCode == RESULT_OK){
			if(requestCode==TO_CREATE_ACTIVITY_REQUEST_CODE){
				reload(null);
			}
			if(requestCode==TO_REPLIES_ACTIVITY_REQUEST_CODE){
				reload(null);
			}
			if(requestCode==TO_NEWS_ACTIVITY_REQUEST_CODE){
				reload(null);
			}
			// The detail screen returns the item's tag with its updated json and filesJson. The
			// tag is the JSON-plus-files string set by createItemOfShangquan, so findViewWithTag
			// finds the old view. The cache row is updated by msgId, and the same view is refilled
			// in place.
			if(requestCode==TO_CMT_ACTIVITY_REQUEST_CODE && data!=null){
				String tag = data.getStringExtra("tag");
				String json = data.getStringExtra("json");
				String filesJson = data.getStringExtra("filesJson");
				if(tag != null && json != null && filesJson != null && linearLayout.findViewWithTag(tag)!=null){
					RelativeLayout oldLayout = (RelativeLayout) linearLayout.findViewWithTag(tag);
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj = new JSONObject(json);
						//重新缓存这条数据
						ShangquanService service = new ShangquanService(this);
						Map map = JSON.parseObject(json.toString(), new com.alibaba.fastjson.TypeReference<Map>(){});
						service.updateShangquan(map, jsonObj.getString("msgId"));
						createItemOfShangquan(jsonObj, new JSONArray(filesJson),oldLayout);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// A pick in the subscription grid rebuilds the subscription buttons from the stored
			// columns, selects the returned spId and loads that company's feed; companyMap must
			// already hold the returned qyescode.
			if(requestCode==TO_SUBSCRIPTION_GRID_REQUEST_CODE){
				String spId = data.getStringExtra("spId");
				String qyescode = data.getStringExtra("qyescode");
				String columnName = data.getStringExtra("columnName");
				//重新刷新了一下订阅号
				ShangquanService service = new ShangquanService(ShangquangroupActivity.this);
				subscriptions = service.getSubscriptionColumns();
				iniSubscriptions();
				//设置当前的选中栏目
				this.spId = spId;
				//默认列表刷新，用户愿意等待
				mPullRefreshScrollView.setVisibility(View.GONE);
				companyName = companyMap.get(qyescode).get("name");
				load("&type=company&fQyescode="+qyescode,0,null,type,qyescode,columnName,"",pageCount,progressLayout);
			}
			// Any OK result also refreshes the unread banner.
			refreshUnReadCount();
		}
	}

	public void search(String key){
		// Stores the keyword and reloads the current filter with a progress layout; the private
		// load URL-encodes it.
		this.key = key;
		reload(progressLayout);
	}

	/**
	 * Button form of the editor action. With no network nothing changes. Otherwise the list is
	 * hidden and the field's text is searched, or an empty keyword when Utils.isStrictlyEmpty
	 * accepts the text.
	 */
	public void search(View v){
		//隐藏掉键盘
		if(getCurrentFocus()!=null){
			InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
		}
		searchLayout.clearFocus();

		String key = searchEditText.getText().toString();
		if(Utils.isStrictlyEmpty(key)){
			if(!Utils.networkAvailable(ShangquangroupActivity.this)){
				Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
			}else{
				mPullRefreshScrollView.setVisibility(View.GONE);
				search("");
			}
		}else{
			if(!Utils.networkAvailable(ShangquangroupActivity.this)){
				Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
			}else{
				mPullRefreshScrollView.setVisibility(View.GONE);
				search(key);
			}
		}

	}

	public void reload(RelativeLayout progressLayout){
		// Reloads from offset 0 with the current filter; a null progressLayout gives a silent
		// refresh.
		load(null,0,progressLayout);
	}

	private void load(PullToRefreshBase pullToRefreshBase, int start, RelativeLayout progressLayout) {
		// Rebuilds the request from the stored fields. Type company with fQyescode C1 and key "a
		// b" gives &type=company&fQyescode=C1&key=a+b. For "user", createUser is added instead,
		// and any other type, or a null one, sends nothing.
		if(type!=null){
			if(type.equals("pub")||type.equals("pub")){
				String paramters = "&type=" + type + "&key=" + URLEncoder.encode(key) ;
				load(paramters, start, pullToRefreshBase, type, "", titleName,"",pageCount,progressLayout);
			}else if(type.equals("company")){
				String paramters = "&type=company&fQyescode=" + fQyescode + "&key=" + URLEncoder.encode(key) ;	
				load(paramters, start, pullToRefreshBase, type, fQyescode, titleName,"",pageCount,progressLayout);
			}else if(type.equals("user")){
				String paramters = "&type=user&createUser=" + createUser + "&key=" + URLEncoder.encode(key) ;	
				load(paramters, start, pullToRefreshBase, type, "", titleName,createUser,pageCount,progressLayout);
			}
		}
	}

	public void pullUpToLoadMore(PullToRefreshBase pullToRefreshBase) {
		// While cached rows are shown, start goes back to 0 and 20 items are asked for, so the
		// network page replaces the cache because create clears the list at start 0. load reads
		// pageCount before it is set back to 10, so only this request uses 20.
		if(loadDataFromCache){
			start=0;
			pageCount=20;
		}
		load(pullToRefreshBase, start , null);
		pageCount=10;
		refreshUnReadCount();
	}

	public void pullDownToFresh(PullToRefreshBase pullToRefreshBase) {
		// Refreshes from offset 0 with the current filter, handing the pull view to the task and
		// no progress layout.
		load(pullToRefreshBase, 0, null);
		refreshUnReadCount();
	}

	/**
	 * Builds the view for one post, or refills the given oldLayout. A new view's layout depends on
	 * its files and attached article. A refilled view keeps its layout, and since no images or
	 * article are worked out for it, only its texts, praise state and listeners change.
	 */
	private void createItemOfShangquan(final JSONObject json, JSONArray filesJson,RelativeLayout oldLayout) throws JSONException {
		View layout = oldLayout ;
		List<String> imgs = new ArrayList<String>();
		String article_temp = null;

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Screen width in pixels, used below to size the thumbnails.
		int w = outMetrics.widthPixels;

		if(oldLayout==null){
			List<Map<String,String>> attachment = new ArrayList<Map<String,String>>();
			Map<String,String> voice = new HashMap<String,String>();
			for(int j=0;j<filesJson.length();j++){
				JSONObject file = filesJson.getJSONObject(j);
				String fileType = file.getString("fileType");
				if(fileType.equals("image")){
					String filePath = file.getString("filePath");
					int i = filePath.lastIndexOf('.');
					if(i!=-1){
						// Images are shown at their middle size by inserting _middle before the
						// last dot, so pics/a.jpg becomes pics/a_middle.jpg; a path with no dot
						// adds no image.
						String name = filePath.substring(0,i)+"_middle"+filePath.substring(i);
						String companycode = file.getString("companyCode");//qyescode
						String pictureUrl_middle = ApplicationFileServiceInvoker.getImagePath(companycode,name);
						imgs.add(pictureUrl_middle);
					}
				}else if(fileType.equals("voice")){
					String fileNum = file.getString("fileNum");
					String displayName = file.getString("displayName");
					voice.put("fileNum", fileNum);
					voice.put("displayName", displayName);
				}else{
					Map<String, String> map = new HashMap<String, String>();
					String fileNum = file.getString("fileNum");
					String displayName = file.getString("displayName");
					map.put("fileNum", fileNum);
					map.put("displayName", displayName);
					attachment.add(map);
				}
			}
			//没有article时才使用attachArticle
			if(!(json.has("article")
					&& !json.isNull("article")
					&& !"null".equals(json.getString("article"))
					&& !"".equals(json.getString("article").trim()))){
				// attachArticle is used only when article is missing, null, "null" or blank, and
				// only if it is non-blank itself; a post with its own article text gets the
				// regular layout.
				if(json.has("attachArticle")
						&& !json.isNull("attachArticle")
						&& !"null".equals(json.getString("attachArticle"))
						&& !"".equals(json.getString("attachArticle").trim())){
					article_temp = json.getString("attachArticle");
				}
			}
			// An attached article gets the article card. Exactly three images use the three-image
			// layout. One, two, or four or more images use the single-image layout, which shows
			// only the first. No images means the text-only layout.
			if(article_temp != null){
				layout = getLayoutInflater().inflate(R.layout.article_layout,null);
			}else if(imgs.size()>0){
				if(imgs.size()==3){
					layout = getLayoutInflater().inflate(R.layout.item_shangquan5,null);
				}else{
					layout = getLayoutInflater().inflate(R.layout.item_shangquan3,null);
				}		
			}else{
				layout = getLayoutInflater().inflate(R.layout.item_shangquan4,null);
			}
		}
		final String article = article_temp;
		// The tag is the post JSON, a comma and the files JSON; onActivityResult finds the view by
		// exactly this string to refresh it.
		layout.setTag(json.toString()+","+ filesJson.toString());

		final String createUser = json.getString("createUser");
		final String cpcode = json.getString("createCompanyCode");
		String name = json.getString("createUserName");

		// When both version fields are present, CacheUtil.getNameCache supplies the name used in
		// place of createUserName.
		if(json.has("name_ver")&&!json.isNull("name_ver")
				&&json.has("avatar_ver")&&!json.isNull("avatar_ver")){
			String name_ver = json.getString("name_ver");
			String avatar_ver = json.getString("avatar_ver");
			String ret = CacheUtil.getNameCache(
					createUser, name_ver, name, avatar_ver, cpcode, this);
			name=ret;
		}
		if(name!=null&&"null".equals(name)){
		}

		String cpname = json.getString("companyName");
		// org.json returns a JSON null as the text "null" from getString, so that value is shown
		// as empty.
		if(cpname==null||"null".equals(cpname)){
			cpname = "";
		}

		String time = json.getString("createTime");
		if(time==null||"null".equals(time)){
			time = "";
		}
		String tempDate = "";
		// createTime is epoch milliseconds; Long.parseLong throws for any other text, and an empty
		// time leaves the date label empty.
		if(!"".equals(time)){
			tempDate = TimeUtils.long2DateStr(Long.parseLong(time),this,"MM/dd");
			if(!tempDate.equals(dateStr)){
				dateStr = tempDate;
			}
			new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(time)));
		}
		String content = json.getString("content");
		if(content==null||"null".equals(content)){
			content = "";
		}
		if("".equals(content.trim())){
			content = json.getString("summary");
		}
		// summary is required, since getString throws when it is missing; it becomes the item
		// title and is passed to the detail screens.
		final String summary = json.getString("summary");

		if(article != null){
			showTuWenLayout(article,(LinearLayout) layout,this);
		}else{
			((TextView) layout.findViewById(R.id.title)).setText(summary);
			if(imgs.size()==3){
				ImageView imgView01 = (ImageView) layout.findViewById(R.id.image_01);
				ImageView imgView02 = (ImageView) layout.findViewById(R.id.image_02);
				ImageView imgView03 = (ImageView) layout.findViewById(R.id.image_03);

				// Each image is requested at a third of the screen width and two ninths of it
				// high; on a 1080px screen that is (1080-5)/3 = 358 by (1080-20)*2/9 = 235.
				FinalBitmap fb = FinalBitmap.create(this,QyesApp.getCacheDir(), 2 * 1024 * 1024,20 * 1024 * 1024, 2);//假设缓存2M，20M内的图片
				String head_url = imgs.get(0);
				String head_url01 = imgs.get(1);
				String head_url02 = imgs.get(2);
				fb.configLoadfailImage(R.drawable.default_image);
				fb.configLoadingImage(R.drawable.default_image);
				fb.display(imgView01, head_url,(w-5)/3, (w-20)*2/9);//url src如果存在sd下则不访问web
				fb.display(imgView02, head_url01,(w-5)/3, (w-20)*2/9);//url src如果存在sd下则不访问web
				fb.display(imgView03, head_url02,(w-5)/3, (w-20)*2/9);//url src如果存在sd下则不访问web
			}else if(imgs.size()>0){
				ImageView imgView = (ImageView) layout.findViewById(R.id.image);

				FinalBitmap fb = FinalBitmap.create(this,QyesApp.getCacheDir(), 2 * 1024 * 1024,20 * 1024 * 1024, 2);//假设缓存2M，20M内的图片
				String head_url = imgs.get(0);
				fb.configLoadfailImage(R.drawable.default_image);
				fb.configLoadingImage(R.drawable.default_image);
				fb.display(imgView, head_url,(w-5)/3, (w-20)*2/9);//url src如果存在sd下则不访问web
			}
		}
		// The reply label is overwritten only when newReplyCount is present and not "null";
		// otherwise the layout's own text stays.
		if(json.has("newReplyCount")&&!json.isNull("newReplyCount")&&!"null".equals(json.getString("newReplyCount")) ){
			((TextView) layout.findViewById(R.id.comment)).setText(getResources().getString(R.string.think_talk)+" "+json.getString("newReplyCount"));
		}

		final String companyCode = json.getString("companyCode");
		TextView nameView = (TextView) layout.findViewById(R.id.name);
		nameView.setText(cpname);
		nameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With a company code, the name opens TuwenWebViewActivity on the store route from
				// AppRouteService, carrying the token and the current account.
				if(companyCode!=null){
					Intent intent = new Intent(ShangquangroupActivity.this,TuwenWebViewActivity.class);
					intent.putExtra("from", OrganizationActivity.class.toString());
					AppRouteService service = new AppRouteService(ShangquangroupActivity.this);
					String url = service.getRoute("sc:app")+"//store?storeCode="+companyCode+"&mtn="+QyesApp.token+"&loginId="+QyesApp.curAccount;
					intent.putExtra("url", url);
					startActivity(intent);
				}else{

					Intent intent = new Intent();
					intent.setClass(ShangquangroupActivity.this, OrgInfoActivity.class);
					intent.putExtra("status", 0);

					OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(companyCode);
					if(orgInfo!=null){
						intent.putExtra("cancelSubFollow", true);
						intent.putExtra("qyescode", orgInfo.getQyescode());
					}else{
						try{
							HttpResponse httpResponse = WebsiteServiceInvoker.searchOrg(companyCode,false);

							if(HttpUtil.isAvaliable(httpResponse)){
								String str = EntityUtils.toString(httpResponse.getEntity());
								JSONObject jsonObj = new JSONObject(str);
								if (jsonObj.getBoolean("result")) {
									if(jsonObj.has("content") && jsonObj.getJSONObject("content").length()>0){
										JSONObject obj = jsonObj.getJSONObject("content");
										if(obj.has("orgType") && !obj.isNull("orgType")){
											if("3".equals(obj.getString("orgType"))){
												orgInfo = new OrgInfoBean();
												orgInfo.setOrgname(obj.getString("name"));
												orgInfo.setQyescode(obj.getString("qyescode"));
												orgInfo.setOrgShortName(obj.getString("shortName"));
												orgInfo.setProvince(obj.getString("province"));
												orgInfo.setCity(obj.getString("city"));
												orgInfo.setAddress(obj.getString("address"));
												orgInfo.setMainIndustry(obj.getString("mainIndustry"));
												orgInfo.setSubIndustry(obj.getString("subIndustry"));
												orgInfo.setCompanyId(obj.getString("companyId"));
												orgInfo.setBrmurl(obj.getString("brmurl"));
												orgInfo.setBrmfileurl(obj.getString("brmfileurl"));
												orgInfo.setInviteAuthority(obj.getString("invitePermission"));
												orgInfo.setOrgType(obj.getString("orgType"));
												orgInfo.setIsSubscriber(obj.getString("isSubscriber"));
											}else{
												Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscription_not_exist), Toast.LENGTH_SHORT).show();
												return;
											}
										}else{
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
											return;
										}
									}else{
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.org_not_exist), Toast.LENGTH_SHORT).show();
										return;
									}
								}
							}
							intent.putExtra("apply", true);
						}catch (Exception e) {
							Log.e("", "", e);
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					intent.putExtra("orginfo",orgInfo);
					intent.putExtra("search_type",3);
					startActivityForResult(intent, REQUEST_CODE_FINISH);
				}
			}
		});
		((TextView) layout.findViewById(R.id.time)).setText(tempDate);


		//点赞
		final ImageView goodBtn = (ImageView) layout.findViewById(R.id.praiseImage);

		// praised is optional and defaults to false; praiseCount is required. The label reads the
		// good text, a space and the count, which is the format the praise callback parses back.
		boolean praise = json.has("praised")?json.getBoolean("praised"):false;
		final String praiseCount = json.getString("praiseCount");
		final TextView praiseCountTextView = (TextView) layout.findViewById(R.id.praise);
		praiseCountTextView.setText(getResources().getString(R.string.good)+" "+praiseCount);
		final String msgId = json.getString("msgId");
		goodBtn.setTag(msgId);
		praiseCountTextView.setTag(msgId+"_tv");
		if(praise){
			// goodBtn's tag ends up holding "praised" or "unpraised" and is the only record of the
			// state; the click reads it to choose between praising and unpraising.
			goodBtn.setTag("praised");
			goodBtn.setImageResource(R.drawable.good2);
		}else{
			goodBtn.setTag("unpraised");
			goodBtn.setImageResource(R.drawable.good);
		}

		layout.findViewById(R.id.praiseLayout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline taps only show a toast; otherwise a non-cancelable progress dialog
				// blocks input while the request runs.
				if(!Utils.networkAvailable(ShangquangroupActivity.this)){
					Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				}else{
					// The state is captured before the task, so the same value decides both the
					// request and how onPostExecute updates the view.
					final String status_praised = goodBtn.getTag().toString();
					new AsyncTask<Void, Integer, String>(){
						private ProgressDialog dialog;
						@Override
						protected void onPreExecute() {
							dialog = new ProgressDialog(ShangquangroupActivity.this);
							dialog.setMessage(getResources().getString(R.string.waiting));
							dialog.setCancelable(false);
							dialog.show();
						}
						@Override
						protected String doInBackground(Void... args) {
							try {
								HttpResponse httpResponse = null;
								if("unpraised".equals(status_praised)){
									httpResponse = WebsiteServiceInvoker.praiseMessage(msgId);
								}else{
									httpResponse = WebsiteServiceInvoker.unpraiseMessage(msgId);
								}
								if(HttpUtil.isAvaliable(httpResponse)){
									String result = EntityUtils.toString(httpResponse.getEntity());
									JSONObject jobj = new JSONObject(result);
									if(jobj.has("result")){
										String success = jobj.getString("result");
										// On success the JSON object's praised flag is flipped and
										// written back to the cached row by msgId; returning null
										// signals success to onPostExecute.
										if("true".equals(success)){
											if("unpraised".equals(status_praised)){
												json.put("praised", true);
											}else{
												json.put("praised", false);
											}

											ShangquanService service = new ShangquanService(ShangquangroupActivity.this);
											Map map = JSON.parseObject(json.toString(), new com.alibaba.fastjson.TypeReference<Map>(){});
											service.updateShangquan(map, msgId);

											return null;
										}else{
											String msg = jobj.getString("msg");
											// Known server codes are turned into their messages;
											// any other code, like an unusable response, falls
											// through to the generic failure text.
											if(msg.equals("81.105")){
												return getResources().getString(R.string.tip_has_praised);
											}else if(msg.equals("81.101")){
												return getResources().getString(R.string.shangquan_not_exist);
											}else if(msg.equals("81.106")){
												return getResources().getString(R.string.not_praised);
											}
										}
									}
								}
							}catch (ClientProtocolException e) {
								Log.e(TAG,e.getMessage());
								return e.getMessage();
							} catch (ParseException e) {
								Log.e(TAG,e.getMessage());
								return e.getMessage();
							} catch (IOException e) {
								Log.e(TAG,e.getMessage());
								return e.getMessage();
							} catch (JSONException e) {
								Log.e(TAG,e.getMessage());
								return e.getMessage();
							} catch (Exception e) {
								Log.e(TAG,e.getMessage());
								return e.getMessage();
							}
							return getResources().getString(R.string.failed);
						}
						@Override
						protected void onPostExecute(String result) {
							dialog.dismiss();
							if(result!=null){
								Toast.makeText(ShangquangroupActivity.this, result, Toast.LENGTH_SHORT).show();
							}else{
								if("unpraised".equals(status_praised)){
									goodBtn.setTag("praised");
									goodBtn.setImageResource(R.drawable.good2);
									// The count is parsed back from the label: "label 12" splits
									// into two parts and becomes "label 13". With no second part
									// it counts from 0, and a non-numeric part leaves the label
									// unchanged.
									String[] ss = praiseCountTextView.getText().toString().split(" ");
									String count = "0";
									if(ss.length>1){
										count = ss[1];
									}
									try{
										praiseCountTextView.setText(getResources().getString(R.string.good)+" "+(Integer.parseInt(count)+1));
									}catch (Exception e) {
									}
								}else{
									goodBtn.setTag("unpraised");
									goodBtn.setImageResource(R.drawable.good);
									String[] ss = praiseCountTextView.getText().toString().split(" ");
									String count = "0";
									if(ss.length>1){
										count = ss[1];
									}
									try{
										praiseCountTextView.setText(getResources().getString(R.string.good)+" "+(Integer.parseInt(count)-1));
									}catch (Exception e) {
									}
								}
							}
						}
					}.execute();
				}
			}
		});

		// Deletion is offered to the post's author and to managers or super managers of its
		// organization.
		boolean b = false;
		if(QyesApp.curAccount!=null&&createUser!=null){
			b = QyesApp.curAccount.equals(createUser);
		}
		OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(json.getString("companyCode"));
		if(bean!=null && (bean.getIsManager()==1||bean.getIsSuperManager()==1)){
			b = true;
		}
		if(b){
			TextView delTextView = (TextView) layout.findViewById(R.id.del);
			delTextView.setVisibility(View.VISIBLE);

			final View view1 = layout;
			delTextView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {					
					// Deletion asks for confirmation first; the OK button checks the network again
					// before starting the request.
					AlertDialog.Builder builder = new AlertDialog.Builder(ShangquangroupActivity.this);
					builder.create();
					builder.setTitle(getResources().getString(R.string.remove_shangquan));
					builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(!Utils.networkAvailable(ShangquangroupActivity.this)){
								Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
							}else{
								new AsyncTask<Void, Void, String>(){
									private ProgressDialog dialog;
									@Override
									protected void onPreExecute() {
										this.dialog = new ProgressDialog(ShangquangroupActivity.this);
										this.dialog.setMessage(getResources().getString(R.string.waiting));
										this.dialog.setCancelable(false);
										this.dialog.show();
									}
									@Override
									protected String doInBackground(Void... args) {
										String exInfo = "";
										try {
											// hideMessage is the delete request; exInfo keeps the
											// raw response so a parse failure in debug mode can be
											// saved together with it.
											HttpResponse httpResponse = WebsiteServiceInvoker.hideMessage(msgId);
											if(HttpUtil.isAvaliable(httpResponse)){
												String result = EntityUtils.toString(httpResponse.getEntity());
												exInfo = result;
												JSONObject jobj = new JSONObject(result);
												if(jobj.has("result")){
													String success = jobj.getString("result");
													if("true".equals(success)){
														return null;
													}
												}
											}
										}catch (ClientProtocolException e) {
											Log.e(TAG,e.getMessage());
											return e.getMessage();
										} catch (ParseException e) {
											Log.e(TAG,e.getMessage());
											return e.getMessage();
										} catch (IOException e) {
											Log.e(TAG,e.getMessage());
											return e.getMessage();
										} catch (JSONException e) {
											Log.e(TAG,e.getMessage());
											if(QyesApp.debug){
												ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",exInfo,"deleteShangquanMessage");
											}
											return e.getMessage();
										} catch (Exception e) {
											Log.e(TAG,e.getMessage());
											if(QyesApp.debug){
												ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",exInfo,"deleteShangquanMessage");
											}
											return e.getMessage();
										}
										return getResources().getString(R.string.failed);
									}
									@Override
									protected void onPostExecute(String result) {
										dialog.dismiss();
										if(result!=null){
											// Debug mode shows the raw error text; otherwise the
											// generic failure text is shown.
											if(QyesApp.debug){
												Toast.makeText(ShangquangroupActivity.this, result, Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(ShangquangroupActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
											}
										}else{
											// A deleted item is hidden, not removed, so it stays a
											// child of linearLayout.
											view1.setVisibility(View.GONE);
										}
									}
								}.execute();
							}
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
		}


		// Only a new view is appended; a refilled view already sits in the list.
		if(oldLayout==null){
			linearLayout.addView(layout);
		}
		((LinearLayout.LayoutParams)layout.getLayoutParams()).bottomMargin = 1;
		// Each item keeps 1px below it and the first item 1px above, letting the gray background
		// of linearLayout show as dividers.
		if(linearLayout.getChildCount()==1){
			((LinearLayout.LayoutParams)layout.getLayoutParams()).topMargin = 1;
		}
		cpName = cpname;

		if(json.has("bindData")){
			JSONObject bindData = json.getJSONObject("bindData");
			if(bindData!=null && bindData.has("linkUrl")){
				String toShopUrl = bindData.getString("linkUrl");
				if("null".equals(toShopUrl)){
				}
			}
		}

		// Article cards get their click handler in showTuWenLayout, so only plain items get one
		// here. The detail screen is started with TO_CMT_ACTIVITY_REQUEST_CODE, and its result
		// redraws this item in place.
		if(article==null){
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(createUser.equals(QyesApp.curAccount+"------")){
						Intent intent = new Intent(ShangquangroupActivity.this, ShangquanRepliesActivity.class);
						intent.putExtra("rootMsgIdentity", msgId);
						intent.putExtra("createUser", createUser);
						intent.putExtra("serverCode", companyCode);
						intent.putExtra("summary", summary);
						startActivityForResult(intent, TO_REPLIES_ACTIVITY_REQUEST_CODE);
					}else{
						Intent intent = new Intent(ShangquangroupActivity.this, NewsDetailActivity.class);
						intent.putExtra("come_from_shangquan", true);
						intent.putExtra("msgId", msgId);
						intent.putExtra("serverCode", companyCode);
						intent.putExtra("cpSummary", summary);
						intent.putExtra("cpName", cpName);
						intent.putExtra("createUser", createUser);
						startActivityForResult(intent, TO_CMT_ACTIVITY_REQUEST_CODE);
					}
				}
			});
		}
	}


	private void setText(RelativeLayout layout, String s) {
		if(s==null||s.equals("null")){
			return ;
		}
		s=s.replace("\n", "<br/>");
		((TextView) layout.findViewById(R.id.text)).setText(Html.fromHtml(s, Utils.createImageGetter(this), null));
	}

	/**
	 * Fills an article card from the article JSON. It is static and takes the hosting activity,
	 * whose class decides the sizes, text indent and cover rules. title and summary are required;
	 * code, qyescode and msgIdentity are optional.
	 */
	public static void showTuWenLayout(final String article,
			final LinearLayout articleLayout,final Activity activity) throws JSONException {
		articleLayout.setVisibility(View.VISIBLE);

		JSONObject artJson = new JSONObject(article);
		final String titleOfArticle = artJson.getString("title");
		String code = "";
		if(artJson.has("code")){
			code = artJson.getString("code");
		}
		final String codeOfArticle = code;
		final String summaryOfArticle = artJson.getString("summary");
		final String qyescode;
		String qyescode_ = "";
		String coverOfArticle_ = "";

		FinalBitmap fb4article = FinalBitmap.create(activity,QyesApp.getCacheDir(), 2 * 1024 * 1024,20 * 1024 * 1024, 2);//假设缓存2M，20M内的图片
		fb4article.configLoadfailImage(R.drawable.link_large);
		fb4article.configLoadingImage(R.drawable.link_large);
		if(artJson.has("qyescode")){
			qyescode_ = artJson.getString("qyescode");
			// A cover starting with st_ is fetched from the website as
			// server/form_picpath/cover.png. Otherwise it is an image of the organization named by
			// qyescode. Inside NewsDetailActivity that holds only for tuwen summaries or codes
			// starting MSG-SQ. Without qyescode there is no cover.
			if(artJson.has("cover")&&artJson.getString("cover").startsWith("st_")){
				coverOfArticle_ = WebsiteServiceInvoker.getWebsiteServerURL() + "/form_picpath/"+artJson.getString("cover") + ".png";
				fb4article.configLoadfailImage(R.drawable.link_large);
				fb4article.configLoadingImage(R.drawable.link_large);
			}else{
				if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
					if(((NewsDetailActivity)activity).summary.equals(QyesApp.TUWEN)||code.startsWith("MSG-SQ")){
						if(!artJson.isNull("cover") && !"null".equals(artJson.getString("cover"))){
							coverOfArticle_ = ApplicationFileServiceInvoker.getImagePath(qyescode_,artJson.getString("cover"));
						}else{
							coverOfArticle_ = null;
						}
					}
				}else{
					if(!artJson.isNull("cover") && !"null".equals(artJson.getString("cover"))){
						coverOfArticle_ = ApplicationFileServiceInvoker.getImagePath(qyescode_,artJson.getString("cover"));
					}else{
						coverOfArticle_ = null;
					}
				}
			}
		}
		qyescode = qyescode_;
		final String msgIdentity;
		String msgIdentity_;
		// msgIdentity falls back to code, which itself defaults to an empty string.
		if(artJson.has("msgIdentity")){
			msgIdentity_ = artJson.getString("msgIdentity");
		}else{
			msgIdentity_ = code;
		}
		msgIdentity = msgIdentity_;

		final String coverOfArticle = coverOfArticle_;

		TextView titleTextViewOfArticle = (TextView) articleLayout.findViewById(R.id.titleOfArticle);
		titleTextViewOfArticle.setVisibility(View.GONE);
		ImageView imgOfArticle = (ImageView) articleLayout.findViewById(R.id.imgOfArticle);
		imgOfArticle.setVisibility(View.GONE);
		TextView summaryTextViewOfArticle = (TextView) articleLayout.findViewById(R.id.summaryOfArticle);
		summaryTextViewOfArticle.setVisibility(View.GONE);

		// Small cover size: 80dp square, widened to 90dp in ShangquanActivity.
		int eighty = 80;
		if(activity.getClass().toString().equals(ShangquanActivity.class.toString())){
			eighty = 90;
		}
		int w = Utils.dip2px(activity, eighty);
		int h = Utils.dip2px(activity, 80);

		// With a title and neither summary nor cover, a small link icon goes before the title. A
		// summary is shown below the title, indented by three spaces except in ShangquanActivity.
		if(!isNull(titleOfArticle)){
			titleTextViewOfArticle.setText(titleOfArticle);
			titleTextViewOfArticle.setVisibility(View.VISIBLE);
			if(isNull(summaryOfArticle) && isNull(coverOfArticle)){
				Resources res = activity.getResources();
				Drawable link_small_drawable = res.getDrawable(R.drawable.link_small);
				link_small_drawable.setBounds(0,0,link_small_drawable.getMinimumWidth(),link_small_drawable.getMinimumHeight());
				titleTextViewOfArticle.setCompoundDrawables(link_small_drawable,null,null,null);
			}else{
				if(!isNull(summaryOfArticle)){
					imgOfArticle.setImageResource(R.drawable.link_large);
					if(activity.getClass().toString().equals(ShangquanActivity.class.toString())){
						summaryTextViewOfArticle.setText(summaryOfArticle);
					}else{
						summaryTextViewOfArticle.setText("   "+summaryOfArticle);
					}
					summaryTextViewOfArticle.setVisibility(View.VISIBLE);
				}
				if(!isNull(coverOfArticle)){
					imgOfArticle.setVisibility(View.GONE);
					// A cover without a summary becomes a banner. In ShangquanActivity,
					// ShangquanRepliesActivity and ShangquanCmtActivity it spans the screen less
					// 40dp at half that height; a 1080px screen less 120px gives 960 by 480.
					// Elsewhere it is 195 by 90dp, centered whichever layout params its parent
					// uses.
					if(isNull(summaryOfArticle)){
						if(activity.getClass().toString().equals(ShangquanActivity.class.toString())
								||activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())
								||activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())){
							w = activity.getResources().getDisplayMetrics().widthPixels-Utils.dip2px(activity, 40);
							h = new Float(w*0.5f).intValue();
						}else{
							w = Utils.dip2px(activity, 195);
							h = Utils.dip2px(activity, 90);
						}
						imgOfArticle.getLayoutParams().width = w;
						imgOfArticle.getLayoutParams().height = h;
						if(imgOfArticle.getLayoutParams() instanceof LinearLayout.LayoutParams){
							((LinearLayout.LayoutParams) imgOfArticle.getLayoutParams()).gravity=Gravity.CENTER;
							((LinearLayout)imgOfArticle.getParent()).setGravity(Gravity.CENTER);
						}else if(imgOfArticle.getLayoutParams() instanceof RelativeLayout.LayoutParams){
							((RelativeLayout.LayoutParams) imgOfArticle.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
							((RelativeLayout.LayoutParams) imgOfArticle.getLayoutParams()).width=ViewGroup.LayoutParams.MATCH_PARENT;
							((RelativeLayout)imgOfArticle.getParent()).findViewById(R.id.summaryOfArticle).setVisibility(View.GONE);
						}
						fb4article.display(imgOfArticle, coverOfArticle, w, h);
					}else{
						fb4article.display(imgOfArticle, coverOfArticle, Utils.dip2px(activity, eighty), Utils.dip2px(activity, 80));
					}
				}else{
					imgOfArticle.setVisibility(View.GONE);
					imgOfArticle.setImageResource(R.drawable.link_large);
				}
			}
		}else{
			// Without a title, any summary is shown with the three-space indent.
			if(!isNull(summaryOfArticle) && !isNull(coverOfArticle)){
				fb4article.display(imgOfArticle, coverOfArticle, Utils.dip2px(activity, eighty), Utils.dip2px(activity, 80));
				imgOfArticle.setVisibility(View.GONE);
				summaryTextViewOfArticle.setText("   "+summaryOfArticle);
				summaryTextViewOfArticle.setVisibility(View.VISIBLE);
			}else if(!isNull(summaryOfArticle)){
				imgOfArticle.setImageResource(R.drawable.link_large);
				imgOfArticle.setVisibility(View.GONE);
				summaryTextViewOfArticle.setText("   "+summaryOfArticle);
				summaryTextViewOfArticle.setVisibility(View.VISIBLE);
			}else{
				if(activity.getClass().toString().equals(ShangquanActivity.class.toString())
						||activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())
						||activity.getClass().toString().equals(ShangquanCmtActivity.class.toString())){
					w = activity.getResources().getDisplayMetrics().widthPixels-Utils.dip2px(activity, 40);
					h = new Float(w*0.5f).intValue();
				}else{
					w = Utils.dip2px(activity, 195);
					h = Utils.dip2px(activity, 90);
				}
				imgOfArticle.getLayoutParams().width = w;
				imgOfArticle.getLayoutParams().height = h;
				fb4article.display(imgOfArticle, coverOfArticle, w, h);
				imgOfArticle.setVisibility(View.GONE);
			}
		}

		final int w1 = w;
		final int h1 = h;
		// Tapping the card opens NewsDetailActivity for msgIdentity and qyescode.
		articleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,NewsDetailActivity.class);
				intent.putExtra("come_from_shangquan", true);
				intent.putExtra("msgId", msgIdentity);
				intent.putExtra("serverCode", qyescode);
				activity.startActivity(intent);
			}
		});

		// Long press is set only inside NewsDetailActivity. The article code after its first
		// hyphen, lower-cased, forms the article URL, so MSG-SQ-Ab1 gives sq-ab1. The URL, title,
		// cover, summary, width and height are joined with SEPARATE and handed to the share popup.
		if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
			articleLayout.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View view) {
					String code = codeOfArticle.substring(codeOfArticle.indexOf("-")+1).toLowerCase();
					String url = WebsiteServiceInvoker.getWebsiteServerURL()+"/article/"+qyescode+"/"+code+
							"?_u="+QyesApp.curAccount;
					String infoStr = url+SEPARATE+titleOfArticle+SEPARATE+coverOfArticle+SEPARATE+summaryOfArticle+SEPARATE+w1+SEPARATE+h1;
					                   
					NewsCmtUtil.popupShareWindow(infoStr, "tuwen", article, qyescode, activity,false,null,null,null,null,null);
					return true;
				}
			});
		}
	}

	private static void sqTuWenShowActivity(Activity activity, String titleOfArticle,
			String codeOfArticle, String coverOfArticle, String article, String qyescode,
			String summaryOfArticle, int w, int h, String msgIdentity) {
		// Opens TuwenWebViewActivity for an article; sharing is offered only from
		// NewsDetailActivity, and not when its isLock is "1".
		Intent intent = new Intent(activity,TuwenWebViewActivity.class);
		intent.putExtra("title", titleOfArticle);
		intent.putExtra("code", codeOfArticle);
		intent.putExtra("coverUrl", coverOfArticle);
		intent.putExtra("article", article);
		intent.putExtra("qyescode", qyescode);
		intent.putExtra("summary", summaryOfArticle);
		intent.putExtra("width", w);
		intent.putExtra("height", h);
		if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
			intent.putExtra("fromActivity", NewsDetailActivity.class.toString());
			boolean show=true;
			if(((NewsDetailActivity)activity).isLock!=null && "1".equals(((NewsDetailActivity)activity).isLock)){
				show=false;
			}
			intent.putExtra("show_share_popupwindow", show);
		}else{
			intent.putExtra("show_share_popupwindow", false);
		}

		// MSG-SQ must be tested before MSG-, which it also matches. MSG-SQ-77 opens /cas/ with 77.
		// Other MSG- ids open /thing/ with the full id. Anything else opens /article/ with the
		// part after the last hyphen, or the whole id when there is none.
		if(msgIdentity.startsWith("MSG-SQ")){
			msgIdentity = msgIdentity.substring(msgIdentity.lastIndexOf("-")+1);
			String url = WebsiteServiceInvoker.getWebsiteServerURL()+"/cas/"+qyescode+"/"+msgIdentity;
			intent.putExtra("url", url);
		}else if(msgIdentity.startsWith("MSG-")){
			intent.putExtra("tuwen_for_thing", true);
			String url = WebsiteServiceInvoker.getWebsiteServerURL()+"/thing/"+qyescode+"/"+msgIdentity ;
			intent.putExtra("url", url);
		}else{
			msgIdentity = msgIdentity.substring(msgIdentity.lastIndexOf("-")+1);
			String url = WebsiteServiceInvoker.getWebsiteServerURL()+"/article/"+qyescode+"/"+msgIdentity;
			intent.putExtra("url", url);
		}
		activity.startActivity(intent);
	}

	private static boolean isNull(String str) {
		// Treats null, the text "null" and blank strings alike as absent.
		if(str==null || "null".equals(str) || "".equals(str.trim())){
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back always finishes with RESULT_OK and the refresh flag in the extra, and the key is
		// consumed; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("refresh", refresh);
			setResult(Activity.RESULT_OK, intent);
			finish();
			result = true;
		}else{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * 斗来看小窗口
	 */
	public void addDouLaiKan(View v){
		// Same as the add button: it opens the create screen for result.
		add(v);
	}
	
	/**
	 * 转到商谈（斗来看悬浮窗口）
	 */
	public void toShangTan(View v){
		Intent intent = new Intent(this, NewsActivity.class);
		startActivity(intent);
	}
	
	public void new_contacts(View v){
		Intent intent = new Intent(this, BusinessCardActivity.class);
		startActivity(intent);
	}
	
	public void new_settings(View v){
		// Opens the user's own business card with their account and code. onActivityResult does
		// not single out this request code, so after an OK result only the unread refresh runs.
		Intent intent1 = new Intent(this, BizcardShowActivity.class);
		intent1.putExtra("fLoginId", QyesApp.curAccount);
		intent1.putExtra("fQyescode", QyesApp.qyescode);
		intent1.putExtra("bizcard_type", "person_bizcard");
		startActivityForResult(intent1, TO_EDIT_BIZCARD_REQUEST_CODE);
	}
	
	public void toSelect(View v){
		((CustomDrawerLayout)findViewById(R.id.weisha_drawerlayout)).openDrawer(Gravity.END);
	}
	
	public void to_add_float(View v){
		AddFragment addFragment = new AddFragment(this,"addFriends");
		addFragment.setStyle(0, 1);
		addFragment.show(getSupportFragmentManager(), "new");
	}
	
	public void popMoreSubscription(View v){
		// Without a loaded list, this tap only starts setSubscriptions; the grid opens on a later
		// tap once subscriptions is set.
		Intent intent = new Intent(this, SubscriptionGridActivity.class);
		if(subscriptions==null){
			setSubscriptions();
		}else{
			intent.putExtra("subscription_list", (Serializable)subscriptions);
			startActivity(intent);
		}
	}
	
	/** 斗来看模板 **/
	private PopupWindow mPopupwinow = null;
	public void backToAll(View v){
		// The menu exists only when QyesApp.isPatient() holds. Both entries close the popup, reset
		// the header text, clear spId and load the pub feed, differing only in the title passed.
		// The popup object is created only while mPopupwinow is null.
		if(QyesApp.isPatient()){
			View llyPopView = getLayoutInflater().inflate(R.layout.dialog_doulaikan_menu,null);
			all_subscription = (TextView) llyPopView.findViewById(R.id.all_subscription);
			my_publish = (TextView) llyPopView.findViewById(R.id.my_publish);
			//全部
			all_subscription.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mPopupwinow!=null){
						mPopupwinow.dismiss();
						mPopupwinow = null;
					}
					app_doulaikan_name.setText(R.string.my_publish);
					spId = "";
					load("&type=pub",0,null,"pub","",getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
				}
			});
			//我的发布
			my_publish.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mPopupwinow!=null){
						mPopupwinow.dismiss();
						mPopupwinow = null;
					}
					app_doulaikan_name.setText(R.string.my_publish);
					spId = "";
					load("&type=pub",0,null,"pub","",getResources().getString(R.string.my_shangquan),"",pageCount,progressLayout);
				}
			});
			if (mPopupwinow == null) {
				mPopupwinow = new PopupWindow(llyPopView,350,
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				mPopupwinow.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				});
			}
			mPopupwinow.setFocusable(true);
			mPopupwinow.setOutsideTouchable(true);
			mPopupwinow.update();
			mPopupwinow.setBackgroundDrawable(new BitmapDrawable());
			// The 350px popup drops from the header title, shifted 55px to the left.
			mPopupwinow.showAsDropDown(app_doulaikan_name,-55, 0);
		}else if(type!=null&&!"pub".equals(type)){
		}
	}
	
	public void toFindHome(View v){
		Intent intent = new Intent(this,ShangquanActivity.class);
		startActivity(intent);
	}
	
	public void left_myt_public_no(View v){
		mNavigationDrawerFragment.openDrawerMenu();
	}
	
	private void initLeftViewsFrame() {
	}
	
	private DlkFragment1 dialogFragment;
	public void float_onclick(View v){
		dialogFragment = new DlkFragment1(this);
        dialogFragment.setStyle(0, 1);
        dialogFragment.show(getSupportFragmentManager(), "float");
	}
	
	/**
	 * Static helpers acting on the shared searchLayout of the most recently created instance.
	 */
	public static void showSearchLayout(){
		searchLayout.setVisibility(View.VISIBLE);
	}
	
	public static void hideSearchLayout(){
		searchLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 我的订阅
	 */
	public void searchPublicMsg(View v){
		Intent intent = new Intent(this,MySubscriptionActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Each check in the top radio group loads the pub feed with spId cleared and the list hidden.
	 * The button labelled 全部 sends no spName, and any other button sends &spName= with its text.
	 */
	private void initHeartTopSpName(){
		topLanmuRadioGroup = (RadioGroup)findViewById(R.id.lanmuLayout_top);
		topLanmuRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				if(!Utils.networkAvailable(ShangquangroupActivity.this)){
					Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				}else{
					RadioButton rbtn = (RadioButton)radioGroup.findViewById(id);
					String spName = rbtn.getText().toString();
					String spPar = "";
					if("shangtan".equals("dlk_heart")&&"全部".equals(spName)){
						spPar = "&spName="+spName;
						mPullRefreshScrollView.setVisibility(View.GONE);
						spId = "";
						load("&type=pub"+spPar,0,null,"pub","",getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
					}else{
						if("全部".equals(spName)){
							
						}else{
							spPar = "&spName="+spName;
						}
						mPullRefreshScrollView.setVisibility(View.GONE);
						spId = "";
						load("&type=pub"+spPar,0,null,"pub","",getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
					}
				}
			}
		});
	}
	
	/**
	 * Rebuilds the subscription buttons after the first three fixed children of lanmuRadioGroup,
	 * which must therefore hold at least three. Each subscription adds an orange 1dp by 20dp
	 * separator and an 80 by 50dp radio button tagged with its code.
	 */
	private void iniSubscriptions() {
		final int count = lanmuRadioGroup.getChildCount();
		lanmuRadioGroup.removeViews(3, count-3);
		//所有订阅号
		for(Map<String, String> map :subscriptions){
			View separateLine = new View(this,null,R.style.subscription_radio_button_separate_line);
			RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(
					Utils.dip2px(this, 1),Utils.dip2px(this, 20));
			p.topMargin = Utils.dip2px(this, 8);
			p.gravity = Gravity.TOP;
			separateLine.setLayoutParams(p);
			separateLine.setBackgroundColor(Color.parseColor("#ff9500"));
			lanmuRadioGroup.addView(separateLine);
			RadioButton  rbtn = (RadioButton)getLayoutInflater().inflate(R.layout.subscription_radio_btn, null);
			lanmuRadioGroup.addView(rbtn);
			rbtn.getLayoutParams().width = Utils.dip2px(this, 80);
			rbtn.getLayoutParams().height = Utils.dip2px(this, 50);
			rbtn.setTag(map.get("qyescode"));
			rbtn.setText(map.get("name"));
		}
		// On the first call no listener is attached yet, so checking the current selection here
		// starts no load.
		if(lanmuRadioGroup.findViewWithTag(subscription)!=null&&lanmuRadioGroup.findViewWithTag(subscription) instanceof RadioButton){
			((RadioButton)lanmuRadioGroup.findViewWithTag(subscription)).setChecked(true);
		}
		lanmuRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				if(!Utils.networkAvailable(ShangquangroupActivity.this)){
					Toast.makeText(ShangquangroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				}else{
					RadioButton rbtn = (RadioButton)radioGroup.findViewById(id);
					// Buttons without a tag are ignored. The tags all and pub load the public feed
					// with their own titles. Any other tag is an organization code, and the button
					// text becomes the company name and title.
					if(rbtn.getTag()!=null){
						String qyescode = rbtn.getTag().toString();
						if(qyescode.equals("all")){
							mPullRefreshScrollView.setVisibility(View.GONE);
							//设置当前的选中栏目
							spId = "";
							load("&type=pub",0,null,"pub","",getResources().getString(R.string.all_shangquan),"",pageCount,progressLayout);
						}else if(qyescode.equals("pub")){
							mPullRefreshScrollView.setVisibility(View.GONE);
							//设置当前的选中栏目
							spId = "";
							load("&type=pub",0,null,"pub","",getResources().getString(R.string.my_shangquan),"",pageCount,progressLayout);
						}else{
							String orgName = rbtn.getText().toString();
							//默认列表刷新，用户愿意等待
							mPullRefreshScrollView.setVisibility(View.GONE);
							//设置当前的选中栏目
							spId = "";
							companyName = orgName;
							load("&type=company&fQyescode="+qyescode,0,null,"company",qyescode,orgName,"",pageCount,progressLayout);
						}
					}
				}
			}
		});
	}
}
