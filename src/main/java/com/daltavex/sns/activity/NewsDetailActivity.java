/*
 * Shows one message thread: the root message as a header, its comments below, a workflow form when
 * the message has one, and an input bar for text, emotions, pictures, files, voice and location.
 * When the root message is stored locally, onCreate builds the screen from the database and then
 * refreshes through NewsDetailAsyncTask; otherwise everything is loaded from the server. Outgoing
 * comments are saved with a sending or failed status, drawn with NewsCmtUtil.buildCmt and queued
 * with CmtTaskHelper. Most methods share rootMsgIdetity, newsMap and the comment paging cursor.
 * buildMsg must run before the operation menu can be built, because it sets bizType, the creator
 * and msgId.
 */
package com.daltavex.sns.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity.OnObtainedThumbmpListener;
import com.daltavex.sns.adapter.EmotionViewPagerAdapter;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.async.CommentAsyncTask;
import com.daltavex.sns.async.DoTaskAsyncTask;
import com.daltavex.sns.async.FavoriteAsyncTask;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.db.ShangtanTypesService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.listener.SoundMeter.OnRecordListener;
import com.daltavex.sns.map.MyMapLocate;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.CmtReceiver;
import com.daltavex.sns.receiver.CommentReceiver;
import com.daltavex.sns.service.CmtTaskHelper;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.upload.HttpMultipartPost4batch;
import com.daltavex.sns.util.AttachUUIDUtil;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.CompatibleUtil;
import com.daltavex.sns.util.FormSpinner;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Uploader;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.util.WrapContentGridView;
import com.daltavex.sns.view.MyPopupWindow;
import com.amap.api.location.AMapLocation;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the proximity sensor listener for earpiece playback and as the Weibo share response
 * handler, so both callbacks arrive on this instance.
 */
public class NewsDetailActivity extends DaltavexActivity implements OnClickListener, SensorEventListener,
		IWeiboHandler.Response
{
	public static final String TAG = "NewsDetailActivity";
	public static final String TITLE_FOR_CHAT = "titleForChat";
	public static int ID_FOR_EMPLOYEE_COMPNOENT = 10000;
	public PullToRefreshScrollView mPullRefreshScrollView;
	public ScrollView mScrollView;
	/**
	 * Employees picked for the assign-to row of a workflow form, id to name. It is handed to the
	 * picker so the picker opens with the current choice, and it is replaced by the picker's
	 * result.
	 */
	private Map<String, String> assignedEmps = new HashMap<String, String>();
	public LinearLayout taskLinearLayout;
	public LinearLayout detailLayout;
	private LinearLayout ll_newsdetail;
	public LinearLayout bottomLayout;
	public Button favoriteBtn;
	public TextView locationTextView;
	private LinearLayout alarmsLayout;
	/**
	 * Server code of the thread's company, taken from the news row. It is passed to the share and
	 * workflow calls made from this screen.
	 */
	public String serverCode;
	private String titleForChat;
	public LinearLayout first_mst_layout;
	public FrameLayout frameLayout;
	public ProgressBar progressBar;
	public RelativeLayout titleLayout;
	public String article;
	public String column;
	public String company;
	public String spId;
	public String creatorQyescode;
	public boolean favorite;
	public String summary = "";
	/**
	 * Id of the first row returned by a position-1 comment page. Only pageBuildingCmt with
	 * position 1 sets it.
	 */
	public long lastCmtId = 0L;
	public List<String> cmtList = new ArrayList<String>();
	/**
	 * Paging cursor for the comment query. It starts as the text of Long.MAX_VALUE, which
	 * pageBuildingCmt treats as "no page loaded yet". After each page it holds the createTime of
	 * the last row the query returned.
	 */
	private String createTimeOfLastCmtInView;
	private Button operateBtn;
	private CommentReceiver receiver;
	private String cover = "";
	private String external;
	private PopupWindow toolsPopupWindow = null;
	/**
	 * News row of this thread. Its serverCode entry is passed to nearly every server call, upload
	 * and download on this screen.
	 */
	public Map<String, String> newsMap;
	private int[] imageIds = new int[25];
	private int index = 0;
	/**
	 * Preference key under which onCreate records the root id of the thread opened most recently.
	 */
	public static final String KEY_ROOT_ID = "news_detial_root_id";
	public final static String CMT_TYPE_TEXT = "text";
	public final static String CMT_TYPE_FILE = "file";
	/**
	 * Request codes for onActivityResult. The CMT_* codes turn a result into a new comment, while
	 * the FIELD_* codes put the result into a workflow form field instead.
	 */
	public static final int CMT_ATTACH_REQUEST_CODE = 100;
	public static final int FIELD_ATTACH_REQUEST_CODE = 500;
	public static final int CMT_GALLERY_REQUEST_CODE = 400;
	public static final int CMT_CAMERA_REQUEST_CODE = 800;
	public static final int CMT_PICTURES_REQUEST_BY_INTENT_CODE = 1000;
	/**
	 * Rows per page for comment paging, used on open and for every later page.
	 */
	public static final int CMT_PAGE_COUNT = 10;
	/**
	 * Passed to CommentAsyncTask when a comment is posted or resent. It stays empty unless
	 * setParentMsgIdentity is called.
	 */
	private String parentMsgIdentity = "";
	public LinearLayout linearLayout;
	public String rootMsgIdetity;
	public long mid;
	/**
	 * Becomes true once the operation popup is built, so initOperateOptionsWindow inflates it only
	 * one time per activity.
	 */
	public boolean flag = false;
	/**
	 * Camera target path, read back in onActivityResult. It is also written to and read from the
	 * saved instance state.
	 */
	public String picPath;
	public List<String> picList = new ArrayList<String>();
	public String mBizType;
	/**
	 * True while a workflow form waits for its location. It routes the next map result into the
	 * form views instead of sending it as a comment.
	 */
	public boolean isLocateTaskForm = false;
	/**
	 * Image views whose bitmaps onDestroy recycles through Utils.recycle.
	 */
	public List<ImageView> distroyImgs = new ArrayList<ImageView>();
	private String mTopicdataid;
	private String mCreateUser;
	/**
	 * One-second throttle shared by send, emotion, camera, attachment, locate and record actions.
	 * setSendable clears it, and a background thread sets it back.
	 */
	private boolean sendable = true;
	public String dateStr = "";
	/**
	 * Lock state as text, where "1" means locked. operate hides the publish entry while it is "1".
	 * buildMsg sets it, and so does the receiver screen's result.
	 */
	public String isLock = "0";
	// 待办审批详情
	public LinearLayout frame_layout;
	private IWeiboShareAPI mWeiboShareAPI;
	private boolean isInstalledWeibo;
	private int supportApiLevel;
	/**
	 * Decoded custom background, kept so onDestroy can recycle it.
	 */
	private Bitmap bgBitmap;
	/**
	 * Static, so one value is shared by every instance. shareDoulaikan puts it into the share text
	 * as the cover.
	 */
	public static String coverOfArticle;

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	/**
	 * 字号
	 */
	protected int currentFontStyle = 0;

	protected int getFontStyle()
	{
		// Returns the theme resource id saved in preferences, with normal_font_style as the
		// default. onCreate applies it before anything is inflated.
		return getSharedPreferences("shangtan_cn", MODE_PRIVATE).getInt("fontStyle", R.style.normal_font_style);
	}
	
	/**
	 * 背景图片
	 */
	protected int currentBackImageId = 0;

	protected int getBackImageId()
	{
		// The background index is stored as text; "0" is also the default. Zero means no custom
		// background. A non-numeric value makes parseInt throw.
		String temp = getSharedPreferences("shangtan_cn", MODE_PRIVATE).getString("currentBackImage", "0");
		return Integer.parseInt(temp);
	}

	/**
	 * Folder of the custom backgrounds. onCreate appends "/bg" + (index + 1) + ".png", so index 2
	 * loads bg3.png.
	 */
	protected String fileDir = Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/";

	/**
	 * Request codes for the editor, the employee, spinner and assign-to pickers, the product list,
	 * the form picture flows, the mention picker, the place search and the article list. Each code
	 * has its own branch in onActivityResult.
	 */
	public static final int TO_EDIT_REQUEST_CODE = 1500;
	// 待办
	public static final int TO_SELECT_EMPLOYEE_REQUEST_CODE = 2100;
	public static final int TO_SELECT_SPANNER_REQUEST_CODE = 2101;
	public static final int TO_SELECT_ASSIGN_TO_REQUEST_CODE = 2102;
	public static final int TO_PRODUCT_LIST_REQUEST_CODE = 2500;
	public static final int FIELD_PICTURES_REQUEST_CODE = 600;
	public static final int FIELD_GALLERY_REQUEST_CODE = 700;
	public static final int FIELD_PICTURES_REQUEST_BY_INTENT_CODE = 1600;
	private static final int TO_SHOW_RECEIVER_REQUEST_CODE = 2200;
	private static final int TO_POIAROUND_SEARCH_REQUEST_CODE = 163;
	public static final int TO_NEWS_LIST_FOR_TUWEN_REQUEST_CODE = 2502;
	/**
	 * Emotion panel state. NewsCmtUtil.setSelectedEmotion fills the pager for the chosen set, and
	 * currentIndex is the page, reset to 0 on every tab switch.
	 */
	public LinearLayout emotionLayout = null;
	public ImageView[] dots = null;
	public int currentIndex = 0;
	public ViewPager emotionViewPager = null;
	public EmotionViewPagerAdapter viewPagerAdapter = null;
	private ImageView qpEmotionTab = null;//轻拍表情TAB
	private ImageView yellowEmotionTab = null;//小黄脸表情TAB
	private ImageView blueEmotionTab = null;//小蓝脸表情TAB
	private ImageView mtEmotionTab = null;//魔天表情TAB
	/**
	 * Thumbnails created by addResult for form pictures are collected here.
	 */
	public List<ImageView> recyclableImageList = new ArrayList<ImageView>();
	/**
	 * Content of the tools popup. locateInChina finds the locate button in it, so it can disable
	 * the button while a location is pending.
	 */
	private View view = null;
	/**
	 * 分享朋友圈或好友用到的api
	 */
	public IWXAPI api = null;
	/**
	 * 分享范围，默认分享给好友“friend”
	 */
	public String scope = "friend";
	/**
	 * Session id from the intent extras. buildMsg overwrites it, but only with a non-empty stored
	 * value.
	 */
	public String sessionId = "";
	private EditText editText;
	public EditText remarkEditText;
	/**
	 * Title and summary that shareDoulaikan puts into its share text and JSON.
	 */
	public String title4Doulaikan = "";
	public String summary4Doulaikan = "";

	public void setParentMsgIdentity(String parentMsgIdentity)
	{
		this.parentMsgIdentity = parentMsgIdentity;
	}

	private String lastCompanyCode;

	public void setLastCompanyCode(String companyCode)
	{
		this.lastCompanyCode = companyCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// 动态设置字号
		currentFontStyle = getFontStyle();
		// The theme must be set before super.onCreate and setContentView. Otherwise the font style
		// from preferences would not apply to the inflated views.
		setTheme(currentFontStyle);
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		boolean logout = sharedPref.getBoolean("logout_flag", false);
		// A logged-out session finishes at once and skips all setup. Because of this, the
		// receivers are never registered, and onDestroy guards each cleanup with a flag or null
		// check.
		if (logout)
		{
			finish();
		}
		else
		{
			Log.e("fffffffffff", "onCreate");
			Utils.initUserConfig(this);
			setContentView(R.layout.news_detail);
			sendBtn = (Button) findViewById(R.id.news_detail_send_btn);
			ll_newsdetail = (LinearLayout) findViewById(R.id.ll_newsdetail);
			operateBtn = (Button) findViewById(R.id.operate);
			// Long.MAX_VALUE as text marks the cursor as unset. pageBuildingCmt compares against
			// this exact string.
			createTimeOfLastCmtInView = String.valueOf(Long.MAX_VALUE);
			
			String paraNewsId = getIntent().getStringExtra("newsid");

			Log.e("ffff", "paraNewsId=" + paraNewsId);
			Map<String, String> news = null;
			NewsService newsService = new NewsService(this);
			// Intents flagged come_from_shangquan skip the news lookup. All other intents look the
			// row up by newsid; when newsid is absent, the row is found or created from the
			// serialized map extra.
			if (!getIntent().getBooleanExtra("come_from_shangquan", false))
			{
				if (paraNewsId == null)
				{
					paraNewsId = getParaNewsId(getIntent());
				}

				news = newsService.getNewsById(paraNewsId);
				
			}
            
			
			// 背景图片
			currentBackImageId = getBackImageId();
			// Index 0 keeps the layout's own background. Any other index decodes the image file
			// and sets it on the first child of the content frame.
			if (currentBackImageId != 0)
			{
                
				String filePath = fileDir + "/bg" + (currentBackImageId + 1) + ".png";
				bgBitmap = BitmapFactory.decodeFile(filePath); 
				Drawable drawable = new BitmapDrawable(bgBitmap); 
				View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0); 
				rootView.setBackgroundDrawable(drawable);
			}

			remarkEditText = (EditText) findViewById(R.id.remark);
			remarkEditText.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (emotionLayout.getVisibility() == View.VISIBLE)
					{
						emotionLayout.setVisibility(View.GONE);
					}
				}
			});
			// Without a news row, a normal intent shows a toast and finishes. A
			// come_from_shangquan intent instead builds a minimal news map from its extras, with
			// external "10" and the detail string as summary. It also swaps the operate button for
			// the share button.
			if (news == null)
			{
				if (!getIntent().getBooleanExtra("come_from_shangquan", false))
				{
					Toast.makeText(this, "数据异常，请刷新列表后重试", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				else
				{
					news = new HashMap<String, String>();
					news.put("serverCode", getIntent().getStringExtra("serverCode"));
					// 添加对默认news对象的扩展属性
					news.put("external", "10");
					news.put("smry", getResources().getString(R.string.detail));
					news.put("rootid", getIntent().getStringExtra("msgId"));
					sessionId = getIntent().getStringExtra("sessionId");
					if(sessionId == null)
					{
						sessionId = "";
					}
					this.findViewById(R.id.operate).setVisibility(View.GONE);
					this.findViewById(R.id.shareDoulaikan).setVisibility(View.VISIBLE);
				}

			}
			// external, smry and serverCode drive the menu rules in initPopuWindow, the title text
			// and the server calls below.
			external = news.get("external");
			summary = news.get("smry");
			serverCode = news.get("serverCode");

			((TextView) this.findViewById(R.id.title)).setText(summary);

			// One tools popup is inflated up front and reused. Each of its buttons dismisses it
			// and hides the keyboard before acting, except locate, which stays open and only shows
			// a toast when there is no network.
			view = LayoutInflater.from(this).inflate(R.layout.tools_pop, null);
			toolsPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			toolsPopupWindow.setOutsideTouchable(true);
			toolsPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			Button button = (Button) view.findViewById(R.id.emotion);
			button.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					toolsPopupWindow.dismiss();
					if (getCurrentFocus() != null)
					{
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					emotion(v);
				}
			});

			button = (Button) view.findViewById(R.id.camera);
			button.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					toolsPopupWindow.dismiss();
					if (getCurrentFocus() != null)
					{
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					camera(v);
				}
			});

			button = (Button) view.findViewById(R.id.locate);
			button.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (!Utils.networkAvailable(NewsDetailActivity.this))
					{
						Toast.makeText(NewsDetailActivity.this,
								NewsDetailActivity.this.getResources().getString(R.string.check_network),
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						toolsPopupWindow.dismiss();
						if (getCurrentFocus() != null)
						{
							((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
									getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						locate(v);
					}
				}
			});

			button = (Button) view.findViewById(R.id.addAttachment);
			button.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					toolsPopupWindow.dismiss();
					addAttachment(v);
				}
			});

			bottomLayout = (LinearLayout) findViewById(R.id.bottom);
			frame_layout = (LinearLayout) findViewById(R.id.frame_layout);
			// All thread content lives in this vertical layout inside the pull-to-refresh scroll
			// view. The header (tag 0) comes first, then the workflow inputs, then the comment
			// rows, which findTheCmtView and updateCmtTag search by tag.
			linearLayout = new LinearLayout(this);
			linearLayout.setId(R.id.linear);
			linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			first_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.first_msg, null);
			first_mst_layout.setTag(0);
			LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			first_mst_layout.setLayoutParams(params);
			linearLayout.addView(first_mst_layout);

			taskLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.news_detail_taskinput, null);
			linearLayout.addView(taskLinearLayout);
			LayoutParams taskParam = (LayoutParams) taskLinearLayout.getLayoutParams();
			// The layout params exist only after addView, so the top margin is set after the view
			// is added.
			taskParam.topMargin = 20;

			detailLayout = (LinearLayout) first_mst_layout.findViewById(R.id.detailLayout);
			mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
			mScrollView = mPullRefreshScrollView.getRefreshableView();
			mScrollView.addView(linearLayout);
			rootMsgIdetity = news.get("rootid");
			sharedPref.edit().putString(KEY_ROOT_ID, rootMsgIdetity).commit();
			// getExtras() is read without a null check, so the launching intent must carry at
			// least one extra.
			fromSnsReceiver = getIntent().getExtras().getBoolean("fromSnsReceiver");

			newsMap = news;

			locationTextView = (TextView) first_mst_layout.findViewById(R.id.location);
			alarmsLayout = (LinearLayout) first_mst_layout.findViewById(R.id.alarmsLayout);
			// A layout without an alarms area gets a detached layout, so buildMsg can clear and
			// fill it unconditionally.
			if (alarmsLayout == null)
			{
				alarmsLayout = new LinearLayout(this);
			}
			editText = (EditText) this.findViewById(R.id.remark);

			favoriteBtn = (Button) this.findViewById(R.id.favoriteBtn);
			// When the layout has no favorite button, a detached Button is created so that
			// setFavoriteBtn and the click listener always have a target.
			if (favoriteBtn == null)
			{
				favoriteBtn = new Button(this);
			}
			favoriteBtn.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The favorite state lives in the button tag (0 or 1), written by
					// setFavoriteBtn; a click before the tag is set does nothing.
					if (favoriteBtn.getTag() == null)
					{
						return;
					}
					if ((Integer) favoriteBtn.getTag() == 0)
					{
						FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(NewsDetailActivity.this, rootMsgIdetity,
								"", "add");
						asyncTask.execute();
					}
					else
					{
						FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(NewsDetailActivity.this, rootMsgIdetity,
								"", "del");
						asyncTask.execute();
					}

				}
			});

			progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
			frameLayout = (FrameLayout) this.findViewById(R.id.frameLayout);
			MsgService msgService = new MsgService(this);
			// notExist is false when the root message is stored. In that case the screen is built
			// from the database first and then refreshed from the server; otherwise the server
			// supplies everything.
			if (!msgService.notExist(rootMsgIdetity))
			{
				try
				{

					// Roots starting with MSG-CT hide the header and the operate button, and only
					// set the title from the participants.
					if (!rootMsgIdetity.startsWith("MSG-CT"))
					{
						Map<String, String> map = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
						creatorQyescode = map.get("cpcode");
						buildMsg(map.get("content"), Boolean.parseBoolean(map.get("favorite")), map.get("messageId"),
								map.get("attachment"), map.get("location"), map.get("bizType"), map.get("createUser"),
								map.get("createTime"), map.get("fid"), map.get("id"), map.get("isLock"),
								map.get("alarm"), map.get("cpcode"),map.get("sessionId"));
					}
					else
					{
						first_mst_layout.setVisibility(View.GONE);
						operateBtn.setVisibility(View.INVISIBLE);
						setNameOnTitle();
					}
					progressBar.setVisibility(View.INVISIBLE);
					CmtService cmtService = new CmtService(this);
					// Only checks whether any stored comments exist. pageBuildingCmt then runs the
					// same query again and builds the views.
					List<Map<String, String>> list = cmtService.queryPagedCmtsByRootMsgIdentity(rootMsgIdetity,
							CMT_PAGE_COUNT, createTimeOfLastCmtInView);
					if (list != null && list.size() > 0)
					{
						pageBuildingCmt(1, null);
						// Posted so that heights are read after layout. It scrolls past the header
						// only when the header is taller than frame_layout.
						mScrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								int h1 = first_mst_layout.getHeight();
								int h2 = frame_layout.getHeight();
								if (h1>h2)
								{
									mScrollView.scrollTo(0, h1);
								}
								
							}
						});
					}

					// Runs even after a successful local build, to refresh the thread from the
					// server.
					NewsDetailAsyncTask asyncTask = new NewsDetailAsyncTask(this, progressBar, rootMsgIdetity,
							frameLayout, null, linearLayout, 1, newsMap.get("serverCode"));
					asyncTask.execute(false);
					favoriteBtn.setEnabled(true);
				}
				catch (NumberFormatException e)
				{
					// A bad number in the stored message or in a comment row, such as mid or
					// createTime, stops the local build here. The spinner is hidden and the parse
					// message is shown.
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
					Log.e(TAG, e.getMessage());
				}
				catch (JSONException e)
				{
					progressBar.setVisibility(View.INVISIBLE);
					// Debug builds show the raw JSON error; other builds show the generic data
					// error.
					if (QyesApp.debug)
					{
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, R.string.data_wrong, Toast.LENGTH_LONG).show();
					}

					Log.e(TAG, e.getMessage());
				}
			}
			else
			{
				NewsDetailAsyncTask asyncTask = new NewsDetailAsyncTask(this, progressBar, rootMsgIdetity,
						frameLayout, null, linearLayout, 1, newsMap.get("serverCode"));
				asyncTask.execute(true, true, true);
			}

			// Each receiver gets this activity. The flags let onDestroy unregister each one
			// exactly once.
			receiver = new CommentReceiver(this);
			isRegisted = true;
			IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.comment.receiver");
			registerReceiver(receiver, intentFilter);

			cmtReceiver = new CmtReceiver(this);
			IntentFilter intentFilter_cmt = new IntentFilter("com.daltavex.sns.receiver.CmtReceiver");
			registerReceiver(cmtReceiver, intentFilter_cmt);
			isCmtReceiverRegistered = true;

			QyesApp.rootMsgIdentity = rootMsgIdetity;
			favoriteBtn.setEnabled(true);
			// 表情
			emotionLayout = (LinearLayout) findViewById(R.id.emotionLayout);
			qpEmotionTab = (ImageView) findViewById(R.id.qpEmotionTab);
			yellowEmotionTab = (ImageView) findViewById(R.id.yellowEmotionTab);
			blueEmotionTab = (ImageView) findViewById(R.id.blueEmotionTab);
			mtEmotionTab = (ImageView) findViewById(R.id.mtEmotionTab);
				// A click on an already selected tab does nothing. Otherwise the tab selects only
				// itself, resets currentIndex to 0 and refills the pager with its image set. The
				// other three tabs below follow the same pattern.
				qpEmotionTab.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!qpEmotionTab.isSelected())
						{
							currentIndex = 0;
							qpEmotionTab.setSelected(true);
							yellowEmotionTab.setSelected(false);
							blueEmotionTab.setSelected(false);
							mtEmotionTab.setSelected(false);
							NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfQP, "qp", NewsDetailActivity.this);								
						}				
					}
				});
				yellowEmotionTab.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!yellowEmotionTab.isSelected())
						{
							currentIndex = 0;
							qpEmotionTab.setSelected(false);
							yellowEmotionTab.setSelected(true);
							blueEmotionTab.setSelected(false);
							mtEmotionTab.setSelected(false);
							NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfYellow, "yellow", NewsDetailActivity.this);								
						}				
					}
				});
				blueEmotionTab.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!blueEmotionTab.isSelected())
						{
							currentIndex = 0;
							qpEmotionTab.setSelected(false);
							yellowEmotionTab.setSelected(false);
							blueEmotionTab.setSelected(true);
							mtEmotionTab.setSelected(false);
							NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfBlue, "blue", NewsDetailActivity.this);								
						}				
					}
				});
				mtEmotionTab.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!mtEmotionTab.isSelected())
						{
							currentIndex = 0;
							qpEmotionTab.setSelected(false);
							yellowEmotionTab.setSelected(false);
							blueEmotionTab.setSelected(false);
							mtEmotionTab.setSelected(true);
							NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfMT, "mt", NewsDetailActivity.this);								
						}				
					}
				});
			emotionViewPager = (ViewPager) findViewById(R.id.emotionViewPager);			
			// The qp set is the one shown when the screen opens.
			qpEmotionTab.setSelected(true);			
			yellowEmotionTab.setSelected(false);
			blueEmotionTab.setSelected(false);
			mtEmotionTab.setSelected(false);
			NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfQP, "qp", this);
			// The proximity sensor drives onSensorChanged. onResume registers it and onPause
			// removes it.
			_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			regToWX(this);
			sendBtn.setVisibility(View.GONE);
			CompatibleUtil.setBackGround(sendBtn, null);
			// The send button is shown only while the input holds text. An @ typed at the end
			// opens the mention picker. Because the text must also have grown, deleting back to an
			// existing @ does not reopen it. lastStr holds the text from before each change.
			remarkEditText.addTextChangedListener(new TextWatcher()
			{
				String lastStr = "";
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					if (s.length() == 0)
					{
						sendBtn.setVisibility(View.GONE);
						CompatibleUtil.setBackGround(sendBtn, null);
					}
					else
					{
						sendBtn.setVisibility(View.VISIBLE);
						sendBtn.setBackgroundResource(R.drawable.btn_orange_bg);
						
						// 处理@后弹出提及人界面
						if (s.toString().endsWith("@") && s.length() > lastStr.length())
						{
							Intent intent_receiver = new Intent(NewsDetailActivity.this, ShowReceiversActivity.class);
							intent_receiver.putExtra("show_mode", 2);
							intent_receiver.putExtra("rootid", rootMsgIdetity);
							startActivityForResult(intent_receiver, TO_SHOW_RECEIVER_REQUEST_CODE);
						}

					}
					lastStr = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					lastStr = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}

			});

			// 处理草稿
			if (rootMsgIdetity != null)
			{
				// Drafts are keyed by the environment key, then "_", then the root id, so the same
				// thread in another environment keeps its own draft. back() writes the draft and
				// send() removes it.
				String temp = sharedPref.getString(EnvironmentManager.getInstance().getCurrentEnvironmentKey() + "_" + rootMsgIdetity,
						null);

				if (temp != null)
				{
					remarkEditText.setText(temp);
				}

			}

			// Voice recording overlay. switchRecordView shows one of its four states at a time.
			recordLayout = (RelativeLayout) findViewById(R.id.bullshit);
			recordLayout.setVisibility(View.GONE);
			CompatibleUtil.setBackGround(recordLayout, null);
			recoding_animation_layout = recordLayout.findViewById(R.id.recoding_animation_layout);
			progressBarForRecordLayout = recordLayout.findViewById(R.id.progressBarForRecordLayout);
			cancelRecordOfLayout = recordLayout.findViewById(R.id.cancelRecordOfLayout);
			tooShortRecordOfLayout = recordLayout.findViewById(R.id.tooShortRecordOfLayout);
			
			
			recordingTipTextView = (TextView) recoding_animation_layout.findViewById(R.id.recordingTipTextView);
			volumeImageView = (ImageView) recoding_animation_layout.findViewById(R.id.sound_wave_anim_imageview);
			talkBtn = (Button) this.findViewById(R.id.talk_btn);
			View talkBtn_of_recording = recordLayout.findViewById(R.id.talk_btn_of_recording);
			talkBtn_of_recording.setVisibility(View.GONE);

			release_to_cancel_recordingTextView = (TextView) recoding_animation_layout
					.findViewById(R.id.release_to_cancel_recordingTextView);
			secondsOfRecordsOfTextView = (TextView) recoding_animation_layout
					.findViewById(R.id.secondsOfRecordsOfTextView);
			
			
			// SoundMeter records the voice clips. startRecord and stopRecord drive it, and
			// mPollTask reads its amplitude.
			mSensor = new SoundMeter();
		    
			// The share API is created and registered here. When the activity is recreated,
			// handleWeiboResponse passes any result in the launching intent to onResponse.
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "WEIBO_APP_KEY");

			isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();

			supportApiLevel = mWeiboShareAPI.getWeiboAppSupportAPI();

			mWeiboShareAPI.registerApp();

			if (null != savedInstanceState)
			{
				mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
			}
			
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The camera output path also survives recreation, so a photo taken while the activity was
		// killed can still be attached.
		outState.putString("picPath", picPath);
		Log.e("fffffffffff", "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		picPath = savedInstanceState.getString("picPath");
		Log.e("fffffffffff", "onRestoreInstanceState");
	}

	/**
	 * 聊天指引
	 */
	private ImageView imgBg;
	private Button btnTaste;// 体验按钮
	private Button btnSkip;// 跳过按钮
	private Button btnNext;// 点击下一步
	private PopupWindow popupWindow = null;
	private int count = 0;

	@SuppressWarnings("deprecation")
	private void promptWindow()
	{
		// 处理弹框
		if (MyPreferences.activityIsGuided(this, this.getClass().getName()))
		{
		}
	}

	@SuppressWarnings("deprecation")
	private void promptPopupwindow()
	{
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 获取聊天指引布局的视图
		View popupWindow_view = inflater.inflate(R.layout.layout_prompt_chat, null, false);
		popupWindow = MyPopupWindow.createPromptPopupWindow(this, ll_newsdetail, popupWindow_view, false);
		imgBg = (ImageView) popupWindow_view.findViewById(R.id.img_chat_bg);
		imgBg.setBackgroundResource(R.drawable.bg_chat01);
		imgBg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				count++;
				if (count == 1)
				{
					imgBg.setBackgroundResource(R.drawable.bg_chat02);
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				}
				else
				{
					if (popupWindow != null)
					{
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(), NewsDetailActivity.this.getClass().getName());
					}
				}
			}
		});
		btnTaste = (Button) popupWindow_view.findViewById(R.id.btn_chat_taste);
		btnTaste.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (popupWindow != null)
				{
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(), NewsDetailActivity.this.getClass().getName());
				}
			}
		});
		btnSkip = (Button) popupWindow_view.findViewById(R.id.btn_chat_skip);
		btnSkip.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (popupWindow != null)
				{
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(), NewsDetailActivity.this.getClass().getName());
				}
			}
		});
		btnNext = (Button) popupWindow_view.findViewById(R.id.btn_chat_next);
		btnNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				count++;
				if (count == 1)
				{
					imgBg.setBackgroundResource(R.drawable.bg_chat02);
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				}
			}
		});
		// 使其聚集,触屏响应
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);
		// 返回键关闭指引
		popupWindow_view.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2)
			{
				if (arg2.getAction() == KeyEvent.ACTION_DOWN && arg1 == KeyEvent.KEYCODE_BACK)
				{
					if (popupWindow != null)
					{
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(), NewsDetailActivity.this.getClass()
								.getName());
					}
				}
				return false;
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		// Unless the activity is finishing, the guide check is posted 800 ms after every resume
		// while no guide popup is open.
		super.onResume();
		// 注册传感器监听
		_sensorManager.registerListener(this, mProximiny, SensorManager.SENSOR_DELAY_FASTEST);
		 NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 删除全部通知
		 nm.cancelAll();
		if (popupWindow == null)
		{
			if (!isFinishing())
				mHandler.sendEmptyMessageDelayed(0, 800);
		}
	}

	/**
	 * @param cmtPosition
	 *            -1代表在后面，1代表在前面
	 * @param pullToRefreshBase
	 * @throws JSONException
	 */
	public void pageBuildingCmt(int cmtPosition, PullToRefreshBase pullToRefreshBase) throws JSONException
	{
		// Position 1 is used on open. A position -1 call made before any page exists only ends the
		// refresh indicator. Rows come from the local database; when none are left,
		// NewsDetailAsyncTask fetches from the server with the same position and refresh view.
		CmtService cmtService = new CmtService(this);
		if (cmtPosition == -1 && String.valueOf(Long.MAX_VALUE).equals(createTimeOfLastCmtInView))
		{
			if (pullToRefreshBase != null)
			{
				pullToRefreshBase.dataLoaded();
			}
			return;
		}
		List<Map<String, String>> list = cmtService.queryPagedCmtsByRootMsgIdentity(rootMsgIdetity,
				CMT_PAGE_COUNT, createTimeOfLastCmtInView);
		if (list != null && list.size() > 0)
		{
			// The position-1 pass reverses the rows, so buildCmt receives them in the opposite
			// order to the query result.
			if (cmtPosition == 1)
			{
				Collections.reverse(list);
			}

			for (int i = 0; i < list.size(); i++)
			{
				Map<String, String> m = list.get(i);
				// mid must parse as a long. A missing or malformed mid throws
				// NumberFormatException, which stops the rest of the page.
				NewsCmtUtil.buildCmt(m.get("createUser"), m.get("cpcode"), m.get("username"), m.get("summary"), m.get("attachment"),
						m.get("createTime"), Long.parseLong(m.get("mid")), m.get("localFilePath"), cmtPosition,
						m.get("location"), m.get("timeLong"), m.get("status"), m.get("id"), m.get("cmtType"), this, m.get("name_ver"),m.get("avatar_ver"),m.get("article"));
				// 记录最后一条评论的id
				if (i == list.size() - 1 && cmtPosition != -1)
				{
					// Only position 1 records lastCmtId. After the reversal, the last row here is
					// the first row the query returned.
					lastCmtId = Long.parseLong(m.get("mid"));
				}
				// 设置 createTimeOfLastCmtInView
				if (cmtPosition == 1)
				{
					// Both passes leave the cursor on the same row, the last one the query
					// returned. With rows A,B,C, position 1 reverses them to C,B,A and reads C at
					// i == 0; position -1 reads C at i == 2.
					if (i == 0)
					{
						createTimeOfLastCmtInView = m.get("createTime");
					}
				}
				else
				{
					if (i == list.size() - 1)
					{
						createTimeOfLastCmtInView = m.get("createTime");
					}
				}
			}
			if (pullToRefreshBase != null)
			{
				pullToRefreshBase.dataLoaded();
			}
		}
		else
		{
			// 数据库里无，请求服务端并填充数据库与UI
			NewsDetailAsyncTask asyncTask = new NewsDetailAsyncTask(this, progressBar, rootMsgIdetity, frameLayout,
					pullToRefreshBase, linearLayout, cmtPosition, newsMap.get("serverCode"));
			asyncTask.execute(true, false, true);
		}
	}

	/**
	 * 根据明细传参获得咨讯对象
	 * 
	 * @param intent
	 * @return
	 */
	private String getParaNewsId(Intent intent)
	{
		// 明细的传参情形
		@SuppressWarnings("unchecked")
		Map<String, String> m = (Map<String, String>) intent.getSerializableExtra("m");
		// The map extra must be present. Its own id is removed so a new insert receives a fresh
		// row id. An existing row with the same rootid is reused, so opening the thread again does
		// not add a second row.
		m.remove("id");
		NewsService svc = new NewsService(this);
		Map<String, String> oldObj = svc.getNewsByRootMsgIdentity(m.get("rootid"));
		String s = null;
		if (oldObj != null)
		{
			s = oldObj.get("id");
		}
		else
		{
			long id = svc.saveNews(m);
			s = String.valueOf(id);
		}

		return s;
	}

	/**
	 * @param showToast
	 */
	private void locateInChina(boolean showToast)
	{
		if (!Utils.networkAvailable(this))
		{
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// When true, the user picks a place in PoiAroundSearchActivity. The input field is kept on
		// the application object, and the choice returns under TO_POIAROUND_SEARCH_REQUEST_CODE.
		// When false, a background locate starts for a workflow form.
		if (showToast)
		{
			Intent intent = new Intent(this, PoiAroundSearchActivity.class);
			((QYESApplication)getApplication()).setParameter4transferActivity(remarkEditText);
			startActivityForResult(intent, TO_POIAROUND_SEARCH_REQUEST_CODE);
			return;
		}
		// locate_status records progress for the form buttons in buildCurrent: 1 locating, 2
		// found, 3 failed or stopped. The locate button stays disabled from the ready callback
		// until one of the end callbacks runs.
		MyMapLocate mapLocate = new MyMapLocate(this, showToast)
		{
			@Override
			public void onLocateionReady()
			{
				locate_status = 1;
				((Button) NewsDetailActivity.this.view.findViewById(R.id.locate)).setEnabled(false);
			}

			@Override
			public void onLocationOK(AMapLocation location)
			{
				locate_status = 2;
				String address = location.getExtras().getString("desc");
				// In task form mode, setTaskFormLocation stores the address and clears
				// isLocateTaskForm. Each form location view is tagged "desc:longitude,latitude",
				// for example "Main St:116.4,39.9". Otherwise the same tag goes on the input,
				// send() saves it as the comment location, and the input is then cleared.
				if (isLocateTaskForm)
				{
					setTaskFormLocation(address);
					// 设置任务表单的位置属性
					Double longitude = location.getLongitude();
					Double latitude = location.getLatitude();
					for (TextView tv : locationTextViewListOfWorkflow)
					{

						tv.setTag(location.getExtras().getString("desc") + ":" + longitude + "," + latitude);
						tv.setText(location.getExtras().getString("desc"));
					}
				}
				else
				{
					Double longitude = location.getLongitude();
					Double latitude = location.getLatitude();
					remarkEditText.setTag(location.getExtras().getString("desc") + ":" + longitude + "," + latitude);
					remarkEditText.setText(address);
					send(remarkEditText);
					remarkEditText.setText("");
					remarkEditText.setTag(null);
				}
				((Button) NewsDetailActivity.this.view.findViewById(R.id.locate)).setEnabled(true);
				stopLocation();
			}

			@Override
			public void onLocationError()
			{
				((Button) NewsDetailActivity.this.view.findViewById(R.id.locate)).setEnabled(true);
				Toast.makeText(NewsDetailActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
				stopLocation();
				locate_status = 3;
			}

			@Override
			public void onStopLocationByHandler()
			{
				((Button) NewsDetailActivity.this.view.findViewById(R.id.locate)).setEnabled(true);
				Toast.makeText(NewsDetailActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
				stopLocation();
				locate_status = 3;
			}
		};
		mapLocate.startLocation(5000, 10, 10000);
	}

	/**
	 * 初始化操作菜单
	 */
	private void initOperateOptionsWindow()
	{
		// Needs both bizType and the creator from buildMsg; until both are set, operate shows
		// nothing. flag limits building to the first call, so later visibility changes to the menu
		// come from operate itself.
		if (mBizType != null && mCreateUser != null)
		{
			while (!flag)
			{
				initWedget();
				flag = true;
			}
		}
	}

	private void initWedget()
	{
		initPopuWindow();
	}

	private PopupWindow makePopupWindow(Context cx){
        PopupWindow window = new PopupWindow(cx);
        Button button = new Button(this);
        button.setText("first");
        button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT));
        Button button2 = new Button(this);
        button2.setText("Second");
        button2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.addView(button);
        linearLayout.addView(button2);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        window.setContentView(linearLayout);
        window.setWidth(150);
        window.setHeight(150);
        window.setFocusable(true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        return window;
}
	
	private View optionwindow;
	private PopupWindow selectPopupWindow = null;

	/**
	 * Toggles the operation menu under the operate button. Before each show, the publish entry is
	 * hidden when isLock is "1" and shown otherwise. The vertical offset comes from the
	 * operation_y_off dimension.
	 */
	public void operate(View v)
	{
		if (getCurrentFocus() != null)
		{
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		initOperateOptionsWindow();
		if (selectPopupWindow != null)
		{
			if (selectPopupWindow.isShowing())
			{
				selectPopupWindow.dismiss();
			}
			else
			{
				if(isLock != null && "1".equals(isLock)){
					optionwindow.findViewById(R.id.publishLayout).setVisibility(View.GONE);
				}else{
					optionwindow.findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
				}
				Float yoff = this.getResources().getDimension(R.dimen.operation_y_off);
				selectPopupWindow.showAsDropDown(operateBtn, 0, yoff.intValue());
			}
		}
	}

	private void initPopuWindow()
	{
		// The visibility rules below only reveal entries, based on bizType, on the creator, and on
		// external "4" or a tuwen summary. Any root not starting with MSG-CT gets publish and
		// modify. The last rule then hides modify again for a non-creator whose company OrgManager
		// does not know.
		optionwindow = getLayoutInflater().inflate(R.layout.operate, null);
		// 根据业务类型来确定界面上的控件是否可见
		if (mBizType != null && "流程表单".equals(mBizType))
		{
			optionwindow.findViewById(R.id.historyLayout).setVisibility(View.VISIBLE);
			optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
			optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
		}

		if (mBizType != null && "业务表单".equals(mBizType) && mCreateUser != null)
		{
			if (QyesApp.curAccount.equals(mCreateUser))
			{
				optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.VISIBLE);
				optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
				optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
			}
			else
			{
				optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
				optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
			}
		}
		if (mBizType != null && "文本消息".equals(mBizType))
		{
			optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
			optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
		}
		if (((external != null && "4".equals(external)) || (summary != null && summary.equals(QyesApp.TUWEN)))
				&& (mCreateUser != null) && (QyesApp.curAccount != null))
		{
			if (QyesApp.curAccount.equals(mCreateUser))
			{
				optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.VISIBLE);
				optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
				optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
				optionwindow.findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
			}
			else
			{
				optionwindow.findViewById(R.id.partnersLayout).setVisibility(View.VISIBLE);
				optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
			}
		}

		if (!rootMsgIdetity.startsWith("MSG-CT"))
		{
			optionwindow.findViewById(R.id.publishLayout).setVisibility(View.VISIBLE);
			optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.VISIBLE);
		}

		// 非创建者且创建者企业不在本地组织中时，隐藏修改
		if (mCreateUser != null
				&& !QyesApp.curAccount.equals(mCreateUser)
				&& creatorQyescode != null
				&& OrgManager.getInstance().getOrgInfo(creatorQyescode) == null){
			optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.GONE);
		}
		optionwindow.findViewById(R.id.modifyLayout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectPopupWindow.dismiss();
				modify(v);
			}
		});
		// The label reflects favorite at build time. setFavoriteOfOperate changes it later.
		if (favorite)
		{
			((TextView) optionwindow.findViewById(R.id.favorite)).setText(R.string.favorite_cancel);
		}
		else
		{
			((TextView) optionwindow.findViewById(R.id.favorite)).setText(R.string.favorite);
		}

		optionwindow.findViewById(R.id.favoriteLayout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectPopupWindow.dismiss();
				favorite(v);
			}
		});
		// Puts the creator's name, login and company from the stored message into the view tag,
		// and addreceiver passes them on to ShowReceiversActivity.
		optionwindow.findViewById(R.id.partnersLayout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectPopupWindow.dismiss();

				Map<String, String> map = new HashMap<String, String>();
				MsgService msgService = new MsgService(NewsDetailActivity.this);
				Map<String, String> map2 = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
				map.put("name", map2.get("username"));
				map.put("loginId", map2.get("createUser"));
				map.put("cpcode", creatorQyescode);
				v.setTag(map);
				addreceiver(v);
			}
		});
		optionwindow.findViewById(R.id.historyLayout).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectPopupWindow.dismiss();
				Intent intent = new Intent(NewsDetailActivity.this, ProcessHistoryActivity.class);
				intent.putExtra("topicdataid", mTopicdataid);
				intent.putExtra("title", summary);
				intent.putExtra("serverCode", newsMap.get("serverCode"));
				startActivity(intent);
			}
		});
		optionwindow.findViewById(R.id.publishLayout).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectPopupWindow.dismiss();
				// Tuwen messages go through the tuwen share path with no text. Other non-MSG-CT
				// threads share a link to the website path /thing/<serverCode>/<root>. The cover
				// is /form_picpath/<sourcecode>.png when the type service returns a sourcecode
				// that is not null, empty or "null".
				if (summary.equals(QyesApp.TUWEN))
				{
					NewsCmtUtil.popupShareWindow(
							null, "tuwen", null, serverCode, NewsDetailActivity.this, true);					
				}else if(!rootMsgIdetity.startsWith("MSG-CT"))
				{
					JSONObject json = new JSONObject();
					String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/thing/" + serverCode
							+ "/" + rootMsgIdetity;
					String titleOfArticle = summary;
					Map<String, String> map = new ShangtanTypesService(NewsDetailActivity.this).getShangtanTypeSourcecodeAndFormstyle(fid, serverCode);
					String coverOfArticle = "";
					String cover = "";
					if(map != null && map.get("sourcecode") != null && !"".equals(map.get("sourcecode")) && !"null".equals(map.get("sourcecode")))
					{
						coverOfArticle = WebsiteServiceInvoker.getWebsiteServerURL() + "/form_picpath/" + map.get("sourcecode") + ".png";
						cover = map.get("sourcecode");
					}
					String summaryOfArticle = newsMap.get("summary");
					int w = 80;
					int h = 80;
					// infoStr joins six fields with one fixed separator, in this order: url,
					// title, cover, summary, width and height. popupShareWindow receives both this
					// string and the JSON.
					String infoStr = url + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + titleOfArticle
							+ "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + coverOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
							+ summaryOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + w + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
							+ h;
					
					try {
						json.put("title", titleOfArticle);
						json.put("summary", summaryOfArticle);
						json.put("qyescode", serverCode);
						json.put("code", rootMsgIdetity);
						json.put("cover", cover);
						json.put("msgIdentity", rootMsgIdetity);
						NewsCmtUtil.popupShareWindow(
								infoStr, "thing", json.toString(), serverCode, NewsDetailActivity.this, true);					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// A focusable popup with a background drawable, so a touch outside or the back key
		// dismisses it.
		selectPopupWindow = new PopupWindow(optionwindow, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow.setOnDismissListener(new OnDismissListener()
		{

			@Override
			public void onDismiss()
			{

			}
		});
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * optionwindow must exist, which means the menu has been built at least once.
	 */
	public void setFavoriteOfOperate(int res)
	{
		((TextView) optionwindow.findViewById(R.id.favorite)).setText(res);
	}

	/**
	 * 发送表情
	 * @param set
	 * @param emotionFlag
	 * @param row
	 * @param col
	 */
	public void sendEmotion(final int[][] set, final String emotionFlag, final int row, final int col) {
		// Sends an emotion as a text comment whose summary encodes the set and the cell; flag
		// "qp", row 2, col 5 gives "#@qp,2,5". It is saved as sending and drawn, then queued for
		// sync when online or marked failed when offline.
		if (sendable)
		{
			setSendable();
			String temp = "#@" + emotionFlag + "," + row + "," + col;
			if (getCurrentFocus() != null)
			{
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			try
			{
				// Scrolls to just below the header before the new row is drawn.
				int h1 = first_mst_layout.getHeight();
				mScrollView.scrollTo(0, h1);
				Map<String, String> cmtMap = new HashMap<String, String>();
				cmtMap.put("rootMId", rootMsgIdetity);
				cmtMap.put("cpcode", QyesApp.qyescode);
				cmtMap.put("createUser", QyesApp.curAccount);
				cmtMap.put("status", CMT_STATUS_SENDING);
				cmtMap.put("summary", temp);
				cmtMap.put("location", remarkEditText.getTag() != null ? remarkEditText.getTag().toString() : "");
				cmtMap.put("username", QyesApp.employeeName);
				cmtMap.put("createTime", String.valueOf(System.currentTimeMillis()));
				cmtMap.put("fromType", "1");
				cmtMap.put("attachment", "");
				cmtMap.put("cmtType", CMT_TYPE_TEXT);
				CmtService cmtService = new CmtService(this);
				// A returned id of -1 stops here, without drawing or syncing.
				long cmtId = cmtService.saveCmt(cmtMap);
				if (cmtId != -1)
				{
					LinearLayout layout = NewsCmtUtil.buildCmt(QyesApp.curAccount, QyesApp.qyescode, QyesApp.employeeName, temp,
							null, String.valueOf(System.currentTimeMillis()), -1, null, 1, remarkEditText.getTag(),
							null, "sending", String.valueOf(cmtId), CMT_TYPE_TEXT, this,"0","0",null);
					if (layout != null)
					{
						if (Utils.networkAvailable(this))
						{
							MsgService msgService = new MsgService(this);
							String msgId = msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
							CmtTaskHelper.addSyncTask(this, cmtId, msgId);
						}
						else
						{
							setCmtError(layout, "", null, String.valueOf(cmtId), temp, "",CMT_TYPE_TEXT);
						}
					}
				}
			}
			catch (JSONException e)
			{
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(TAG, e.getMessage());
			}

		}
	}
	
	/**
	 * 将应用注册到微信
	 */
	private void regToWX(Context context)
	{
		if("shangtan" != null && "sjyj".equals("shangtan"))
		{
			api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_SJYJ", false);
			api.registerApp("WECHAT_APP_ID_SJYJ");
		}else
		{
			api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", false);
			api.registerApp("WECHAT_APP_ID");
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		// The WeChat API is released first. Each receiver is unregistered only if its flag shows
		// it was registered, which is not the case when onCreate finished early on logout.
		if(api != null)
		{
			api.unregisterApp();
			api = null;		
		}
		super.onDestroy();
		if (isRegisted)
		{
			unregisterReceiver(receiver);
			isRegisted = false;
		}
		if(bgBitmap != null && !bgBitmap.isRecycled())
		{
			bgBitmap.recycle();
			System.gc();
			
		}
		if (isCmtReceiverRegistered)
		{
			unregisterReceiver(cmtReceiver);
			isCmtReceiverRegistered = false;
		}
		for (ImageView img : distroyImgs)
		{
			Utils.recycle(img);
		}

	}

	public void back(View v)
	{
		// Coming from a notification receiver, back opens MainActivity. Otherwise it marks the
		// news and my-news rows read by msgId, announces this by broadcast, and returns newsid
		// with index 1 as the result.
		if (fromSnsReceiver)
		{
			Intent intent = new Intent(NewsDetailActivity.this, MainActivity.class);
			startActivity(intent);
		}
		else
		{
			// When msgId is unset (buildMsg never ran), the method returns here, before the draft
			// is saved and before finishing.
			if (msgId == null)
			{
				Log.e(TAG, "back, msgId is null");
				return;
			}
			NewsService newsSvc = new NewsService(NewsDetailActivity.this);
			Map<String, String> map = new HashMap<String, String>();
			map.put("unread", "0");
			newsSvc.updateNewsByMsgId(msgId, map);
			newsSvc.updateMyNewsByMsgId(msgId, map);
			NewsUtils.sendBroadCastToNewsListActivity(this, msgId);
			Intent intent = new Intent();
			intent.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
			intent.putExtra("msgId", msgId);
			sendBroadcast(intent);
			Intent intnet = new Intent();
			intnet.putExtra("newsid", getIntent().getStringExtra("newsid"));
			intnet.putExtra("index", 1);
			setResult(RESULT_OK, intnet);
		}

		// 处理草稿
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		// A draft ending in @ is saved without it. Restoring "hi @" in onCreate would otherwise
		// make the text watcher open the mention picker, because the text grows and ends with @.
		if (remarkEditText != null && remarkEditText.getText() != null)
		{
			String text = remarkEditText.getText().toString();
			sharedPref.edit()
					.putString(EnvironmentManager.getInstance().getCurrentEnvironmentKey() + "_" + rootMsgIdetity,
					// 处理@前面的部分
							text.endsWith("@") ? text.substring(0, text.length() - 1) : text).commit();
		}

		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes the record overlay and consumes the key. Otherwise it dismisses the
		// guide popup and marks it seen; on the bizcard path it deletes a thread that has no
		// comments; in all other cases back() runs. The key then goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (recordLayout.getVisibility() == View.VISIBLE)
			{
				recordLayout.setVisibility(View.GONE);
				return true;
			}
			if (popupWindow != null)
			{
				popupWindow.dismiss();
				popupWindow = null;
				MyPreferences.setIsGuided(getApplicationContext(), this.getClass().getName());
			}
			else
			{
				if (getIntent().getBooleanExtra("fromBizcardShowActivity", false))
				{
					CmtService cmtService = new CmtService(this);
					int count = cmtService.getCmtByRootMId(rootMsgIdetity);
					if (count == 0)
					{
						NewsService newsService = new NewsService(this);
						newsService.delNewsByRootId(rootMsgIdetity);
					}
				}
				else
				{
					back(new View(this));
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void ok(View v)
	{
		FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(this, rootMsgIdetity, "", "add");
		asyncTask.execute();
	}

	public void setFavoriteBtn(int tag)
	{
		// Tag 1 means favorited; any other value means not. The tag stored here is what favorite()
		// and the favorite button's click read.
		if (tag == 1)
		{
			favoriteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorite_selected));
		}
		else
		{
			favoriteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorite));
		}

		favoriteBtn.setTag(tag);
	}

	public void favorite(View v)
	{
		// Needs a tag set by setFavoriteBtn, which buildMsg always does. With a null tag, the
		// Integer cast cannot unbox.
		if ((Integer) favoriteBtn.getTag() == 0)
		{
			FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(this, rootMsgIdetity, "", "add");
			asyncTask.execute();
		}
		else
		{
			FavoriteAsyncTask asyncTask = new FavoriteAsyncTask(this, rootMsgIdetity, "", "del");
			asyncTask.execute();
		}
	}

	public void openSendActivity(View v)
	{

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only RESULT_OK is handled, so a cancelled camera or picker leaves the screen unchanged.
		if (resultCode == RESULT_OK)
		{

			if (requestCode == CMT_ATTACH_REQUEST_CODE)
			{
				// A file chosen in FileActivity becomes a file comment; -1 means it has no voice
				// length.
				String filePath = intent.getStringExtra("filePath");
				addAttachmentItem(filePath, -1);
			}
			else if (requestCode == CMT_PICTURES_REQUEST_BY_INTENT_CODE)
			{
				// The camera wrote to picPath. The image is compressed and rotated in place before
				// it is posted.
				Utils.compressPicAndRotate(picPath, picPath);
				addAttachmentItem(picPath, -1);
			}
			else if (requestCode == CMT_GALLERY_REQUEST_CODE)
			{
				if (intent != null)
				{
					@SuppressWarnings("unchecked")
					ArrayList<String> pathList = (ArrayList<String>) intent.getSerializableExtra("path_list");

					if (pathList != null)
					{
						for (String path : pathList)
						{
							// Each picked image is copied to the app image folder under a
							// time-stamped name with the original extension, for example
							// "20240101_031500_1704078900000_0.jpg". The millisecond time and the
							// position in the picked list keep the names apart.
							String suffix = path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.substring(path.lastIndexOf(".")) : "";
							String dstFullFilePath = QyesApp.getImagesDir() + File.separator
									+ new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
									+ "_" + System.currentTimeMillis() + "_" + pathList.indexOf(path)
									+ suffix;
							// compressPicAndRotate returns the path to post. Only a result that
							// exists is posted, so a failed copy is skipped quietly.
							path = Utils.compressPicAndRotate(path, dstFullFilePath);
							File file = new File(path);
							if (file.exists())
							{
								addAttachmentItem(path, -1);
							}
						}
					}
				}
			}
			else if (requestCode == CMT_CAMERA_REQUEST_CODE)
			{
				// CameraActivity returns the saved photo under the "path" extra.
				String path = intent.getStringExtra("path");
				addAttachmentItem(path, -1);
			}
			else if (requestCode == FIELD_GALLERY_REQUEST_CODE)
			{
				if (intent != null)
				{
					@SuppressWarnings("unchecked")
					ArrayList<String> pathList = (ArrayList<String>) intent.getSerializableExtra("path_list");
					if (pathList != null)
					{
						for (String path : pathList)
						{
							String suffix = path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.substring(path.lastIndexOf(".")) : "";
							String dstFullFilePath = QyesApp.getImagesDir() + File.separator
									+ new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
									+ "_" + System.currentTimeMillis() + "_" + pathList.indexOf(path)
									+ suffix;
							// The same copy as the comment gallery branch, but each image is
							// uploaded into the form field instead of being posted as a comment.
							path = Utils.compressPicAndRotate(path, dstFullFilePath);
							File file = new File(path);
							if (file.exists())
							{
								Uploader.upload(path, 1, this, -1, newsMap.get("serverCode"));
							}
						}
					}
				}
			}
			else if (requestCode == FIELD_PICTURES_REQUEST_CODE)
			{
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) intent.getSerializableExtra("pathes");
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				for (String path : pathes)
				{
					// Pictures over 6 MB (6 * 1024 * 1024 = 6,291,456 bytes) get a toast and are
					// left out. The rest go into one batch upload, each marked flag "1". The
					// pathes extra must be present.
					if (new File(path).length() > 6 * 1024 * 1024)
					{
						Toast.makeText(this, getResources().getString(R.string.picture_size_exceed), Toast.LENGTH_SHORT)
								.show();
					}
					else
					{
						Map<String, String> map = new HashMap<String, String>();
						map.put("filePath", path);
						map.put("flag", "1");
						list.add(map);
					}

				}
				HttpMultipartPost4batch batchTask = new HttpMultipartPost4batch(this, list, newsMap.get("serverCode"));
				batchTask.execute();
			}
			else if (requestCode == FIELD_ATTACH_REQUEST_CODE)
			{
				String filePath = intent.getStringExtra("filePath");
				// A chosen file is uploaded into the form field.
				Uploader.upload(filePath, 2, this, -1, newsMap.get("serverCode"));
			}
			else if (requestCode == TO_EDIT_REQUEST_CODE)
			{
				MsgService msgService = new MsgService(this);
				if (rootMsgIdetity != null)
				{
					// After an edit, the header is rebuilt from the updated stored message.
					Map<String, String> map = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
					if (map != null && map.size() != 0)
					{
						try
						{

							buildMsg(map.get("content"), Boolean.parseBoolean(map.get("favorite")),
									map.get("messageId"), map.get("attachment"), map.get("location"), map.get("bizType"),
									map.get("createUser"), map.get("createTime"), map.get("fid"), map.get("id"),
									map.get("isLock"), map.get("alarm"), map.get("cpcode"),map.get("sessionId"));
						}
						catch (JSONException e)
						{
							Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
							Log.e(TAG, e.getMessage());
						}
					}
				}
			}
			else if (requestCode == CMT_PICTURES_REQUEST_BY_INTENT_CODE)
			{
				if (picPath != null && new File(picPath).exists())
				{
					Utils.refreshGallery(this, picPath);
					addAttachmentItem(picPath, -1);
				}
			}
			else if (requestCode == FIELD_PICTURES_REQUEST_BY_INTENT_CODE)
			{
				Utils.refreshGallery(this, picPath);
				Uploader.upload(picPath, 1, this, -1, newsMap.get("serverCode"));
			}
			else if (requestCode == TO_SELECT_EMPLOYEE_REQUEST_CODE)
			{
				if (intent != null)
				{
					int componentId = intent.getIntExtra("componentId", -1);
					// The picker returns the id of the form view it was opened for. Only a
					// FormSpinner with that id is updated.
					if (componentId != -1)
					{
						if (taskLinearLayout.findViewById(componentId) != null
								&& taskLinearLayout.findViewById(componentId) instanceof FormSpinner)
						{
							FormSpinner spinner = (FormSpinner) taskLinearLayout.findViewById(componentId);
							String current = intent.getStringExtra("current");
							// A null value or "@@@" clears the choice and sets options to "[]".
							// Otherwise the value and the options use "id-name": current "e7" with
							// name "N7" gives value "e7-N7" and options ["e7-N7"]. The spinner tag
							// must already be a map.
							if (current == null || current.equals("@@@"))
							{
								spinner.setEmployeeValue(null);
								Map<String, String> tag = (Map<String, String>) spinner.getTag();
								tag.put("options", "[]");
								spinner.setTag(tag);
							}
							else
							{
								String selectedName = intent.getStringExtra("selectedName");
								spinner.setEmployeeValue(current + "-" + selectedName);
								Map<String, String> tag = (Map<String, String>) spinner.getTag();
								tag.put("options", "[\"" + current + "-" + selectedName + "\"]");
								spinner.setTag(tag);

							}
						}
					}
				}
			}
			else if (requestCode == TO_SELECT_SPANNER_REQUEST_CODE)
			{
				if (intent != null)
				{
					int componentId = intent.getIntExtra("componentId", -1);
					if (componentId != -1)
					{
						if (taskLinearLayout.findViewById(componentId) != null
								&& taskLinearLayout.findViewById(componentId) instanceof FormSpinner)
						{
							FormSpinner spinner = (FormSpinner) taskLinearLayout.findViewById(componentId);
							String current = intent.getStringExtra("current");
							// A cleared choice shows an empty string; otherwise only the selected
							// name is shown.
							if (current == null || current.equals("@@@"))
							{
								spinner.setSpannerValue("");

							}
							else
							{
								String selectedName = intent.getStringExtra("selectedName");
								spinner.setSpannerValue(selectedName);
							}
						}
					}
				}
			}
			else if (requestCode == TO_SELECT_ASSIGN_TO_REQUEST_CODE)
			{
				if (intent != null)
				{
					// The assign-to row is the view tagged "skip", created by buildCurrent. Ids
					// and names are joined in the map's order and the leading comma is dropped:
					// {e1=N1, e2=N2} gives "e1,e2" for the submit and "N1,N2" on screen. An empty
					// map clears both.
					LinearLayout layout = (LinearLayout) taskLinearLayout.findViewWithTag("skip");
					assignedEmps = (Map<String, String>) intent.getSerializableExtra("assignMap");
					StringBuilder sb1 = new StringBuilder();
					StringBuilder sb2 = new StringBuilder();
					Iterator<Entry<String, String>> iterator = assignedEmps.entrySet().iterator();
					while (iterator.hasNext())
					{
						Entry<String, String> entry = iterator.next();
						String id = entry.getKey();
						String name = entry.getValue();
						sb1.append(",").append(id);
						sb2.append(",").append(name);
					}
					if (sb1.length() > 0)
					{
						assignedEmpsStr = sb1.substring(1);
						((TextView) layout.findViewById(R.id.value)).setText(sb2.substring(1));
					}
					else
					{
						assignedEmpsStr = "";
						((TextView) layout.findViewById(R.id.value)).setText("");
					}
				}
			}
			else if (requestCode == TO_SHOW_RECEIVER_REQUEST_CODE)
			{
				if (intent != null)
				{
					// A mention name is appended after the typed @, and the cursor moves to the
					// end. Without a name, the result may carry a new lock state instead.
					String remind_name = intent.getStringExtra("remind_name");// 输入@后返回
					if (remind_name != null)
					{
						String str = remarkEditText.getText().toString();
						remarkEditText.setText(str + remind_name);
						Spannable spanText = remarkEditText.getText();
						CharSequence text = remarkEditText.getText();
						if (text instanceof Spannable)
						{
							Selection.setSelection(spanText, text.length());
						}

					}
					else
					{
						String isToMention = intent.getStringExtra("isLock");// 菜单点击锁后返回
						if (isToMention != null)
						{
							this.isLock = isToMention;
						}
					}
				}
			}
			else if (requestCode == TO_PRODUCT_LIST_REQUEST_CODE)
			{
				if (intent != null)
				{
					String pname = intent.getStringExtra("pname");
					String plink = intent.getStringExtra("plink");
					if (pname != null && plink != null)
					{
						// valueview is the form value view that opened the product list. The name
						// and link go on the TextView with id value in its parent.
						if (valueview != null && valueview instanceof TextView)
						{
							LinearLayout parentView = (LinearLayout) valueview.getParent();
							TextView tv = (TextView) parentView.findViewById(R.id.value);
							tv.setText(pname);
							tv.setTag(plink);
						}
					}
				}
			}
			else if (requestCode == 50000)
			{
				if (intent != null)
				{
					// The address must contain ':'. The view kept on the application object shows
					// the text before the first ':' and keeps the full value as its tag.
					String address = intent.getStringExtra("address");
					if (address != null && ((QYESApplication)getApplication()).getParameter4transferActivity() != null 
							&& ((QYESApplication)getApplication()).getParameter4transferActivity() instanceof View)
					{
						TextView locationTextView = (TextView) ((QYESApplication) getApplication())
								.getParameter4transferActivity();
						String desc = address.substring(0, address.indexOf(":"));
						locationTextView.setText(desc);
						locationTextView.setTag(address);
					}
				}
			}
			else if (requestCode == TO_POIAROUND_SEARCH_REQUEST_CODE)
			{
				if (intent != null)
				{
					// A chosen place is sent at once as a comment. The full address goes in the
					// input tag, which send() saves as the location, and the text before ':'
					// becomes the content. Both are cleared afterwards.
					String address = intent.getStringExtra("address");
					if (address != null && ((QYESApplication)getApplication()).getParameter4transferActivity() != null 
							&& ((QYESApplication)getApplication()).getParameter4transferActivity() instanceof View)
					{
						
						remarkEditText.setTag(address);
						remarkEditText.setText(address.substring(0, address.indexOf(":")));
						send(remarkEditText);
						remarkEditText.setText("");
						remarkEditText.setTag(null);
					}
				}
			}
			else if (requestCode == TO_NEWS_LIST_FOR_TUWEN_REQUEST_CODE)
			{
				// Returning from the article list reloads the thread from the server with position
				// -1.
				NewsDetailAsyncTask asyncTask = new NewsDetailAsyncTask(this, progressBar, rootMsgIdetity,
						frameLayout, null, linearLayout, -1, newsMap.get("serverCode"));
				asyncTask.execute(false);
			}
		}

	}

	/**
	 * Location views of the current workflow form, returned by WidgetUtil.createComponent and
	 * filled in when the map result arrives.
	 */
	private List<TextView> locationTextViewListOfWorkflow;
	
	public void buildMsg(String str, boolean favorite, String mid, String attachs, String location, String bizType,
			String createUser, String createTime, String fid, String msgId,String isLock,String alarm,String cpcode,String sessionId) throws JSONException
			{
		// Copies the message ids, lock state, company, bizType, creator and fid into the fields
		// that the menu, back(), modify and the form buttons read. It also writes msgId onto the
		// news row.
		this.msgId = msgId;
		this.isLock = isLock;
		this.creatorQyescode = cpcode;
		this.mBizType = bizType;
		this.mCreateUser = createUser;
		this.fid = fid;
		if(sessionId != null && !sessionId.equals(""))
		{
			this.sessionId = sessionId;
		}
		if (rootMsgIdetity.startsWith("MSG-CT"))
		{
			setNameOnTitle();
		}
		Map<String,String> newsTmp = new HashMap<String,String>();
		newsTmp.put("msgId", this.msgId);
		new NewsService(this).updateNewsByRootId(rootMsgIdetity, newsTmp);
		// MSG-SQ roots replace the header with item_shangquan2 at the same index, and
		// ShangquanRepliesActivity fills it; the returned cover is kept for shareDoulaikan.
		// Everything in the else branch, including attachments, favorite state, location, alarms
		// and times, runs only for other roots.
		if(rootMsgIdetity.startsWith("MSG-SQ"))
		{
			findViewById(R.id.operate).setVisibility(View.GONE);
			findViewById(R.id.shareDoulaikan).setVisibility(View.VISIBLE);			
			int index = linearLayout.indexOfChild(first_mst_layout);
	        linearLayout.removeView(first_mst_layout);
	        first_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_shangquan2, null);
	        first_mst_layout.setTag(0);
            LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            first_mst_layout.setLayoutParams(params);
	        linearLayout.addView(first_mst_layout, index);
			MsgService service = new MsgService(this);
			Map<String, String> m = service.getMsgByRootMsgIdentity(rootMsgIdetity);
			if (m != null && !m.isEmpty())
			{
				// 添加图标和简介
				cover = ShangquanRepliesActivity.createShangquan(m.get("companyName"), m.get("mobileSummary"),
						m.get("createTime"), m.get("content"), m.get("location"), m.get("attachment"), this,
						m.get("cpcode"), m.get("rootid"), m.get("praiseListStr"), m.get("username"));
			}
		}
		else
		{
			((TextView) first_mst_layout.findViewById(R.id.titleTextView)).setText(summary);

		// The attachment areas are reset first, because buildMsg runs again after an edit.
		WrapContentGridView gridview = (WrapContentGridView) linearLayout.findViewById(R.id.pictures_gridview);
		LinearLayout filesLayout = (LinearLayout) linearLayout.findViewById(R.id.files);
		filesLayout.removeAllViews();
		gridview.setVisibility(View.GONE);
		ImageButton audioBtn = (ImageButton) linearLayout.findViewById(R.id.audioBtn);
		((RelativeLayout) audioBtn.getParent()).setVisibility(View.GONE);
		audioBtn.setVisibility(View.GONE);
		// mid must parse as a long.
		this.mid = Long.parseLong(mid);
		this.favorite = favorite;
		if (favorite)
		{
			setFavoriteBtn(1);
		}
		else
		{
			setFavoriteBtn(0);
		}
		WidgetUtil.buildTextViewOfMsg(this, detailLayout, str, location, bizType, createUser,newsMap.get("serverCode"));
		
		if (rootMsgIdetity.startsWith("MSG-CT"))
		{

			first_mst_layout.setVisibility(View.GONE);
			operateBtn.setVisibility(View.INVISIBLE);
		}
		// A blank location, or the text "null", hides the row. Otherwise the first parsed part is
		// shown. A tap opens LocateAddressActivity with that text when QyesApp.american is set,
		// and AMapActivity with the whole raw value otherwise.
		if (location != null && !"".equals(location.trim()) && !"null".equals(location))
		{

			locationTextView.setVisibility(View.VISIBLE);
			((View)locationTextView.getParent()).setVisibility(View.VISIBLE);
			final String[] loc_values = WidgetUtil.parseLocationValue(location);
			final String s = loc_values[0];
			locationTextView.setText(s);
			
			locationTextView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (QyesApp.american)
					{
						Intent intent = new Intent(NewsDetailActivity.this, LocateAddressActivity.class);
						intent.putExtra("address",s);
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(NewsDetailActivity.this, AMapActivity.class);
						intent.putExtra("address", location);
						startActivity(intent);
					}
				}
			});
		}
		else
		{
			locationTextView.setText("");
			locationTextView.setVisibility(View.GONE);
			if((View)locationTextView.getParent() != null)
				((View)locationTextView.getParent()).setVisibility(View.GONE);
		}
		alarmsLayout.removeAllViews();
		// alarm is used only when it looks like a JSON array. Each entry needs a "time" string and
		// becomes a row with the alarm icon and no delete button.
		if(alarm != null && !"".equals(alarm.trim()) && alarm.startsWith("[") && alarm.endsWith("]"))
		{
			JSONArray jsonArray = new JSONArray(alarm);
			for(int i = 0;i < jsonArray.length();i ++)
			{
				LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
				((ImageView)itemLayout.findViewById(R.id.icon)).setImageResource(R.drawable.alarm_icon);
				itemLayout.findViewById(R.id.del).setVisibility(View.GONE);
				TextView tv = (TextView) itemLayout.findViewById(R.id.name);
				tv.setPadding(5, 5, 5, 5);
				tv.setText(jsonArray.getJSONObject(i).getString("time"));
				alarmsLayout.addView(itemLayout);
			}
		}
		
		// 如果为待办业务，消息地址不可见
		if (bizType != null && "流程表单".equals(bizType))
		{
			locationTextView.setText("");
			locationTextView.setVisibility(View.GONE);
			if((View)locationTextView.getParent() != null)
				((View)locationTextView.getParent()).setVisibility(View.GONE);
		}

		// attachs must be JSON array text; any other value throws JSONException.
		JSONArray attachment = new JSONArray(attachs);
		if(attachment.length()==0)
		{

		}
		// 处理附件：图片、语音、文件
		if (attachment.length() > 0)
		{
			final List<String> pathes = new ArrayList<String>();
			final Map<String, String> shareMap = new HashMap<String, String>();
			for (int i = 0; i < attachment.length(); i++)
			{
				JSONObject attach = attachment.getJSONObject(i);
				String displayName;
				// Attachments that are not uploaded yet (un_upload) take their name and local path
				// from "path" through AttachUUIDUtil. Uploaded ones use name, fileNum and
				// localPath.
				if (attach.has("un_upload"))
				{
					displayName = AttachUUIDUtil.getFileName(attach.getString("path"));
				}
				else
				{
					displayName = attach.getString("name");
				}
				final String path = attach.getString("path");
				
				// The kind is chosen from the display name. Picture extensions go to the grid,
				// ".amr" goes to the single audio button, and anything else becomes a file row.
				if (isPicture(displayName))
				{
					// 缩略图
					if (attach.has("un_upload"))
					{
						pathes.add(AttachUUIDUtil.getFilePath(attach.getString("path")));
						shareMap.put(AttachUUIDUtil.getFilePath(attach.getString("path")), " , ");
					}
					else
					{
						String filePath = getFilePath(attach);
						pathes.add(filePath);
						// shareMap maps each grid path to "fileNum,displayName", and the
						// long-click handler splits it back apart. Local un_upload entries get " ,
						// ".
						shareMap.put(filePath, attach.getString("fileNum") + "," + displayName);
					}

				}
				else if (displayName.toLowerCase().endsWith(".amr"))
				{
					// 语音
					audioBtn.setVisibility(View.VISIBLE);
					if (attach.has("un_upload"))
					{
						((View)audioBtn.getParent()).setVisibility(View.VISIBLE);
						((RelativeLayout)audioBtn.getParent()).setVisibility(View.VISIBLE);
						Utils.bindAudioPlayer(audioBtn, AttachUUIDUtil.getFilePath(attach.getString("path")), this);
					}
					else
					{
						((View)audioBtn.getParent()).setVisibility(View.VISIBLE);
						((RelativeLayout)audioBtn.getParent()).setVisibility(View.VISIBLE);
						if (attach.has("localPath"))
						{
							Utils.bindAudioPlayer(audioBtn, attach.getString("localPath"), this);
						}
						else
						{
							Utils.downloadAmr(attach.getString("fileNum"), displayName, audioBtn, this,newsMap.get("serverCode"));
						}
					}
				}
				else
				{
					// 文件
					if (attach.has("un_upload"))
					{
						String filepath = AttachUUIDUtil.getFilePath(attach.getString("path"));
						buildFileView(displayName, filesLayout, filepath, null);
					}
					else
					{
						String fileNum = attach.getString("fileNum");
						String localPath = null;
						if (attach.has("localPath") && new File(attach.getString("localPath")).exists())
						{
							localPath = attach.getString("localPath");
						}
						buildFileView(displayName, filesLayout, localPath, fileNum);
					}
				}
			}
			if (pathes.size() > 0)
			{
				gridview.setVisibility(View.VISIBLE);
				PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(this, pathes);
				gridview.setAdapter(picturesGriview);
				gridview.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						// Opens the viewer with every picture of this message. Each picture gets a
						// small form named by inserting _middle before the extension, so "a/b.jpg"
						// gives "a/b_middle.jpg". Each path therefore needs a '.'.
						if (arg1.getTag() != null)
						{
							List<Map<String, String>> pathes_ = new ArrayList<Map<String, String>>();
							for (String str : pathes)
							{
								Map<String, String> map = new HashMap<String, String>();
								map.put("large", str);
								int i = str.lastIndexOf('.');
								String smallPath = str.substring(0, i) + "_middle" + str.substring(i);
								map.put("small", smallPath);
								pathes_.add(map);
							}

							int position = arg2;
							String value = arg1.getTag().toString();
							Intent intent = new Intent(NewsDetailActivity.this, StandardImageXML.class);
							intent.putExtra("pathes", (Serializable) pathes_);
							intent.putExtra("position", position);
							startActivity(intent);
						}

					}
				});
				gridview.setOnItemLongClickListener(new OnItemLongClickListener()
				{

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						if (arg1.getTag() != null)
						{
							String path = arg1.getTag().toString();
							// Remote pictures are shared from
							// downloads/<account>/share/<fileNum>/<name>. The folder is created
							// first, and the share window opens only if the folder exists or was
							// created. Local pictures are shared only if the file exists.
							if (path.startsWith("http"))
							{
								String fileNum=shareMap.get(path).split(",")[0];
								String displayName=shareMap.get(path).split(",")[1];

								String success_path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount
												+ File.separator + "share"
												+ File.separator + fileNum;
								if (!new File(success_path).exists())
								{
									if (new File(success_path).mkdirs())
										NewsCmtUtil.popupShareWindow(success_path + File.separator + displayName, "file", fileNum, newsMap.get("serverCode"),NewsDetailActivity.this,false);
								}
								else
									NewsCmtUtil.popupShareWindow(success_path + File.separator + displayName, "file", fileNum, newsMap.get("serverCode"),NewsDetailActivity.this,false);
							}
							else
							{
								File uploadedFile = new File(path);
								if (uploadedFile.exists())
									NewsCmtUtil.popupShareWindow(path, "file", "", "",NewsDetailActivity.this,false);
							}
						}
						// Returning true consumes the long press, so no item click follows it.
						return true;
					}
				});
			}
			else
			{
				gridview.setVisibility(View.GONE);
			}
		}
		// createTime is milliseconds as text. It is shown as yyyy-MM-dd HH:mm in both time fields.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		((TextView) first_mst_layout.findViewById(R.id.createTime)).setText(dateformat.format(new Date(Long
				.parseLong(createTime))));

		((TextView) first_mst_layout.findViewById(R.id.timeTextView)).setText(dateformat.format(new Date(Long
				.parseLong(createTime))));
		
		if (rootMsgIdetity.startsWith("MSG-CT"))
		{
			operateBtn.setVisibility(View.INVISIBLE);
		}
		else
		{
			operateBtn.setVisibility(View.VISIBLE);
		}
		
	}
	}
	/* 同时处理群消息的名称显示 */
	public void setNameOnTitle() throws JSONException
	{

		// Sets the title for chat roots. A MSG-CT-G root shows the company short name when
		// OrgManager knows its cpcode, and the username otherwise. Other roots use the first
		// receiver in receiverInfo: another user's memo name or cached name, or, when that
		// receiver is the current user, the creator's. The title is unchanged when both are the
		// current user.
		MsgService msgService = new MsgService(NewsDetailActivity.this);
		Map<String, String> map = msgService.getMsgByRootMsgIdentity(rootMsgIdetity);
		String receiverInfo = map.get("receiverInfo");
		if (rootMsgIdetity != null && rootMsgIdetity.startsWith("MSG-CT-G"))
		{
			if(map.containsKey("cpcode"))
			{
			    OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(map.get("cpcode"));
				if(bean != null ){
					((TextView) findViewById(R.id.title)).setText(bean.getOrgShortName());
				}else{
					((TextView) findViewById(R.id.title)).setText(map.get("username"));
				}
			}else{
				((TextView) findViewById(R.id.title)).setText(map.get("username"));
			}
		}
		else if (receiverInfo != null && !"".equals(receiverInfo.trim()) && receiverInfo.startsWith("[")
				&& receiverInfo.contains("loginId"))
		{
			JSONArray receivers = new JSONArray(receiverInfo);

			JSONObject jobj = receivers.getJSONObject(0);
			String loginId = jobj.getString("loginId");
			String name = jobj.getString("name");
			String createUser = map.get("createUser");
			String username = map.get("username");
			String ret = null;
			if (!loginId.equals(QyesApp.curAccount))
			{
				ret = CacheUtil.getNameCache(loginId, "0", name, "0", null, NewsDetailActivity.this);
				name = ret;
				if (QyesApp.memoCache.get(loginId) != null)
				{
					((TextView) findViewById(R.id.title)).setText(QyesApp.memoCache.get(loginId));
				}
				else
				{
					((TextView) findViewById(R.id.title)).setText(name);
				}
			}
			else
			{
				if (!createUser.equals(QyesApp.curAccount))
				{
					ret = CacheUtil.getNameCache(createUser, "0", username, "0", null, NewsDetailActivity.this);
					username = ret;
					if (QyesApp.memoCache.get(createUser) != null)
					{
						((TextView) findViewById(R.id.title)).setText(QyesApp.memoCache.get(createUser));
					}
					else
					{
						((TextView) findViewById(R.id.title)).setText(username);
					}
				}
			}
		}
	}
	private String getFilePath(JSONObject attach)
	{
		// Prefers a localPath that exists on disk. Otherwise it builds the server image URL from
		// "path" with the thread's serverCode. No path, or any exception, gives an empty string.
		String path;
		try
		{
			if (attach.has("localPath"))
			{
				path = attach.getString("localPath");
				if (new File(path).exists())
				{
					return path;
				}
			}
			if (attach.has("path"))
			{
				path = attach.getString("path");
				path = ApplicationFileServiceInvoker.getImagePath(newsMap.get("serverCode"), path);
			}
			else
			{
				path = "";
			}
		}
		catch (Exception e)
		{
			path = "";
		}
		return path;
	}

	public static boolean isPicture(String displayName)
	{
		// A case-insensitive suffix test. "IMG.JPEG" and "a.Png" match; "a.webp" does not, and
		// neither does a bare "jpg" without a dot.
		return displayName.toLowerCase().endsWith(".jpg") || displayName.toLowerCase().endsWith(".png")
				|| displayName.toLowerCase().endsWith(".gif") || displayName.toLowerCase().endsWith(".bmp")
				|| displayName.toLowerCase().endsWith(".jpeg");
	}

	private void buildFileView(final String displayName, LinearLayout filesLayout, final String localPath,
			final String fileNum)
	{
		// Adds a clickable file row. A known local path is opened directly. Otherwise the file is
		// looked for at downloads/<account>/<fileNum>_<name> and downloaded if it does not exist.
		// A long press shares through the separate share folder, as the picture grid does.
		LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		itemLayout.findViewById(R.id.del).setVisibility(View.GONE);
		TextView tv = (TextView) itemLayout.findViewById(R.id.name);
		tv.setText(displayName);
		tv.setClickable(true); // 设置可以点击
		tv.setTextColor(getResources().getColor(R.color.myblue));
		tv.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (localPath != null)
				{
					Utils.openFile(localPath, NewsDetailActivity.this);
				}
				else
				{
					String path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator
							+ fileNum + "_" + displayName;
					File f = new File(path);
					if (!f.exists())
					{
						Utils
								.downloadAttachment(fileNum, displayName, NewsDetailActivity.this,newsMap.get("serverCode"));
					}
					else
					{
						Utils.openFile(path, NewsDetailActivity.this);
					}
				}
			}
		});
		tv.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View arg0)
			{
				if (localPath != null)
				{
					if (new File(localPath).exists())
					{
						NewsCmtUtil.popupShareWindow(localPath, "file", "", "",NewsDetailActivity.this,false);
					}
				}
				else
				{
					String dir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount
							+ File.separator + "share"
							+ File.separator + fileNum;
					if (!new File(dir).exists())
					{
						if (new File(dir).mkdirs())
							NewsCmtUtil.popupShareWindow(dir + File.separator + displayName, "file", fileNum, newsMap.get("serverCode"),NewsDetailActivity.this,false);
					}
					else
						NewsCmtUtil.popupShareWindow(dir + File.separator + displayName, "file", fileNum, newsMap.get("serverCode"),NewsDetailActivity.this,false);
				}
				return true;
			}
		});
		filesLayout.addView(itemLayout);
	}

	public void setTaskFormLocation(String str)
	{
		// Stores the form address and ends task form mode, so later location results go to the
		// comment input.
		this.taskFormLocation = str;
		this.isLocateTaskForm = false;
	}

	/**
	 * Form value view that last opened a picker or an upload. addResult and the product result
	 * write into it, and for pictures and files they expect its tag to be the attachment list.
	 */
	public View valueview;
	public String taskFormLocation;

	public void buildCurrent(String currentStr, String topicdataid, final String fQyescode, final String chooseEmpsStr)
	{

		// Rebuilds the workflow input area from currentStr. Nothing is drawn unless the JSON has
		// islocation and isrequired. Once both are present, current_node, buttons and components
		// are required too.
		this.mTopicdataid = topicdataid;
		taskLinearLayout.removeAllViews();
		try
		{
			JSONObject jobj = new JSONObject(currentStr);
			if (jobj.length() == 0 || !jobj.has("islocation") || !jobj.has("isrequired"))
			{
				return;
			}
			isLocateTaskForm = true;
			final String isrequired = jobj.getString("isrequired");
			final String current_node = jobj.getString("current_node");
			final JSONArray buttons = jobj.getJSONArray("buttons");
			final JSONArray components = jobj.getJSONArray("components");

			if (components.length() > 0)
			{
				taskLinearLayout.setVisibility(View.VISIBLE);
				locationTextViewListOfWorkflow = WidgetUtil.createComponent(components, taskLinearLayout, this,
						fQyescode);

				// 判断界面上的位置元素
				if ("true".equals(jobj.getString("islocation")))
				{
					// A background locate starts only when islocation is "true". Its result fills
					// the form location views.
					locateInChina(false);
				}

				// A comma list in chooseEmpsStr adds an assign-to row tagged "skip". Tapping the
				// row opens SelectEmployeeActivity with the current choice and the allowed ids.
				if (chooseEmpsStr != null && !"null".equals(chooseEmpsStr) && !"".equals(chooseEmpsStr.trim()))
				{
					LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.spinner, null);
					layout.setTag("skip");
					((TextView) layout.findViewById(R.id.display)).setText(R.string.assign_to);
					layout.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(NewsDetailActivity.this, SelectEmployeeActivity.class);
							intent.putExtra("assignMap", (Serializable) assignedEmps);
							intent.putExtra("TYPE", 3);
							String[] ss = chooseEmpsStr.split(",");
							if (ss.length > 0)
							{
								List<String> list = new ArrayList<String>();
								for (String s : ss)
								{
									list.add(s);
								}
								intent.putExtra("spannerList", (Serializable) list);
								NewsDetailActivity.this.startActivityForResult(intent,
										TO_SELECT_ASSIGN_TO_REQUEST_CODE);
							}
						}
					});
					taskLinearLayout.addView(layout);
				}
			}

			for (int i = 0; i < buttons.length(); i++)
			{
				taskLinearLayout.setVisibility(View.VISIBLE);
				final JSONObject btnJson = buttons.getJSONObject(i);
				// Each button carries its buttonCode as the action key. The margin is set after
				// addView, for the same reason as the task area.
				Button btn = (Button) getLayoutInflater().inflate(R.layout.process_btn_submit, null);
				final String key = btnJson.getString("buttonCode");
				btn.setText(btnJson.getString("display"));
				taskLinearLayout.addView(btn);
				LayoutParams params = (LayoutParams) btn.getLayoutParams();
				params.topMargin = 20;

				btn.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// A required location must already be stored. While locate_status is 1 the
						// toast says locating; in every other state it says locating failed.
						if ("true".equals(isrequired) && StringUtil.isNull(taskFormLocation))
						{
							if (locate_status == 1)
							{
								Toast.makeText(NewsDetailActivity.this, R.string.locating, Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(NewsDetailActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT)
										.show();
							}
						}
						else
						{
								int count = taskLinearLayout.getChildCount();
								final Map<String, String> contentMap = new LinkedHashMap<String, String>();
								final List<Map<String, String>> intentlist = new ArrayList<Map<String, String>>();
								try
								{
									String title = "";
									if (components.length() > 0)
									{
										// Reads every input. Any validation error is shown and
										// stops the submit. The returned title becomes the reply
										// text.
										Map<String, Object> map = WidgetUtil.getValueFromInputLayout(count, contentMap, intentlist, title,
												taskLinearLayout);
										title = map.get("title").toString();
										if (map.get("errors") != null)
										{
											Toast.makeText(NewsDetailActivity.this, map.get("errors").toString(),
													Toast.LENGTH_SHORT).show();
											return;
										}
									}
									// contentMap keeps input order, so {f1=10, f2=x} becomes
									// [{"id":"f1","value":"10"},{"id":"f2","value":"x"}]. This is
									// the payload passed to DoTaskAsyncTask.
									JSONArray synJsonObj = new JSONArray();
									Iterator<Entry<String, String>> iterator = contentMap.entrySet().iterator();
									while (iterator.hasNext())
									{
										Entry<String, String> entry = iterator.next();
										JSONObject json = new JSONObject();
										json.put("id", entry.getKey());
										json.put("value", entry.getValue());
										synJsonObj.put(json);
									}
									if (Utils.networkAvailable(NewsDetailActivity.this))
									{

										// The news, my-news and message rows are reloaded and
										// stamped with the update time before being passed to the
										// task. The stored message must exist.
										NewsService newsService = new NewsService(NewsDetailActivity.this);
										Map<String, String> newsMap = newsService
												.getNewsByRootMsgIdentity(rootMsgIdetity);
										Map<String, String> myNewsMap = newsService
												.getMyNewsByRootMsgIdentity(rootMsgIdetity);
										MsgService msgService = new MsgService(NewsDetailActivity.this);
										Map<String, String> msgMap = msgService
												.getMsgByRootMsgIdentity(rootMsgIdetity);
										newsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
										newsMap.put("lock", "false");
										newsMap.remove("reply");
										newsMap.remove("id");
										if (myNewsMap != null)
										{

											myNewsMap.put("reply", QyesApp.employeeName + ":" + title);
											myNewsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
											myNewsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
											myNewsMap.put("lock", "false");
											myNewsMap.remove("reply");
											myNewsMap.remove("id");
										}
										// 将表单输入追加到消息内容
										JSONArray jArray = new JSONArray(msgMap.get("content"));
										// Each input is appended to the message content array with
										// display, value, id and component. type is added when
										// set, and options is added for Spinner and Employee
										// components. The stored content must be a JSON array.
										for (Map<String, String> m : intentlist)
										{
											try
											{
												JSONObject jsonObj = new JSONObject();
												jsonObj.put("display", m.get("display"));
												jsonObj.put("value", m.get("value"));
												jsonObj.put("id", m.get("id"));
												jsonObj.put("component", m.get("component"));
												// type 控件类型
												if (m.get("type") != null)
												{
													jsonObj.put("type", m.get("type"));
												}
												if ("Spinner".equals(m.get("component"))
														|| "Employee".equals(m.get("component")))
												{
													jsonObj.put("options", m.get("options"));
												}
												jArray.put(jsonObj);
											}
											catch (JSONException e)
											{
												Log.e("CreateNoteActivity", e.getMessage());
												Toast.makeText(NewsDetailActivity.this, "保存失败", Toast.LENGTH_SHORT)
														.show();
											}
										}
										msgMap.put("content", jArray.toString());
										// 修改时间
										String modifyTimestamp = msgMap.get("modifyTimestamp");

										// Submits with action "update", the chosen button key, the
										// current node, the form location and the assignees.
										// modifyTimestamp is passed on from the stored message.
										DoTaskAsyncTask doTask = new DoTaskAsyncTask(NewsDetailActivity.this, fid,

												msgMap.get("formId"), taskFormLocation, key, current_node, msgMap,
												newsMap, myNewsMap, title, "update", rootMsgIdetity, serverCode,
												assignedEmpsStr, modifyTimestamp);
										doTask.execute(synJsonObj.toString());
									}
									else
									{
										Toast.makeText(NewsDetailActivity.this, R.string.check_network,
												Toast.LENGTH_SHORT).show();
									}

								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

						}
					}
				});
			}

		}
		catch (JSONException e)
		{
			if (QyesApp.debug)
			{
				Toast.makeText(this, "buildCurrent--" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.data_wrong, Toast.LENGTH_LONG).show();
			}
			Log.e(TAG, e.getMessage());
		}
		new LinearLayout(this);

	}

	private Button sendBtn;
	private boolean fromSnsReceiver;
	private boolean isRegisted = false;

	private String from(String fromType)
	{
		String temp = "";
		if (fromType.equals("1"))
		{
			temp = "来自 手机版";
		}
		else
		{
			temp = "来自 网页版";
		}
		return temp;
	}

	private boolean isAlarmSummary(String str)
	{
		boolean ret = false;
		if (str == null)
		{
			ret = false;
		}
		else if (str.contains(","))
		{
			String[] strings = str.split(",");
			if (strings.length == 2)
			{
				String timeStr = strings[0];
				if (timeStr.length() == 13)
				{
					try
					{
						long time = Long.parseLong(timeStr);
						ret = true;
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Comment tag format "cmt@<id>:<user>:<summary>:<time>". The create time is taken after the
	 * last ":", so a summary that contains ":" does not break it.
	 */
	public String getCmtTag(String cmtId, String createUser, String createTime, String summary)
	{
		// For example, id 42, user u1, summary "at 9:30" and time 1500 give "cmt@42:u1:at
		// 9:30:1500", and getCreateTimeFromTag reads back 1500.
		return "cmt@" + cmtId + ":" + createUser + ":" + summary + ":" + createTime;
	}

	public long getCreateTimeFromTag(String cmtTag)
	{
		try
		{
			// Without any ':' the whole tag is parsed. Any non-numeric text after the last ':' is
			// logged and returns 0.
			String createTime = cmtTag.substring(cmtTag.lastIndexOf(":") + 1);
			return Long.parseLong(createTime);
		}
		catch (Exception e)
		{
			Log.e("", Log.getStackTraceString(e));
			return 0;
		}
	}

	public void updateCmtTag(String oldTag, String newTag)
	{
		// Only the first child whose tag equals oldTag exactly is retagged.
		int count = linearLayout.getChildCount();
		for (int k = 0; k < count; k++)
		{
			View view = linearLayout.getChildAt(k);
			String tag = Utils.getString(view.getTag());
			if (tag.equals(oldTag))
			{
				Log.d("updateCmtTag", "OK--oldTag=" + oldTag + ":newTag=" + newTag);
				view.setTag(newTag);
				break;
			}
		}
	}

	public View findTheCmtView(String aCmtId)
	{
		View view = null;
		int count = linearLayout.getChildCount();
		// The trailing ':' keeps ids apart: looking for 42 matches "cmt@42:..." but not
		// "cmt@420:...".
		String thePrefix = "cmt@" + aCmtId + ":";
		for (int k = 0; k < count; k++)
		{
			view = linearLayout.getChildAt(k);
			String tag = Utils.getString(view.getTag());
			if (tag.startsWith(thePrefix))
			{
				return view;
			}
		}
		return null;
	}

	@Override
	public void onClick(View v)
	{
		// Every click routed to this activity is treated as a picture tap, and the view's tag must
		// hold the picture path.
		picOnClick(v);
	}
	
	private void picOnClick(View v)
	{
		try
		{
			Intent intent = new Intent(NewsDetailActivity.this, StandardImageXML.class);
			// Builds a list of every picture in the thread so the viewer can swipe through them,
			// and starts the viewer at the tapped one.
			String localpath = v.getTag().toString();

			CmtService cmtService = new CmtService(this);
			List<Map<String, String>> list = cmtService.getCmtsByRootId(rootMsgIdetity);
			// 取到该群组所有评论的图片
			Collections.reverse(list);
			List<String> imgList = new ArrayList<String>();
			for (int i = 0; i < list.size(); i++)
			{
				Map<String, String> m = list.get(i);
				String attachment = m.get("attachment");
				String companycode = m.get("cpcode");
				boolean flag = true;
				if (attachment != null && !attachment.trim().equals("") && !"[]".equals(attachment.trim())
						&& !attachment.equals("null"))
				{
					JSONArray attachmentJsonArray = new JSONArray(attachment);
					for (int j = 0; j < attachmentJsonArray.length(); j++)
					{
						JSONObject fileJsonObj = attachmentJsonArray.getJSONObject(j);
						String fileName = fileJsonObj.getString("path");
						fileJsonObj.getString("name");
						String type = fileJsonObj.getString("type");
						// Attachments of type "1" are pictures and use their server URL. When the
						// comment's localFilePath equals the tapped path, the tapped path is
						// swapped for that URL so indexOf finds it in the list.
						if ("1".equals(type))
						{
							flag = false;
							imgList.add(ApplicationFileServiceInvoker.getImagePath(companycode, fileName));
							if (m.get("localFilePath") != null && localpath.equals(m.get("localFilePath")))
							{
								localpath = ApplicationFileServiceInvoker.getImagePath(companycode, fileName);
							}
						}
					}
				}
				// A comment without a server picture falls back to its own local file, if that
				// file has a picture extension.
				if (flag)
				{
					String localFilePath = m.get("localFilePath");
					if (localFilePath != null && !"".equals(localFilePath.trim()) && isPicture(localFilePath))
					{
						imgList.add(localFilePath);
					}
				}
			}
			int index = imgList.indexOf(localpath);
			// A tap that matches nothing opens nothing. Only http paths get a _middle small form;
			// local files get only the large entry.
			if (index != -1)
			{
				List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
				for (String path : imgList)
				{
					Map<String, String> map = new HashMap<String, String>();
					if (path.startsWith("http"))
					{
						map.put("large", path);
						int i = path.lastIndexOf('.');
						String smallUrl = path.substring(0, i) + "_middle" + path.substring(i);

						map.put("small", smallUrl);
					}
					else
					{
						map.put("large", path);
					}
					pathes.add(map);
				}

				intent.putExtra("pathes", (Serializable) pathes);
				intent.putExtra("position", index);
				startActivity(intent);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 通知父类上传文件入库结束
	 * 
	 * @param fileid
	 * @param cmtLayout
	 * @param cmtId
	 */
	public void onUploadedFile(String fileid, LinearLayout cmtLayout, String cmtId)
	{
		// The attachment is stored on the server, so the comment is now posted with its file id,
		// layout and comment id.
		CommentAsyncTask asyncTask = new CommentAsyncTask(this, "", parentMsgIdentity, rootMsgIdetity, cmtLayout,newsMap,
				fileid, "",cmtId);
		asyncTask.execute();
	}

	private ImageView volumeImageView;
	private CmtReceiver cmtReceiver;
	private boolean isCmtReceiverRegistered;

	/**
	 * @param fileNum
	 *            服务端存放的文件标识
	 * @param filePath
	 *            文件在本地的名称
	 * @param cloudPath
	 *            文件在服务端的路径
	 * @param cloudType
	 * @param flag
	 */
	public void addResult(String fileid, String filePath, String cloudPath, String fileNum, String cloudType, int flag,
			int timeLong)
	{
		// The shown name is the part after the last '_', so ".../1500_report.pdf" shows
		// "report.pdf". flag picks the kind: 1 picture thumbnail, 2 file row, 3 audio. An empty
		// fileNum adds nothing.
		final String filename = filePath.substring(filePath.lastIndexOf("_") + 1);
		if (flag == 1)
		{
			// 图片
			if (fileNum == null || "".equals(fileNum.trim()))
				return;
			final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
			Bitmap bm = Utils.createThumbnail(filePath, 100);
			ImageView img = (ImageView) itemLayouyt.findViewById(R.id.img);
			recyclableImageList.add(img);
			img.setImageBitmap(bm);
			@SuppressWarnings("unchecked")
			final List<Map<String, String>> list = (List<Map<String, String>>) valueview.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", cloudType);
			m.put("localPath", filePath);
			list.add(m);
			itemLayouyt.findViewById(R.id.del).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Delete removes both the entry and its row, keeping the list and the view in
					// step.
					list.remove(m);
					((LinearLayout) valueview).removeView(itemLayouyt);
				}
			});
			((LinearLayout) valueview).addView(itemLayouyt);
			valueview.setFocusable(true);
			valueview.requestFocus();
		}
		else if (flag == 2)
		{
			// 文件
			if (fileNum == null || "".equals(fileNum.trim()))
				return;
			final LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
			TextView tv = (TextView) itemLayout.findViewById(R.id.name);
			tv.setText(filename);
			@SuppressWarnings("unchecked")
			final List<Map<String, String>> list = (List<Map<String, String>>) valueview.getTag();
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "file");
			m.put("localPath", filePath);
			list.add(m);
			itemLayout.findViewById(R.id.del).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					list.remove(m);
					((LinearLayout) valueview).removeView(itemLayout);
				}
			});
			((LinearLayout) valueview).addView(itemLayout);
			valueview.setFocusable(true);
			valueview.requestFocus();
		}
		else if (flag == 3)
		{
			if (fileNum == null || "".equals(fileNum.trim()))
				return;
			// Audio keeps a single entry as the button's own tag. Delete hides the row, clears the
			// value tag, and stops a MediaPlayer kept as the parent's tag.
			final Map<String, String> m = new HashMap<String, String>();
			m.put("fileNum", fileNum);
			m.put("cloudPath", cloudPath);
			m.put("cloudType", "audio");
			m.put("localPath", filePath);

			((ImageButton) valueview).setTag(m);
			final RelativeLayout parent = (RelativeLayout) valueview.getParent();
			parent.setVisibility(View.VISIBLE);
			Utils.bindAudioPlayer((ImageButton) valueview, filePath, this);

			parent.findViewById(R.id.del).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					parent.findViewById(R.id.value).setTag(null);
					parent.setVisibility(View.INVISIBLE);
					Object obj = parent.getTag();
					if (obj != null)
					{
						MediaPlayer player = (MediaPlayer) obj;
						player.stop();
					}
				}
			});
			valueview.setFocusable(true);
			valueview.requestFocus();
		}

	}

	private void setSendable()
	{
		// Blocks further actions for one second using a plain thread. The flag is reset even if
		// the sleep is interrupted.
		sendable = false;
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				sendable = true;
			}
		}).start();
	}

	public void send(View v)
	{
		if (sendable)
		{

			setSendable();
			if (getCurrentFocus() != null)
			{
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// The text is trimmed. Empty text gets a toast, and anything over 1000 characters is
			// refused before the draft is removed.
			String content = remarkEditText.getText().toString().trim();
			if (content.length() > 0)
			{
				try
				{
					if (content.length() > 1000)
					{
						Toast.makeText(this,
								I18NUtil.getMessage(R.string.comment_size_exceed, 1000), Toast.LENGTH_SHORT)
								.show();
						return;
					}

					// 处理草稿
					SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", MODE_PRIVATE);

					// Sending removes the saved draft for this thread.
					sharedPref.edit().remove(EnvironmentManager.getInstance().getCurrentEnvironmentKey() + "_" + rootMsgIdetity)
							.commit();

					int h1 = first_mst_layout.getHeight();
					mScrollView.scrollTo(0, h1);
					Long createTime = System.currentTimeMillis();
					Map<String, String> cmtMap = new HashMap<String, String>();
					cmtMap.put("rootMId", rootMsgIdetity);
					cmtMap.put("cpcode", QyesApp.qyescode);
					cmtMap.put("createUser", QyesApp.curAccount);
					cmtMap.put("status", CMT_STATUS_SENDING);
					cmtMap.put("summary", content);
					cmtMap.put("location", remarkEditText.getTag() != null ? remarkEditText.getTag().toString() : "");
					cmtMap.put("username", QyesApp.employeeName);
					cmtMap.put("createTime", String.valueOf(createTime));
					cmtMap.put("fromType", "1");
					cmtMap.put("attachment", "");
					cmtMap.put("cmtType", CMT_TYPE_TEXT);
					CmtService cmtService = new CmtService(this);
					// Online, the comment is saved as sending, drawn, and queued with
					// CmtTaskHelper. Offline, it is saved and drawn directly as failed. In both
					// cases the input is cleared only when saving succeeded.
					if (Utils.networkAvailable(this))
					{
						long cmtId = cmtService.saveCmt(cmtMap);
						if (cmtId != -1)
						{
							LinearLayout layout2 = NewsCmtUtil.buildCmt(QyesApp.curAccount, QyesApp.qyescode, QyesApp.employeeName,
									content, null, String.valueOf(createTime), -1, null, 1, remarkEditText.getTag(),
									null, NewsDetailActivity.CMT_STATUS_SENDING, String.valueOf(cmtId), CMT_TYPE_TEXT,
									this,"0","0",null);
							remarkEditText.setText("");
							if (layout2 != null)
							{
								MsgService msgService = new MsgService(this);
								String msgId = msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
								CmtTaskHelper.addSyncTask(this, cmtId, msgId);
								
							}
						}
					}
					else
					{
						cmtMap.put("status", CMT_STATUS_FAILED);
						long cmtId = cmtService.saveCmt(cmtMap);
						if (cmtId != -1)
						{
							NewsCmtUtil.buildCmt(QyesApp.curAccount, QyesApp.qyescode, QyesApp.employeeName,
									content, null, String.valueOf(createTime), -1, null, 1, remarkEditText.getTag(),
									null, NewsDetailActivity.CMT_STATUS_FAILED, String.valueOf(cmtId),
									CMT_TYPE_TEXT, this,"0","0",null);
							remarkEditText.setText("");
						}
					}

				}
				catch (JSONException e)
				{
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
					Log.e(TAG, e.getMessage());
				}
			}
			else
			{
				Toast.makeText(this, "不能发送空消息", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Allows only one Geocoder locate task at a time.
	 */
	private boolean locating = false;
	/**
	 * 0 before any locate; then 1 locating, 2 found, 3 failed or stopped, as set by the map
	 * callbacks.
	 */
	private int locate_status = 0;

	/**
	 * 定位
	 * 
	 * @param v
	 */
	public void locate(View v)
	{
		// With QyesApp.american set, the network provider and Geocoder run in a background task;
		// otherwise the place picker from locateInChina(true) is used.
		if (sendable)
		{

			setSendable();
			if (!Utils.networkAvailable(this))
			{
				Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
				return;
			}
			if (QyesApp.american)
			{
				if (!locating)
				{
					locating = true;
					new AsyncTask<Void, Integer, String>()
					{
						@Override
						protected String doInBackground(Void... params)
						{
							LocationManager loctionManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							String provider = LocationManager.NETWORK_PROVIDER;
							Location location = loctionManager.getLastKnownLocation(provider);
							String s;
							if (location != null)
							{
								s = getAddress(location);
								if (s != null)
								{
									return s;
								}
								else
								{
									// Geocoding is retried up to five more times, 300 ms apart.
									for (int j = 5; j > 0; j--)
									{
										try
										{
											Thread.sleep(300);
										}
										catch (InterruptedException e)
										{
											e.printStackTrace();
										}
										s = getAddress(location);
										if (s != null)
										{
											return s;
										}
									}
								}
							}
							else
							{
								// Without a last known location, the task polls five times, 300 ms
								// apart, and each found location gets up to five geocoding
								// retries. The worst case is 5 x (300 + 5 x 300) = 9000 ms of
								// sleeping.
								for (int i = 5; i > 0; i--)
								{
									try
									{
										Thread.sleep(300);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									location = loctionManager.getLastKnownLocation(provider);
									if (location != null)
									{
										s = getAddress(location);
										if (s != null)
										{
											return s;
										}
										else
										{
											for (int j = 5; j > 0; j--)
											{
												try
												{
													Thread.sleep(300);
												}
												catch (InterruptedException e)
												{
													e.printStackTrace();
												}
												s = getAddress(location);
												if (s != null)
												{
													return s;
												}
											}
										}
									}
								}
							}

							return null;
						}

						@Override
						protected void onPostExecute(String result)
						{
							locating = false;
							if (result == null)
							{
								Toast.makeText(NewsDetailActivity.this, "cannot locate the locality", Toast.LENGTH_SHORT)
										.show();
							}
							else
							{
								remarkEditText.setText(result);
								remarkEditText.setTag(result);
								// The throttle set at the start of locate would block send, so it
								// is lifted first.
								sendable = true;
								send(remarkEditText);
								remarkEditText.setText("");
								remarkEditText.setTag(null);
							}

						}
					}.execute();
				}
			}
			else
			{
				locateInChina(true);
			}
		}
	}

	/**
	 * 通过经度纬度获取地址名称
	 * 
	 * @param location
	 * @return
	 */
	private String getAddress(Location location)
	{
		// Joins the country, admin area, sub-locality, thoroughfare and number of the first
		// Geocoder match, with no separators. Returns null when nothing is found or the lookup
		// throws IOException.
		Double latitude = location.getLatitude();
		Double longtitude = location.getLongitude();
		Geocoder geo = new Geocoder(this, Locale.getDefault());
		List<Address> adList;
		String s = null;
		try
		{
			adList = geo.getFromLocation(latitude, longtitude, 1);
			if (adList.size() > 0)
			{
				Address ad = adList.get(0);
				if (ad != null)
				{
					StringBuilder sb = new StringBuilder();
					if (ad.getCountryName() != null)
					{
						sb.append(ad.getCountryName());
					}
					if (ad.getAdminArea() != null)
					{
						sb.append(ad.getAdminArea());
					}
					if (ad.getSubLocality() != null)
					{
						sb.append(ad.getSubLocality());
					}
					if (ad.getThoroughfare() != null)
					{
						sb.append(ad.getThoroughfare());
					}
					if (ad.getSubThoroughfare() != null)
					{
						sb.append(ad.getSubThoroughfare());
					}
					if (sb.length() > 0)
					{
						return sb.toString();
					}
				}
			}
		}
		catch (IOException e)
		{
			// 不处理
		}
		return s;
	}

	public void camera(View v)
	{

		if (sendable)
		{

			setSendable();
			// Offers camera or gallery. picPath is passed along and read back in onActivityResult.
			WidgetUtil.choosePicDialog(CMT_PICTURES_REQUEST_BY_INTENT_CODE, CMT_GALLERY_REQUEST_CODE,
					0, this, "intent", picPath, 1);

		}
	}

	public void takePicture()
	{
		// Starts the in-app camera with the only flag set. The result returns under
		// CMT_CAMERA_REQUEST_CODE with a path extra.
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("only", true);
		startActivityForResult(intent, CMT_CAMERA_REQUEST_CODE);
	}

	@SuppressWarnings("deprecation")
	public void emotion(View v)
	{
		emotionLayout.setVisibility(View.VISIBLE);
	}

	private GridView createGridView()
	{
		GridView view = new GridView(this);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 1; i <= 25; i++)
		{
			String str;
			if (i < 10)
			{
				str = "f0" + (i);
			}
			else
			{
				str = "f" + (i);
			}
			try
			{
				Field field = R.drawable.class.getDeclaredField(str);
				int resourceId = Integer.parseInt(field.get(null).toString()); // resourceId为资源图片ID
				imageIds[i - 1] = resourceId;
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}

			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i - 1]);
			listItems.add(listItem);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, R.layout.team_layout_single_expression_cell,
				new String[] { "image" }, new int[] { R.id.image });
		view.setAdapter(simpleAdapter);
		view.setNumColumns(6);
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(1);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}

	public void addAttachmentItem(String filePath, int timeLong)
	{
		try
		{
			// Posts a file, picture or voice comment. timeLong is the voice length in seconds, or
			// -1 for other kinds, and becomes the seconds label. The row is saved as sending with
			// localFilePath, then queued when online or marked failed when offline.
			int h1 = first_mst_layout.getHeight();
			mScrollView.scrollTo(0, h1);
			Map<String, String> cmtMap = new HashMap<String, String>();
			cmtMap.put("rootMId", rootMsgIdetity);
			cmtMap.put("cpcode", QyesApp.qyescode);
			cmtMap.put("createUser", QyesApp.curAccount);
			cmtMap.put("status", CMT_STATUS_SENDING);
			cmtMap.put("summary", "");
			cmtMap.put("location", remarkEditText.getTag() != null ? remarkEditText.getTag().toString() : "");
			cmtMap.put("username", QyesApp.employeeName);
			cmtMap.put("createTime", String.valueOf(System.currentTimeMillis()));
			cmtMap.put("fromType", "1");
			cmtMap.put("attachment", "");
			cmtMap.put("timeLong", String.valueOf(timeLong));
			cmtMap.put("localFilePath", filePath);
			cmtMap.put("cmtType", CMT_TYPE_FILE);
			CmtService cmtService = new CmtService(this);
			long cmtId = cmtService.saveCmt(cmtMap);
			String seconds = null;
			if (timeLong != -1)
			{
				seconds = String.valueOf(timeLong);
			}
			if (cmtId != -1)
			{
				LinearLayout cmtLayout = NewsCmtUtil.buildCmt(QyesApp.curAccount, QyesApp.qyescode, QyesApp.employeeName, "", null,
						String.valueOf(System.currentTimeMillis()), -1, filePath, 1, "", seconds,
						NewsDetailActivity.CMT_STATUS_SENDING, String.valueOf(cmtId), CMT_TYPE_FILE, this,"0","0",null);
				if (cmtLayout == null)
				{
					return;
				}
				final String extend = filePath.contains(".") ? filePath.substring(filePath.lastIndexOf(".") + 1)
						: null;
				if (Utils.networkAvailable(this))
				{
					sendFile(cmtId, cmtLayout);
				}
				else
				{
					setCmtError(cmtLayout, filePath, seconds, String.valueOf(cmtId), "", "",CMT_TYPE_FILE);
				}
			}
		}
		catch (JSONException e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, e.getMessage());
		}
	}

	private void sendFile(long cmtId, LinearLayout layout2)
	{
			// Queues the comment for sync under the database id of the root message, so the root
			// message must be stored.
			MsgService msgService = new MsgService(this);
			String msgId = msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
			CmtTaskHelper.addSyncTask(this, cmtId, msgId);
	}
	
	public void setCmtErrorView(final LinearLayout layout, final String path, final String seconds,
			final String cmtId, final String summary, final String location,final String cmtType)
	{
		
		// Shows the error icon in place of the time, without changing the stored status. Tapping
		// the icon offers resend: a file comment with a path is queued again, and a text comment
		// is posted directly with CommentAsyncTask.
		layout.findViewById(R.id.send_status).setBackgroundResource(R.drawable.error);
		layout.findViewById(R.id.send_status).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.time).setVisibility(View.GONE);
		layout.findViewById(R.id.send_status).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final LinearLayout popupwindowView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.delete_cmt__popwindow_layout, null);
				final PopupWindow popupwindow = new PopupWindow(popupwindowView, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, true);
				popupwindow.setOutsideTouchable(true);
				popupwindow.setAnimationStyle(R.style.resend_animation);
				popupwindow.setBackgroundDrawable(new BitmapDrawable());
				View titleLayout = findViewById(R.id.titleLayout);
				popupwindow.showAsDropDown(titleLayout, 0, 0);
				popupwindowView.findViewById(R.id.resent).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						popupwindow.dismiss();
						if (!Utils.networkAvailable(NewsDetailActivity.this))
						{
							Toast.makeText(NewsDetailActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
							return;
						}
						ImageView statusImg = (ImageView) layout.findViewById(R.id.send_status);
						statusImg.setBackgroundResource(R.anim.animation_loading);
						statusImg.setVisibility(View.VISIBLE);
						statusImg.setImageBitmap(null);
						AnimationDrawable draw = (AnimationDrawable) statusImg.getBackground();
						draw.start();
						if (cmtType.equals(CMT_TYPE_FILE) && path != null && !"".equals(path.trim()))
						{
							Integer timeLength = null;
							if (seconds != null && !"".equals(seconds.trim()))
							{
								try
								{
									timeLength = Integer.parseInt(seconds);
								}
								catch (NumberFormatException e)
								{
								}
							}
							
							MsgService msgService = new MsgService(NewsDetailActivity.this);
							String msgId = msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
							CmtTaskHelper.addSyncTask(NewsDetailActivity.this, Long.parseLong(cmtId), msgId);
						}
						else
						{
							CommentAsyncTask asyncTask = new CommentAsyncTask(NewsDetailActivity.this, summary,parentMsgIdentity, rootMsgIdetity, layout,newsMap,
							null, location.toString(), cmtId);
							asyncTask.execute();
						}
					}
				});
				popupwindowView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0)
					{
						popupwindow.dismiss();
					}
				});
			}
		});
	}
	
	public void setCmtError(final LinearLayout layout, final String path, final String seconds,
			final String cmtId, final String summary, final String location,final String cmtType)
	{
		// Marks the stored comment failed, and changes the row only when that update succeeds.
		// Resend checks the network, starts the loading animation on the status icon, and queues
		// file and text comments alike with CmtTaskHelper.
		Map<String, String> cmtMap = new HashMap<String, String>();
		cmtMap.put("status", CMT_STATUS_FAILED);
		CmtService cmtService = new CmtService(this);
		if (cmtService.updateCmt(cmtId, cmtMap))
		{

			layout.findViewById(R.id.send_status).setBackgroundResource(R.drawable.error);
			layout.findViewById(R.id.send_status).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.time).setVisibility(View.GONE);
			layout.findViewById(R.id.send_status).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					final LinearLayout popupwindowView = (LinearLayout) getLayoutInflater().inflate(
							R.layout.delete_cmt__popwindow_layout, null);
					final PopupWindow popupwindow = new PopupWindow(popupwindowView, LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT, true);
					popupwindow.setOutsideTouchable(true);
					popupwindow.setAnimationStyle(R.style.resend_animation);
					popupwindow.setBackgroundDrawable(new BitmapDrawable());
					View titleLayout = findViewById(R.id.titleLayout);
					popupwindow.showAsDropDown(titleLayout, 0, 0);
					popupwindowView.findViewById(R.id.resent).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							popupwindow.dismiss();
							if (!Utils.networkAvailable(NewsDetailActivity.this))
							{
								Toast.makeText(NewsDetailActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
								return;
							}
							ImageView statusImg = (ImageView) layout.findViewById(R.id.send_status);
							statusImg.setBackgroundResource(R.anim.animation_loading);
							statusImg.setVisibility(View.VISIBLE);
							statusImg.setImageBitmap(null);
							AnimationDrawable draw = (AnimationDrawable) statusImg.getBackground();
							draw.start();
							if (cmtType.equals(CMT_TYPE_FILE) && path != null && !"".equals(path.trim()))
							{
								Integer timeLength = null;
								if (seconds != null && !"".equals(seconds.trim()))
								{
									try
									{
										timeLength = Integer.parseInt(seconds);
									}
									catch (NumberFormatException e)
									{
									}
								}
								MsgService msgService = new MsgService(NewsDetailActivity.this);
								
								String msgId = msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
								CmtTaskHelper.addSyncTask(NewsDetailActivity.this, Long.parseLong(cmtId), msgId);
							}
							else
							{
								MsgService msgService = new MsgService(NewsDetailActivity.this);
								String msgId = msgService.getMsgByRootMsgIdentity(rootMsgIdetity).get("id");
								CmtTaskHelper.addSyncTask(NewsDetailActivity.this, Long.parseLong(cmtId), msgId);
							}
						}
					});
					popupwindowView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View arg0)
						{
							popupwindow.dismiss();
						}
					});
				}
			});
		}
	}

	public void clearContent()
	{
		remarkEditText.setText("");
	}

	public void addAttachment(View v)
	{
		if (sendable)
		{
			setSendable();
			if (getCurrentFocus() != null)
				getCurrentFocus().clearFocus();
			// Clears focus and opens FileActivity. The chosen file returns under
			// CMT_ATTACH_REQUEST_CODE.
			Intent intent = new Intent(NewsDetailActivity.this, FileActivity.class);
			startActivityForResult(intent, CMT_ATTACH_REQUEST_CODE);
		}
	}

	public void opentools(View v)
	{
		if (getCurrentFocus() != null)
		{
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Toggles the tools popup at the bottom, raised by the bar's height, and always closes the
		// emotion panel.
		if (toolsPopupWindow.isShowing())
		{
			toolsPopupWindow.dismiss();
		}
		else
		{
			toolsPopupWindow.showAtLocation(bottomLayout, Gravity.BOTTOM, 0, bottomLayout.getHeight());
		}
		if (emotionLayout.getVisibility() == View.VISIBLE)
		{
			emotionLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Comment status values stored through CmtService and passed to buildCmt.
	 */
	public static final String CMT_STATUS_SENDING = "un_send";
	public static final String CMT_STATUS_SENT = "sent";
	public static final String CMT_STATUS_FAILED = "failed";
	/**
	 * Database id of the root message, set by buildMsg and used by back() and modify.
	 */
	private String msgId;
	private RelativeLayout recordLayout;
	private Button talkBtn;
	private View recoding_animation_layout, progressBarForRecordLayout, cancelRecordOfLayout, tooShortRecordOfLayout;
	private TextView release_to_cancel_recordingTextView, secondsOfRecordsOfTextView, recordingTipTextView;

	public void loadSucessful(String rootid)
	{
		// Marks the thread read in both the news table and the my-news table, touching only rows
		// that exist.
		NewsService service = new NewsService(this);
		if (service.newsExists(rootid))
		{
			Map<String,String> map = new HashMap<String,String>();
			map.put("unread", "0");
			service.updateNewsByRootId(rootid, map);
		}
		if (service.myNewsExists(rootid))
		{
			Map<String,String> map = new HashMap<String,String>();
			map.put("unread", "0");
			service.updateMyNewsByRootId(rootid, map);
		}
	}

	// 延时触发聊天指引的处理
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// What 0 is posted by onResume 800 ms after resume. It is skipped once the activity is
			// finishing.
			switch (msg.what)
			{
				case 0:
					if (!isFinishing())
						promptWindow();
					break;
			}
		}
	};

	public void modify(View v)
	{
		// Opens CreateNoteActivity on the news row found by msgId, and throws when that row's id
		// is empty. The edit result rebuilds the header under TO_EDIT_REQUEST_CODE.
		Intent intent = new Intent(this, CreateNoteActivity.class);
		NewsService newsService = new NewsService(this);
		Map<String, String> news = newsService.getNewsByMsgId(msgId);
		if (news != null)
		{
			String newsid = news.get("id");
			if (StringUtil.isNull(newsid))
			{
				throw new RuntimeException("Newsid shoudln't be null");
			}
			intent.putExtra("newsid", news.get("id"));
			intent.putExtra("fromNewsDetailActivity", true);
			startActivityForResult(intent, TO_EDIT_REQUEST_CODE);

		}
	}

	/**
	 * Comma list of assignee ids sent with a workflow submit.
	 */
	private String assignedEmpsStr = "";
	private SensorManager _sensorManager = null;
	private Sensor mProximiny = null;
	private float f_proximiny;
	private AudioManager audioManager = null;

	private Handler handler4Record = new Handler();

	/**
	 * Reads the amplitude every POLL_INTERVAL ms while mSensor exists and reposts itself on
	 * handler4Record, which stopRecord clears.
	 */
	private final Runnable mPollTask = new Runnable()
	{
		public void run()
		{
			if (null != mSensor)
			{
				double amp = mSensor.getAmplitude();
				updateDisplay(amp);
				handler4Record.postDelayed(mPollTask, POLL_INTERVAL);
			}
		}
	};
	private static final int POLL_INTERVAL = 300;
	/**
	 * Set when a recording is released too early. It stops a long press from starting another
	 * recording until the next touch down.
	 */
	private boolean isTooShort = false;
	private SoundMeter mSensor;
	/**
	 * Form type id from buildMsg. It is used to look up the share cover and passed to
	 * DoTaskAsyncTask.
	 */
	public String fid;
	/**
	 * Allows at most one new recording per second; handler4StartRecord sets it back.
	 */
	private boolean startedRecord = true;
	private Handler handler4StartRecord = new Handler();
	private MediaRecorder mRecorder;

	@Override
	protected void onPause()
	{
		// Releases the sensor, stops playback and returns audio to normal mode while the screen is
		// hidden.
		super.onPause();
		_sensorManager.unregisterListener(this);
		Utils.stopPlayAudio();
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// A reading at the sensor's maximum range means nothing is near, so audio stays in normal
		// mode. Anything closer switches to in-call mode and calls Utils.replayAudio.
		f_proximiny = event.values[0];

		if (f_proximiny >= mProximiny.getMaximumRange())
		{
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		else
		{
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			Utils.replayAudio();
		}
	}

	private void stopRecord()
	{
		// Stops polling and recording, and resets every label and the overlay to idle.
		handler4Record.removeCallbacks(mPollTask);
		mSensor.stop();
		volumeImageView.setImageResource(R.drawable.amp1);
		talkBtn.setText(R.string.press_to_record);
		recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
		secondsOfRecordsOfTextView.setText("");
		recordLayout.setVisibility(View.GONE);
		switchRecordView(null);

	}

	private void startRecord()
	{
		// Shows the overlay with the progress view, then switches to the wave animation after 300
		// ms. The clip is written under audio/<account>/ and named yyyy-MM-dd-HH-mm-ss-S.amr.
		// onProgress stops with a toast when the file does not exist, and onTimeUp stops
		// recording.
		recordLayout.setVisibility(View.VISIBLE);
		recordLayout.setBackgroundColor(Color.parseColor("#33122211"));
		talkBtn.setText(R.string.release_to_stop);
		switchRecordView(progressBarForRecordLayout);
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				switchRecordView(recoding_animation_layout);
			}
		}, 300);
		String audioPath = QyesApp.getAppDir() + File.separator + "audio" + File.separator + QyesApp.curAccount;
		if (!new File(audioPath).exists())
		{
			new File(audioPath).mkdirs();
		}
		String fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date()) + ".amr";
		final String localPath = audioPath + File.separator + fileName;

		mSensor.start(localPath, new OnRecordListener()
		{
			@Override
			public void onProgress(String str, String path, int second)
			{
				if (path != null)
				{
					File f = new File(path);
					if (!f.exists())
					{
						Toast.makeText(NewsDetailActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT)
								.show();
						stopRecord();
						return;
					}
				}
				secondsOfRecordsOfTextView.setText(str);
			}

			@Override
			public void onTimeUp()
			{
				stopRecord();
			}
		});

		// The first poll goes through a local handler; mPollTask then reposts itself on
		// handler4Record.
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	private void updateDisplay(double signalEMA)
	{
		if (null != mSensor)
		{
			// Maps the amplitude to seven level images using the thresholds 0.2, 0.3, 0.5, 0.8,
			// 1.0 and 1.2. For example, 0.45 shows amp3, and 1.2 or more shows amp7.
			if (signalEMA < 0.2)
			{
				volumeImageView.setImageResource(R.drawable.amp1);
			}
			else if (signalEMA < 0.3)
			{
				volumeImageView.setImageResource(R.drawable.amp2);
			}
			else if (signalEMA < 0.5)
			{
				volumeImageView.setImageResource(R.drawable.amp3);
			}
			else if (signalEMA < 0.8)
			{
				volumeImageView.setImageResource(R.drawable.amp4);
			}
			else if (signalEMA < 1.0)
			{
				volumeImageView.setImageResource(R.drawable.amp5);
			}
			else if (signalEMA < 1.2)
			{
				volumeImageView.setImageResource(R.drawable.amp6);
			}
			else
			{
				volumeImageView.setImageResource(R.drawable.amp7);
			}
		}
	}

	private void tooShort4Recording()
	{
		// Shows the too-short view for one second, then resets.
		isTooShort = true;
		switchRecordView(tooShortRecordOfLayout);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				stopRecord();
			}
		}, 1000);
	}

	private void switchRecordView(View v)
	{
		// Hides all four overlay states, then shows v. Passing null leaves all four hidden.
		progressBarForRecordLayout.setVisibility(View.GONE);
		recoding_animation_layout.setVisibility(View.GONE);
		cancelRecordOfLayout.setVisibility(View.GONE);
		tooShortRecordOfLayout.setVisibility(View.GONE);
		if (v != null)
		{
			v.setVisibility(View.VISIBLE);
		}
	}

	public void microphone(View v)
	{
		// Switches the bottom bar between typing and hold-to-talk, choosing by talkBtn visibility.
		// The tag records "2" for talk mode and "1" for typing.
		Utils.stopPlayAudio();
		if (sendable)
		{
			setSendable();
			String flag = v.getTag().toString();
			if (talkBtn.getVisibility() == View.GONE)
			{
				// 展开
				v.setTag("2"); // 2表示展开状态
				v.setBackgroundResource(R.drawable.keyboard_bg);
				findViewById(R.id.sendLayout).setVisibility(View.GONE);
				talkBtn.setVisibility(View.VISIBLE);
				talkBtn.setText(R.string.press_to_record);
				talkBtn.setOnLongClickListener(new OnLongClickListener()
				{

					@Override
					public boolean onLongClick(View v)
					{
						// A long press starts recording only if the last release was not too
						// short, external storage exists, and a second has passed since the last
						// start.
						if (!isTooShort)
						{
							if (!Environment.getExternalStorageDirectory().exists())
							{
								Toast.makeText(NewsDetailActivity.this, "No SDCard", Toast.LENGTH_SHORT).show();
							}
							else if (startedRecord)
							{
								startRecord();
								startedRecord = false;

								handler4StartRecord.postDelayed(new Runnable()
								{

									@Override
									public void run()
									{
										startedRecord = true;
									}
								}, 1000);
							}
						}
						return false;
					}
				});
				talkBtn.setOnTouchListener(new OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						boolean ret = false;
						float x = event.getX();
						float y = event.getY();
						int w = v.getWidth();
						// This is the cancel zone: h adds 50 px under the button, and the top
						// limit is -100. For a 300 x 100 button, releasing at y = -120 or y = 160
						// cancels, while y = -80 sends; any x outside 0..300 also cancels.
						int h = v.getHeight() + 50;
						switch (event.getAction())
						{
							case MotionEvent.ACTION_DOWN:

								isTooShort = false;
								recordLayout.setVisibility(View.VISIBLE);
								break;
							case MotionEvent.ACTION_UP:

								// A too-short clip is deleted, and the too-short view is shown
								// instead of sending.
								if (mSensor != null && mSensor.isTooShort())
								{
									if (mSensor.getPath() != null)
										new File(mSensor.getPath()).delete();
									tooShort4Recording();
									ret = true;
									break;
								}
								stopRecord();
								if ((x < 0) || (x > w) || (y < -100) || (y > h))
								{
									new File(mSensor.getPath()).delete();
									stopRecord();
								}
								else
								{
									createAudio();
								}
								break;

							case MotionEvent.ACTION_MOVE:
								if ((x < 0) || (x > w) || (y < -100) || (y > h))
								{
									switchRecordView(cancelRecordOfLayout);
									talkBtn.setText(R.string.release_to_cancel_sending);
									recordingTipTextView.setText(R.string.release_to_cancel_sending);
								}
								else
								{
									talkBtn.setText(R.string.glide_up_to_cancel_sending);
									recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
									switchRecordView(recoding_animation_layout);
								}
								ret = true;
								break;
						}
						return ret;
					}

					private void createAudio()
					{
						// Only a non-empty file is posted, with the SoundMeter's seconds as the
						// voice length. The path and seconds are then reset.
						File f = new File(mSensor.getPath());
						if (f.exists() && f.length() != 0)
						{
							recordLayout.setVisibility(View.GONE);
							addAttachmentItem(mSensor.getPath(), mSensor.getSeconds());
							mSensor.setSeconds(0);
							mSensor.setPath(null);
						}
						else
						{
							f.delete();
							Toast.makeText(NewsDetailActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
			}
			else
			{
				// 缩小
				v.setTag("1");
				v.setBackgroundResource(R.drawable.record_audio_bg);
				findViewById(R.id.sendLayout).setVisibility(View.VISIBLE);
				talkBtn.setVisibility(View.GONE);
			}
		}

	}

	public void keyboard(View v)
	{

	}

	public void addreceiver(View v)
	{
		// Opens the receiver list for this thread. A map tag on v adds the creator's name, login,
		// company and serverCode. The result returns under TO_SHOW_RECEIVER_REQUEST_CODE.
		final Intent intent = new Intent(NewsDetailActivity.this, ShowReceiversActivity.class);
		intent.putExtra("rootid", rootMsgIdetity);
		intent.putExtra("title", summary);
		if (v.getTag() != null)
		{
			Map<String, String> m = (Map<String, String>) v.getTag();
			intent.putExtra("name", m.get("name"));
			intent.putExtra("loginId", m.get("loginId"));
			intent.putExtra("cpcode", m.get("cpcode"));
			intent.putExtra("serverCode", serverCode);
		}
		startActivityForResult(intent, TO_SHOW_RECEIVER_REQUEST_CODE);
	}
	
	public void shareWithWeibo(final String coverUrl,final String title,final String description,final String url)
	{
		// Needs the Weibo client and an API it supports. Clients reporting API level 10351 or
		// above get a multi message with text; lower levels get a single web page message.
		if(isInstalledWeibo)
		{
			if(mWeiboShareAPI.isWeiboAppSupportAPI())
			{
				
				if(mWeiboShareAPI.getWeiboAppSupportAPI()>=10351)
				{
					sendRequestToWeibo(coverUrl, title, description,1,url);
				}
				else
				{
					sendRequestToWeibo(coverUrl, title, description,2,url);
				}
			}
			else
			{
				Toast.makeText(this, R.string.weibosdk_demo_not_support_api_hint, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.no_weibo_client, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void sendRequestToWeibo(final String coverUrl,final String title,final String description,final int type,final String url)
	{
		// The square thumbnail size is a dimension, in pixels.
		int size = new Float(getResources().getDimension(R.dimen.textviewweidth_american)).intValue();
		TuwenWebViewActivity.getThumbbmp(coverUrl, this, size, size, new OnObtainedThumbmpListener()
		{
			@Override
			public void onObtainedThumbmp(Bitmap bm)
			{
					WebpageObject webPageObject = new WebpageObject();
					webPageObject.identify = Utility.generateGUID();
					webPageObject.title = title;
					String text = "";
					// The description falls back to the title when it is null, blank or the text
					// "null". The thumbnail falls back to link_large.
					if (description != null && !"".equals(description.trim()) && !"null".equals(description))
					{
						text = description;
					}
					else
					{
						text = title;
					}
					webPageObject.description = text;
					webPageObject.actionUrl = url;
					if (bm != null)
					{
						webPageObject.setThumbImage(bm);
					}else
					{
						bm = BitmapFactory.decodeResource(getResources(), R.drawable.link_large);
						webPageObject.setThumbImage(bm);
					}
					if (type == 1)
					{
						WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
						TextObject textObject = new TextObject();
						textObject.text = title;
						weiboMessage.textObject = textObject;
						weiboMessage.mediaObject = webPageObject;
						SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
						request.transaction = String.valueOf(System.currentTimeMillis());
						request.multiMessage = weiboMessage;
						mWeiboShareAPI.sendRequest(NewsDetailActivity.this, request);
					}
					else
					{
						WeiboMessage weiboMessage = new WeiboMessage();
						weiboMessage.mediaObject = webPageObject;
						SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
						request.transaction = String.valueOf(System.currentTimeMillis());
						request.message = weiboMessage;
						mWeiboShareAPI.sendRequest(NewsDetailActivity.this, request);
					}
					
					// The bitmap is recycled once the request has been handed to the SDK.
					if (bm != null && !bm.isRecycled())
					{
						bm.recycle();
					}
			}
		});
		
		
	}

	@Override
	public void onResponse(BaseResponse baseResp)
	{
		// Codes 0, 1 and 2 give success, cancel, and failure with the SDK message. Other codes
		// show nothing.
		switch (baseResp.errCode)
		{
			case 0:
				Toast.makeText(this, R.string.share_successfully, Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(this, R.string.cancel_share, Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(this,
						getString(R.string.share_unsuccessfully) + "Error Message: " + baseResp.errMsg, Toast.LENGTH_LONG).show();
				break;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
		// 来接收微博客户端返回的数据；执行成功，返回 true，并调用
		// {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	/**
	 * 进入视频会议：本版本没有视频会议SDK，提示会议号
	 */
	public void goMeeting(String meetingId)
	{
		Toast.makeText(this, "视频会议号：" + meetingId, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 分享到第三方，因为没有通过评论的方式显示所以在此进行单独处理
	 */
	public void shareDoulaikan(View view)
	{
		JSONObject json = new JSONObject();  
        // The link id is the part after the last '-', so root "MSG-SQ-123" gives the website path
        // /cas/<serverCode>/123. The share text and JSON have the same layout as the menu's
        // publish entry.
        String str = rootMsgIdetity.substring(rootMsgIdetity.lastIndexOf("-")+1);
		String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/cas/" + serverCode
				+ "/" + str;
		String titleOfArticle = this.title4Doulaikan;
		String summaryOfArticle = this.summary4Doulaikan;
		int w = 80;
		int h = 80;
		String infoStr = url + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + titleOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
				+ coverOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + summaryOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
				+ w + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + h;
		
		try {
			json.put("title", titleOfArticle);
			json.put("summary", summaryOfArticle);
			json.put("qyescode", serverCode);
			json.put("code", rootMsgIdetity);
			json.put("cover", cover);
			json.put("msgIdentity", rootMsgIdetity);
			NewsCmtUtil.popupShareWindow(
					infoStr, "thing", json.toString(), serverCode, NewsDetailActivity.this, true);					
		} catch (JSONException e) {
			e.printStackTrace();
			}
	}
}
