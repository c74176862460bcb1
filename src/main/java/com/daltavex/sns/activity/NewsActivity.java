/*
 * Drives the main message screen, which swaps between a category grid and a pull-to-refresh
 * message list inside one activity. The `type` field, the title view's tag and per-account entries
 * in the "shangtan_cn" preferences record which list is showing. onSelected, the bottom radio
 * buttons, the drop-down menu and both search boxes change that state and then call load, which
 * hands a query string to NewsAsyncTask, or queryShangtanType, which refreshes stored categories
 * and rebuilds the grid through initShangtanTypes and GridViewAdapter. The static context-menu
 * methods serve this activity and ShangtanShowByGroupActivity, casting the passed activity to
 * reach its fields. onCreate registers two broadcast receivers that onDestroy unregisters.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.activity.subscription.SubscriptionGridActivity;
import com.daltavex.sns.async.NewsAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.db.ShangtanTypesService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.NewsReceiver;
import com.daltavex.sns.receiver.RefreshShangtanTypesReceiver;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.CompatUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WrapContentGridView;
import com.daltavex.sns.view.ImageControl;
import com.daltavex.sns.view.MyPopupWindow;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息的首页面
 * */

public class NewsActivity extends AbsSubActivity implements OnFocusChangeListener  {
    
	private final static String TAG = "NewsActivity"; 
    /**
     * Request codes for startActivityForResult; onActivityResult acts on SENDING_REQUEST_CODE and
     * DETAIL_REQUEST_CODE, and any RESULT_OK result also re-queries the category grid.
     */
    public final static int DETAIL_REQUEST_CODE = 101;
    public final static int UPDATE_REQUEST_CODE = 1500;
    public final static int TO_SHANTAN_SHOW_BY_GROUP_REQUEST_CODE = 1600;
    public final static int TO_FORM_UPDATE_REQUEST_CODE = 1800;
    public final static int CREATE_REQUEST_CODE = 102;
    public final static int SENDING_REQUEST_CODE = 106;
    /**
     * TO_FORM_CUSTOM_REQUEST_CODE is used when a grid "more" cell opens BusinessFormActivity; its
     * RESULT_OK therefore ends in a grid refresh as well.
     */
    protected final static int TO_ADD_OR_UPDATE_REQUEST_CODE = 2001;
    protected final static int TO_FORM_CUSTOM_REQUEST_CODE = 2002;
    
    public final static int INDEX = 1;
    
    /**
     * Holds the message list; load sets its parameters on every call, even when offline, so they
     * always match the last requested query.
     */
    public PullToRefreshScrollView mPullRefreshScrollView;
      
    private ScrollView mScrollView;

    public LinearLayout linearLayout; // 显示消息的容器
    public LinearLayout searchLayout;
    public RelativeLayout progressLayout;
    /**
     * Read and replaced directly by the static contextItemSelected and buildExitMessageDialog,
     * which cast the activity to reach it.
     */
    private Dialog exitMegDialog;
    
    /**
     * Lets onSelected("all") start one background refresh the first time it rebuilds the list from
     * cached rows, and never again for this activity instance.
     */
    private boolean isFirstLoadAllThings = true;
    
    private ImageView imgBg; // 引导页面背景
	private Button btnTaste; // 立即体验
	private Button btnSkip; // 跳过
	private Button btnNext; // 下一页
	private PopupWindow popupWindow; // 引导
	private Bitmap bmp;
	/**
	 * Guide page counter shared by the background tap handler and the Next button, so both advance
	 * the same sequence.
	 */
	private int count = 0;
	private RelativeLayout ll_news;
    
    /**
     * 上摊分类项的背景
     */
    private int[] formstyles = new int[]{R.drawable.shangtan_types_item_round_border_bg_90d23d,//绿
            								R.drawable.shangtan_types_item_round_border_bg_6dd0a2,//淡绿
            								R.drawable.shangtan_types_item_round_border_bg_f4c400,//黄
            								R.drawable.shangtan_types_item_round_border_bg_1dcf6d};//深绿
    
    /**
     * Reset to 0 by onSelected and setParameters4shangtyps whenever the shown list or grid
     * changes.
     */
    public int pullupRowNumers = 0;
    
    /**
     * Registration flags let onDestroy unregister each receiver only if onCreate registered it.
     */
    private boolean isRegisted = false;
    private boolean isRefreshShangtanTypesReceiverRegisted = false;
    public int newsIndex = 0; //上摊最后一行的index
    
    private PopupWindow selectPopupWindow = null;
    
    /**
     * Entries are "key,label" strings, for example "all," followed by the label of the
     * all-messages string resource.
     */
    private List<String> types = new ArrayList<String>();
    
    private TextView unreadCountTextView;
    private RadioGroup lanmuRadioGroup;
    /**
     * Tag of the last bottom radio button the user checked; initBottomLayout re-checks the button
     * with this tag after rebuilding the group.
     */
    private String rbTag;
    
    private boolean flag = false;
    
    /** 最新上摊 */
    private TextView latest_shangtan;
    /**收藏上摊 */
    private TextView favorite_shangtan;
    /**我的上摊 */
    private TextView my_shangtan;
    
    
    /**
     * Kept so the drop-down dismiss handler and clear() can rebuild the "receive" query with this
     * account id.
     */
    private String logingId_receive_duifang;		//正在和你语音的人的logingId
    
    public boolean isLoadedAllthings = false;
    
    /**
     * Current list key: "types" for the grid, or one of all, pubmsg, unread, favorites, attach,
     * pic, chat, company, receive.
     */
    public String type;		//数据显示的类型
    /**
     * Organization code passed to NewsAsyncTask; onSelected and setParameters4shangtyps reset it
     * to QyesApp.qyescode, and company mode sets it to the chosen organization's code.
     */
    public String fQyescode;
    
    private NewsReceiver receiver;
    private IntentFilter refreshShangtanTypesIntentFilter;
    private RefreshShangtanTypesReceiver refreshShangtanTypesReceiver;
    
    //*********9宫格
    private TextView titleTextView;//标题
   
    /**
     * Shown only while the grid is active; every switch makes exactly one of it and
     * mPullRefreshScrollView visible.
     */
    private PullToRefreshScrollView shangtanTypesScrollView = null;
    private LinearLayout shangtanTypesLayout = null;
    
    private ScrollView mScrollView4shangtanTypes;//用于新的九宫格功能
    private EditText searchEditText;
    private EditText searchEditText4ShangtanTypes;
    public LinearLayout searchLayout4ShangtanTypes;
    
    /**
     * Expects a Bundle string "responseText" and renders it as category rows through
     * createShangtanTypeItem after hiding the spinner.
     */
    private Handler handler = new Handler() {

        @Override 
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A missing key yields null here, which makes the JSONObject constructor in
            // createShangtanTypeItem throw; that exception is caught there.
            String responseText = msg.getData().getString("responseText");
            progressLayout.setVisibility(View.INVISIBLE);
            createShangtanTypeItem(responseText);
        }
        
    };
    
    //引导页面
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is sent with a delay from onResume; it is acted on only if the activity is
			// not finishing and onPause has not cleared isPopupWindowShow since.
			switch (msg.what) {
			case 0: {
				if (!NewsActivity.this.isFinishing()
						&& NewsActivity.this.isPopupWindowShow) {
					System.out.println(">>>>>> NewsActivity promptWindow <<<<<<<");
					promptWindow(); 
				}
			}
				break;
			}
		}
	};
	
	/**
	 * Set true in onResume and false in onPause, so a delayed guide message arriving after the
	 * screen has left is ignored.
	 */
	private boolean isPopupWindowShow = true;
	/**
	 * Set while a category query is in flight and cleared in its onPostExecute, so
	 * queryShangtanType skips starting a second query meanwhile.
	 */
	private boolean isLoadingShangtanTypes = false;

    /**
     * Builds both scroll views, wires the search boxes, then either loads a chat history passed in
     * the intent or, after a short delay, opens the grid and builds the bottom bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
        lanmuRadioGroup = (RadioGroup) findViewById(R.id.lanmuLayout);
        unreadCountTextView = (TextView) findViewById(R.id.unreadCountTextView);
        
        refreshShangtanTypesReceiver = new RefreshShangtanTypesReceiver(this);
        refreshShangtanTypesIntentFilter = new IntentFilter("com.daltavex.sns.receiver.RefreshShangtanTypesReceiver");
        // The flag is set together with the registration so onDestroy knows it must unregister
        // this receiver.
        isRefreshShangtanTypesReceiverRegisted = true;
        this.registerReceiver(refreshShangtanTypesReceiver, refreshShangtanTypesIntentFilter);

        ll_news = (RelativeLayout) findViewById(R.id.ll_news);
        progressLayout = (RelativeLayout)findViewById(R.id.progressing);
        LinearLayout linearLayout_parent = new LinearLayout(this);
        linearLayout_parent.setId(R.id.linear);
        linearLayout_parent.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        linearLayout_parent.setOrientation(LinearLayout.VERTICAL);
        
        searchLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.search_layout, null);
        // The list's search bar is published on QyesApp; changeToShangtanTypes later swaps this to
        // the grid's bar and onSelected swaps it back.
        QyesApp.newsSearchLayout = searchLayout;
        linearLayout_parent.addView(searchLayout);
        
        //导航上摊
        RelativeLayout shangtan_columns = (RelativeLayout)getLayoutInflater().inflate(R.layout.shangtan_columns, null);
        linearLayout_parent.addView(shangtan_columns);
        // The three-column row (favorites, latest, mine) is added but starts hidden.
        shangtan_columns.setVisibility(View.GONE);
        favorite_shangtan = (TextView) shangtan_columns.findViewById(R.id.favorite_shangtan);
        latest_shangtan = (TextView) shangtan_columns.findViewById(R.id.latest_shangtan);
        my_shangtan = (TextView) shangtan_columns.findViewById(R.id.my_shangtan);
        // Each column click darkens its own background, lightens the other two and selects the
        // matching list key.
        favorite_shangtan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favorite_shangtan.setBackgroundResource(R.drawable.gray_dark_round_border_for_shangquan_column);
				latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				onSelected("favorites", getResources()
                        .getString(R.string.favorite_shangtan),
                        null, true);
			}
		});
        latest_shangtan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				latest_shangtan.setBackgroundResource(R.drawable.gray_dark_round_border_for_shangquan_column);
				my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
				onSelected("unread", getResources()
                        .getString(R.string.latest_shangtan),
                        null, true);
			}
		});
        my_shangtan.setOnClickListener(new OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
        		latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
        		my_shangtan.setBackgroundResource(R.drawable.gray_dark_round_border_for_shangquan_column);
        		onSelected("pubmsg", getResources()
                        .getString(R.string.my_shangtan),
                        null, true);
        	}
        });
        
        // Message rows go in this container; NewsUtils.buildNews and NewsAsyncTask fill it, and
        // the context-menu code finds rows in it by message id tag.
        linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout_parent.addView(linearLayout);

        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);// 新闻列表的Scroll
        // The refreshable inner ScrollView receives the whole column once; later list changes only
        // touch linearLayout inside it.
        mScrollView = mPullRefreshScrollView.getRefreshableView();
        mScrollView.addView(linearLayout_parent);
        
        searchEditText = (EditText) findViewById(R.id.search_edittext);
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The title tag is the query type, so in history mode it already carries
				// "receive&tag=<id>" and the search keeps that filter.
				String type = titleTextView.getTag().toString();

				final String key = Utils.getString(v.getText());
				
				if (!Utils.isStrictlyEmpty(key)) {// 用户有输入
					
					// This exact key does not search: it only shows a toast saying whether the
					// push service chosen by QyesApp.PUSH_TYPE is running, then hides the
					// keyboard.
					if(key.equals("!@@")){
						if(QyesApp.PUSH_TYPE==QyesApp.JPUSH){
							if(JPushInterface.isPushStopped(NewsActivity.this)){
								Toast.makeText(NewsActivity.this, "推送服务不可用", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(NewsActivity.this, "推送服务可用", Toast.LENGTH_SHORT).show();
							}
						}else{
							if(PushManager.getInstance().isPushTurnedOn(NewsActivity.this)){
								Toast.makeText(NewsActivity.this, "推送服务可用", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(NewsActivity.this, "推送服务不可用", Toast.LENGTH_SHORT).show();
							}
						}
						InputMethodManager imm = (InputMethodManager)NewsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);    
						imm.hideSoftInputFromWindow(NewsActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						return false;
					}
					
					// The "searching" tag tells clear() that results are filtered and must be
					// reloaded when the box is emptied.
					searchEditText.setTag("searching");
					String paramters = "&type=" + type + "&key="
							+ Utils.encodeURLParam(key);
					load(paramters, true, null, false, progressLayout);
				} else {
					// An empty key reloads the current type without a key, which drops any earlier
					// search filter.
					String paramters = "&type=" + type;
					load(paramters, true, null, false, progressLayout);
				}
				InputMethodManager imm = (InputMethodManager)NewsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);    
				imm.hideSoftInputFromWindow(NewsActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				
				// Returning false leaves the editor's default action handling in place after the
				// search has started.
				return false;
			}
		});
		
		// Shows the clear button when a change inserts characters and hides it when a change
		// inserts none.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				((LinearLayout)searchEditText.getParent()).findViewById(R.id.clearBtn)
						.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}

		});
		
		//新的九宫格功能
		initShangtanTypesLayout();
        // The title starts in grid mode; its tag "types" is what the search handlers read as the
        // query type.
        titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setTag("types");
        titleTextView.setText(getResources().getString(R.string.types_shangtan));
        // The first entry is the grid; the following ones list the message list keys with their
        // labels.
        types.add("types"+","+getResources().getString(R.string.types_shangtan));
        type = "types";
        
        //根据此值判断要刷新的栏目数据类型并非女主要是否有未读消息
        types.add("all"+","+getResources()
                .getString(R.string.all_shangtan));
        types.add("pubmsg"+","+getResources()
                .getString(R.string.my_shangtan));
        types.add("unread"+","+getResources()
                .getString(R.string.latest_shangtan));
        types.add("favorites"+","+getResources()
                .getString(R.string.favorite_shangtan));
        types.add("attach"+","+getResources()
                .getString(R.string.files_shangtan));
        
        // Default parameters for the list before any selection has run.
        progressLayout.setVisibility(View.INVISIBLE);
        mPullRefreshScrollView.setParamters("&type=all");
        // When this extra is present the screen opens as a chat history with that account instead
        // of the grid.
        final String accountId = getIntent().getStringExtra("toLoadRecords_accountId");
		
		final SharedPreferences datas = getSharedPreferences(
                "shangtan_cn", Context.MODE_PRIVATE);
        
		// History mode: type becomes "receive" and the title tag carries the account id so
		// searches in this mode stay limited to it.
		if (!Utils.isEmpty(accountId)) {
			fQyescode = QyesApp.qyescode;
			titleTextView.setText(R.string.history_talk);
			titleTextView.setTag("receive&tag="+accountId);
			type = "receive";
			logingId_receive_duifang = accountId;
			load("&tag=" + accountId + "&type=receive", true, null, false,
					progressLayout);
		} else {

			// The selection runs 300 ms after onCreate, while the spinner shown below is visible.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {

					String prefrenceType = datas.getString(QyesApp.curAccount
							+ "_prefrence_type", "types");
					String prefrenceName = datas
							.getString(QyesApp.curAccount
									+ "_prefrence_name",
									getResources()
											.getString(R.string.types_shangtan));
					String prefrenceQyescode = datas
							.getString(QyesApp.curAccount
									+ "_prefrence_qyescode", null);
					
						// Stored categories are drawn immediately, so the grid is not empty and
						// changeToShangtanTypes will not start a network query for it.
						ShangtanTypesService service = new ShangtanTypesService(
								NewsActivity.this);
						int count = service.getCountOfShangtanTypes();

						if (count > 0) {
							initShangtanTypes();
						}
						// 保存的类型不生效，启动时总是显示九宫格
						prefrenceType = "types";
						if (prefrenceType.equals("types")) {
							findViewById(R.id.nine_grid_view)
									.setBackgroundResource(R.drawable.new_nine_grid_selected);
							// Selecting "types" with isLoadData true reaches
							// changeToShangtanTypes, which queries the server only when the grid
							// still has no rows.
							onSelected(
									"types",
									getResources().getString(R.string.types_shangtan),
									null, true);
						} else if (prefrenceType.equals("company")) {
							if (shangtanTypesScrollView.getVisibility() == View.VISIBLE) {
								mPullRefreshScrollView
										.setVisibility(View.VISIBLE);
								shangtanTypesScrollView
										.setVisibility(View.INVISIBLE);
							}
							titleTextView.setText(prefrenceName);
							type = "company";
							titleTextView.setTag("company");
							
							if(prefrenceQyescode.equals("personal")){
								//查询私人消息
								load("&type=personal", true, null, false, progressLayout);
							}else{
								fQyescode = prefrenceQyescode;
								load("&type=company", true, null, false,
										progressLayout);
							}
						} else {
							findViewById(R.id.all_things).setBackgroundResource(
									R.drawable.new_all_things_selected);
							onSelected(prefrenceType, prefrenceName, null, true);
						}
					// The bottom bar is built only after the selection, so the radio buttons it
					// restores reflect the chosen list.
					progressLayout.setVisibility(View.INVISIBLE);
					initBottomLayout();
				}
			}, 300);

			// Covers the 300 ms delay; the runnable hides it again when it finishes.
			progressLayout.setVisibility(View.VISIBLE);

		}
        
        
        // NewsReceiver gets this activity so its broadcasts can update the list; the matching
        // unregister happens in onDestroy.
        receiver = new NewsReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.NewsReceiver");
        registerReceiver(receiver, intentFilter);
        isRegisted = true;
		// When this flag is set the note editor opens straight away; its result comes back under
		// CREATE_REQUEST_CODE.
		boolean destroyedByTakePicture = datas.getBoolean("destroyedByTakePicture", false);
		if (destroyedByTakePicture) {
			Intent intent = new Intent(this, CreateNoteActivity.class);
			startActivityForResult(intent, CREATE_REQUEST_CODE);
		}
		// Runs on a worker thread and updates the badge later, so onCreate does not wait for the
		// network.
		setUnreadCount();
        
    }
    
    /**
     * Rebuilds the organization buttons at the end of the bottom radio group and installs the
     * listener that turns a checked button into a list selection.
     */
    public void initBottomLayout() {
		int count = lanmuRadioGroup.getChildCount();
		// Keeps the first ten children and drops the rest, so rebuilding does not stack duplicate
		// organization buttons; the group must already hold at least ten children.
		lanmuRadioGroup.removeViews(10, count - 10);
		List<OrgInfoBean> list = OrgManager.getInstance().getAllOrgInfo();
		for (OrgInfoBean bean : list) {
			// Only organizations whose type is "1" get a button, each preceded by a 1 by 20 dp
			// separator with an 8 dp top margin.
			if (bean.getOrgType() != null && "1".equals(bean.getOrgType())) {
				View separateLine = new View(NewsActivity.this, null, R.style.subscription_radio_button_separate_line);
				RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(Utils.dip2px(NewsActivity.this, 1), Utils.dip2px(NewsActivity.this, 20));
				p.topMargin = Utils.dip2px(NewsActivity.this, 8);
				p.gravity = Gravity.TOP;
				separateLine.setLayoutParams(p);
				separateLine.setBackgroundColor(Color.parseColor("#ff9500"));
				lanmuRadioGroup.addView(separateLine);

				RadioButton rbtn = (RadioButton) getLayoutInflater().inflate(R.layout.subscription_radio_btn, null);
				lanmuRadioGroup.addView(rbtn);
				// Layout params exist only after addView, so the 80 by 50 dp size is applied after
				// the button joins the group.
				rbtn.getLayoutParams().width = Utils.dip2px(NewsActivity.this, 80);
				rbtn.getLayoutParams().height = Utils.dip2px(NewsActivity.this, 50);

				// The button tag is the organization code; the listener below treats any tag other
				// than the fixed list keys as an organization.
				rbtn.setTag(bean.getQyescode());
				rbtn.setText(bean.getOrgShortName());
			}
		}

		// On the first call no listener is attached yet, so restoring the checked button here does
		// not trigger a load.
		if (rbTag != null
				&& lanmuRadioGroup.findViewWithTag(rbTag) != null
				&& lanmuRadioGroup.findViewWithTag(rbTag) instanceof RadioButton)
			((RadioButton) lanmuRadioGroup.findViewWithTag(rbTag))
					.setChecked(true);

		// Offline, a check only shows a toast; the check itself is not undone.
		lanmuRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int id) {
						if (!Utils.networkAvailable(NewsActivity.this)) {
							Toast.makeText(NewsActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
						} else {
							// Separators are plain Views, so the checked id always belongs to a
							// RadioButton; buttons without a tag are ignored.
							RadioButton rbtn = (RadioButton) radioGroup.findViewById(id);
							if (rbtn.getTag() != null) {
								findViewById(R.id.all_things)
										.setBackgroundResource(R.drawable.new_all_things_selected);
								findViewById(R.id.nine_grid_view)
										.setBackgroundResource(R.drawable.new_nine_grid);
								String tag = rbtn.getTag().toString();
								rbTag = tag;
								// Fixed keys map to onSelected with their string labels; "chat"
								// uses the dialog label.
								if (tag.equals("all")) {
									onSelected("all", getResources().getString(
											R.string.all_shangtan), null, true);
								} else if (tag.equals("pubmsg")) {
									onSelected("pubmsg", getResources()
											.getString(R.string.my_shangtan),
											null, true);
								} else if (tag.equals("unread")) {
									onSelected("unread", getResources()
											.getString(R.string.latest_shangtan),
											null, true);
								} else if (tag.equals("favorites")) {
									onSelected("favorites",
											getResources().getString(
													R.string.favorite_shangtan),
											null, true);
								} else if (tag.equals("chat")) {
									onSelected("chat", getResources().getString(
											R.string.dialog), null, true);
								} else {

									// Organization buttons switch to the list view, enter company
									// mode and store type, name and code so they persist per
									// account.
									if (shangtanTypesScrollView
											.getVisibility() == View.VISIBLE) {
										mPullRefreshScrollView
												.setVisibility(View.VISIBLE);
										shangtanTypesScrollView
												.setVisibility(View.INVISIBLE);
									}

									final String orgName = rbtn.getText()
											.toString();
									titleTextView.setText(orgName);
									type = "company";
									titleTextView.setTag("company");

									
									final SharedPreferences datas = getSharedPreferences(
                                            "shangtan_cn",
                                            Context.MODE_PRIVATE);
									datas.edit()
											.putString(
													QyesApp.curAccount + "_prefrence_type",
													"company")
											.putString(
													QyesApp.curAccount + "_prefrence_name",
													orgName)
											.putString(QyesApp.curAccount + "_prefrence_qyescode",
															tag).commit();

									// The "personal" tag loads private messages and leaves
									// fQyescode unchanged; any other tag becomes fQyescode for the
									// company query.
									if(tag.equals("personal")){
										//查询私人消息
										load("&type=personal", true, null, false, progressLayout);
									}else{
										fQyescode = tag;
										load("&type=company", true, null, false,progressLayout);
									}
								}
								// Shows the new-message view that changeToShangtanTypes hides
								// while the grid is shown.
								findViewById(R.id.new_thing).setVisibility(
										View.VISIBLE);
							}
						}
					}
				});
	}
        
    
    /**
     * 九宫格初始化
     * */
    private void initShangtanTypesLayout()
    {
    	// Builds the grid column: its own search bar over shangtanTypesLayout, placed inside the
    	// shangtanTypesScrollView found in the layout; it must run before anything reads those
    	// fields.
    	LinearLayout linearLayout_parent = new LinearLayout(this);
		linearLayout_parent.setId(R.id.linear4shangtantypes);
		linearLayout_parent.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		linearLayout_parent.setOrientation(LinearLayout.VERTICAL);

		searchLayout4ShangtanTypes = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.search_layout, null);
		// Clearing only empties the grid's search box; it starts no load.
		searchLayout4ShangtanTypes.findViewById(R.id.clearBtn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEditText4ShangtanTypes.setText("");
			}
		});
		searchLayout4ShangtanTypes.findViewById(R.id.searchImageView).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Focus is cleared first, so getCurrentFocus may be null and is checked before
				// hiding the keyboard.
				searchLayout4ShangtanTypes.clearFocus();
				if(getCurrentFocus()!=null){
					InputMethodManager imm = (InputMethodManager) NewsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);    
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				if (!Utils.networkAvailable(NewsActivity.this)) {
					Toast.makeText(NewsActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				} else {
					search4ShangtanTypes();
				}
			}
		});
		
		linearLayout_parent.addView(searchLayout4ShangtanTypes);

		shangtanTypesLayout = new LinearLayout(this);
		shangtanTypesLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		shangtanTypesLayout.setOrientation(LinearLayout.VERTICAL);

		linearLayout_parent.addView(shangtanTypesLayout);

		shangtanTypesScrollView = (PullToRefreshScrollView) findViewById(R.id.shangtanTypesScrollView);
		mScrollView4shangtanTypes = shangtanTypesScrollView.getRefreshableView();
		mScrollView4shangtanTypes.addView(linearLayout_parent);

		

		searchEditText4ShangtanTypes = (EditText)searchLayout4ShangtanTypes.findViewById(R.id.search_edittext);
		// The grid's clear button starts hidden and, unlike the list's, has no text watcher to
		// show it.
		searchLayout4ShangtanTypes.findViewById(R.id.clearBtn).setVisibility(View.GONE);
		searchEditText4ShangtanTypes.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(getCurrentFocus()!=null){
					InputMethodManager imm = (InputMethodManager) NewsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);    
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				// Offline the action is consumed by returning true; otherwise the search runs and
				// false lets default editor handling continue.
				if (!Utils.networkAvailable(NewsActivity.this)) {
					Toast.makeText(NewsActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					return true;
				} else {
					search4ShangtanTypes();
					return false;
				}
			}
		});

    }

    /**
     * 九宫格搜索
     * */
    public void search4ShangtanTypes() {
		
		// Moves a grid search into the message list: the key is copied to the list's search box
		// and queried as an "all" search, then the grid box is emptied.
		String key = Utils.getString(searchEditText4ShangtanTypes.getText());

		if (!Utils.isStrictlyEmpty(key)) {
			// onSelected sets type to "all" and the title, so the parameters built below read
			// "&type=all&key=" plus the encoded key.
			onSelected("all", getResources().getString(R.string.all_shangtan),null, false);
			// Marking the list box as searching lets its clear button reload the unfiltered list
			// later.
			searchEditText.setTag("searching");
			searchEditText.setText(key);

			final String paramters = "&type=" + type + "&key="+ Utils.encodeURLParam(key);
			load(paramters, true, null, false, progressLayout);
			// all_things updates the bottom tab and column highlights; it also calls
			// onSelected("all") again after this search load has been started.
			all_things(new View(this));
		} else {
			Toast.makeText(NewsActivity.this,
					R.string.please_input_key, Toast.LENGTH_SHORT).show();
		}
		// Emptied in both branches, so an empty key only shows the prompt toast.
		searchEditText4ShangtanTypes.setText("");
    }
    
    
    
	/* notify the ContextMenu to repopulate */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// Menu items are filled by the shared static builder before the framework's default
		// handling.
		createContextMenu(menu, v, this);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Builds the long-press menu for either a grid cell, whose tag is a Map, or a message row,
	 * whose user_icon tag holds comma-separated fields.
	 */
	public static void createContextMenu(ContextMenu menu, View v,
			final Activity activity) {

		// Grid cells: offers modify (id 0) and delete (id 1), each carrying the cell's map in its
		// intent.
		if (v.getTag() != null && v.getTag() instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) v.getTag();
			String formName = map.get("name");
			// The default form and the picture-text form get no menu items at all.
			if(FormService.DEFAULT_FORM_TYPE_NAME.equals(formName) || QyesApp.TUWEN.equals(formName)){//默认表单或者图文上摊不能删除和下级
				return;
			}
			String qyescode = map.get("qyescode");
			// For another organization's forms the menu appears only when the user is that
			// organization's manager or super manager; an unknown organization gets none.
			if (!qyescode.equals(QyesApp.qyescode)) {
				OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(qyescode);
				if (bean == null || (bean.getIsSuperManager() != 1 && bean.getIsManager() != 1))
					return;
			}
			
			Intent intent = new Intent();
			// The map travels in each item's intent; contextItemSelected uses its presence to tell
			// grid items from message items.
			intent.putExtra("map", (Serializable)map);
			menu.setHeaderTitle(R.string.operate);
			
			MenuItem item1 = menu.add(0, 0, 0,
					R.string.modify_form_type);
			MenuItem item2 = menu.add(0, 1, 1,
					R.string.delete_form_type);
			// The cell view is attached as the action view so the selection handler can find the
			// grid it belongs to.
			CompatUtil.setActionView(item1, v);
			CompatUtil.setActionView(item2, v);
			
			item1.setIntent(intent);
			item2.setIntent(intent);
			
		} else {

			// The user_icon tag is read as createUser, msgId, qyescode, rootid, sendStatus,
			// serverCode at positions 0 to 5, so it must hold at least six fields.
			String createUser = v.findViewById(R.id.user_icon).getTag().toString().split(",")[0];
			String msgId = v.findViewById(R.id.user_icon).getTag().toString().split(",")[1];
			String qyesCode = v.findViewById(R.id.user_icon).getTag().toString().split(",")[2];
			String serverCode = v.findViewById(R.id.user_icon).getTag().toString().split(",")[5];

			Intent intent = new Intent(activity, BizcardShowActivity.class);
			intent.putExtra("fLoginId", createUser);
			intent.putExtra("serverCode", serverCode);
			intent.putExtra("fQyescode", qyesCode);
			intent.putExtra("bizcard_type", "person_bizcard");
			intent.putExtra("tQyescode", serverCode);
			intent.putExtra("accountId", createUser);
			intent.putExtra("msgId", msgId);
			
			String rootid = v.findViewById(R.id.user_icon).getTag().toString().split(",")[3];
			String sendStatus = v.findViewById(R.id.user_icon).getTag().toString().split(",")[4];
			
			// Exit (id 3) is offered only for a real root id not starting with "MSG-CT", a sent
			// status of "true" and a message created by someone other than the current account.
			if (rootid!=null && !"null".equals(rootid) && !rootid.startsWith("MSG-CT")
					&& "true".equals(sendStatus) && !createUser.equals(QyesApp.curAccount)) {
				intent.putExtra("rootid", rootid);
				MenuItem item4 = menu.add(0, 3, 3,R.string.exit_message);
				item4.setIntent(intent);
				CompatUtil.setActionView(item4, v);
			} 
			
			menu.setHeaderTitle(R.string.operate);

			// Ids 0 to 2 are delete-from-list, view card and view record; the record label depends
			// on whether the message is the user's own.
			MenuItem item1 = menu.add(0, 0, 0,
					R.string.delete_from_list);
			MenuItem item2 = menu.add(0, 1, 1,
					R.string.view_card);
			
			CompatUtil.setActionView(item1, v);
			
			item1.setIntent(intent);
			item2.setIntent(intent);
			MenuItem item3;
			if(!QyesApp.curAccount.equals(createUser)){
				item3 = menu.add(0, 2, 2, R.string.bizcard_show_viewrecord);
			}else { 
				item3 = menu.add(0, 2, 2, R.string.bizcard_show_my_viewrecord);
			}
			
			item3.setIntent(intent);
			
		}

	}

	/**
	 * Selection handling is shared with ShangtanShowByGroupActivity through the static method.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return contextItemSelected(item, this);

	}

	/**
	 * Runs the chosen menu action; the "map" extra marks a grid form item, otherwise the intent
	 * holds the message fields set by createContextMenu.
	 */
	public static boolean contextItemSelected(final MenuItem item, final Activity activity) {
		
		View v = CompatUtil.getActionView(item);
		Intent intent = item.getIntent();
		// Form actions need the network, so offline they stop with a toast before any id is
		// examined.
		if (intent.getSerializableExtra("map") != null) {
			if(!Utils.networkAvailable(activity)){
				Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
				return true;
			}
			@SuppressWarnings("unchecked")
			final Map<String, String> map = (Map<String, String>) intent.getSerializableExtra("map");
			String isFlow = map.get("isFlow");
			final String qyescode = map.get("qyescode");
			final String fid = map.get("fid");
			// Id 0 opens the form editor for this organization and form id; a workflow form
			// (isFlow "1") is refused with a toast.
			if(item.getItemId() == 0){
				if("1".equals(isFlow)){
					Toast.makeText(activity, R.string.workflow_form_not_allow_to_delete, Toast.LENGTH_SHORT).show();
					return true;
				}
				Intent intent2 = new Intent(activity,BusinessFormUpdateActivity.class);
				intent2.putExtra("operate_type", "operate_type_update");
				intent2.putExtra("tQyescode", qyescode);
				intent2.putExtra("form_id", fid);
				activity.startActivityForResult(intent2, TO_FORM_UPDATE_REQUEST_CODE);
				
			}else if(item.getItemId() == 1){
				// Id 1 asks for confirmation, deletes the form type on the server, then removes
				// its local row and its grid cell.
				final View itemView = v;
				new AlertDialog.Builder(activity)
				.setTitle(R.string.tip)
				.setMessage(R.string.make_sure_del_form)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								if(!Utils.networkAvailable(activity)){
									Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
									return;
								}
								// Returns null on success and a message to toast on failure; an
								// exception leaves the preset failure text in place.
								new AsyncTask<Void, Void, String>() {
									private ProgressDialog progressDialog;
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										progressDialog = new ProgressDialog(activity);
										progressDialog.setMessage(activity.getResources().getString(R.string.waiting));
										progressDialog.show();
									}
									@Override
									protected String doInBackground(Void... params) {
										String result = activity.getResources().getString(R.string.failed);
										HttpResponse httpResponse;
										try {
											httpResponse = ApplicationServiceInvoker.deleteFormType(qyescode, fid);
										
											if (HttpUtil.isAvaliable(httpResponse)) {
												String resultStr = EntityUtils.toString(httpResponse.getEntity());
												JSONObject jsonObject = new JSONObject(resultStr);
												resultStr = jsonObject.getString("result");
												// Only a server result of "true" deletes the local
												// form type; anything else reports failure.
												if("true".equals(resultStr)){
													FormService formService = new FormService(activity);
													formService.deleteFormTypeByIdAndQyescode(fid,qyescode);
													result = null;
												}else{
													result = activity.getResources().getString(R.string.failed);
												}
											} else {
												result = activity.getResources().getString(R.string.failed);
											}
										} catch (Exception e) {
											if(e!=null && e.getMessage()!=null){
												Log.e(activity.getClass().toString(), e.getMessage());
											}
										}
										return result;
									}
									
									@Override
									protected void onPostExecute(String result) {
										progressDialog.dismiss();
										super.onPostExecute(result);
										if (result == null) {
											// The action view's parent is the GridView, so the
											// same map object is removed from the adapter's list
											// and the grid redraws without that cell.
											GridViewAdapter adapter = ((GridViewAdapter)((GridView)itemView.getParent()).getAdapter());
											if(adapter!=null){
												List<Map<String, String>> list = adapter.getList();
												if(list!=null && list.size()>0){
													list.remove(map);
													adapter.notifyDataSetChanged();
												}
											}
										} else {
											Toast.makeText(activity, result,Toast.LENGTH_SHORT).show();
										}
									}
								}.execute();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create().show();
			}
		} else {
			// Message actions read the sender's organization and server code for the network calls
			// below.
			final String qyescode = intent.getStringExtra("fQyescode");
			final String serverCode = intent.getStringExtra("serverCode");

			switch (item.getItemId()) {

			case 0:
				// Id 0 deletes a message: locally when it has no root id or a root id outside
				// "MSG-", on the server otherwise.
				final String newsId = intent.getStringExtra("msgId");
				if (Utils.isEmpty(newsId))
					return true;
				
				Map<String, String> newsmap;
				// Classes are compared by exact name, so a subclass of either activity reaches the
				// final else and the method returns without acting.
				if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
					newsmap = new NewsService(activity).getNewsById(newsId);
				} else if (activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
					newsmap = new FormNewsService().getFormNewsById(newsId);
					if(newsmap==null){
						newsmap = new NewsService(activity).getNewsById(newsId);
						if(newsmap==null)
							return true;
					} 
				} else {
					return true;
				}
				// Only the NewsActivity lookup can leave newsmap null here, and that case returns
				// false.
				if (newsmap == null)
					return false;
				// Without an action view the row is found in the activity's list by its message id
				// tag.
				if (v == null) {
					if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
						v = ((NewsActivity)activity).linearLayout.findViewWithTag(newsId);
					} else if (activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
						v = ((ShangtanShowByGroupActivity)activity).linearLayout.findViewWithTag(newsId); 
					} else {
						return true;
					}
				}
				
				String rootid = newsmap.get("rootid");
				// Messages without a root id are unsynced: they are deleted only if NewsService
				// still allows it, otherwise a toast says syncing prevents deletion.
				if (StringUtil.isNull(rootid)) {
					if (NewsService.getInstance().deleteUnSyncedNews(newsId)) {
						v.setVisibility(View.GONE);
					} else {
						Toast.makeText(activity, R.string.syncing_cannot_delete,Toast.LENGTH_SHORT).show();
						
					}
					return true;
				}
				// Root ids not starting with "MSG-" are removed from both local news tables
				// without any server call.
				if (!rootid.startsWith("MSG-")) {
					NewsService service = new NewsService(activity);
					if (service.newsExistsByMsgId(newsId))
						service.delNewsByMsgId(newsId);
					if (service.myNewsExistsByMsgId(newsId))
						service.delMyNewsByMsgId(newsId);
					if (v != null)
						v.setVisibility(View.GONE);
				} 
				
				// 删除消息记录
				else {
					// Root ids starting with "MSG-" are deleted on the server first; the local
					// rows go only after success.
					if(!Utils.networkAvailable(activity)){
						Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
						return true;
					}
					exitOrDeleteMessageAsyncTask(rootid,v,true,qyescode,serverCode,activity);
				}			
				
				break;

			// Id 1 opens the business card; NewsActivity uses request code 600, which
			// onActivityResult does not match, though a RESULT_OK still refreshes the grid.
			case 1:
				if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
					((NewsActivity) activity).startActivityForResult(item.getIntent(), 600);
				} else if (activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
					((ShangtanShowByGroupActivity) activity).startActivity(item.getIntent());
				}
				
				break;

			case 2:
				// Id 2 shows the conversation record: another user's history opens in
				// ShangtanShowByGroupActivity, while the own account switches this list to
				// "pubmsg".
				String accountId = item.getIntent().getStringExtra("accountId");
				if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
					if (!QyesApp.curAccount.equals(accountId)) {
						Intent intent2 = new Intent(activity, ShangtanShowByGroupActivity.class);
						intent2.putExtra("parameters", "&tag="+ accountId + "&type=receive");
						intent2.putExtra("LOAD_DATA_OF_HISTORY", true);
						intent2.putExtra("ownerQyescode", QyesApp.qyescode);
						
						activity.startActivity(intent2); 
					} else {
						((NewsActivity)activity).onSelected("pubmsg", activity.getResources().getString(R.string.history_talk), null, true);
					}
				} else if (activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
					if (!QyesApp.curAccount.equals(accountId)) {
						((ShangtanShowByGroupActivity) activity).titleTextView.setText(R.string.history_talk);
						((ShangtanShowByGroupActivity) activity).loadTalkHistory("&tag="+ accountId+ "&type=receive");
					} else {
						((ShangtanShowByGroupActivity) activity).titleTextView.setText(R.string.history_talk);
						((ShangtanShowByGroupActivity) activity).loadTalkHistory("&type=pubmsg");
					}
				}
					
				break;
				
			// Id 3 confirms and then leaves the conversation on the server.
			case 3:{ //退出消息
				final String msgIdentity = item.getIntent().getStringExtra("rootid");
				if(!Utils.networkAvailable(activity)){
					Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT).show();
					return true;
				}
				// The action view is passed on so the row can be hidden after a successful exit.
				View fv = v;
				if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
					
					// The exit dialog is cached on the activity while it is showing. A dialog that
					// is not showing is rebuilt, so each exit uses the dialog for the new message.
					if(((NewsActivity) activity).exitMegDialog==null || !((NewsActivity) activity).exitMegDialog.isShowing()){
						((NewsActivity) activity).exitMegDialog = buildExitMessageDialog(msgIdentity, fv,qyescode, serverCode, activity);
					}
					((NewsActivity) activity).exitMegDialog.show();
					
				} else if (activity.getClass().toString().equals(
						ShangtanShowByGroupActivity.class.toString())) {
					if(((ShangtanShowByGroupActivity) activity).exitMegDialog==null || !((ShangtanShowByGroupActivity) activity).exitMegDialog.isShowing())
						((ShangtanShowByGroupActivity) activity).exitMegDialog= buildExitMessageDialog(msgIdentity,fv,qyescode, serverCode, activity);
					((ShangtanShowByGroupActivity) activity).exitMegDialog.show();
				}
				break;
			}
			}

		}
		return true;
	}

	/**
	 * Both buttons dismiss the dialog and clear the activity's cached reference, so the next exit
	 * builds a fresh dialog; only OK starts the exit.
	 */
	private static Dialog buildExitMessageDialog(
			final String msgIdentity, final View v, final String qyescode,
			final String serverCode, final Activity activity) {

		return new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.operate))
				.setMessage(activity.getResources().getString(R.string.besure_exit_message))
				.setPositiveButton(activity.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The cast follows the same exact class check as contextItemSelected.
						if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
							if(((NewsActivity) activity).exitMegDialog!=null){
								((NewsActivity) activity).exitMegDialog.dismiss();
								((NewsActivity) activity).exitMegDialog = null;
							}
						} else if (activity.getClass().toString().equals(ShangtanShowByGroupActivity.class.toString())){
							if(((ShangtanShowByGroupActivity) activity).exitMegDialog!=null){
								((ShangtanShowByGroupActivity) activity).exitMegDialog.dismiss();
								((ShangtanShowByGroupActivity) activity).exitMegDialog = null;
							}
						}
						// del is false here, so the task calls exitMessage with the server code
						// instead of deleting the record.
						exitOrDeleteMessageAsyncTask(msgIdentity, v, false, qyescode, serverCode, activity);													
					}
				}).setNegativeButton(activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						if (activity.getClass().toString().equals(NewsActivity.class.toString())) {
							if(((NewsActivity) activity).exitMegDialog!=null){
								((NewsActivity) activity).exitMegDialog.dismiss();
								((NewsActivity) activity).exitMegDialog = null;
							}
						} else if (activity.getClass().toString().equals(
								ShangtanShowByGroupActivity.class.toString())){
							if(((ShangtanShowByGroupActivity) activity).exitMegDialog!=null){
								((ShangtanShowByGroupActivity) activity).exitMegDialog.dismiss();
								((ShangtanShowByGroupActivity) activity).exitMegDialog = null;
							}
						}
					}
				}).create();
	}

	
	/**
	 * Deletes (del true) or exits (del false) a conversation on the server, then on success
	 * removes its local news, my-news, message and comment rows and hides the row view.
	 */
	public static void exitOrDeleteMessageAsyncTask(
			final String rootid, final View fv, final boolean del,
			final String qyescode, final String serverCode,
			final Activity activity) {
		new AsyncTask<Void, Integer, String>() {

			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(activity);
				dialog.setMessage(activity.getResources().getString(R.string.waiting));
				// The progress dialog cannot be cancelled, so the user waits until the server
				// answers.
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse httpResponse;
					if(del){ //删除消息
						httpResponse = ApplicationServiceInvoker.deleteMessageRecord(rootid, qyescode);
					} else { //退出群措
						httpResponse = ApplicationServiceInvoker.exitMessage(rootid,serverCode);
					}
					if (HttpUtil.isAvaliable(httpResponse)) {
						if (httpResponse.getEntity() != null) {
							String result = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObject = new JSONObject(result);
							result = jsonObject.getString("result");
							// A JSON result of "true" maps to null, which onPostExecute treats as
							// success; every other outcome returns text to toast.
							if (result != null && "true".equals(result))
								return null;
							else  
								return activity.getResources().getString(R.string.failed);
						} else {
							return activity.getResources().getString(R.string.failed);
						}
					} else {
						return activity.getResources().getString(R.string.failed);
					}
				} catch (ClientProtocolException e) {
					// In debug builds the exception message is returned and toasted; otherwise the
					// method falls through to the generic failure text.
					Log.e(TAG, e.getMessage());
					if(QyesApp.debug){
						return e.getMessage();
					}
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					if(QyesApp.debug){
						return e.getMessage();
					}
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					if(QyesApp.debug){
						return e.getMessage();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					if (QyesApp.debug) {
						return "服务端返回数据异常：" + e.getMessage();
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					if(QyesApp.debug){
						return e.getMessage();
					}
				}
				return activity.getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// Local cleanup runs only after the server confirmed, so a failure leaves every
				// stored row as it was.
				if (result == null) {
					NewsService service = new NewsService(activity);
					if (service.newsExists(rootid))
						service.delNewsByRootId(rootid);
					if (service.myNewsExists(rootid))
						service.delMyNewsByRootId(rootid);
					MsgService msgService = new MsgService(activity);
					msgService.delMsg(rootid);
					CmtService cmtService = new CmtService(activity);
					cmtService.delCmtByRootMId(rootid);
					if(fv!=null)
						fv.setVisibility(View.GONE);
				} else {
					Toast.makeText(activity, result,Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		while (!flag) {
			flag = true;
		}

	}

	/**
	 * 初始化弹出面板
	 */
	private void initWedget() {
	    initPopuWindow();
	}

	/**
	 * Opens the note editor once forms are stored locally, downloading the form types first when
	 * none are cached.
	 */
	public void add(final View v){
		FormService formService = new FormService(this);
		List<Map<String, String>> list;
		final String qyescode;
		// A tagged view limits the check to that organization's forms; an untagged one checks all
		// stored forms under the user's own organization.
		if(v.getTag()!=null){
			list = formService.getFormsByQyescode(v.getTag().toString());
			qyescode = v.getTag().toString();
		}else{
			list = formService.getAllForm();
			qyescode = QyesApp.qyescode;
		}
		// With no cached forms, the editor opens only after the form list has been fetched and
		// saved.
		if(list.size()==0){
			new AsyncTask<String, Void, String>() {
				private ProgressDialog dialog;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(NewsActivity.this);
					dialog.setMessage(NewsActivity.this.
							getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(String... params) {
					String result = null;
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker
								.listFormType(qyescode, null, "1", "0");
						if (HttpUtil.isAvaliable(httpResponse)) {
							String resultStr = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);

							if ("true".equals(jsonObj.getString("result"))) {
								String hasNewData = jsonObj.getJSONObject("extra")
										.getString("hasNewData");
								String lastTime = jsonObj.getJSONObject("extra")
										.getString("lastTime");
								
								if ("true".equals(hasNewData)) {
									JSONArray formArray = jsonObj.getJSONArray("content");
									List<Map<String, String>> list = new ArrayList<Map<String, String>>();
									for (int i = 0; i < formArray.length(); i++) {
										Map<String, String> map = new HashMap<String, String>();
										jsonObj = formArray.getJSONObject(i);
										map.put("fid", jsonObj.getString("id"));
										map.put("name",jsonObj.getString("name"));
										map.put("flag", "0");
										// Stored type is "0" only when isFlow is "0"; any other
										// isFlow value becomes "1".
										map.put("type","0".equals(jsonObj.getString("isFlow")) ? "0": "1");
										map.put("qyescode", qyescode);
										map.put("updateTime", jsonObj.getString("lastTime"));
										if(jsonObj.has("typecode")){
											map.put("typecode",jsonObj.getString("typecode"));
										}
										list.add(map);
									}
									FormService formService = new FormService(NewsActivity.this);
									formService.batchSavingFormType(list);
									// The server's lastTime is stored as the "listFormType"
									// timestamp for this account and organization.
									new TimeStampUtil().saveTimeStamp(NewsActivity.this,
											QyesApp.curAccount,
											"listFormType",	qyescode, "", lastTime);

								} else {
									result = NewsActivity.this.getResources().getString(R.string.failed);
								}
							} else {
								result = NewsActivity.this.getResources().getString(R.string.failed);
							}
						} else {
							result = NewsActivity.this.getResources().getString(R.string.failed);
						}

					} 
					catch (ParseException e) {
						Log.e(TAG, e.getMessage());
						result = e.getMessage();
					} catch (Resources.NotFoundException e) {
						Log.e(TAG, e.getMessage());
						result = e.getMessage();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage());
						result = e.getMessage();
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						result = e.getMessage();
					} catch (Exception e) {
						if(e!=null && e.getMessage()!=null){
							Log.e(TAG, e.getMessage());
							result = e.getMessage();
						} else {
							result = NewsActivity.this.getResources().getString(R.string.failed);
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					// A null result means success; the tagged path opens the editor for that
					// organization's forms without waiting for a result.
					if (result == null) {
						if(v.getTag()!=null){
							Intent intent = new Intent(NewsActivity.this,
									CreateNoteActivity.class);
							intent.putExtra("qyescode", qyescode);
							intent.putExtra("showFormsOfCompany", true);
							startActivity(intent);
						} else {
							Intent intent = new Intent(NewsActivity.this,
									CreateNoteActivity.class);
							startActivityForResult(intent, NewsActivity.CREATE_REQUEST_CODE);
						}
					} else {
						Toast.makeText(NewsActivity.this,result,Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}else{
			// Cached forms skip the download and open the editor the same way as the success path
			// above.
			if(v.getTag()!=null){
				Intent intent = new Intent(NewsActivity.this,
						CreateNoteActivity.class);
				intent.putExtra("qyescode", qyescode);
				intent.putExtra("showFormsOfCompany", true);
				startActivity(intent);
			} else {
				Intent intent = new Intent(NewsActivity.this,
						CreateNoteActivity.class);
				startActivityForResult(intent, NewsActivity.CREATE_REQUEST_CODE);
			}
		}
    }
	  
	/**
	 * Starts one list load: the parameters are stored on the list first, then NewsAsyncTask runs
	 * with this activity's container, the refresh flags and fQyescode.
	 */
	public void load(String paramters, final boolean isReresh,
			final PullToRefreshBase pullToRefreshBase,
			final boolean refreshAllNews, RelativeLayout progressLayout) {
		
		// Stored before the network check, so even an offline attempt updates the parameters the
		// list reuses.
		mPullRefreshScrollView.setParamters(paramters);
		
		if (!Utils.networkAvailable(this)) {// 判断网络连接是否正常
			Toast.makeText(this,getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		} else {
		
			NewsAsyncTask asyncTask = new NewsAsyncTask(this,
					progressLayout, paramters,
					linearLayout, isReresh, pullToRefreshBase,
					10,
					refreshAllNews, fQyescode);
			asyncTask.execute();
			// isLoadedAllthings turns true only for the exact string "&type=all"; searches or
			// other types leave it alone.
			if(paramters.equals("&type=all")){
				isLoadedAllthings = true;
			}
		}
			
	}

	  
	/**
	 * Scrolls the message list vertically to y, keeping the horizontal offset at 0.
	 */
	public void scrollTo(int y) {
		mScrollView.scrollTo(0, y);
	}

	 private void promptWindow() {
			
			if (MyPreferences.activityIsGuided(this, getClass().getName())) {
				
			}
	 } 
	 

		/**
		 * Builds the three-page guide over ll_news; dismissing it by any route records the
		 * activity as guided and recycles the last page bitmap.
		 */
		private void promptPopupwindow() {
	        
			View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_prompt_shangtan, null);
			popupWindow = MyPopupWindow.createPromptPopupWindow(this,
					ll_news, view, false);
			System.out.println("NewsActivity popupWindow is : " + popupWindow);
			imgBg = (ImageView) view.findViewById(R.id.img_shangtan_bg);
			imgBg.setScaleType(ScaleType.FIT_XY);
			imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan01));
			imgBg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Background taps advance pages: first tap shows page two, second shows page
					// three with only the try-now button, the third dismisses.
					count++;
					
					if (count == 1) {
						imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan02));
					} else if (count == 2) {
						imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan03));
						btnSkip.setVisibility(View.GONE);
						btnNext.setVisibility(View.GONE);
						btnTaste.setVisibility(View.VISIBLE);
					} else {
						if (popupWindow != null) {
							popupWindow.dismiss();
							popupWindow = null;
							MyPreferences
									.setIsGuided(
											NewsActivity.this
													.getApplicationContext(),
											NewsActivity.this.getClass()
													.getName());
							bmpRecycle();
						}
					}
				}
			});

			// Try-now and Skip both close the guide the same way as a third background tap.
			btnTaste = (Button) view.findViewById(R.id.btn_shangtan_taste);
			btnTaste.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(),
								NewsActivity.this.getClass().getName());
						bmpRecycle();
					}
				}
			});

			btnSkip = (Button) view.findViewById(R.id.btn_shangtan_skip);
			btnSkip.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(),
								NewsActivity.this.getClass().getName());
						bmpRecycle();
					}
				}
			});

			// Next shares the counter with the background but never dismisses; after page three it
			// does nothing.
			btnNext = (Button) view.findViewById(R.id.btn_shangtan_next);
			btnNext.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					count++;
					if (count == 1) {
						imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan02));
					} else if (count == 2) {
						imgBg.setImageBitmap(getBmp(R.drawable.bg_shangtan03));
						btnSkip.setVisibility(View.GONE);
						btnNext.setVisibility(View.GONE);
						btnTaste.setVisibility(View.VISIBLE);
					}
				}
			});
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);

			// Back while the guide has focus closes it and marks it seen, and returns false so the
			// key is not consumed.
			view.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (popupWindow != null) {
								popupWindow.dismiss();
								popupWindow = null;
								MyPreferences.setIsGuided(getApplicationContext(),
										NewsActivity.this.getClass().getName());
								bmpRecycle();
							}
							return false;
						}
					}
					return false;
				}
			});
    }
	 
		/**
		 * Each call decodes and scales a fresh page and keeps only the newest bitmap in bmp, which
		 * bmpRecycle later releases.
		 */
		private Bitmap getBmp(int imgId){
			bmp = BitmapFactory.decodeResource(getResources(), imgId);
			bmp = ImageControl.BitmapZoom2New(bmp);
			
			System.out.println("<<<<<<<< bmp width is : " + bmp.getWidth() + " >>>>>>>>>>>>");
			System.out.println("<<<<<<<< bmp width is : " + bmp.getHeight() + " >>>>>>>>>>>>");
			
			return bmp;
		}
		
		/**
		 * Expects bmp to have been set by getBmp; it recycles only the most recent page bitmap.
		 */
		private void bmpRecycle(){
			if (!bmp.isRecycled()) {
				System.out.println("<<<<<<<< bmp recycle >>>>>>>>");
				bmp.recycle();
				bmp = null;
			}
		}
		
  
    /**
     * Clears notifications, schedules the delayed guide check, and applies a list type requested
     * through the intent.
     */
    @Override
    protected void onResume() {
        super.onResume();  
        
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, since the user is now looking
        // at the messages.
        nm.cancelAll();
        
        // The guide check runs 500 ms later and only if no guide popup is currently open.
        isPopupWindowShow = true;
        if(popupWindow == null){
			if(!isFinishing()){
				mHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
        
        // Another screen can request "types" or "all" through this extra; "all" also resets the
        // three column backgrounds.
        String type_in_NewsActivity = getIntent().getStringExtra("type_in_NewsActivity");
        if (type_in_NewsActivity != null) {
        	if (type_in_NewsActivity.equals("types")) {
        		onSelected("types", getResources().getString(R.string.types_shangtan), null, true);
        	}
        	if (type_in_NewsActivity.equals("all")) {
        		onSelected("all", getResources().getString(R.string.all_shangtan), null, true);
        		favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
    			latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
    			my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
			}
        	// Reset to "" so a later resume with the same intent matches neither branch and does
        	// not reselect.
        	getIntent().putExtra("type_in_NewsActivity", "");
		}
        
    }
    
    /**
     * Fetches the unread total on a plain thread and posts the badge update to the UI thread;
     * failures are only logged.
     */
    public void setUnreadCount(){
    	
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					HttpResponse httpResponse = ApplicationServiceInvoker.getUnreadCount();
					
					if(HttpUtil.isAvaliable(httpResponse)){
						String str = EntityUtils.toString(httpResponse.getEntity());
						
						final JSONObject jsonObj = new JSONObject(str);
						// The badge is touched only when result is true and content exists, so a
						// failed call keeps the previous badge.
						if (jsonObj.getBoolean("result")) {
							
							if (jsonObj.has("content")) {
								
								final String content = jsonObj.getString("content");
								NewsActivity.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Empty, "null" and "0" hide the badge. Counts above 9
										// show as "9+"; for example 12 shows "9+" and 7 shows "7".
										if (content!=null && !"".equals(content) && !"null".equals(content) && !"0".equals(content)) {
											if(Integer.parseInt(content) > 9){
												unreadCountTextView.setText("9+");	
											} else {
												unreadCountTextView.setText(content);
											}
											unreadCountTextView.setVisibility(View.VISIBLE);
										} else {
											NewsActivity.this.unreadCountTextView.setVisibility(View.GONE);
										}
									}
								});
							}
						}
					}
				} catch (Exception e) {
					if(e!=null && e.getMessage()!=null){
						Log.e(TAG, e.getMessage());
					}
				}
				
			}
		}).start();
    }
    
    /**
     * Clearing the flag stops a guide message that was queued in onResume from opening after the
     * screen is left.
     */
    @Override
    protected void onPause()
    {
    	isPopupWindowShow = false;
    	System.out.println("<<<<<<<< NewsActivity onPause <<<<<<<");
    	super.onPause();
    }

    /**
     * Back returns from any list to the grid first, then closes an open guide, and only otherwise
     * reaches the hosting parent activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Outside the grid, Back unchecks every bottom radio button and calls nine_grid,
			// consuming the key.
			if (this.type != null && !"types".equals(this.type)) {
				int count = lanmuRadioGroup.getChildCount();
				for (int i = 0; i < count; i++) {
					View v = lanmuRadioGroup.getChildAt(i);
					if (v instanceof RadioButton) {
						((RadioButton) v).setChecked(false);
					}
				}
				nine_grid(new View(this));
				
				return true;
			}
			// With the grid already shown, Back closes the guide and records it as seen.
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
				MyPreferences.setIsGuided(getApplicationContext(),
						NewsActivity.this.getClass().getName());
				bmpRecycle();
				return true;
			}
		}
				
		// Every other key, and Back when neither case applies, goes to the parent activity that
		// hosts this one.
		return getParent().onKeyDown(keyCode, event);
		
	}

    /**
     * Empties and drops the list container and unregisters each receiver whose flag shows it was
     * registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println(">>>>> NewsActivity onDestroy <<<<<<");
        // Row views are removed before the field is nulled, so code that runs after this point
        // cannot use linearLayout.
        linearLayout.removeAllViews();
        linearLayout = null;
        if (isRegisted) {
            unregisterReceiver(receiver);
            isRegisted = false;
        }
        if (isRefreshShangtanTypesReceiverRegisted) {
        	unregisterReceiver(refreshShangtanTypesReceiver);
        	isRefreshShangtanTypesReceiverRegisted = false;
		}
        
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; every such result, whatever the request code, ends with a
		// grid query with no pull view.
		if (resultCode == RESULT_OK) {
			
			// A sent message is shown straight away by retargeting the returned intent, with its
			// extras, to the detail screen.
			if (requestCode == SENDING_REQUEST_CODE && data != null) {
				boolean msgHasSent = data.getBooleanExtra("msgHasSent", false);
				if(msgHasSent){
					data.setClass(this, NewsDetailActivity.class);
					startActivityForResult(data, DETAIL_REQUEST_CODE);
				}
			}
			// While showing "all", a detail screen reporting no permission triggers a full reload
			// of that list.
			if (requestCode == DETAIL_REQUEST_CODE && data != null) {
				if(type != null && type.equals("all")){
					boolean no_permission_for_msg_content = data.getBooleanExtra("no_permission_for_msg_content", false);
					if(no_permission_for_msg_content){
						load("&type=all", true, null, true, progressLayout);
					}
				}
			}
			
			// 刷新上摊分类列表
			queryShangtanType(null);
		}
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	/**
	 * Builds the type drop-down each time: list keys on top, then one row per organization plus
	 * "personal", with the current choice highlighted and the height sized to the rows.
	 */
	public void typeClick(View v) {
		selectPopupWindow = initPopuWindow();
		View contentView = selectPopupWindow.getContentView();
		LinearLayout pop_down_menu_layout = (LinearLayout) contentView.findViewById(R.id.pop_down_menu_layout);
		View line_below_favorites = pop_down_menu_layout.findViewById(R.id.line_below_favorites);
		View vv = pop_down_menu_layout.findViewById(R.id.types);
		// The grid entry and its separator are removed and re-added at positions 0 and 1, so the
		// grid option heads the menu.
		pop_down_menu_layout.removeView(line_below_favorites);
		pop_down_menu_layout.removeView(vv);
		
		pop_down_menu_layout.addView(vv, 0);
		pop_down_menu_layout.addView(line_below_favorites, 1);
		
		List<OrgInfoBean> list = OrgManager.getInstance().getAllOrgInfo();
		OrgInfoBean orgInfo2 = new OrgInfoBean();
		orgInfo2.setQyescode("personal");
		orgInfo2.setOrgShortName(getResources().getString(R.string.personNotes));
		// The personal entry is appended, so the list always has at least one item and the
		// organization separator is always shown.
		list.add(orgInfo2);
		contentView.findViewById(R.id.seprate4org).setVisibility(View.GONE);
		final LinearLayout orgLayout = (LinearLayout) contentView.findViewById(R.id.orgLayout);
		orgLayout.removeAllViews();
		
		if (list.size() > 0)
			contentView.findViewById(R.id.seprate4org).setVisibility(
					View.VISIBLE);
		int n = 0;
		// n counts only the first three rows, so the height grows for at most three organizations.
		for (int i = 0; i < list.size(); i++) {
			if (i < 3)
				n++;
			OrgInfoBean orgInfo = list.get(i);

			final String qyescode = orgInfo.getQyescode();
			final String orgName = orgInfo.getOrgShortName();
			LinearLayout itemView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.organizations_item_popupwindow, null);
			itemView.setTag(qyescode);
			orgLayout.addView(itemView);
			((TextView) itemView.findViewById(R.id.orgName)).setText(orgInfo.getOrgShortName());

			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectPopupWindow.dismiss();
					if (!Utils.networkAvailable(NewsActivity.this)) {
						Toast.makeText(NewsActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					} else {
						if (shangtanTypesScrollView.getVisibility() == View.VISIBLE) {
							mPullRefreshScrollView.setVisibility(View.VISIBLE);
							shangtanTypesScrollView .setVisibility(View.INVISIBLE);
						}
						titleTextView.setText(orgName);
						type = "company";
						titleTextView.setTag("company");
						
						SharedPreferences datas = getSharedPreferences(
								"shangtan_cn",
								Context.MODE_PRIVATE);
						datas.edit()
								.putString(
										QyesApp.curAccount + "_prefrence_type",
										"company")
								.putString(
										QyesApp.curAccount + "_prefrence_name",
										orgName)
								.putString(
										QyesApp.curAccount + "_prefrence_qyescode",
										qyescode).commit();
						if(qyescode.equals("personal")){
							//查询私人消息
							load("&type=personal", true, null, false, progressLayout);
						}else{
							fQyescode = qyescode;
							load("&type=company", true, null, false,
									progressLayout);
						}
					}
				}
			});
			// A separator follows every row except the last.
			if (i != list.size() - 1) {
				View seprateLine = new View(this);
				orgLayout.addView(seprateLine);
				seprateLine.setBackgroundColor(Color.parseColor("#e4e4e4e4"));
				seprateLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.px2dip(this, 1)));// 分割线
			}

		}

		setTypeChecked(contentView, orgLayout);

		// The height sums the first three rows at 50 each, a fixed 270 and 35 more when n is
		// positive, then converts to pixels.
		int height2 = Utils.px2dip(NewsActivity.this, n * 50) + 210 + 60;
		if (n > 0)
			height2 += 35;
		int height = Utils.dip2px(NewsActivity.this, height2);
		selectPopupWindow.setHeight(height);

		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		// The popup is half the screen wide and offset by a quarter, so it is centred; on a 1080
		// px screen it is 540 wide and starts at 270.
		selectPopupWindow.showAsDropDown(findViewById(R.id.titleBarLayout),
				new Float(widthPixels * 0.5 * 0.5).intValue(), 0);
		
		Resources res = getResources();   
		Drawable img_arrow_up = res.getDrawable(R.drawable.arrow_up);
		img_arrow_up.setBounds(0, 0, img_arrow_up.getMinimumWidth(), img_arrow_up.getMinimumHeight());   
		// The title arrow points up while the menu is open; the dismiss listener in initPopuWindow
		// restores the down arrow.
		titleTextView.setCompoundDrawables(null, null, img_arrow_up, null);

	}
	
	/**
	 * Resets every menu icon and label to normal, then highlights the entry matching type, or the
	 * organization row matching fQyescode in company mode.
	 */
	private void setTypeChecked(View contentView, LinearLayout orgLayout){
		
		
		((ImageView) contentView.findViewById(R.id.all_img))
				.setImageResource(R.drawable.all_icon);
		((TextView) contentView.findViewById(R.id.all_text))
				.setTextColor(Color.WHITE);

		((ImageView) contentView.findViewById(R.id.pubmsg_img))
				.setImageResource(R.drawable.mine_icon);
		((TextView) contentView.findViewById(R.id.pubmsg_text))
				.setTextColor(Color.WHITE);
		
		((ImageView) contentView.findViewById(R.id.unread_img))
				.setImageResource(R.drawable.new_icon);
		((TextView) contentView.findViewById(R.id.unread_text))
				.setTextColor(Color.WHITE);
		
		((ImageView) contentView.findViewById(R.id.favorites_img))
				.setImageResource(R.drawable.favorite_icon);
		((TextView) contentView.findViewById(R.id.favorites_text))
				.setTextColor(Color.WHITE);
		
		((ImageView) contentView.findViewById(R.id.types_img))
		.setImageResource(R.drawable.types_icon);
		((TextView) contentView.findViewById(R.id.types_text))
				.setTextColor(Color.WHITE);
		
		int count = orgLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = orgLayout.getChildAt(i);
			if (childView instanceof LinearLayout) {
				((ImageView) childView.findViewById(R.id.img))
						.setImageResource(R.drawable.organization);
				((TextView) childView.findViewById(R.id.orgName))
						.setTextColor(Color.WHITE);
			}
		}

		// Each list key highlights its own menu entry in orange; any other type falls to the
		// organization rows.
		if (type != null && type.equals("all")) {

			((ImageView) contentView.findViewById(R.id.all_img))
					.setImageResource(R.drawable.all_icon_selected);
			((TextView) contentView.findViewById(R.id.all_text))
					.setTextColor(Color.parseColor("#ff9500"));

		} else if (type != null && type.equals("pubmsg")) {
			((ImageView) contentView.findViewById(R.id.pubmsg_img))
					.setImageResource(R.drawable.mine_icon_selected);
			((TextView) contentView.findViewById(R.id.pubmsg_text))
					.setTextColor(Color.parseColor("#ff9500"));
		}  else if (type != null && type.equals("unread")) {
			((ImageView) contentView.findViewById(R.id.unread_img))
					.setImageResource(R.drawable.new_icon_selected);
			((TextView) contentView.findViewById(R.id.unread_text))
					.setTextColor(Color.parseColor("#ff9500"));
		} else if (type != null && type.equals("favorites")) {
			((ImageView) contentView.findViewById(R.id.favorites_img))
					.setImageResource(R.drawable.favorite_icon_selected);
			((TextView) contentView.findViewById(R.id.favorites_text))
					.setTextColor(Color.parseColor("#ff9500"));
		} else if (type != null && type.equals("types")) {
				((ImageView) contentView.findViewById(R.id.types_img))
						.setImageResource(R.drawable.types_icon_selected);
				((TextView) contentView.findViewById(R.id.types_text))
						.setTextColor(Color.parseColor("#ff9500"));
		} else {
			// Separators are plain Views, so only LinearLayout rows are checked, and the first
			// match ends the loop.
			for (int i = 0; i < count; i++) {
				View childView = orgLayout.getChildAt(i);
				if (childView instanceof LinearLayout) {
					String tag = childView.getTag().toString();
					if (type != null && "company".equals(type)) {
						// The personal row is highlighted when fQyescode is the user's own
						// organization, so iteration order decides between it and that
						// organization's row.
						if (tag != null && tag.equals("personal") && fQyescode.equals(QyesApp.qyescode)) {
							((ImageView) childView.findViewById(R.id.img))
									.setImageResource(R.drawable.organization_selected);
							((TextView) childView.findViewById(R.id.orgName))
									.setTextColor(Color.parseColor("#ff9500"));
							break;
						}
						if (fQyescode != null && fQyescode.equals(tag)) {
							((ImageView) childView.findViewById(R.id.img))
									.setImageResource(R.drawable.organization_selected);
							((TextView) childView.findViewById(R.id.orgName))
									.setTextColor(Color.parseColor("#ff9500"));
							break;
						}
					}
				}

			}

		}
	}

	/**
	 * Central list switch: validates network needs, records the choice in title, type and
	 * preferences, then shows cached rows or starts a load, or opens the grid for "types".
	 */
	public void onSelected(final String key, final String typeName,
			final PullToRefreshBase pullToRefreshBase, boolean isLoadData) {
		findViewById(R.id.add).setVisibility(View.VISIBLE);

		// Closing the menu here also runs its dismiss listener, which restores the arrow and
		// resets the title tag.
		if (selectPopupWindow != null)
			selectPopupWindow.dismiss();
		pullupRowNumers = 0;
		// Every selection leaves company mode, so company queries need fQyescode set again
		// afterwards.
		fQyescode = QyesApp.qyescode;

		NewsService newsService = new NewsService(this);
		List<Map<String, String>> myNews = newsService.getMyNews();
		List<Map<String, String>> news = newsService.getAllNews();
		// This local list of stored categories hides the field with the same name inside this
		// method.
		List<Map<String, String>> types = (new ShangtanTypesService(this)).getAllShangtanTypes();

		String type_temp = key;

		// all, pubmsg and types need the network only when nothing is cached; for example, offline
		// "all" with cached rows still shows them.
		if (type_temp.equals("all")) {
			if (news.size() == 0) {
				if (Utils.networkAvailable(NewsActivity.this))
					;
				else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.check_network),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

		} else if (type_temp.equals("pubmsg")) {
			if (myNews.size() == 0) {
				if (Utils.networkAvailable(NewsActivity.this))
					;
				else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.check_network),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		} else if (type_temp.equals("types")) {
			if (types.size() == 0) {
				if (Utils.networkAvailable(NewsActivity.this))
					;
				else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.check_network),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		} else if ((type_temp.equals("unread")||type_temp.equals("favorites")||type_temp.equals("attach")
				||type_temp.equals("pic")||type_temp.equals("chat"))) {
			
			// These types are always loaded from the server, so offline they stop here and the
			// previous list stays.
			if (!Utils.networkAvailable(NewsActivity.this)) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.check_network),
						Toast.LENGTH_SHORT).show();
				return;
			}
				
		}

		// The title tag doubles as the query type for the search handlers.
		titleTextView.setText(typeName);
		type = key;
		titleTextView.setTag(type);
		
		// Six keys are saved per account; "attach" and "pic" are never stored, so the previous
		// preference stays.
		SharedPreferences datas = getSharedPreferences(
				"shangtan_cn", Context.MODE_PRIVATE);
		if (type.equals("types")) {
			datas.edit()
					.putString(
							QyesApp.curAccount + "_prefrence_type",
							"types")
					.putString(
							QyesApp.curAccount + "_prefrence_name",
							getResources().getString(R.string.types_shangtan))
					.commit();
		} else if (type.equals("all")) {
			datas.edit()
					.putString(
							QyesApp.curAccount + "_prefrence_type",
							"all")
					.putString(
							QyesApp.curAccount + "_prefrence_name",
							getResources().getString(R.string.all_shangtan))
					.commit();
		} else if (type.equals("pubmsg")) {
			datas.edit()
					.putString(
							QyesApp.curAccount + "_prefrence_type",
							"pubmsg")
					.putString(
							QyesApp.curAccount + "_prefrence_name",
							getResources().getString(R.string.my_shangtan))
					.commit();
		} else if (type.equals("unread")) {
			datas.edit()
					.putString(
							QyesApp.curAccount + "_prefrence_type",
							"unread")
					.putString(
							QyesApp.curAccount + "_prefrence_name",
							getResources().getString(R.string.latest_shangtan))
					.commit();
		} else if (type.equals("favorites")) {
			datas.edit()
					.putString(
							QyesApp.curAccount + "_prefrence_type",
							"favorites")
					.putString(
							QyesApp.curAccount + "_prefrence_name",
							getResources().getString(R.string.favorite_shangtan))
					.commit();
		} else if (type.equals("chat")) {
			datas.edit()
					.putString(
							QyesApp.curAccount + "_prefrence_type",
							"chat")
					.putString(
							QyesApp.curAccount + "_prefrence_name",
							getResources().getString(R.string.dialog))
					.commit();
		}
		
		// Any list choice hides the grid; "types" shows it again below through
		// changeToShangtanTypes.
		if (shangtanTypesScrollView.getVisibility() == View.VISIBLE) {
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
			shangtanTypesScrollView.setVisibility(View.INVISIBLE);
		}
			QyesApp.newsSearchLayout = searchLayout;
		// My messages come from the database when present: overflow rows are trimmed and mine
		// merged into news in that order before the merged list is read and drawn.
		if ("pubmsg".equals(type)) {
			mPullRefreshScrollView.setParamters("&type=pubmsg");
			if (myNews.size() == 0) {
				load("&type=pubmsg", true, null, false, progressLayout);
			} else {//数据库中有则从数据库中加载
				newsService.deleteOverloadRows();
				newsService.addMyNewsToNews();
				myNews = newsService.getAllNewsInMyNews();

				linearLayout.removeAllViews();
				View v;
				for (Map<String, String> map : myNews) {
					v = NewsUtils.buildNews(map,this, false);
					linearLayout.addView(v);
					progressLayout.setVisibility(View.INVISIBLE);
					mPullRefreshScrollView.setParamters("&type=pubmsg");
				}
			}
		} else if ("all".equals(type)) {

			// The container is cleared before rows are rebuilt from cache, so cached and loaded
			// rows never stack from a previous list.
			linearLayout.removeAllViews();
			
			mPullRefreshScrollView.setParamters("&type=all");
			if (news.size() == 0) {
				load("&type=all", true, null, false, progressLayout);
			} else {
				View v;
				for (Map<String, String> map : news) {
					v = NewsUtils.buildNews(map, this, false);
					linearLayout.addView(v);
				}
				// The first cached display also starts a refresh with refreshAllNews true, passing
				// no progress layout.
				if(isFirstLoadAllThings){
					isFirstLoadAllThings = false;
					load("&type=all", true, null, true, null);
				}
			}
			findViewById(R.id.new_thing).setVisibility(View.VISIBLE);
		} else if ("unread".equals(type)) {
			load("&type=unread", true, null,
					false, progressLayout);
			findViewById(R.id.new_thing).setVisibility(View.VISIBLE);
		} else if ("favorites".equals(type)) {
			load("&type=favorites", true, null, false, progressLayout);
			findViewById(R.id.new_thing).setVisibility(View.VISIBLE);
		} else if ("attach".equals(type)) {
			load("&type=attach", true, null,
					false, progressLayout);
			findViewById(R.id.new_thing).setVisibility(View.VISIBLE);
			
		} else if ("pic".equals(type)) {
			load("&type=pic", true, null, false, progressLayout);
		} else if ("chat".equals(type)){
			load("&type=chat", true,null, false, progressLayout);
		}else if ("types".equals(type)) {
			// Grid mode uses its own helper, which decides whether a category query is needed.
			changeToShangtanTypes(pullToRefreshBase, isLoadData);
		}
		
	}
	
	/**
	 * Shows the grid, hides the add and new-message buttons, and queries categories when the grid
	 * is empty or the call came from a pull-to-refresh.
	 */
	public void changeToShangtanTypes(PullToRefreshBase pullToRefreshBase, boolean isLoadData) {
		QyesApp.newsSearchLayout = searchLayout4ShangtanTypes;
		findViewById(R.id.add).setVisibility(View.GONE);
		mPullRefreshScrollView.setVisibility(View.INVISIBLE);
		shangtanTypesScrollView.setVisibility(View.VISIBLE);
		findViewById(R.id.new_thing).setVisibility(View.INVISIBLE);
		
		// 如果shangtanTypesLayout无子视图则重新查询
		if (shangtanTypesLayout.getChildCount() == 0) {
			queryShangtanType(pullToRefreshBase);
		} else if (pullToRefreshBase != null) {
			queryShangtanType(pullToRefreshBase);
		}
		
		// Resets title, type and fQyescode to grid mode even when no query was started.
		setParameters4shangtyps();
	}

	/**
	 * Adds one to the count badge whose tag matches, for example "4" becomes "5" and an empty
	 * badge becomes "1"; "9+" is left as is.
	 */
	public void refreshGridView(String tag) {
		if (shangtanTypesScrollView.findViewWithTag(tag) != null
				&& shangtanTypesScrollView.findViewWithTag(tag) instanceof TextView) {
			TextView tv = (TextView) shangtanTypesScrollView
					.findViewWithTag(tag);
			String str = tv.getText().toString();
			// Non-numeric text throws NumberFormatException, which is caught, leaving the badge
			// unchanged.
			if (str != null && !"9+".equals(str)) {
				try {
					if (str.trim().equals("")) {
						tv.setText("1");
					} else {
						int i = Integer.parseInt(str);
						tv.setText(String.valueOf(i + 1));
					}
					tv.setVisibility(View.VISIBLE);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 初始化弹出选择的PopupWindow
	 * 
	 * @return
	 */
	private PopupWindow initPopuWindow() {

		// Inflates the options menu and wires each list entry to onSelected with its label.
		View optionwindow = getLayoutInflater().inflate(R.layout.options, null);

		optionwindow.findViewById(R.id.all).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelected("all", getResources().getString(
								R.string.all_shangtan), null, true);
					}
				});
		optionwindow.findViewById(R.id.pubmsg).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelected("pubmsg", getResources().getString(
								R.string.my_shangtan), null, true);
					}
				});
		optionwindow.findViewById(R.id.unread).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelected("unread", getResources().getString(
								R.string.latest_shangtan), null, true);
					}
				});
		optionwindow.findViewById(R.id.favorites).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelected("favorites", getResources().getString(
								R.string.favorite_shangtan), null, true);
					}
				});
		
		optionwindow.findViewById(R.id.types).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelected("types", getResources().getString(
								R.string.types_shangtan), null, true);
					}
				});
		
		int widthPixels = getResources().getDisplayMetrics().widthPixels;

		// Half the screen wide, content height, and focusable so it takes key events while open.
		selectPopupWindow = new PopupWindow(optionwindow, new Float(
				widthPixels * 0.5).intValue(), LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow
				.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						Resources res = getResources();//恢复箭头下箭头的icon
						Drawable img_arrow_down = res.getDrawable(R.drawable.arrow_down);
						img_arrow_down.setBounds(0, 0, img_arrow_down.getMinimumWidth(), img_arrow_down.getMinimumHeight());   
						titleTextView.setCompoundDrawables(null, null,img_arrow_down, null);
						// The title tag is reset to the current list type when the menu closes.
						// search() reads this tag as the type parameter.
						titleTextView.setTag("receive".equals(type) ? "receive&tag=" + logingId_receive_duifang : type);
					}
				});
		// The background drawable lets taps outside the popup dismiss it.
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		return selectPopupWindow;
	}

	/**
	 * Searches the message list with the box text, using the title tag as the type, then hides the
	 * keyboard.
	 */
	public void search(View v) {
		searchEditText.setTag("searching");
		searchLayout.clearFocus();
		// In history mode the tag is "receive&tag=<id>", so the query reads
		// "&type=receive&tag=<id>&key=" plus the encoded key.
		String type = titleTextView.getTag().toString();

		final String key = Utils.getString(searchEditText.getText());

		if (!Utils.isStrictlyEmpty(key)) {
			searchEditText.setTag("searching");
			String paramters = "&type=" + type + "&key="+ Utils.encodeURLParam(key);
			load(paramters, true, null, false, progressLayout);
		} else {
			String paramters = "&type=" + type;
			load(paramters, true, null, false, progressLayout);
		}
		
		if(getCurrentFocus()!=null){
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	 
	/**
	 * Empties the box and, only when a search was active, reloads the current type with an empty
	 * key, keeping the account filter in history mode.
	 */
	public void clear(View v) {
		searchEditText.setText("");

		// The tag is reset afterwards, so clearing again without a new search does not reload.
		if ("searching".equals(searchEditText.getTag())) {
			if(type.equals("receive")){
				load("&tag="+ logingId_receive_duifang + "&type="+type+"&key=", true,
						null, false, progressLayout);
			}else{
				load("&tag=&type="+type+"&key=", true, null, false, progressLayout);
			}
		
			searchEditText.setTag("");
		}
		
	}

	/**
	 * Fetches categories for the user's organization, replaces the stored companies and
	 * categories, then redraws the grid; offline only a toast is shown.
	 */
	public void queryShangtanType(final PullToRefreshBase pullToRefreshBase){
		if(!Utils.networkAvailable(this)){
			Toast.makeText(NewsActivity.this, R.string.check_network,Toast.LENGTH_SHORT).show();
		}else if(!isLoadingShangtanTypes){
			// Skipped while another query is running, so overlapping requests do not rebuild the
			// tables twice.
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// A pull view gets no spinner; otherwise the spinner appears only when the
					// grid is empty and its layout is visible.
					if (pullToRefreshBase != null)
						progressLayout.setVisibility(View.INVISIBLE);
					else {
						if (NewsActivity.this.shangtanTypesLayout.getChildCount() == 0
								&& NewsActivity.this.shangtanTypesLayout.getVisibility() == View.VISIBLE)
							progressLayout.setVisibility(View.VISIBLE);
						else
							progressLayout.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				protected String doInBackground(Void... params) {
					String result = null;
					try {
						isLoadingShangtanTypes = true;
						HttpResponse httpResponse = ApplicationServiceInvoker.listMessageByType(QyesApp.qyescode);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String resultStr = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							// A missing or non-"true" result leaves the stored tables untouched
							// and reports failure.
							if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {

								jsonObj = jsonObj.getJSONObject("content");

									ShangtanTypesService service = new ShangtanTypesService(NewsActivity.this);
									// Both tables are cleared before the new rows are parsed and
									// saved.
									service.delAllShangtanTypes();
									service.delAllCompanies();
									List<Map<String, String>> type_list = new ArrayList<Map<String, String>>();
									List<Map<String, String>> company_list = new ArrayList<Map<String, String>>();
									// Each company is stored with code, name and its orgType when
									// present and not null.
									JSONArray companyList = jsonObj.getJSONArray("companyList");
									for (int i = 0; i < companyList.length(); i++) {
										JSONObject company = companyList.getJSONObject(i);
										String name = company.getString("name");
										String qyescode = company.getString("qyescode");
										Map<String, String> map = new HashMap<String, String>();
										map.put("qyescode", qyescode);
										map.put("name", name);
										if(company.has("orgType") && !company.isNull("orgType")){
											map.put("orgType", company.getString("orgType"));
										}
										company_list.add(map);
									}
									service.batchSavingCompanies(company_list);
									// "types" maps organization codes to arrays; each entry is
									// stored as type "org" under that code, with count "0" and
									// formstyle "1" as defaults.
									if (jsonObj.has("types")) {
										JSONObject types = jsonObj.getJSONObject("types");
										JSONArray names = types.names();
										for (int i = 0; i < names.length(); i++) {
											String qyescode = names.getString(i);
											JSONArray jsonArray = types.getJSONArray(qyescode);
											for (int j = 0; j < jsonArray.length(); j++) {
												JSONObject type = jsonArray.getJSONObject(j);
												String count = "0";
												if (type.has("count")) {
													count = type.getString("count");
												}
												
												String name = type.getString("name");
												Map<String, String> map = new HashMap<String, String>();
												map.put("count", count);
												map.put("name", name);
												
												if(type.has("id")) {
													map.put("fid", type.getString("id"));
												}
												if(type.has("isFlow")) {
													map.put("isFlow", type.getString("isFlow"));
												}
												// A JSON null sourcecode is stored as an empty
												// string, which getView treats as having no icon.
												map.put("sourcecode",type.isNull("sourcecode") ? "": type.getString("sourcecode"));
												map.put("qyescode", qyescode);
												map.put("type", "org");
												if (type.has("formstyle")) {
													String formstyle = type.getString("formstyle");
													map.put("formstyle", formstyle);
												} else {
													map.put("formstyle", "1");
												}
												map.put("typecode", type.getString("typecode"));
												type_list.add(map);
											}

										}
									}
									// Recent chats are added before the chat summary entry, all
									// tagged with the same chat type; the summary carries the
									// user's organization code.
									if (jsonObj.has("chats")) {// 聊天
										JSONObject chats = jsonObj.getJSONObject("chats");
										String count = "0";
										if (chats.has("count")) {
											count = chats.getString("count");
										}
										String name = chats.getString("name");
										Map<String, String> map = new HashMap<String, String>();
										map.put("count", count);
										map.put("name", name);
										map.put("sourcecode", chats.isNull("sourcecode") ? "" : chats.getString("sourcecode"));
										map.put("qyescode", QyesApp.qyescode);
										map.put("type", "聊天");
										if(chats.has("recent") && !chats.isNull("recent")){
											JSONArray array = chats.getJSONArray("recent");
											for(int i=0; i<array.length(); i++){
												Map<String, String> recent_map = NewsAsyncTask.newJson2Map(array.getJSONObject(i));
												recent_map.put("type", "聊天");
												type_list.add(recent_map);
											}
										}
										type_list.add(map);
									}

									// Other categories are stored as type "other" under the user's
									// organization with the same count and formstyle defaults.
									if (jsonObj.has("other")) {
										JSONArray others = jsonObj.getJSONArray("other");
										for (int i = 0; i < others.length(); i++) {
											JSONObject other = others.getJSONObject(i);
											String count = "0";
											if (other.has("count")) {
												count = other.getString("count");
											}
											String name = other.getString("name");
											Map<String, String> map = new HashMap<String, String>();
											map.put("count", count);
											map.put("name", name);
											map.put("sourcecode",other.isNull("sourcecode") ? "": other.getString("sourcecode"));
											map.put("qyescode", QyesApp.qyescode);
											map.put("type", "other");
											if (other.has("formstyle")) {
												String formstyle = other.getString("formstyle");
												map.put("formstyle", formstyle);
											} else {
												map.put("formstyle", "1");
											}
											map.put("sourcecode",other.isNull("sourcecode") ? "": other.getString("sourcecode"));
											type_list.add(map);
										}
									}
									service.batchSavingShangtanType(type_list);
									
							} else {
								result = getResources().getString(R.string.failed);
							}
						} else {
							result = getResources().getString(R.string.failed);
						}
					} 
				
					catch (Exception e) {
						// A message-bearing exception is returned directly for the toast; one
						// without a message becomes the generic failure.
						if(e!=null && e.getMessage()!=null){
							return e.getMessage();
						}else {
							result = getResources().getString(R.string.failed);
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// The spinner is hidden and any pull view told loading finished, whatever the
					// result.
					progressLayout.setVisibility(View.GONE);
					if (pullToRefreshBase != null)
						pullToRefreshBase.dataLoaded();
					if (result == null) {
						initShangtanTypes();
					} else {
						Toast.makeText(NewsActivity.this, result,Toast.LENGTH_SHORT).show();
					}
					// Cleared only after the grid has been redrawn or the error shown.
					isLoadingShangtanTypes = false;
				}

			}.execute();
		}
	}
	
	/**
	 * Redraws the grid from stored data: one section per listed company with categories, then the
	 * user's own organization, chats and others, each skipped when empty.
	 */
	private void initShangtanTypes() {
		// Removes children without requesting a layout pass; the addView calls that follow trigger
		// one.
		shangtanTypesLayout.removeAllViewsInLayout();
		
		List<Map<String, String>> companyList = null;
		ShangtanTypesService service = new ShangtanTypesService(NewsActivity.this);
		
		if("shangtan".equals("shangtan")){
			companyList = service.getCompaniesByType("1");
		}else{
			companyList = service.getAllCompanies();
		}
		
		for (int i = 0; i < companyList.size(); i++) {
			Map<String, String> company = companyList.get(i);
			final String name = company.get("name");
			final String qyescode = company.get("qyescode");
			// Companies without "org" categories produce no section.
			List<Map<String, String>> list = service.getShangtanTypesByType("org",qyescode);
			if (list.size() == 0)
				continue;
			
			IOrgManager orgMgr = OrgManager.getInstance();
			OrgInfoBean bean = orgMgr.getOrgInfo(qyescode);
			// Managers get an extra map holding only the organization code, which getView draws as
			// the "more" cell; companies with orgType "3" or none never get it.
			if (bean != null && (bean.getIsSuperManager() == 1 || bean.getIsManager() == 1)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("qyescode", qyescode);
				if(company.get("orgType")!=null && !"3".equals(company.get("orgType"))){
					list.add(map);
				}
			}

			// orgType "3" sections are built as subscriptions: no context menu on their cells, and
			// their lists may hide the add button.
			if (company.get("orgType") != null && "3".equals(company.get("orgType"))) {
				View view = createItemOfGridView(name, list, true);
				shangtanTypesLayout.addView(view);
			} else {
				View view = createItemOfGridView(name, list, false);
				shangtanTypesLayout.addView(view);
			}

		}

		// The own organization's section always ends with a "more" cell, since the code-only map
		// is added without a role check.
		List<Map<String, String>> list = service.getShangtanTypesByType("org", QyesApp.qyescode);
		if (list.size() != 0) {
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("qyescode", QyesApp.qyescode);
			list.add(map);
			View view = createItemOfGridView(getResources().getString(R.string.personNotes), list, false);
			shangtanTypesLayout.addView(view);
		}

		// Chat and other sections take every stored row of their type regardless of organization.
		List<Map<String, String>> chatsList = service.getShangtanTypesByType("聊天");
		if (chatsList.size() != 0) {
			View view = createItemOfGridView(getResources().getString(R.string.dialog), chatsList, false);
			shangtanTypesLayout.addView(view);
		}

		List<Map<String, String>> otherList = service.getShangtanTypesByType("other");
		if (otherList.size() != 0) {
			View view = createItemOfGridView(getResources().getString(R.string.other), otherList, false);
			shangtanTypesLayout.addView(view);
		}
	}
	/**
	 * Puts the screen in grid mode: grid visible, row counter zeroed, own organization code, grid
	 * title and "types" as both type and title tag.
	 */
	public void setParameters4shangtyps() {
		mPullRefreshScrollView.setVisibility(View.INVISIBLE);
		shangtanTypesScrollView.setVisibility(View.VISIBLE);
		pullupRowNumers = 0;
		fQyescode = QyesApp.qyescode;
		titleTextView.setText(R.string.types_shangtan);
		type = "types";
		titleTextView.setTag(type);
	}

	/**
	 * Wraps one section: a title over a grid backed by the given list; the adapter keeps this
	 * list, so later removals through getList change the section.
	 */
	private View createItemOfGridView(String name,
			final List<Map<String, String>> list, final boolean isSubscription) {
		View view = getLayoutInflater().inflate(R.layout.shangtan_types_gridview, null);
		TextView nameTextView = (TextView) view.findViewById(R.id.title);
		nameTextView.setText(name);
		WrapContentGridView gridview = (WrapContentGridView) view.findViewById(R.id.gridview);
		GridViewAdapter adapter = new GridViewAdapter(list, isSubscription);
		gridview.setAdapter(adapter);
		// The section view is tagged with the list's string form.
		view.setTag(list.toString());
		return view;
	}

	/**
	 * 按服务端返回的分类列表生成分类项
	 * */
	private void createShangtanTypeItem(String responseText) {
		// Renders an alternative category list from a server response; each row opens
		// ShangtanShowByGroupActivity for its type and owner organization.
		shangtanTypesLayout.removeAllViewsInLayout();
		try {
			JSONObject jsonObj = new JSONObject(responseText);
			if ("true".equals(jsonObj.getString("result"))) {
				JSONArray jsonArray = jsonObj.getJSONArray("content");
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					// msgCount, msgType, msgCreateTime, msgSubject, msgLastComment and
					// ownerQyescode are all required; a missing one ends rendering through the
					// caught JSONException.
					int typeCount = jsonObject.getInt("msgCount");
					final String typeName = jsonObject.getString("msgType");
					Long lastMessageDate = jsonObject.getLong("msgCreateTime");
					String lastMessageTheme = jsonObject.getString("msgSubject");
					// A subject equal to the text "null" is shown as empty.
					if (lastMessageTheme != null && "null".equals(lastMessageTheme)) {
						lastMessageTheme = "";
					}
					String lastMessageReply = jsonObject.getString("msgLastComment");
					final String ownerQyescode = jsonObject.getString("ownerQyescode");
					RelativeLayout typeLayout = (RelativeLayout) getLayoutInflater()
							.inflate(R.layout.shangtan_types_item, null);
					// Backgrounds alternate starting with the even one: index 0 gives (0+1)%2 = 1,
					// so even; index 1 gives odd.
					typeLayout.setBackgroundDrawable(getResources()
							.getDrawable((i + 1) % 2 == 0 ? R.drawable.bizcard_news_item_odd_bg
									: R.drawable.bizcard_news_item_even_bg));
					typeLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.putExtra("typeName", typeName);
							intent.putExtra("ownerQyescode", ownerQyescode);
							intent.putExtra("thingType", typeName);
							intent.setClass(NewsActivity.this, ShangtanShowByGroupActivity.class);
							startActivity(intent);
						}
					});
					TextView typeCountText = (TextView) typeLayout.findViewById(R.id.shangtanTypesCountText);
					TextView typeNameText = (TextView) typeLayout.findViewById(R.id.shangtanTypesNameText);
					TextView lastMessageDateText = (TextView) typeLayout.findViewById(R.id.shangtanTypesTimeText);
					TextView lastMessageThemeText = (TextView) typeLayout.findViewById(R.id.shangtanTypesThemeText);
					TextView lastMessageReplyText = (TextView) typeLayout.findViewById(R.id.shangtanTypesContentText);
					// Counts of 10 or more show "9+"; for example 12 shows "9+" and 7 shows "7".
					typeCountText.setText(typeCount < 10 ? typeCount + "" : "9+");
					typeNameText.setText("<" + typeName + ">");
					lastMessageDateText.setText(TimeUtils.long2DateStr(lastMessageDate.longValue(), this));
					lastMessageThemeText.setText(lastMessageTheme);
					lastMessageReplyText.setText(lastMessageReply);
					shangtanTypesLayout.addView(typeLayout);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 九宫格列表适配器
	 * */
	class GridViewAdapter extends BaseAdapter {

		/**
		 * The adapter draws the list as given, so additions and removals made on this list show
		 * after notifyDataSetChanged.
		 */
		private List<Map<String, String>> mList;
		/**
		 * Subscription grids do not register cells for context menus and tell opened lists to hide
		 * the add button except for the 通告 category.
		 */
		private boolean isSubscription = false;

		public GridViewAdapter(List<Map<String, String>> list,
				boolean isSubscription) {
			mList = list;
			this.isSubscription = isSubscription;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Lets the form delete action remove the deleted map from this same list.
		 */
		public List<Map<String, String>> getList() {
			return mList;
		}

		/**
		 * Draws one of four cells: an empty map is hidden, a one-entry map with qyescode is the
		 * "more" button, a map with rootid is a conversation, anything else is a category.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_shangtan_types, null);
			}
			// Recycled views may still be registered from a category cell; the registration is
			// redone only for non-subscription category cells below.
			unregisterForContextMenu(view);
			final Map<String, String> map = mList.get(position);

			// Empty maps are hidden and consume touch-down, so the blank slot reacts to no tap.
			if (map.isEmpty()) {
				view.setVisibility(View.GONE);
				view.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return event.getAction() == MotionEvent.ACTION_DOWN;
					}
				});
			} else {
				// The map is the view tag, which createContextMenu checks for to build the form
				// menu.
				view.setTag(map);
				final ImageView imgView = (ImageView) view.findViewById(R.id.img);
				ImageView headImageView = (ImageView) view.findViewById(R.id.headImg);
				headImageView.setVisibility(View.GONE);
				TextView nameTextView = (TextView) view.findViewById(R.id.name);
				TextView countextView = (TextView) view.findViewById(R.id.countTextView);
				final TextView firstLetterTextView = (TextView) view.findViewById(R.id.firstLetter);
				// Letter style is reset each time because the "more" and chat cells shrink it to
				// 14 sp with a gray background.
				firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				firstLetterTextView.setBackgroundResource(R.drawable.round_orange_bg);
				String name = map.get("name");
 
				// "更多" button
				if (map.size() == 1 && map.get("qyescode") != null) {
					// The "more" cell shows only a gray label and has no name or count.
					imgView.setImageResource(R.drawable.addreceiver2);
					imgView.setVisibility(View.GONE);
					countextView.setVisibility(View.GONE);
					//添加 ‘more’的text
					firstLetterTextView.setVisibility(View.VISIBLE);
					firstLetterTextView.setBackgroundResource(R.drawable.round_gray_bg);
					firstLetterTextView.setText(R.string.more);
					firstLetterTextView.setTextColor(Color.parseColor("#808080"));
					firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

					nameTextView.setText("");
				}
				// "个人/群组批次"
				else if (map.containsKey("rootid") && map.get("rootid") != null) {
					
					// Conversation cells show a head image instead of a letter or category icon.
					nameTextView.setSingleLine(true);
					imgView.setVisibility(View.GONE);
					firstLetterTextView.setVisibility(View.GONE);
					countextView.setVisibility(View.GONE);
					headImageView.setVisibility(View.VISIBLE);
					// Root ids starting with "MSG-CT-G" are group chats showing the creator's name
					// and the group icon.
					if (map.get("rootid") != null && map.get("rootid").startsWith("MSG-CT-G")) {
						nameTextView.setText(map.get("createUserName"));
						headImageView.setImageResource(R.drawable.group_chat);
					} else {
						// Single chats load the creator's small head icon, using the default head
						// while loading and on failure.
						final String loginId = map.get("createUser");
						String createUserName = map.get("createUserName");
						String cpcode = map.get("cpcode");
						final String cachePath = QyesApp.getCacheDir();
						FinalBitmap fb = FinalBitmap.create(NewsActivity.this,cachePath,2097152,20971520,2);
						String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(cpcode, loginId);
						fb.configLoadfailImage(R.drawable.myhead);
						fb.configLoadingImage(R.drawable.myhead);
						fb.display(headImageView, head_url);
						
						
						// When both version fields are present, the name comes from
						// CacheUtil.getNameCache.
						if (map.get("name_ver") != null && map.get("avatar_ver") != null) {
							String name_ver = map.get("name_ver");
							String avatar_ver = map.get("avatar_ver");
							String ret = CacheUtil.getNameCache(loginId, name_ver, createUserName, avatar_ver, cpcode, NewsActivity.this);
							name = ret;
						}
						// A memo name stored for the account replaces the resolved name.
						if (QyesApp.memoCache.get(loginId) != null) {
							nameTextView.setText(QyesApp.memoCache.get(loginId));
						} else {
							nameTextView.setText(name);
						}
						
						
					}

					String unread = map.get("unread");

					if (unread != null && !"".equals(unread.trim())) {
						try {
							if (Integer.parseInt(unread) > 0) {
								// Unread counts above 9 show as "9+"; zero and non-numeric values
								// leave the badge hidden.
								if (Integer.parseInt(unread) > 9) {
									countextView.setText("9+");
								} else {
									countextView.setText(unread);
								}
								countextView.setVisibility(View.VISIBLE);
							}
						} catch (NumberFormatException e) {
						}
					}
				}
				// 群组
				else {
					
					// The first character of the name is the placeholder; an empty name gives an
					// empty placeholder.
					String firstLetter = "";
					if (name.length() > 0) {
						firstLetter = String.valueOf(name.charAt(0));
					}
					firstLetterTextView.setText(firstLetter);
					final String sourcecode = map.get("sourcecode");

					imgView.setVisibility(View.GONE);
					firstLetterTextView.setVisibility(View.VISIBLE);
					// A non-blank sourcecode means the category has an icon; chat-type cells show
					// the gray "more" label instead.
					if (sourcecode != null && !"".equals(sourcecode.trim())) {

						//聊天分类
						if (map.containsKey("type")
								&& map.get("type") != null
								&& map.get("type").equals(QyesApp.CHAT)) {

							nameTextView.setText(R.string.more);
							nameTextView.setVisibility(View.INVISIBLE);
							imgView.setVisibility(View.GONE);
							
							//添加 ‘更多’的text
							firstLetterTextView.setVisibility(View.VISIBLE);
							firstLetterTextView.setBackgroundResource(R.drawable.round_gray_bg);
							firstLetterTextView.setText(R.string.more);
							firstLetterTextView.setTextColor(Color.parseColor("#808080"));
							firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						} else {

							// The icon URL is the website server URL plus "/form_picpath/", the
							// sourcecode and ".png".
							String imgUrl = WebsiteServiceInvoker.getWebsiteServerURL()+ "/form_picpath/" + sourcecode + ".png";
							DisplayImageOptions options = new DisplayImageOptions.Builder()
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.imageScaleType(
											ImageScaleType.IN_SAMPLE_INT)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.build();
							firstLetterTextView.setBackgroundResource(R.drawable.round_orange_bg);
							// The letter stays until loading completes; failure or cancellation
							// keep the letter and the icon hidden.
							ImageLoader.getInstance().displayImage(imgUrl, imgView, options,
							new ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String imageUri, View v) {
											firstLetterTextView.setVisibility(View.VISIBLE);
											imgView.setVisibility(View.GONE);
										}
										@Override
										public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
											firstLetterTextView.setVisibility(View.VISIBLE);
											imgView.setVisibility(View.GONE);
										}
										@Override
										public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
											((ImageView) v).setImageBitmap(loadedImage);
											v.setVisibility(View.VISIBLE);
											firstLetterTextView.setVisibility(View.GONE);
										}
										@Override
										public void onLoadingCancelled(String imageUri, View v) {
											firstLetterTextView.setVisibility(View.VISIBLE);
											imgView.setVisibility(View.GONE);
										}
									});

						}
					} else {
						firstLetterTextView.setBackgroundResource(R.drawable.round_orange_bg);
						firstLetterTextView.setVisibility(View.VISIBLE);
						imgView.setVisibility(View.GONE);
						// 聊天分类
						if (map.containsKey("type")
								&& map.get("type") != null
								&& map.get("type").equals(QyesApp.CHAT)) {

							imgView.setVisibility(View.GONE);
							nameTextView.setVisibility(View.INVISIBLE);
							//添加 ‘更多’的text
							firstLetterTextView.setVisibility(View.VISIBLE);
							firstLetterTextView.setBackgroundResource(R.drawable.round_gray_bg);
							firstLetterTextView.setText(R.string.more);
							firstLetterTextView.setTextColor(Color.parseColor("#808080"));
							firstLetterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
							
						}
					}
					// Set for every category cell, including chat cells whose name stays
					// invisible.
					nameTextView.setText(name);

					// The badge tag "code,name" is what refreshGridView looks up; code A with name
					// B gives "A,B".
					countextView.setTag(map.get("qyescode") + "," + map.get("name"));
					countextView.setVisibility(View.GONE);
					String count = map.get("count");
					// Counts above 9 show "9+", zero or negative keep the badge hidden, and
					// non-numeric counts are ignored.
					if (count != null && !"".equals(count.trim())) {
						try {
							if (Integer.parseInt(count) > 0) 
								{
								if (Integer.parseInt(count) > 9) {
									countextView.setText("9+");
								} else {
									countextView.setText(count);
								}
								countextView.setVisibility(View.VISIBLE);
							}
						} catch (NumberFormatException e) {
						}
					}

					if(!isSubscription){
						registerForContextMenu(view);
					}
					
				}
				// Click actions follow the same cell kinds as the drawing above.
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						final View v = view.findViewById(R.id.name);
						int height = v.getHeight();

						// "More" opens the form editor for that organization under
						// TO_FORM_CUSTOM_REQUEST_CODE, whose RESULT_OK refreshes the grid.
						if (map.size() == 1 && map.get("qyescode") != null) {// "更多按钮"
							String qyescode = map.get("qyescode"); 

							Intent intent = new Intent(NewsActivity.this,BusinessFormActivity.class);
							intent.putExtra("tQyescode", qyescode);
							startActivityForResult(intent,TO_FORM_CUSTOM_REQUEST_CODE);
						} 
						
						else if (map.containsKey("rootid") && map.get("rootid") != null) {
							// Conversations open in the detail screen by local news id, which is
							// looked up by root id.
							String rootid = map.get("rootid");
							NewsService newsService = new NewsService(NewsActivity.this);
							Map<String, String> mm = newsService.getNewsByRootMsgIdentity(rootid);

							String id ;
							// Without a local row the category keys are stripped and the map saved
							// as news to obtain an id; the map in the adapter list is changed in
							// place.
							if (mm == null) {
								map.remove("count");
								map.remove("qyescode");
								map.remove("name");
								map.remove("sourcecode");
								map.remove("formstyle");
								map.remove("typecode");
								map.remove("type");
								map.remove("fid");
								map.remove("isFlow");
								
								long temp = newsService.saveNews(map);
								id = String.valueOf(temp);

							} else {
								id = mm.get("id");
							}

							Intent intent = new Intent(NewsActivity.this, NewsDetailActivity.class);
							intent.putExtra("newsid", id);
							startActivityForResult(intent, DETAIL_REQUEST_CODE);
						}

						else {
							// Categories open ShangtanShowByGroupActivity with the owner code and
							// name; "group" is the code for "org", "chats" for chat and "other"
							// otherwise.
							String type2 = map.get("type");
							String name = map.get("name");
							String qyescode = map.get("qyescode");

							Intent intent = new Intent();
							intent.putExtra("ownerQyescode", qyescode);
							intent.putExtra("typeName", name);
							if (type2.equals("org")) {

								intent.putExtra("thingType", name);
								intent.putExtra("typecode",map.get("typecode"));
								intent.putExtra("group", qyescode);
							} else if (type2.equals("聊天")) {
								intent.putExtra("thingType", "聊天");
								intent.putExtra("group", "chats");
							} else {
								intent.putExtra("thingType", name);
								intent.putExtra("group", "other");
							}
							// Subscription sections hide the add button on every category except
							// one named 通告.
							if(isSubscription && !name.equals("通告")){
								intent.putExtra("hideAdd", true);
							}
							intent.setClass(NewsActivity.this,ShangtanShowByGroupActivity.class);
							startActivityForResult(intent, TO_SHANTAN_SHOW_BY_GROUP_REQUEST_CODE);

						}
					}
				});
			}
			return view;
		}
		
		

		/**
		 * 获得指定文字的高度
		 */
		public int getHeightFromText(TextPaint paint, String text) {
			// Computes (bottom - top) + bottom of the text bounds; with top -20 and bottom 5 it
			// returns 30.
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			int height = bounds.top;
			height = bounds.bottom - height;
			return height + bounds.bottom;
		}
	}
	/**
	 * 扫一扫二维码
	 * */
	public void scanQrCode(View v){
		// Opens the QR scanner without waiting for a result.
		Intent intent = new Intent(this,MipcaActivityCapture.class);
		startActivity(intent);
	}
	/**
	 * 点击上摊进入上摊所有项视图
	 * */
	public void all_things(View v) {
		// Highlights the all-things tab, selects the "all" list and resets the three column
		// backgrounds.
		findViewById(R.id.all_things).setBackgroundResource(
				R.drawable.new_all_things_selected);
		findViewById(R.id.nine_grid_view).setBackgroundResource(
				R.drawable.new_nine_grid);
		onSelected("all", getResources().getString(
				R.string.all_shangtan), null, true);
		favorite_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		latest_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
		my_shangtan.setBackgroundResource(R.drawable.gray_round_border_for_shangquan_column);
	}
	/**
	 * 点击九宫格进入九宫格视图
	 * */
	public void nine_grid(View v) {
		// Highlights the grid tab and selects "types", which shows the grid.
		findViewById(R.id.nine_grid_view).setBackgroundResource(
				R.drawable.new_nine_grid_selected);
		findViewById(R.id.all_things).setBackgroundResource(
				R.drawable.new_all_things);
			onSelected("types", getResources().getString(
					R.string.types_shangtan), null, true);
	}
	/**
	 * 点击加号进入消息发送视图
	 * */
	public void new_thing(View v) {
		
		// In the four general lists the clicked view is passed on, so its own tag picks the forms,
		// null meaning all stored forms; other lists use a view tagged with fQyescode.
		if(type!=null && 
				(type.equals("all")||type.equals("pubmsg")||type.equals("unread")||type.equals("favorites"))){
			add(v);
			
		}else{		
			View view = new View(this);
			view.setTag(fQyescode);
			add(view);
		}
	}
	/**
	 * 点击设置进入设置视图
	 * */
	public void new_settings(View v) {
		// Settings, contacts and business-circle screens open without a result.
		Intent intent = new Intent(this, ConfigActivity.class);
		startActivity(intent);
	}
	/**
	 * 进入名片夹视图
	 * */
	public void new_contacts(View v) {
		Intent intent = new Intent(this, BusinessCardActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 发布商圈
	 * */
	public void addShangquan(View v) {
		Intent intent = new Intent(this, CreateShangquanActivity.class);
		startActivity(intent);
	}
	/**
	 * 左侧菜单：首页（全部商谈）
	 * */
	public void my_homePage(View v) {
		// The home menu entry behaves exactly like the all-things tab.
		all_things(v);
	}
	/**
	 * 左侧菜单：待办（最新商谈）
	 * */
	public void home_taskTodo(View v) {
		onSelected("unread", getResources().getString(R.string.latest_shangtan), null, true);
	}
	/**
	 * 左侧菜单：已处理的商谈
	 * */
	public void home_msghandled(View v) {
		// Handled and pending lists load directly, leaving type and title unchanged, so searches
		// still use the previous title tag.
		load("&type=handled", true, null, false, progressLayout);
	}
	/**
	 * 左侧菜单：待处理的商谈
	 * */
	public void home_msgpending(View v) {
		load("&type=pending", true, null, false, progressLayout);
	}
	/**
	 * 左侧菜单：我的收藏
	 * */
	public void my_favorties(View v) {
		onSelected("favorites", getResources().getString(R.string.favorite_shangtan), null, true);
	}
	/**
	 * 左侧菜单：最近聊天
	 * */
	public void last_chat_go(View v) {
		onSelected("chat", getResources().getString(R.string.dialog), null, true);
	}
	
	public void popMoreCompanyForms(View v){
		// Opens the subscription grid with the flag that makes it show company forms.
		Intent intent = new Intent(this, SubscriptionGridActivity.class);
		intent.putExtra("showCompanyForms", true);
		this.startActivity(intent);
	}
	
	public void backToNineGrid(View view){
		// Same as the Back key outside the grid: every bottom radio button is unchecked and the
		// grid shown; in the grid it does nothing.
		if(this.type !=null && !"types".equals(this.type)){
			int count = lanmuRadioGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = lanmuRadioGroup.getChildAt(i);
				if (v instanceof RadioButton) {
					((RadioButton) v).setChecked(false);
				}
			}
			nine_grid(new View(this));
			
		}
	}
	
}
