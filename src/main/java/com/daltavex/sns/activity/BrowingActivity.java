/*
 * Shows the user's browsing history in two tabs, news and product messages, chosen with a radio
 * group at the top, and both tabs draw into the same content_lin container. onCreate loads the tab
 * whose radio button starts checked, then initTopSpName adds a listener that reloads the container
 * on every later switch. News entries are built directly from NewsService. Product entries come
 * from ShangquanhistoryService, are turned into JSON on a worker thread, and each is handed back
 * to the UI thread, where createItemOfShangquan builds a card and wires its praise, delete,
 * company-name and card click handlers.
 */
package com.daltavex.sns.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.db.ShangquanhistoryService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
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

/**
 * 我浏览的界面
 *   <p>功能: 显示我浏览过的产品跟消息</p>
 */
public class BrowingActivity extends BaseActivity {
	/**
	 * Log tag used by every Log.e call in this activity, including those inside the anonymous
	 * AsyncTasks and Runnables.
	 */
	private String TAG = "BrowingActivity";
	private LinearLayout content_lin_left, content_lin_right,content_lin;
	private View mything_item;
	private View mypub_item;
	private RelativeLayout  my_pub,my_thing;
	private LinearLayout my_pub_content_lin,my_thing_content_lin,my_news_content_lin; 
	private TextView count_mypub_tv;
	private ScrollView mScrollView;
	private RadioGroup topLanmuRadioGroup;
	/**
	 * Passed unchanged into addShangquanhistory and then createItemOfShangquan; it stays empty
	 * because nothing in this activity assigns it.
	 */
	private String dateStr = "";
	/**
	 * Forwarded to NewsDetailActivity as the "cpName" extra when a product card opens its detail
	 * page; nothing in this activity assigns it.
	 */
	private String cpName;
	/**
	 * Request codes for startActivityForResult: 105 opens the detail page, 110 opens the replies
	 * page, and 500 (REQUEST_CODE_FINISH) opens the organization info page.
	 */
	protected static final int TO_CMT_ACTIVITY_REQUEST_CODE = 105;
	protected static final int TO_REPLIES_ACTIVITY_REQUEST_CODE = 110;
    public String   spPar = "";
    private PullToRefreshScrollView mPullRefreshScrollView;
	private LinearLayout linearLayout_parent;
	private static final int REQUEST_CODE_FINISH = 500;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before super.onCreate and setContentView so that views inflated
		// from the layout pick up the chosen font style.
		currentFontStyle = getFontStyle();
		setTheme(currentFontStyle);
		
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.browing_history_activity01);
        
        initUI_new();
        
        // Some app builds recolour the title bar with a fixed green.
        if(QyesApp.isXianBei()){
			findViewById(R.id.shanguan_title).setBackgroundColor(Color.parseColor("#378940"));
		}
        
        topLanmuRadioGroup = (RadioGroup) findViewById(R.id.lanmuLayout_top1);
		// The initially checked button decides the first tab by its label: "消息" loads news
		// history, and any other label loads product history.
		RadioButton radioButton01 = (RadioButton) findViewById(topLanmuRadioGroup.getCheckedRadioButtonId());
		String sp = radioButton01.getText().toString();
		
		if(sp.equals("消息")){
			// Each tab has an indicator view: view_01 for news and view_02 for products. The
			// active one is shown in the xianbeiicon colour and the other is made invisible.
			this.addNewshistiry(content_lin);
			findViewById(R.id.view_01).setVisibility(View.VISIBLE);
			findViewById(R.id.view_01).setBackgroundColor(getResources().getColor(R.color.xianbeiicon));
			findViewById(R.id.view_02).setVisibility(View.INVISIBLE);
		}else {
			this.addShangquanhistory(dateStr,content_lin, cpName);
			findViewById(R.id.view_02).setVisibility(View.VISIBLE);
			findViewById(R.id.view_02).setBackgroundColor(getResources().getColor(R.color.xianbeiicon));
			findViewById(R.id.view_01).setVisibility(View.INVISIBLE);
		}
        
        
        // The listener is attached after the first load, so the initial content is filled by the
        // code above and not by a check-change event; only later switches test the network.
        initTopSpName();
    }
	
	/**
	 * Inflates two copies of bizcard_show2_item04 and keeps references into each, one labelled for
	 * product browsing and one for news browsing. Products and news are actually drawn into
	 * content_lin, not into these copies.
	 */
	private void initUI_new(){
		((TextView) findViewById(R.id.app_doulaikan_name)).setText(R.string.my_browing);
		
		content_lin = (LinearLayout) findViewById(R.id.content_lin);
		mypub_item = this.getLayoutInflater().inflate(R.layout.bizcard_show2_item04, content_lin_left);
		my_pub = (RelativeLayout) mypub_item.findViewById(R.id.my_pub);
		my_pub_content_lin = (LinearLayout) mypub_item.findViewById(R.id.my_pub_content_lin);
		((TextView) mypub_item.findViewById(R.id.my_tv_fb)).setText(R.string.my_thing_browing);
		
		mything_item = this.getLayoutInflater().inflate(R.layout.bizcard_show2_item04, content_lin_right);
		my_thing = (RelativeLayout) mything_item.findViewById(R.id.my_pub);
		my_news_content_lin = (LinearLayout) mything_item.findViewById(R.id.my_pub_content_lin);
		((TextView) mything_item.findViewById(R.id.my_tv_fb)).setText(R.string.my_news_browing);
	}
	
	private void initTopSpName()
	{
		topLanmuRadioGroup = (RadioGroup) findViewById(R.id.lanmuLayout_top1);
		topLanmuRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Without a network the user gets a toast and the container keeps its old content,
				// even though the radio button has already switched.
				if(!Utils.networkAvailable(BrowingActivity.this)){
						Toast.makeText(BrowingActivity.this,R.string.check_network, Toast.LENGTH_SHORT).show();
				}else{
					RadioButton rbtn = (RadioButton) group.findViewById(checkedId);
					String spName = rbtn.getText().toString();
					// Only the labels "消息" and "产品" are acted on; a button with any other label
					// leaves the content unchanged. Both branches clear and refill the same
					// container.
					if("消息".equals(spName)){
						addNewshistiry(content_lin);
						findViewById(R.id.view_01).setVisibility(View.VISIBLE);
						findViewById(R.id.view_01).setBackgroundColor(getResources().getColor(R.color.xianbeiicon));
						findViewById(R.id.view_02).setVisibility(View.INVISIBLE);
					} 
					if("产品".equals(spName)){
						addShangquanhistory(dateStr,content_lin, cpName);
						findViewById(R.id.view_02).setVisibility(View.VISIBLE);
						findViewById(R.id.view_02).setBackgroundColor(getResources().getColor(R.color.xianbeiicon));
						findViewById(R.id.view_01).setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}
	
	
	/**
	 * Clears the container and then adds one view per stored news entry, built by
	 * NewsUtils.buildNews, in reversed storage order, so the last stored entry appears at the top.
	 * A null or empty history only shows the no_data toast.
	 */
	private void addNewshistiry(LinearLayout linearLayout)
	{
		linearLayout.removeAllViews();
		
		NewsService newsService = new NewsService(this);
	    List<Map<String,String>> newshistoryList = newsService.getAllNewshistory();
	    
		if (newshistoryList!=null&&newshistoryList.size()>0) {
			// Reversal happens in place on the list that NewsService returned, before the views
			// are built.
			Collections.reverse(newshistoryList);
			for( Map<String,String> map : newshistoryList)
		    {
				View v = NewsUtils.buildNews(map, this, false);
				linearLayout.addView(v);
		    }
		} else {
			Toast.makeText(this,R.string.no_data, Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	/**
	 * Clears the container and loads stored product history. Parsing runs on a new thread, and
	 * every card is created on the UI thread through runOnUiThread. Each post joins the main queue
	 * in loop order, so cards appear in storage order, unlike the reversed news list. An empty
	 * list only shows the no_data toast.
	 */
	private void addShangquanhistory(final String dateStr,LinearLayout linearLayout, String cpName)
	{
		linearLayout.removeAllViews();
		
		ShangquanhistoryService servie = new ShangquanhistoryService(this);
		
		// The list is final so the worker thread can read it; it is read there and nowhere else
		// while the thread runs.
		final List<Map<String, String>> list = servie.getAllShangquanhistory();
		if (list.size() > 0){
			new Thread(new Runnable() {

				@Override
				public void run() {
					try
					{
						for (int i=0;i<list.size();i++) {
							Map<String, String> map = list.get(i);
							// Each stored map is serialised with fastjson and parsed back as an
							// org.json JSONObject, which is the type createItemOfShangquan
							// expects.
							final JSONObject jsonObj = new JSONObject(JSON.toJSONString(map));
							JSONArray msgFilesJson = new JSONArray();
							// msgFiles is stored as a string and is parsed only when it is
							// present, non-null, not "" or "null", and contains both brackets;
							// otherwise the card gets an empty file array. A bracketed string that
							// still fails to parse throws JSONException, which ends the loop for
							// every remaining entry.
							if (jsonObj.has("msgFiles") && !jsonObj.isNull("msgFiles")
									&& !"".equals(jsonObj.getString("msgFiles")) && !"null".equals(jsonObj.getString("msgFiles"))
									&& jsonObj.getString("msgFiles").contains("[") && jsonObj.getString("msgFiles").contains("]")) {
								msgFilesJson = new JSONArray(jsonObj.getString("msgFiles"));
							}
							// Copied into a final local so the UI Runnable can capture the value
							// chosen for this iteration.
							final JSONArray filesJson = msgFilesJson;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										// A null oldLayout makes createItemOfShangquan inflate a
										// new card and append it to linearLayout.
										createItemOfShangquan(jsonObj, filesJson, null, dateStr, linearLayout, cpName);
									} catch (JSONException e) {
										Log.e(TAG, e.getMessage());
									}
								}
							});
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
						
					}
					catch (JSONException e)
					{
						Log.e(TAG, e.getMessage());
					}
				}
			}).start();
		} else {
			Toast.makeText(this,R.string.no_data, Toast.LENGTH_SHORT).show();
		}
	}
	

	 /**
	  * Returns true only when url and the route stored under "sc:app" both parse to a host and the
	  * two hosts are equal, ignoring case. A null url returns false without reading the route.
	  * Callers append session parameters only when this is true.
	  */
	 private boolean isStoreHost(String url) {
		 if (url == null) {
			 return false;
		 }
		 // String.valueOf turns a null route into the text "null", which has no host, so this
		 // method then returns false.
		 String route = String.valueOf(new AppRouteService(this).getRoute("sc:app"));
		 String host = Uri.parse(url).getHost();
		 String routeHost = Uri.parse(route).getHost();
		 return host != null && routeHost != null && host.equalsIgnoreCase(routeHost);
	 }

	 private void initUI()
	 {
		  ((TextView) findViewById(R.id.app_doulaikan_name)).setText(R.string.my_browing);
		  
		  
		  content_lin_left = (LinearLayout) findViewById(R.id.content_lin_left);
		  content_lin_right = (LinearLayout) findViewById(R.id.content_lin_right);
		  
		  mypub_item = this.getLayoutInflater().inflate(R.layout.bizcard_show2_item04, content_lin_left);
		  my_pub = (RelativeLayout) mypub_item.findViewById(R.id.my_pub);
		  my_pub_content_lin = (LinearLayout) mypub_item.findViewById(R.id.my_pub_content_lin);
		  ((TextView) mypub_item.findViewById(R.id.my_tv_fb)).setText(R.string.my_thing_browing);
		  
		  mything_item = this.getLayoutInflater().inflate(R.layout.bizcard_show2_item04, content_lin_right);
		  my_thing = (RelativeLayout) mything_item.findViewById(R.id.my_pub);
		  my_news_content_lin = (LinearLayout) mything_item.findViewById(R.id.my_pub_content_lin);
		  ((TextView) mything_item.findViewById(R.id.my_tv_fb)).setText(R.string.my_news_browing);
		  
	 }
	 
	 /**
	  * Builds or refreshes one product card from a message JSON object and its file array. When
	  * oldLayout is null, a layout is chosen from the attachments and appended to linearLayout.
	  * When oldLayout is given, it is reused as is: no file parsing happens, so imgs stays empty
	  * and article_temp stays null, and the view is not added again. Throws JSONException if a
	  * required key such as createUser, msgId, praiseCount or companyCode is missing.
	  */
	 public void createItemOfShangquan(JSONObject json, JSONArray filesJson, RelativeLayout oldLayout, String dateStr, LinearLayout linearLayout, String cpName1) throws JSONException {
			
			List<String> imgs = new ArrayList<String>();
			String img_temp = null;
			String article_temp = null;
			
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);	
			int w = outMetrics.widthPixels;
			
			View layout = oldLayout;
			if (oldLayout == null) {
				List<Map<String, String>> attachment = new ArrayList<Map<String,String>>();
				Map<String, String> voice = new HashMap<String, String>();
				// Sorts the files by fileType. For "image", the "_middle" variant path is
				// collected. For "voice", only the last voice file's number and name are kept,
				// because every voice file overwrites the same map. Every other type becomes its
				// own attachment entry.
				for (int j=0; j < filesJson.length(); j++) {
					JSONObject file = filesJson.getJSONObject(j);
					String fileType = file.getString("fileType");
					if (fileType.equals("image")) {
						String filePath = file.getString("filePath");
						int i = filePath.lastIndexOf('.');
						if (i!=-1) {
							// The suffix goes before the last dot, so "a/b.jpg" becomes
							// "a/b_middle.jpg". A path with no dot is skipped and adds no image.
							String name = filePath.substring(0, i) + "_middle" + filePath.substring(i);
							String companycode = file.getString("companyCode");
							img_temp = ApplicationFileServiceInvoker.getImagePath(companycode, name);
							imgs.add(img_temp);
						}
					} else if (fileType.equals("voice")) {
						String fileNum = file.getString("fileNum");
						String displayName = file.getString("displayName");
						voice.put("fileNum", fileNum);
						voice.put("displayName", displayName);
					} else {
						Map<String, String> map = new HashMap<String, String>();
								String fileNum = file.getString("fileNum");
								String displayName = file.getString("displayName");
								map.put("fileNum", fileNum);
								map.put("displayName", displayName);
								attachment.add(map);
					}
				}
				
				
				// attachArticle is used only when article is missing, null, "null" or blank, and
				// attachArticle itself has real content. A non-empty article leaves article_temp
				// null, so the card is drawn as a normal item.
				if ((!json.has("article") || json.isNull("article") || "null".equals(json.getString("article")))|| "".equals(json.getString("article").trim()) ) {
					if(json.has("attachArticle") && !json.isNull("attachArticle") && !"null".equals(json.getString("attachArticle")) && !"".equals(json.getString("attachArticle").trim())){
						article_temp = json.getString("attachArticle");
					}
				}
				
				// Layout choice: with an article, article_layout. Otherwise exactly 3 images gives
				// item_shangquan5 (three image slots), 1, 2 or 4 and more images give
				// item_shangquan3 (one image), and no images give item_shangquan4.
				if (article_temp == null) {
					if(imgs.size() > 0){
						if(imgs.size() == 3){
							layout = this.getLayoutInflater().inflate(R.layout.item_shangquan5, null);
						}else{
							layout = this.getLayoutInflater().inflate(R.layout.item_shangquan3, null);
						}
					} else {
						layout = this.getLayoutInflater().inflate(R.layout.item_shangquan4, null);
					}
				} else {
					layout = this.getLayoutInflater().inflate(R.layout.article_layout, null);
				}
			}
			
			// The tag holds the message JSON and the file array joined by a comma, so the card
			// carries its source data.
			layout.setTag(json.toString() + "," + filesJson.toString());
			
			final String createUser = json.getString("createUser");
			final String cpcode = json.getString("createCompanyCode");
			String name = json.getString("createUserName");
			// The cached name lookup runs only when both the name and avatar version keys are
			// present and non-null.
			if (json.has("name_ver") && !json.isNull("name_ver") && json.has("avatar_ver") && !json.isNull("avatar_ver")) {
				String name_ver = json.getString("name_ver");
				String avatar_ver = json.getString("avatar_ver");
				String ret = CacheUtil.getNameCache(createUser, name_ver, name, avatar_ver, cpcode, BrowingActivity.this);
				name = ret;
			}
			if (name != null && "null".equals(name)) {
			}
			// The name label shows the company name; a missing or "null" value becomes empty text.
			String cpname = json.getString("companyName");
			if (cpname == null || "null".equals(cpname)) {
				cpname = "";
			}
			// createTime is read as epoch milliseconds. The date label shows it as "MM/dd" through
			// TimeUtils and stays empty when the time is missing or "null".
			String time = json.getString("createTime");
			if (time == null || "null".equals(time)) {
				time = "";
			}
			String tempDate = "";
			if (!"".equals(time)) {
				tempDate = TimeUtils.long2DateStr(Long.parseLong(time), this, "MM/dd");
				if (!tempDate.equals(dateStr)) {
			    }
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String timeStr = sdf.format(new Date(Long.parseLong(time)));
			}
			
			String content = json.getString("content");
			if (content == null || "null".equals(content)) {
				content = "";
			}
			final String summary;
			if ("".equals(content.trim()) ) {
				String summar = json.getString("summary");
			}
			// The card title always comes from the summary field, even when content has text.
			summary = json.getString("summary");
			
			if(article_temp != null){
				// Article cards are drawn by ShangquanActivity.showTuWenLayout, which requires the
				// article_layout root to be a LinearLayout; title and images are not set here for
				// them.
				ShangquanActivity.showTuWenLayout(article_temp, (LinearLayout)layout, this);
			} else {
				((TextView)layout.findViewById(R.id.title)).setText(summary);
				if(imgs.size() == 3){
					ImageView imgView01 = (ImageView)layout.findViewById(R.id.image_01);
					ImageView imgView02 = (ImageView)layout.findViewById(R.id.image_02);
					ImageView imgView03 = (ImageView)layout.findViewById(R.id.image_03);
					// Each card creates its own FinalBitmap with the app cache directory and the
					// default_image placeholder for both loading and failure.
					FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),
							 2 * 1024 * 1024,
							 20 * 1024 * 1024,
							 2);
					String head_url = imgs.get(0);
					String head_url01 = imgs.get(1);
					String head_url02 = imgs.get(2);
					fb.configLoadfailImage(R.drawable.default_image);
					fb.configLoadingImage(R.drawable.default_image);
					// All images use the same size, derived from the screen width w: width (w-5)/3
					// and height (w-20)*2/9. For w = 1080 that is 358 by 235 in integer
					// arithmetic.
					fb.display(imgView01, head_url,(w-5)/3,(w-20)*2/9 );
					fb.display(imgView02, head_url01,(w-5)/3,(w-20)*2/9);
					fb.display(imgView03, head_url02,(w-5)/3,(w-20)*2/9);
				}else if(imgs.size() > 0){
					ImageView imgView = (ImageView)layout.findViewById(R.id.image);
					FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),
							 2 * 1024 * 1024,
							 20 * 1024 * 1024,
							 2);
					String head_url = imgs.get(0);
					fb.configLoadfailImage(R.drawable.default_image);
					fb.configLoadingImage(R.drawable.default_image);
					fb.display(imgView, head_url,(w-5)/3,(w-20)*2/9 );
				}
			}
			
			// The reply count label is filled only when newReplyCount is present and not "null";
			// otherwise the layout's own text stays.
			if (json.has("newReplyCount") && (!json.isNull("newReplyCount")) && (!"null".equals(json.getString("newReplyCount"))))
			{
				 ( (TextView) layout.findViewById(R.id.comment) ).setText(getResources().getString(R.string.think_talk) + " " + json.getString("newReplyCount"));
			}
			
			final String companyCode = json.getString("companyCode");
			TextView nameView = (TextView)layout.findViewById(R.id.name);
			nameView.setText(cpname);
			// When the message has a company code, the click opens the store page in
			// TuwenWebViewActivity. The URL is the "sc:app" route plus "//store?storeCode=", with
			// the session token and account appended.
			nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (companyCode != null) {
						Intent intent = new Intent(BrowingActivity.this, TuwenWebViewActivity.class);
						intent.putExtra("from", OrganizationActivity.class.toString());
						AppRouteService service = new AppRouteService(BrowingActivity.this);
						String url = service.getRoute("sc:app") + "//store?storeCode=" + companyCode + "&mtn=" + QyesApp.token + "&loginId=" + QyesApp.curAccount;
						intent.putExtra("url", url);
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClass(BrowingActivity.this, OrgInfoActivity.class);	
						intent.putExtra("status", 0);
						
						// Fallback path: use cached organization info if OrgManager has it.
						// Otherwise search the web service within the click handler, which must
						// return an orgType of "3" to continue. On a JSON or network failure, a
						// missing orgType, or a missing or empty content, a toast is shown and the
						// page does not open.
						OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(companyCode);
						if (orgInfo!=null) {
							intent.putExtra("cancelSubFollow", true);
							intent.putExtra("qyescode", orgInfo.getQyescode());
						} else {
							try {
								HttpResponse httpResponse = WebsiteServiceInvoker.searchOrg(companyCode, false);
								if (HttpUtil.isAvaliable(httpResponse)) {
									String responseText = EntityUtils.toString(httpResponse.getEntity());
									JSONObject jsonObj = new JSONObject(responseText);
									Boolean result = jsonObj.getBoolean("result");
									if(result){
										if (jsonObj.has("content") && jsonObj.getJSONObject("content").length()>0) {
											JSONObject obj = jsonObj.getJSONObject("content");
											if (!obj.has("orgType") || obj.isNull("orgType")) {
												Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
												return;
											} else {
												String type = obj.getString("orgType");
												if ("3".equals(type)) {
													
												} else {
													Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscription_not_exist), Toast.LENGTH_SHORT).show();
													return;
												}
											}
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
										} else {
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.org_not_exist), Toast.LENGTH_SHORT).show();
											return;
										}
									} 
								} 
								// Reached whenever the search did not return early, including when
								// the response was unavailable or result was false; in those cases
								// orginfo stays null but the page still opens with apply set.
								intent.putExtra("apply", true);
							} catch (Exception e) {
								Log.e("", "", e);
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
								return;
							} 
						}
						intent.putExtra("orginfo", orgInfo);
						intent.putExtra("search_type", 3);
						startActivityForResult(intent, REQUEST_CODE_FINISH);
					}
				}
			});
			
			((TextView)layout.findViewById(R.id.time)).setText(tempDate);
			   
			  
			final ImageView goodBtn = (ImageView)layout.findViewById(R.id.praiseImage);
			boolean praise_temp = false;
			if(json.has("praised"))
			{
				// A missing "praised" key counts as not praised; getBoolean throws JSONException
				// if the value is not a boolean.
				praise_temp = json.getBoolean("praised");
			}
			final boolean praise = praise_temp;
			
			String praiseCount = json.getString("praiseCount");
			final TextView praiseCountTextView = (TextView)layout.findViewById(R.id.praise);
			// The count text is the localised "good" label, a space, then the number. The praise
			// callback later splits on spaces and reads the second piece to update it.
			praiseCountTextView.setText(getResources().getString(R.string.good) + " " + praiseCount);
			final String msgId = json.getString("msgId");
			// The msgId tag is replaced right away by the praise state below. The click handler
			// reads goodBtn's tag as "praised" or "unpraised" to decide which call to make.
			goodBtn.setTag(msgId);
			praiseCountTextView.setTag(msgId+"_tv");
			if (praise)
			{
				goodBtn.setTag("praised");
				goodBtn.setImageResource(R.drawable.good2);
			  
			}else{
				goodBtn.setTag("unpraised");
				goodBtn.setImageResource(R.drawable.good);
			}
		
			layout.findViewById(R.id.praiseLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!Utils.networkAvailable(BrowingActivity.this)){
						Toast.makeText(BrowingActivity.this,R.string.check_network, Toast.LENGTH_SHORT).show();
					}else{
						// The state is read once when the click happens and captured, so the
						// request and the UI update both use the state as it was before the tap.
						final String status_praised = goodBtn.getTag().toString();
						new AsyncTask<Void, Integer, String>()
						{
							private ProgressDialog dialog;
							@Override
							protected void onPreExecute()
							{
								dialog = new ProgressDialog(BrowingActivity.this);
								dialog.setMessage(getResources().getString(R.string.waiting));
								dialog.setCancelable(false);
								dialog.show();
							}
							@Override
							protected String doInBackground(Void... params)
							{
								try
								{
									HttpResponse httpResponse;
									if ("unpraised".equals(status_praised))
									{
										// An unpraised message is praised and a praised one is
										// unpraised, each by its message id.
										httpResponse = WebsiteServiceInvoker.praiseMessage(msgId);
									}
									else
									{
										httpResponse = WebsiteServiceInvoker.unpraiseMessage(msgId);
									}
									if (HttpUtil.isAvaliable(httpResponse))
									{
										String result = EntityUtils.toString(httpResponse.getEntity());
										JSONObject jobj = new JSONObject(result);
										if (jobj.has("result"))
										{
											String success = jobj.getString("result");
											// On success, the new praised flag is written into the
											// card's JSON object and the whole object is saved
											// through ShangquanService under msgId. The method
											// then returns null to mean success.
											if ("true".equals(success))
											{
												
												if ("unpraised".equals(status_praised))
												{
													json.put("praised", true);
												}
												else
												{
													json.put("praised", false);
												}
												ShangquanService service = new ShangquanService(BrowingActivity.this);
												Map map = JSON.parseObject(json.toString(), new TypeReference<Map>() {});
												service.updateShangquan(map, msgId);
												return null;
											}
											else
											{
												String msg = jobj.getString("msg");
												// Known server codes are mapped to specific resource
												// strings; any other failure code falls through to
												// the generic failed message below.
												if(msg.equals("81.105"))
												{
													return getResources().getString(R.string.tip_has_praised);
												}
												else if(msg.equals("81.101"))
												{
													return getResources().getString(R.string.shangquan_not_exist);
												}else if(msg.equals("81.106")){
													return getResources().getString(R.string.not_praised);
												}
												
											}
										}
									}
								}
								catch (ClientProtocolException e)
								{
									Log.e(TAG, e.getMessage());
									return e.getMessage();
								}
								catch (ParseException e)
								{
									Log.e(TAG, e.getMessage());
									return e.getMessage();
								}
								catch (IOException e)
								{
									Log.e(TAG, e.getMessage());
									return e.getMessage();
								}
								catch (JSONException e)
								{
									Log.e(TAG, e.getMessage());
									return e.getMessage();
								}
								catch (Exception e)
								{
									Log.e(TAG, e.getMessage());
									return e.getMessage();
								}
								// Reached when the response is unavailable, has no result, or
								// carries an unknown error code.
								return getResources().getString(R.string.failed);
							}
							@Override
							protected void onPostExecute(String result)
							{
								dialog.dismiss();
								// A non-null result is an error text and is only shown as a toast;
								// null flips the icon and tag and changes the count by one.
								if(result != null)
								{
									Toast.makeText(BrowingActivity.this, result, Toast.LENGTH_SHORT).show();
								}
								else
								{
									if ("unpraised".equals(status_praised))
									{
										goodBtn.setTag("praised");
										goodBtn.setImageResource(R.drawable.good2);
										// Example: "Good 12" splits into ["Good", "12"], and the
										// text becomes "Good 13". If the label itself contains a
										// space, the piece read is not the number; parsing then
										// fails, the exception is swallowed, and the text stays
										// unchanged.
										String[] ss = praiseCountTextView.getText().toString().split(" ");
										String count = "0";
										if (ss.length>1) {
											count = ss[1];
										}
										try{
											
											praiseCountTextView.setText(getResources().getString(R.string.good) + " " + (Integer.parseInt(count)+1));
										}catch(Exception e){}
									}
									else
									{
										goodBtn.setTag("unpraised");
										goodBtn.setImageResource(R.drawable.good);
										String[] ss = praiseCountTextView.getText().toString().split(" ");
										String count = "0";
										if (ss.length>1) {
											count = ss[1];
										}
										try{
											
											// The count can go below zero, because it is
											// decremented from whatever number the text holds.
											praiseCountTextView.setText(getResources().getString(R.string.good) + " " + (Integer.parseInt(count)-1));
										}catch(Exception e){}
									}
								}
							}
						}.execute();
					}
				}  
			});
			
			 // The delete button is shown when the current account created the message, or when
			 // the cached organization for the message's company marks the user as manager or
			 // super manager.
			 boolean b = false;
			 if (QyesApp.curAccount != null && createUser != null) {
		           b = QyesApp.curAccount.equals(createUser);
		     }
			 
			  OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(json.getString("companyCode"));
			  if (bean != null) {
				  if (bean.getIsManager() == 1 || bean.getIsSuperManager() == 1) {
					     b = true;
				  }
			  }
		     
		     if (b) {
		    	 TextView delTextView = (TextView)layout.findViewById(R.id.del);
		    	 delTextView.setVisibility(View.VISIBLE);
		    	 final View view = layout;
		    	 delTextView.setOnClickListener(new View.OnClickListener() {
		    		 @Override
		    		 public void onClick(View v) {
		    			 AlertDialog.Builder builder = new AlertDialog.Builder(BrowingActivity.this);
		    			 builder.create();
		    			 builder.setTitle(getResources().getString(R.string.remove_shangquan));
		    			 builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		    				 @Override
		    				 public void onClick(DialogInterface dialog, int which) {
		    					if(!Utils.networkAvailable(BrowingActivity.this)){
		    						Toast.makeText(BrowingActivity.this,R.string.check_network, Toast.LENGTH_SHORT).show();
		    					}else{
		    						new AsyncTask<Void, Void, String>()
									{
										private ProgressDialog dialog;

										@Override
										protected void onPreExecute()
										{
											this.dialog = new ProgressDialog(BrowingActivity.this);
											this.dialog.setMessage(getResources().getString(R.string.waiting));
											this.dialog.setCancelable(false);
											this.dialog.show();
										}
										@Override
										protected String doInBackground(Void... params)
										{
											String exInfo = "";
											try
											{
												// hideMessage hides the message on the server.
												// Success returns null and the card is then set to
												// GONE, so it stays a child of the container.
												HttpResponse httpResponse = WebsiteServiceInvoker.hideMessage(msgId);
												if (HttpUtil.isAvaliable(httpResponse))
												{
													String result = EntityUtils.toString(httpResponse.getEntity()); 
													// The raw response body is kept so that, in debug
													// mode, a JSON or other failure can be saved to a
													// file together with the body that caused it.
													exInfo = result;
													JSONObject jobj = new JSONObject(result);
													if (jobj.has("result"))
													{
														String success = jobj.getString("result");
														if ("true".equals(success))
														{
															return null;
														}
													}
												}
											}
											catch (ClientProtocolException e)
											{
												Log.e(TAG, e.getMessage());
												return e.getMessage();
											}
											catch (ParseException e)
											{
												Log.e(TAG, e.getMessage());
												return e.getMessage();
											}
											catch (IOException e)
											{
												Log.e(TAG, e.getMessage());
												return e.getMessage();
											}
											catch (JSONException e)
											{
												Log.e(TAG, e.getMessage());
												if(QyesApp.debug)ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "deleteShangquanMessage");
												return e.getMessage();
											}
											catch (Exception e)
											{
												Log.e(TAG, e.getMessage());
												if(QyesApp.debug)ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "deleteShangquanMessage");
												return e.getMessage();
											}
											return getResources().getString(R.string.failed);
										}
										@Override
										protected void onPostExecute(String result)
										{
											dialog.dismiss();
											if (result != null)
											{
												// Debug builds show the exception or failure text;
												// other builds show only the generic failed message.
												if (QyesApp.debug) {
													Toast.makeText(BrowingActivity.this, result, Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(BrowingActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
												}
											}
											else
											{
												view.setVisibility(View.GONE);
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
			
			// Only a newly inflated card is appended; a reused oldLayout is assumed to be in the
			// container already.
			if(oldLayout == null){
				linearLayout.addView(layout);
			}
			
			((LinearLayout.LayoutParams)(layout.getLayoutParams())).bottomMargin = 1;
			if (linearLayout.getChildCount() == 1) {
				((LinearLayout.LayoutParams)(layout.getLayoutParams())).topMargin = 1;
			}
			
			String toShopUrl = null;
			// bindData is itself a JSON string; its linkUrl, with the text "null" treated as
			// absent, becomes the shop link used by the card click.
			if (json.has("bindData")) {
				String bindDataString = json.getString("bindData");
				JSONObject bindData = new JSONObject(bindDataString);
				if (bindData!=null && bindData.has("linkUrl")) {
					toShopUrl = bindData.getString("linkUrl");
					if ("null".equals(toShopUrl)) {
						toShopUrl = null;
					}
				}
				
			}
			
			final String tmpShopUrl = toShopUrl;
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {					
					
					// Card click has three routes. First, a creator equal to the current account
					// with "------" appended opens the replies page. Second, in a build where
					// QyesApp.isWeiSha() is true and a shop link exists, the shop page opens, with
					// the token and account appended only when isStoreHost matches. Otherwise the
					// news detail page opens with the message id, company code, summary and shop
					// link.
					if(createUser.equals(QyesApp.curAccount + "------" )){
						Intent intent = new Intent(BrowingActivity.this, ShangquanRepliesActivity.class);
						intent.putExtra("rootMsgIdentity", msgId);
						intent.putExtra("createUser", createUser);
						intent.putExtra("serverCode", companyCode);
						intent.putExtra("summary", summary);
						startActivityForResult(intent, TO_REPLIES_ACTIVITY_REQUEST_CODE);				
					}else if(QyesApp.isWeiSha() && tmpShopUrl != null){
						Intent intent = new Intent(BrowingActivity.this, TuwenWebViewActivity.class);
						intent.putExtra("from", OrganizationActivity.class.toString());
						String shopUrl = tmpShopUrl;
						if (isStoreHost(tmpShopUrl)) {
							shopUrl = tmpShopUrl + "&mtn=" + QyesApp.token+"&loginId="+QyesApp.curAccount;
						}
						intent.putExtra("url", shopUrl);
						startActivity(intent);
					}else{
						Intent intent = new Intent(BrowingActivity.this, NewsDetailActivity.class);
						intent.putExtra("come_from_shangquan", true);
						intent.putExtra("msgId", msgId);
						intent.putExtra("serverCode", companyCode);
						intent.putExtra("cpSummary", summary);
						intent.putExtra("cpName", cpName);
						intent.putExtra("createUser", createUser);
						intent.putExtra("tmpShopUrl", tmpShopUrl);
						startActivityForResult(intent, TO_CMT_ACTIVITY_REQUEST_CODE);
					} 
					
				}
			});
			
		}
	  
}
