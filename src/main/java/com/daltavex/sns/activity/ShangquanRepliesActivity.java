/*
 * Shows one root post and its reply sessions inside a pull-to-refresh scroll view, and offers
 * praise, report and share actions on that post. onCreate reads the intent extras. If the post is
 * cached locally, it draws the post and its cached sessions at once and then starts
 * ShangquanRepliesAsyncTask to refresh them; if not, only the task runs, through init. The static
 * createShangquan is shared with NewsDetailActivity: it fills a post card and writes the title,
 * summary and cover back onto whichever of the two activities called it. Replies are inserted
 * under the post card by createItemOfReplies, which expects the card to already sit at index 0.
 */
package com.daltavex.sns.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.async.ShangquanRepliesAsyncTask;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.util.WrapContentGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShangquanRepliesActivity extends DaltavexActivity {

	private TextView replyCountTextView;
	public String type = "newCmt";
	/**
	 * Root message identity from the ROOT_ID extra; it keys both local caches, every refresh task,
	 * the praise calls and the share URL.
	 */
	public String rootMsgIdetity;
	/**
	 * Passed as the single execute parameter of each ShangquanRepliesAsyncTask and used in the
	 * share URL and JSON.
	 */
	String serverCode;
	String createUser;
	private ProgressDialog progressDialog;
	private String reportType;
	/**
	 * Theme resource read from preferences; onCreate applies it before super.onCreate.
	 */
	protected int currentFontStyle = 0;
	protected int currentBackImageId = 0;
	private Bitmap bgBitmap;
	protected String fileDir = Environment.getExternalStorageDirectory()
			+ "/shangtan_cn/backimage/";
	/**
	 * Starts from the SUMMARY extra and is overwritten by createShangquan when the post has a
	 * non-blank content entry; share and the reply click handler send it on.
	 */
	public String summary4Doulaikan = "";
	public String title4Doulaikan = "";
	/**
	 * Full image URL of the first picture, set by createShangquan; share puts it in the joined
	 * info string.
	 */
	String coverOfArticle = "";
	/**
	 * Holds createShangquan's return value, the raw file path of the post's first attachment when
	 * that attachment is an image, and goes into the share JSON as "cover".
	 */
	public String cover  = "";
	/**
	 * Reads the "fontStyle" int from the "shangtan_cn" preferences and falls back to
	 * normal_font_style when none is stored.
	 */
	protected int getFontStyle() {
		SharedPreferences preferences = this.getSharedPreferences("shangtan_cn",
				MODE_PRIVATE);
		return preferences.getInt("fontStyle", R.style.normal_font_style);
	}
	
	/**
	 * The image id is stored as a string, so it is parsed here: the default "0" gives 0, and a
	 * non-numeric stored value makes parseInt throw NumberFormatException.
	 */
	protected int getBackImageId(){
		SharedPreferences preferences = this.getSharedPreferences("shangtan_cn",
				MODE_PRIVATE);
		String temp = preferences.getString("currentBackImage", "0");
		return Integer.parseInt(temp);
	}
	
	@Override
	protected void onDestroy() {
		// The recycled check keeps an already recycled bitmap from being recycled again, and a
		// never-loaded one is skipped.
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentFontStyle = getFontStyle();
		// setTheme has to run before super.onCreate and setContentView so the views inflated
		// afterwards pick up the chosen font style.
		setTheme(currentFontStyle);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangquan_replies);
		// A ScrollView takes a single direct child, so all content goes into this vertical layout:
		// the post card at index 0, then replies inserted at index 1.
		linearLayout = new LinearLayout(this);
		linearLayout.setId(R.id.linear);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mScrollView = mPullRefreshScrollView.getRefreshableView();
        mScrollView.addView(linearLayout);
		try {
			rootMsgIdetity = this.getIntent().getStringExtra(ROOT_ID);
			createUser = this.getIntent().getStringExtra(CREATE_USER);
			serverCode = this.getIntent().getStringExtra(SERVER_CODE);
			summary4Doulaikan = this.getIntent().getStringExtra(SUMMARY);
			
			MsgService service = new MsgService(this);
			Map<String, String> map = service
					.getMsgByRootMsgIdentity(rootMsgIdetity);
			// Cache hit: draw the cached post and sessions immediately, then refresh from the
			// server with the task variant that takes a boolean flag and no pull view or dialog.
			if (map != null && !map.isEmpty()) {// 存在本地缓存
				// createShangquan adds the card to linearLayout because the caller is this class,
				// and that must happen before createItemOfReplies inserts at index 1.
				cover = 
				createShangquan(map.get("companyName"), map
						.get("mobileSummary"), map.get("createTime"), map
						.get("content"), map.get("location"), map
						.get("attachment"), this, map.get("cpcode"), map.get("rootid"), map.get("praiseListStr"), map.get("username") );
				ShangquanService shangquqnService = new ShangquanService(this);
				List<Map<String,String>> list = shangquqnService
						.getAShangquanSessionsByMsgId(rootMsgIdetity);
				createItemOfReplies(list);
				ShangquanRepliesAsyncTask task = new ShangquanRepliesAsyncTask(
						this, false, rootMsgIdetity, "");
				task.execute(new String[] { serverCode });
			}else{
				// Without a cached post, nothing is drawn until the task returns.
				init(null, null);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public LinearLayout linearLayout;
	private PullToRefreshScrollView mPullRefreshScrollView;
    public ScrollView mScrollView;
    
	/**
	 * Starts a refresh task. pullToRefreshBase and dialog are null when there is no pull gesture
	 * or waiting dialog to hand over; praise passes its still-open dialog here.
	 */
	public void init(PullToRefreshBase pullToRefreshBase, ProgressDialog dialog){
 		ShangquanRepliesAsyncTask task = new ShangquanRepliesAsyncTask(
				this, pullToRefreshBase, rootMsgIdetity, dialog, "");
		task.execute(new String[] { serverCode });
	}

	/**
	 * Intent extra keys that onCreate reads.
	 */
	public static final String ROOT_ID = "rootMsgIdentity";
	public static final String CREATE_USER = "createUser";
	public static final String SERVER_CODE = "serverCode";
	public static final String SUMMARY = "summary";

	/**
	 * Builds or refills a post card from raw fields and returns the raw path of the first
	 * attachment if that attachment is an image, otherwise "". It throws JSONException when
	 * content is not a JSON array or an entry lacks "label", and NumberFormatException when
	 * createTime is not numeric.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String createShangquan(String companyName, String spName,
			String createTime, String content, String location, String msgFiles,
			final Activity activity, final String serverCode, final String msgId, String praiseListStr, String username) throws JSONException {
		String cover = "";
		LinearLayout layout = null;
		// Class names are compared as strings, so only an exact NewsDetailActivity qualifies, not
		// a subclass.
		if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
			NewsDetailActivity tab = (NewsDetailActivity) activity;
			// NewsDetailActivity already shows this card, so its attachment container is emptied
			// first; otherwise repeated calls would stack duplicate attachment links.
			layout = tab.first_mst_layout;
			// 清空附件
			((LinearLayout) layout.findViewById(R.id.attachment)).removeAllViews();
		} else {
			// Inflated with no parent; for this activity it is attached near the end of the
			// method.
			layout = (LinearLayout) activity.getLayoutInflater().inflate(
					R.layout.item_shangquan2, null);
		}

		// The literal string "null" is treated the same as a missing value, here and in the checks
		// below.
		if (companyName == null || "null".equals(companyName)) {
			companyName = "";
		}
		
		// An empty column name gets the default column label. A null one is not replaced and
		// becomes "" in the next check, so the two checks must stay in this order.
		if(spName != null && "".equals(spName)){
			spName = activity.getResources().getString(R.string.default_column);
		}
		
		if (spName == null || "null".equals(spName)) {
			spName = "";
		}
		if (createTime == null || "null".equals(createTime)) {
			createTime = "";
		}
		// createTime holds epoch milliseconds. It is formatted in the device zone, converted to
		// Asia/Shanghai by TimeUtils, given slashes instead of dashes and cut at the last colon,
		// so a time of 08:05:09 is shown as 08:05.
		if(!"".equals(createTime)){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			createTime = sdf.format(new Date(Long.parseLong(createTime)));
			createTime = TimeUtils.string2Timezone("yyyy-MM-dd HH:mm:ss", createTime, "yyyy-MM-dd HH:mm:ss", "Asia/Shanghai");
			createTime = createTime.replace("-", "/");
			createTime = createTime.substring(0, createTime.lastIndexOf(":"));
		}
		// Each entry is an object whose "label" decides which part of the card it fills.
		JSONArray contentJsonArray = new JSONArray(content);
		String linked_text = "";
		String linked_product_name = "";
		String linked_product_str = "";
		for (int i = 0; i < contentJsonArray.length(); i++) {
			JSONObject compJson = contentJsonArray.getJSONObject(i);
			String display = compJson.getString("label");
			// An entry is used only when "value" exists, is not "null" and is not blank; the same
			// test guards every label below.
			if (display.equals("标题")) {
				if (compJson.has("value")
						&& !"null".equals(compJson.getString("value"))
						&& !"".equals(compJson.getString("value").trim())) {
					((TextView) layout.findViewById(R.id.title))
							.setText(compJson.getString("value"));
					// Copies the title onto the calling activity so its share action can use it.
					if (activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())) {
						ShangquanRepliesActivity tab = (ShangquanRepliesActivity) activity;
						tab.title4Doulaikan = compJson.getString("value");
					} else if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
						NewsDetailActivity tab = (NewsDetailActivity) activity;
						tab.title4Doulaikan = compJson.getString("value");
					}
				}

			} else if (display.equals("内容")) {
				if (compJson.has("value")
						&& !"null".equals(compJson.getString("value"))
						&& !"".equals(compJson.getString("value").trim())) {
					// Emotion characters are replaced first, and the result is rendered as HTML,
					// with images loaded through Utils.createImageGetter.
					String s = Utils.replaceEmotionalChars(compJson
							.getString("value"));
					if (s != null && !s.equals("null")) {
						((TextView) layout.findViewById(R.id.text)).setText(Html.fromHtml(s,
								Utils.createImageGetter(activity), null));
						if (activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())) {
							ShangquanRepliesActivity tab = (ShangquanRepliesActivity) activity;
							tab.summary4Doulaikan = compJson.getString("value");
						} else if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
							NewsDetailActivity tab = (NewsDetailActivity) activity;
							tab.summary4Doulaikan = compJson.getString("value");
						}
					}
				}
			} else if (display.equals("链接文本")) {
				if (compJson.has("value")
						&& !"null".equals(compJson.getString("value"))
						&& !"".equals(compJson.getString("value").trim())) {
					if (compJson.has("value")
							&& !"null".equals(compJson.getString("value"))
							&& !"".equals(compJson.getString("value").trim())) {
						linked_text = compJson
								.getString("value");
					}
					((TextView) layout.findViewById(R.id.linked_productsTextView))
							.setText(
									linked_text);
				}
			} else if (display.equals("关联产品")) {
				// The value must contain the "<=@=>" separator: "A<=@=>B" gives the display name A
				// and the opened URI B, and any parts after a second separator are ignored.
				if (compJson.has("value")
						&& !"null".equals(compJson.getString("value"))
						&& !"".equals(compJson.getString("value").trim())
						&& compJson.getString("value").contains("<=@=>")) {
					linked_product_str = compJson.getString("value");
					linked_product_name = linked_product_str.split("<=@=>")[0];
					final String url = linked_product_str.split("<=@=>")[1];
					layout.findViewById(R.id.linked_productsTextView).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// Opens the URI with ACTION_VIEW, so the system picks the app
									// that handles it.
									Uri uri = Uri.parse(url);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									activity.startActivity(intent);
								}
							});
				}
			}
		}
		TextView productTextView = (TextView) layout.findViewById(R.id.linked_productsTextView);
		// The product row is shown only when a product entry was found; in that case link text, if
		// any, takes precedence over the product name.
		if (!linked_product_str.equals("")) {
			((View) productTextView.getParent()).setVisibility(View.VISIBLE);
			if (!linked_text.equals("")) {
				productTextView.setText(linked_text);
			} else {
				productTextView.setText(linked_product_name);
			}
		} else {
			((View) productTextView.getParent()).setVisibility(View.GONE);
		}
		if (location == null || "null".equals(location)) {
			location = "";
		}
		TextView locationTv = (TextView) layout.findViewById(R.id.location);
		// Element 0 of the parsed location is the visible text, while the tag keeps the raw
		// location string that the click handler passes on as "address".
		locationTv.setText(WidgetUtil.parseLocationValue(location)[0]);
		if (!location.trim().equals("")) {
			locationTv.setVisibility(View.VISIBLE);
			locationTv.getPaint().setFlags(
					Paint.UNDERLINE_TEXT_FLAG);
			locationTv.setClickable(true);
			locationTv.setTag(location);
			locationTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The QyesApp.american flag chooses between the two map screens; both receive
					// the same "address" extra.
					if(QyesApp.american){
						Intent intent = new Intent(activity,
								LocateAddressActivity.class);
						intent.putExtra("address", v.getTag().toString());
						activity.startActivity(intent);
					}else{
						Intent intent = new Intent(activity,
								AMapActivity.class);
						intent.putExtra("address", v.getTag().toString());
						activity.startActivity(intent);
					}
					
				}
			});
		}
		// The company name is joined with the username by a dash only when the username is usable.
		if(!companyName.equals("") && !"null".equals(companyName)){
			if(username!= null && !username.equals("") && !"null".equals(username)){
				((TextView) layout.findViewById(R.id.cpname))
				.setText(companyName + "-" + username);
			}else{
				((TextView) layout.findViewById(R.id.cpname))
				.setText(companyName);
			}
		}
		if(!spName.equals("") && !"null".equals(spName)){
			((TextView) layout.findViewById(R.id.columnName))
					.setText(spName);
		}
		((TextView) layout.findViewById(R.id.time))
				.setText(createTime);
		List<String> imgs = new ArrayList<String>();

		List<Map<String, String>> attachment = new ArrayList<Map<String, String>>();
		Map<String, String> voice = new HashMap<String, String>();
		// Attachments are parsed only when the string looks like a JSON array, that is, it starts
		// with "[".
		if (msgFiles != null && !"".equals(msgFiles.trim())
				&& !"null".equals(msgFiles) && msgFiles.startsWith("[")) {
			JSONArray filesJson = new JSONArray(msgFiles);
			for (int j = 0; j < filesJson.length(); j++) {
				JSONObject file = filesJson.getJSONObject(j);
				String fileType = null;
				// Entries without "fileType" use "type": "1" means image, and any other value is
				// handled as a general file.
				if(file.has("fileType")){
					fileType = file.getString("fileType");
				}else{
					String type = file.getString("type");
					if(type.equals("1")){
						fileType = "image";
					}else{
						fileType = "file";
					}
				}
				if (fileType.equals("image")) {// 图片
					String filePath;
					// Image entries may name their path "filePath" or "path".
					if (file.has("filePath")) {
						filePath = file.getString("filePath");
					} else {
						filePath = file.getString("path");
					}
					// 使用第一张图片作为封面
					if(j == 0){
						cover = filePath;
					}
					// Builds the middle-size image URL from the entry's company code and path;
					// this URL is what the grid shows.
					String pictureUrl_middle = ApplicationFileServiceInvoker
								.getImagePath(file
										.getString("companyCode"),
										filePath);

					imgs.add(pictureUrl_middle);
				} else if (fileType.equals("voice")) {
					String fileNum = file.getString("fileNum");
					String displayName;
					if (file.has("displayName")) {
						displayName = file.getString("displayName");
					} else {
						displayName = file.getString("name");
					}
					voice.put("fileNum", fileNum);
					voice.put("displayName", displayName);
				} else {
					// Non-image, non-voice entries become clickable links under the card.
					Map<String, String> map = new HashMap<String, String>();
					String fileNum = file.getString("fileNum");
					String displayName;
					if (file.has("displayName")) {
						displayName = file.getString("displayName");
					} else {
						// Older entries use "name" where newer ones use "displayName".
						displayName = file.getString("name");
					}
					map.put("fileNum", fileNum);
					map.put("displayName", displayName);
					attachment.add(map);
				}
			}
		}
		// Unlike cover, coverOfArticle takes the first image found anywhere in the list, as a full
		// URL.
		if (imgs.size() > 0) {
			if (activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())) {
				ShangquanRepliesActivity tab = (ShangquanRepliesActivity) activity;
				tab.coverOfArticle = imgs.get(0);
			} else if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
				NewsDetailActivity tab = (NewsDetailActivity) activity;
				tab.coverOfArticle = imgs.get(0);
			}
			WrapContentGridView wrapGridView = (WrapContentGridView) layout
					.findViewById(R.id.pictures_gridview);
			// One image gets one column and four images a two-by-two grid; other counts keep the
			// column count set in the layout.
			if (imgs.size() == 1) {
				wrapGridView.setNumColumns(1);
			}
			if (imgs.size() == 4) {
				wrapGridView.setNumColumns(2);
			}
			wrapGridView.setVisibility(View.VISIBLE);

			PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(
					activity, imgs);
			wrapGridView.setAdapter(picturesGriview);
			wrapGridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Only cells with a tag open the viewer; the clicked position is sent so the
					// viewer can start on that image.
					if (arg1.getTag() != null) {
						final int position = arg2;

						Intent intent = new Intent(activity,
								StandardImageXML.class);
						List<Map<String,String>> pathes = new ArrayList<Map<String,String>>();
						for(String path : imgs){
							Map<String,String> map = new HashMap<String,String>();
							// The large URL is the middle URL with "_middle." replaced by ".", so
							// "a_middle.jpg" becomes "a.jpg".
							map.put("large", path.replace("_middle.", "."));
							map.put("small", path);
							pathes.add(map);
						}
						// The list is an ArrayList of HashMaps, so the cast lets it travel as one
						// Serializable extra.
						intent.putExtra("pathes", (Serializable)pathes);
						intent.putExtra("position", position);
						activity.startActivity(intent);
					}
				}
			});
		}

		if (attachment.size() > 0) {
			LinearLayout attachLayout = (LinearLayout) layout
					.findViewById(R.id.attachment);
			for (final Map<String, String> m : attachment) {
				final String displayName = m.get("displayName");
				attachLayout.setVisibility(View.VISIBLE);
				TextView tv = new TextView(activity);
				tv.setGravity(Gravity.CENTER);
				String filename = displayName;
				// Only the last path segment is shown, so "dir/report.pdf" is displayed as
				// "report.pdf".
				if (filename.contains(File.separator)) {
					filename = filename.substring(filename
							.lastIndexOf(File.separator) + 1);
				}
				tv.setText(Html.fromHtml("<u>" + filename + "</u>"));
				tv.setClickable(true);
				tv.setTextSize(16);
				tv.setTextColor(activity.getResources().getColor(R.color.shangtan_c1));
				LayoutParams params = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_VERTICAL;
				params.leftMargin = 5;
				params.rightMargin = 5;
				tv.setLayoutParams(params);
				final String fileNum = m.get("fileNum");
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// displayName is treated as a local path: an existing file is opened
						// directly, otherwise it is downloaded with the card's serverCode.
						File f = new File(displayName);
						if (!f.exists()) {
							Utils.downloadAttachment(fileNum, displayName,
									activity, null, serverCode);
						} else {
							Utils.openFile(f.getAbsolutePath(), activity);
						}
					}
				});
				attachLayout.addView(tv);
				((LinearLayout.LayoutParams) tv.getLayoutParams()).topMargin = 10;
			}
		}
		// Only this activity gets the card appended; NewsDetailActivity's card is already in its
		// layout.
		if (activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())) {
			ShangquanRepliesActivity tab = (ShangquanRepliesActivity) activity;
			tab.linearLayout.addView(layout);
		}
		TextView praiseListTextView = (TextView) layout.findViewById(R.id.praiseStr);
		// The praise row, the grandparent of the text view, is shown only on this activity and
		// only when a praise list is present.
		if (praiseListStr != null && !"".equals(praiseListStr) && !"null".equals(praiseListStr)
				&& activity.getClass().toString().equals(ShangquanRepliesActivity.class.toString())) {
			((View) praiseListTextView.getParent().getParent()).setVisibility(View.VISIBLE);
			praiseListTextView.setText(praiseListStr);
		} else {
			((View) praiseListTextView.getParent().getParent()).setVisibility(View.GONE);
		}
		
		return cover;
	}

	/**
	 * The view's tag gives the current state: "unpraised" sends a praise, and any other tag sends
	 * an unpraise.
	 */
	public void praise(View v) {
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Read on the main thread before the task starts, because the background method uses it.
		final String status_praised = v.getTag().toString();
		new AsyncTask<Void, Integer, String>() {

			private ProgressDialog dialog;

			protected void onPreExecute() {
				dialog = new ProgressDialog(ShangquanRepliesActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				// doInBackground returns null only when the server answers with result "true"; any
				// other outcome returns an error message or the generic failure text.
				String success = null;
				try {
					HttpResponse httpResponse = null;
					if ("unpraised".equals(status_praised)) {
						httpResponse = WebsiteServiceInvoker
								.praiseMessage(rootMsgIdetity);
					} else {
						httpResponse = WebsiteServiceInvoker
								.unpraiseMessage(rootMsgIdetity);
					}
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						JSONObject jobj = new JSONObject(result);
						if (jobj.has("result")) {
							success = jobj.getString("result");
							if ("true".equals(success)) {
								return null;
							}
						}
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (Exception e) {
					// An exception with no message falls through to the generic failure string.
					if (e != null && e.getMessage() != null) {
						Log.e(TAG, e.getMessage());
						return e.getMessage();
					}
				}
				return getResources().getString(R.string.failed);
			}

			protected void onPostExecute(String result) {
				// On failure the dialog is closed here. On success it stays open and is handed to
				// init, so it remains up during the refresh.
				if (result != null) {
					dialog.dismiss();
					if (QyesApp.debug) {
						Toast.makeText(ShangquanRepliesActivity.this, result,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ShangquanRepliesActivity.this,
								R.string.failed, Toast.LENGTH_SHORT).show();
					}
				} else {
					init(null, dialog);
				}
			}
		}.execute();
	}
	
	private static final String TAG = ShangquanRepliesActivity.class
			.getSimpleName();

	/**
	 * Shows a bottom popup in which a radio choice sets reportType and free text is sent as
	 * feedback together with that type.
	 */
	public void report(View v) {
		// Defaults to the repeat type, so submitting without touching the radio group still sends
		// a type.
		reportType = getResources().getString(R.string.repeat_report);
		View view = getLayoutInflater().inflate(R.layout.report_doulaikan, null);
		final EditText contentText = (EditText) view.findViewById(R.id.text);
		final PopupWindow selectPopupWindow = new PopupWindow(view,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		view.findViewById(R.id.cancel_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						selectPopupWindow.dismiss();
					}
				});
		view.findViewById(R.id.submit_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The network check comes before dismissing, so the popup stays open with
						// the user's text when offline.
						if (!Utils.networkAvailable(ShangquanRepliesActivity.this)) {
							Toast.makeText(ShangquanRepliesActivity.this,
									R.string.check_network, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						selectPopupWindow.dismiss();
						String temp = contentText.getText().toString().trim();
						// Text that is blank after trimming is rejected with a toast and not sent.
						if (temp.length() == 0) {
							Toast.makeText(
									ShangquanRepliesActivity.this,
									getResources().getString(
											R.string.help_text_not_null),
									Toast.LENGTH_SHORT).show();
						} else {
							// The feedback body holds the current account and a content string of
							// the form "type,text".
							final Map<String, Object> datas = new HashMap<String, Object>();
							datas.put("loginid", QyesApp.curAccount);
							datas.put("fankuibt", "Android客户端用户反馈");
							datas.put("neirong", reportType + "," + temp);
							progressDialog = new ProgressDialog(ShangquanRepliesActivity.this);
							progressDialog
									.setMessage(getResources()
											.getString(
													R.string.help_text_waitting));
							progressDialog.show();
							// Network I/O runs on a plain thread, and results reach the UI only
							// through handler messages.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										HttpResponse response = WebsiteServiceInvoker
												.postFeedback(datas);
										// A null response posts no result message; only the
										// finally message follows.
										if (response != null) {
											HttpEntity entity = response
													.getEntity();
											String temp = EntityUtils
													.toString(entity);
											Message msg = new Message();
											Bundle data = new Bundle();
											data.putString("responseText", temp);
											msg.setData(data);
											handler.sendMessage(msg);
										}
									} catch (Exception e) {
										// arg1 2 marks failure, and arg1 3 is posted from finally
										// after every attempt; a message with neither carries the
										// response text.
										Message msg = new Message();
										msg.arg1 = 2;
										handler.sendMessage(msg);
									} finally {
										Message msg = new Message();
										msg.arg1 = 3;
										handler.sendMessage(msg);
									}
								}
							}).start();

						}
					}
				});
		RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup);
		// Adds left padding to every radio button in the group.
		for (int i = 0, count = rg.getChildCount(); i < count; i++) {
			((RadioButton) rg.getChildAt(i)).setPadding(50, 0, 0, 0);
		}
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.repeat_doulaikan_report) {
					reportType = getResources().getString(R.string.repeat_report);
				} else if (checkedId == R.id.eroticism_doulaikan_report) {
					reportType = getResources().getString(
							R.string.eroticism_report);
				} else if (checkedId == R.id.violence_doulaikan_report) {
					reportType = getResources().getString(
							R.string.violence_report);
				} else if (checkedId == R.id.comments_doulaikan_report) {
					reportType = getResources().getString(
							R.string.comments_report);
				}
			}
		});

		// 设置弹出窗体外部可点击
		selectPopupWindow.setOutsideTouchable(true);
		// 设置弹出窗体的宽
		selectPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		selectPopupWindow.setHeight(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的背景
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置弹出窗体动画
		selectPopupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
		// The window resizes when the keyboard opens so the text box stays visible.
		selectPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 设置弹出窗体显示位置
		selectPopupWindow.showAtLocation(
				(View) findViewById(R.id.rootView), Gravity.BOTTOM,
				0, 0);
	}
	/**
	 * Built as a field during construction on the main thread, so handleMessage runs on the UI
	 * thread and can dismiss the dialog and show toasts.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Each message closes the dialog, so the later finally message is harmless.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (msg.arg1 == 2) {
				Toast.makeText(
						ShangquanRepliesActivity.this,
						getResources().getString(R.string.failed),
						Toast.LENGTH_LONG).show();
			} else if (msg.arg1 == 3) {
			} else {
				String responseText = msg.getData().getString("responseText");
				// Success is a plain substring test for "true" in the response; a reply without it
				// shows no toast.
				if (responseText.indexOf("true") > -1) {
					Toast.makeText(
							ShangquanRepliesActivity.this,
							getResources().getString(
									R.string.help_text_submit_success),
							Toast.LENGTH_LONG).show();
				}
			}
		};
	};
	/**
	 * Adds one clickable row per reply session, with a cached head icon, the user name, a short
	 * summary and the converted time. Each row is inserted at index 1, so a list A, B, C ends up
	 * shown as post, C, B, A.
	 */
	public void createItemOfReplies(List<Map<String,String>> list){
		try{
		for (int i = 0; i < list.size(); i++) {
			Map<String,String> map = list.get(i);
			LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.item_shangquanreply, null);
			final String sessionId = map.get("sessionId");
			final String serverCode = map.get("serverCode");
			final String lastUser = map.get("lastUser");
			String lastUserName = map.get("lastUserName");
			String summary = map.get("lastContent");
			item.setTag(map);
			// The head icon URL comes from the session's own server code and last user, not from
			// the activity's serverCode.
			String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(serverCode, lastUser);
			final String theUserName = lastUserName;
			ImageView imgView = (ImageView) item.findViewById(R.id.head);
			// Icons are cached in memory and on disk, decoded in RGB_565, with the default head
			// shown while loading and on failure.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageOnLoading(R.drawable.myhead)
					.showImageOnFail(R.drawable.myhead)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(head_url, imgView, options);
			TextView textView = (TextView) item.findViewById(R.id.theUserName);
			textView.setText(theUserName);
			// Summaries over 15 characters are cut: a 20-character text shows its first 15
			// characters plus "...".
			if(summary != null && summary.length() > 15){
				summary = summary.substring(0, 15)+ "...";
			}
			((TextView)item.findViewById(R.id.summary)).setText(summary);
			String createTime = map.get("createTime");
			// Same conversion as the post card, without the slash and seconds trimming; a null or
			// non-numeric time throws NumberFormatException, which is caught so the time view
			// keeps its layout text.
			try {
				Date d = new Date(Long.parseLong(createTime));
				createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
				String time = TimeUtils.string2Timezone("yyyy-MM-dd HH:mm:ss", createTime, "yyyy-MM-dd HH:mm:ss", "Asia/Shanghai");
				((TextView)item.findViewById(R.id.time)).setText(time);
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
			item.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ShangquanRepliesActivity.this, NewsDetailActivity.class);
					intent.putExtra("summary", summary4Doulaikan);
					intent.putExtra("serverCode", serverCode);
					intent.putExtra("msgId", rootMsgIdetity);
					intent.putExtra("sessionId", sessionId);
					intent.putExtra("come_from_shangquan", true);
					// Opens the session in NewsDetailActivity for a result; onActivityResult then
					// refreshes the page.
					startActivityForResult(intent, TO_NEWS_DETAIL_REQUESTCODE);
				}
			});
			// Index 1 requires the post card to be at index 0 already, otherwise addView throws
			// IndexOutOfBoundsException.
			linearLayout.addView(item, 1);
		}
		}catch(Resources.NotFoundException e1){
			if (QyesApp.debug) {
				Toast.makeText(ShangquanRepliesActivity.this,
						e1.getMessage(), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(ShangquanRepliesActivity.this, R.string.data_wrong,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	private static final int TO_CMT_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * Request code used when opening a reply session.
	 */
	protected static final int TO_NEWS_DETAIL_REQUESTCODE = 102;
	protected String article;
	protected String column;
	protected String company;
	protected String summary;
	protected String scope;
	protected String spId;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			ShangquanRepliesAsyncTask task = new ShangquanRepliesAsyncTask(
					this, false, rootMsgIdetity, "");
			task.execute(new String[] { serverCode });
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_OK to the caller and finishes, and the key is still passed on to the
		// superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){//返回键
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void share(View v){
		JSONObject json = new JSONObject();
		// Takes the part after the last dash: "a-b-42" gives "42", and an identity without a dash
		// is used whole because lastIndexOf returns -1.
		String str = rootMsgIdetity.substring(rootMsgIdetity.lastIndexOf("-")+ 1);
		final String url = WebsiteServiceInvoker.getWebsiteServerURL() + "/cas/"+ serverCode + "/" + str;
		final String titleOfArticle = title4Doulaikan;
		summary = titleOfArticle;
		final String summaryOfArticle = summary4Doulaikan;
		int w = 80;
		int h = 80;
		// Joins URL, title, cover URL, summary, width 80 and height 80 with the same fixed
		// separator string; popupShareWindow receives it as its first argument.
		final String infoStr = url + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
				+ titleOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
				+ coverOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@"
				+ summaryOfArticle + "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + w
				+ "@@@@&&&&,,,,@@@@@@@@@@@@@@@@@" + h;
		try {
			// The JSON sends the raw cover path, while the joined string above carries the full
			// coverOfArticle URL.
			json.put("title", titleOfArticle);
			json.put("summary", summaryOfArticle);
			json.put("qyescode", serverCode);
			json.put("code", rootMsgIdetity);
			json.put("cover", cover);
			json.put("msgIdentity", rootMsgIdetity);
			
			NewsCmtUtil.popupShareWindow(infoStr, "thing", json.toString(), serverCode, this, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
