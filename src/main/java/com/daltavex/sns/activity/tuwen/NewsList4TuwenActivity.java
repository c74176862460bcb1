/*
 * Lists items fetched from the server in pages of ten and lets the user pick one, in one of three
 * modes set by intent extras: shareable articles when launched with a "from" extra matching
 * CreateShangquanActivity, linked products when isProductList is set, and replyable messages
 * otherwise. load() runs an AsyncTask that calls the list method for the mode with the offset
 * start, the search text and qyescode, then builds a row per JSON item into linearLayout and moves
 * start forward. Searching resets start to 0 so the next page replaces the rows rather than being
 * appended. Tapping a row either returns its data through setResult and finishes, or, in message
 * mode, first posts a comment (the article text or uploaded files) to that message through
 * saveComment.
 */
package com.daltavex.sns.activity.tuwen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.service.CmtTaskHelper;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsList4TuwenActivity extends DaltavexActivity {

	private static final String TAG="NewsList4TuwenActivity";

	private boolean fromNewsDetailActivity;
	
	/**
	 * Read from the intent only outside the CreateShangquan mode; when true it changes the back
	 * key, shows the two create links and makes a tapped message upload filePathList.
	 */
	private boolean fromCreateNoteActivity;
	
	public static final String FROM_NEWS_DETAIL_ACTIVITY="fromNewsDetailActivity";
	
	public static final String FROM_CREATE_NOTE_ACTIVITY="fromCreateNoteActivity";
	
	public static final String SHARE_FROM_MYSELF="shareFromMySelf";
	
	public static final String ARTICLE="article";
	
	public static final String FILE_PATH="file_path";
	
	public static final String QYESCODE="qyescode";
	
	public static final String IS_PRODUCT_LIST="isProductList";
	
	public static final String CLOSE="close";
	
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	private ScrollView mScrollView;
	
	public LinearLayout linearLayout;
	
	/**
	 * Offset of the next page to request; advanced by the number of items each successful load
	 * receives and reset to 0 by a search.
	 */
	public int start=0;
	
	/**
	 * Page size passed to every list request.
	 */
	private static final int COUNT = 10;

	private ProgressBar progressLayout;
	
	private EditText searchEditText;
	
	public LinearLayout searchLayout;
	
	private TextView titleTextView;
	
	private String qyescode;
	
	/**
	 * Set when the "from" extra equals CreateShangquanActivity.class.toString(); takes precedence
	 * over isProductList when choosing the list request.
	 */
	private boolean fromCreateShangquan = false;
	
	private boolean isProductList = false;
	
	/**
	 * Sent as the "article" field of the comment when a message is tapped outside create-note
	 * mode.
	 */
	public String articleStr;
	
	/**
	 * Files to upload, one comment per file, when a message is tapped in create-note mode; also
	 * forwarded to CreateShangquanActivity.
	 */
	public List<String> filePathList;
	
	/**
	 * When true, a successful share in create-note mode shows no follow-up dialog.
	 */
	private boolean shareFromMySelf;
	
	public static final int TO_CREATE_NOTE_REQUEST_CODE = 100;
	
	/**
	 * In create-note mode the back key returns RESULT_OK with CLOSE=true and finishes; every other
	 * key, or back in other modes, goes to the default handling.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && fromCreateNoteActivity) {
			Intent intent = new Intent();
			intent.putExtra(CLOSE, true);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			flag=super.onKeyDown(keyCode, event);  
		}
        return flag;  
}  
	
	/**
	 * Reads the mode from the intent, builds the scroll content, wires up search and starts the
	 * first load with a full-screen progress bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list_4_tuwen);
		titleTextView = (TextView)this.findViewById(R.id.titleTextView);
		qyescode=this.getIntent().getStringExtra(QYESCODE);
		isProductList=this.getIntent().getBooleanExtra(IS_PRODUCT_LIST, false);
		// The product title is set first, so the CreateShangquan branch below overwrites it when
		// both apply.
		if(isProductList){
			titleTextView.setText(R.string.product_list);
		}
		// Class.toString() yields "class " plus the full name, so the sender must put exactly that
		// string; in this branch the article, file and create-note extras are not read and keep
		// their defaults.
		if(this.getIntent().getStringExtra("from") != null && this.getIntent().getStringExtra("from").equals(CreateShangquanActivity.class.toString())){
			fromCreateShangquan = true;
			titleTextView.setText(R.string.tuwen_list);
		}else{
			articleStr = getIntent().getStringExtra(ARTICLE);
			fromCreateNoteActivity = getIntent().getBooleanExtra(NewsList4TuwenActivity.FROM_CREATE_NOTE_ACTIVITY, false);
			filePathList = (List<String>) getIntent().getSerializableExtra(FILE_PATH);
			shareFromMySelf = getIntent().getBooleanExtra(NewsList4TuwenActivity.SHARE_FROM_MYSELF, false);
		}
		
		progressLayout=(ProgressBar)this.findViewById(R.id.progressBar);
		// The scroll view gets one child holding the search header followed by linearLayout; rows
		// go only into linearLayout, so clearing it on a new search keeps the header.
		LinearLayout linearLayout_parent = new LinearLayout(this);
		linearLayout_parent.setId(R.id.linear);
		linearLayout_parent.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout_parent.setOrientation(LinearLayout.VERTICAL);
		
		searchLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_layout,null);
		
		// The share_from block sits inside the search header; its create links are shown only in
		// create-note mode, and its tip is hidden in the CreateShangquan and product modes.
		LinearLayout middleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.share_from,null);
		if(fromCreateNoteActivity){
			middleLayout.findViewById(R.id.createTextView).setVisibility(View.VISIBLE);
			// Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
			middleLayout.findViewById(R.id.createTextView).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			middleLayout.findViewById(R.id.createShangquanTextView).setVisibility(View.VISIBLE);
			middleLayout.findViewById(R.id.createShangquanTextView).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes this class's toString as "from" and hands the file list on; the cast
					// selects the Serializable putExtra overload.
					Intent intent = new Intent(NewsList4TuwenActivity.this, CreateShangquanActivity.class);
					intent.putExtra("from", NewsList4TuwenActivity.this.getClass().toString());
					intent.putExtra(FILE_PATH, (Serializable)filePathList);
					startActivity(intent);
				}
			});
		} 
		if(fromCreateShangquan || isProductList){
			middleLayout.findViewById(R.id.tipTextView).setVisibility(View.GONE);
		} 
		searchLayout.addView(middleLayout);
		
		// Keeps a reference to this activity's search header in a static field of QyesApp.
		QyesApp.newsSearchLayout = searchLayout;
		linearLayout_parent.addView(searchLayout);
		
		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout_parent.addView(linearLayout);
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);  
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		mScrollView.addView(linearLayout_parent);
		
		searchEditText = (EditText) findViewById(R.id.search_edittext);
		// Hides the keyboard, then reloads from offset 0 when the network is up; returns false in
		// that case and true when offline.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = true;
				searchLayout.clearFocus();
				if(getCurrentFocus() != null) {
					InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if(!Utils.networkAvailable(NewsList4TuwenActivity.this)) {
					Toast.makeText(NewsList4TuwenActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
					flag = true;
				} else {
					start = 0;
					NewsList4TuwenActivity.this.load(null);
					flag = false;
				}
				return flag;
			}
		});
		
		load(null);
	}

	/**
	 * Same steps as the editor action: hide the keyboard, then reload from offset 0 if the network
	 * is available, else show a toast.
	 */
	public void search(View view) {
		if(getCurrentFocus() != null) {
			InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if(!Utils.networkAvailable(NewsList4TuwenActivity.this)) {
			Toast.makeText(NewsList4TuwenActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		} else {
			start = 0;
			load(null);
		}
	}
	
	/**
	 * A null obj means a first load or a search and shows the full-screen progress bar; a non-null
	 * obj is the pull-to-refresh view, whose dataLoaded() is called when the task ends. start is
	 * not reset here, so a load with an unchanged start fetches the page after the rows already
	 * shown.
	 */
	public void load(final PullToRefreshBase obj) {
		if(!Utils.networkAvailable(NewsList4TuwenActivity.this)) {
			Toast.makeText(NewsList4TuwenActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		} else {
		new AsyncTask<Void, Void, String>() {
			// Stays empty unless the server reply is accepted, so a failed load adds no rows.
			private JSONArray contentJsonArray=new JSONArray();
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (obj != null) {
					progressLayout.setVisibility(View.GONE);
					mPullRefreshScrollView.setVisibility(View.VISIBLE);
				} else {
					progressLayout.setVisibility(View.VISIBLE);
					mPullRefreshScrollView.setVisibility(View.GONE);
				}
			}

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					HttpResponse response = null;
					// Chooses the request by mode: shareable articles, then linked products, else
					// replyable messages, each with the same offset, page size, search text and
					// qyescode.
					if(fromCreateShangquan){
						response = ApplicationServiceInvoker.listShareableArticle(start, COUNT,searchEditText.getText().toString(),NewsList4TuwenActivity.this.qyescode);
					}else if(isProductList){
						response = ApplicationServiceInvoker.listLinkProduct(start, COUNT,searchEditText.getText().toString(),NewsList4TuwenActivity.this.qyescode);
					}else{
						response = ApplicationServiceInvoker.listReplyableMessage(start, COUNT,searchEditText.getText().toString(),NewsList4TuwenActivity.this.qyescode);
					}
					// Returns null only when the reply is usable, its "result" is the string
					// "true" and "content" is not null; any other reply or any exception falls
					// through to the "failed" string, which onPostExecute shows as a toast.
					if(HttpUtil.isAvaliable(response)){
						String result=EntityUtils.toString(response.getEntity());
						JSONObject robj=new JSONObject(result);
						if("true".equals(robj.getString("result")) && !robj.isNull("content") && !"".equals(robj.getString("result"))){
							contentJsonArray=robj.getJSONArray("content");
							return null;
						}
					}
				}  catch (ParseException e) {
					Log.e(TAG, e.getMessage());
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, e.getMessage());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				return getResources().getString(R.string.failed);
			}
			
			// A null result means success. An empty page shows no_data, yet still clears the rows
			// when start is 0, so a search with no hits leaves an empty list.
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressLayout.setVisibility(View.GONE);
				mPullRefreshScrollView.setVisibility(View.VISIBLE);
				if(obj != null)obj.dataLoaded();
				if(result!=null){
					Toast.makeText(NewsList4TuwenActivity.this, result, Toast.LENGTH_SHORT).show();
				} else {
					try {
						if (contentJsonArray.length() == 0)Toast.makeText(NewsList4TuwenActivity.this, R.string.no_data, Toast.LENGTH_SHORT).show();
						// Only a load from offset 0 replaces rows; later pages are appended below
						// them.
						if (start == 0) linearLayout.removeAllViews();
						for (int i = 0; i < contentJsonArray.length(); i++) {
							JSONObject msg = contentJsonArray.getJSONObject(i);
							if(isProductList){
								// Each product row is followed by a 1-pixel grey divider; its size
								// is set after addView because the LinearLayout only assigns
								// layout params when the view is added.
								View view=createProductItem(msg, i);
								linearLayout.addView(view);
								View v = new View(NewsList4TuwenActivity.this);
								linearLayout.addView(v);
								v.setBackgroundColor(Color.parseColor("#cccccc"));
								v.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
								v.getLayoutParams().height = 1;
							}else{
								View v = createNewsItem(msg);
								linearLayout.addView(v);
							}
						}
						// For example start 0 and ten items gives start 10, so the next load asks
						// for items from offset 10; a JSONException part way stops the loop, keeps
						// the rows built so far and leaves start unchanged.
						start+=contentJsonArray.length();
					} catch (Resources.NotFoundException e) {
						Toast.makeText(NewsList4TuwenActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						Toast.makeText(NewsList4TuwenActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					} 
				}
			}

			// Shows the product name and keeps the link in the view's tag; a tap returns both as
			// "pname" and "plink" with RESULT_OK and finishes.
			private View createProductItem(JSONObject msg,int i) throws JSONException{
				final TextView tv = new TextView(NewsList4TuwenActivity.this);
				
				tv.setTextColor(Color.parseColor("#ff9500"));
				tv.setPadding(20, 20, 20, 20);
				tv.setTextSize(16);
				tv.setText(msg.getString("pname"));
				tv.setTag(msg.getString("plink"));
				tv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						String pname=tv.getText().toString();
						String plink=tv.getTag().toString();
						Intent intent = new Intent();
					   	intent.putExtra("pname", pname);
					   	intent.putExtra("plink", plink);
					   	NewsList4TuwenActivity.this.setResult(RESULT_OK, intent);
					   	finish();
					}
				});
				return tv;
			}
			
			// Copies the server item into a map of strings for NewsUtils.buildNews and attaches
			// the tap action for the mode. rootid, smry, external, updateTime, createUser,
			// ownerQyescode and serverCode are read with getString or getLong, so an item missing
			// any of them throws JSONException and ends the whole page.
			private View createNewsItem(JSONObject msg) throws JSONException {
				
				final String rootid = msg.getString("rootid");
				
				// Joins username and reply with a colon, for example username "u1" and reply "ok"
				// give "u1:ok"; with both null the text is just ":".
				String newsmsg = msg.isNull("username")? "" : msg.getString("username");
				newsmsg += ":" + (msg.isNull("reply")?"":msg.getString("reply"));

				String summary = "";
				
				if(msg.has("summary"))
					summary = msg.getString("summary");
				
				String smry = msg.getString("smry");
				
				String external = msg.getString("external");

				String cpcode = msg.isNull("cpcode") ? "" : msg.getString("cpcode");

				Long updateTime = msg.getLong("updateTime");
				
				// A null createTime falls back to the current time in milliseconds.
				Long createTime = msg.isNull("createTime")?System.currentTimeMillis():msg.getLong("createTime");
				
				String createUser = msg.getString("createUser");
				 
				Map<String,String> newsmap = new HashMap<String,String>();
				// The name and avatar versions default to "0" when the item does not carry them.
				if(msg.has("name_ver"))
					newsmap.put("name_ver", msg.getString("name_ver"));
				else
					newsmap.put("name_ver", "0");
				
				if(msg.has("avatar_ver"))
					newsmap.put("avatar_ver", msg.getString("avatar_ver"));
				else
					newsmap.put("avatar_ver", "0");
				
				// The display name takes createName first, then createUserName, then username.
				String createUserName = msg.isNull("username") ? "" : msg.getString("username");
				
				if(msg.has("createUserName")){
					createUserName=msg.getString("createUserName");
					//服务器可能返回字符串 "null"
					if(createUserName==null||createUserName.equals("null"))
						createUserName="";
				}
				
				if(msg.has("createName"))
					createUserName=msg.getString("createName");
				
				newsmap.put("createUserName",createUserName);
				
				newsmap.put("cpcode", cpcode);
				
				newsmap.put("createUser", createUser);

				newsmap.put("rootid",rootid);
				
				newsmap.put("external", external);
				
				// sendStatus is "true" for every external value except "2".
				if(external!=null&&!external.equals("2")){
					newsmap.put("sendStatus", "true");
				}else{
					newsmap.put("sendStatus", "false");
				}
				
				newsmap.put("status", "normal");
				
				newsmap.put("smry", smry);
				
				newsmap.put("reply",Utils.replaceHTMLChars(newsmsg));
				
				newsmap.put("summary",Utils.replaceHTMLChars(summary));
				
				// msgId, unread, status and lock are fixed values, not read from the item.
				newsmap.put("msgId", "-1");
				
				newsmap.put("unread", String.valueOf(0));
		        
		        newsmap.put("username",createUserName);
		        
		        newsmap.put("ownerQyescode",msg.getString("ownerQyescode"));
		        
		        final String serverCode=msg.getString("serverCode");
		        
		        newsmap.put("serverCode", msg.getString("serverCode"));
				
				newsmap.put("updateTime",String.valueOf(updateTime));
				
				newsmap.put("createTime",String.valueOf(createTime));

				newsmap.put("lock","false");
				
				String lastUser = "";
				
				if(msg.has("lastUser")){
					lastUser=msg.getString("lastUser");
				}
				newsmap.put("lastUser", lastUser);

				View view = NewsUtils.buildNews(newsmap, NewsList4TuwenActivity.this,false);
				
				// In CreateShangquan mode a tap returns "rootid@serverCode" (for example rootid
				// "12" and serverCode "s1" give "12@s1") plus the text of the built view's summary
				// TextView as "title", then finishes.
				if (fromCreateShangquan) {
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							//rootid@serverCode
						   	intent.putExtra("attachArticleInfo", rootid + "@" + serverCode);
						   	String summary = ((TextView)arg0.findViewById(R.id.summary)).getText().toString();
						   	intent.putExtra("title", summary);
						   	NewsList4TuwenActivity.this.setResult(RESULT_OK, intent);
						   	finish();
						}
					});
				} else { 
					// In the other modes a tap posts a comment to this message on a background
					// task and acts on the outcome after it ends.
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							if(!Utils.networkAvailable(NewsList4TuwenActivity.this)) {
								Toast.makeText(NewsList4TuwenActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
							} else {
								new AsyncTask<Void, Void, String>() {
									private ProgressDialog progressDialog;
									
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										// The dialog shows "uploading" in create-note mode and
										// "waiting" otherwise; it is dismissed when the task ends.
										progressDialog = new ProgressDialog(NewsList4TuwenActivity.this);
										if (fromCreateNoteActivity) {
											progressDialog.setMessage(getResources().getString(R.string.uploading));
										} else {
											progressDialog.setMessage(getResources().getString(R.string.waiting));
										}
										progressDialog.show();
									}
									
									@Override
									protected String doInBackground(Void... params) {
										String result = null;
										// The last locally stored comment id for this rootid is
										// sent as lastCmtId with the new comment.
										CmtService cmtService = new CmtService(NewsList4TuwenActivity.this);
										long cmtId = cmtService.getLastCmtId(rootid);
										Map<String, Object> datas = new HashMap<String,Object>();
										
										datas.put("messageContent","");
										datas.put("parentMsgIdentity","");
										datas.put("msgIdentity", rootid);
										datas.put("fromType", "1");
										datas.put("user", QyesApp.employeeName);
										datas.put("fromQyescode",QyesApp.qyescode);
										datas.put("location", "");
										datas.put("lastCmtId", cmtId);
										// The message's serverCode is both the fQyescode field and
										// the target passed to saveComment.
										datas.put("fQyescode", serverCode);
										datas.put("creatorName", QyesApp.employeeName);
										datas.put("sessionId", "");
										try {
											// In create-note mode an empty or null file list
											// counts as failure without any request.
											if(fromCreateNoteActivity) {
												if (filePathList != null && filePathList.size() > 0) {
													// Each file is uploaded and then saved as its own
													// comment, reusing the same datas map with a new
													// attachmentInfo. A failed upload or save stops the loop,
													// but comments already saved for earlier files
													// remain.
													for (int i = 0; i < filePathList.size(); i++) {
														// result is non-null here only when the previous
														// file's save did not report "true".
														if (result != null) break;
														String filePath = filePathList.get(i);
														CmtTaskHelper cmtTaskHelper = new CmtTaskHelper();
														String type = cmtTaskHelper.getFileExt(filePath);
														// A null or empty file id from the upload counts as
														// failure and ends the loop before any comment is
														// saved for that file.
														String fileId = cmtTaskHelper.upload(NewsList4TuwenActivity.this, type,filePath, 0, null, serverCode);
														if(StringUtil.isNull(fileId)) {
															result = getResources().getString(R.string.failed);
															break;
														}
														datas.put("attachmentInfo", fileId);
														// Set to failed before each save so only a reply
														// whose "result" is "true" clears it.
														result = getResources().getString(R.string.failed);
														HttpResponse httpResponse=ApplicationServiceInvoker.saveComment(datas,serverCode);
														if(HttpUtil.isAvaliable(httpResponse)){
															String sresult=EntityUtils.toString(httpResponse.getEntity());
															JSONObject robj=null;
															robj = new JSONObject(sresult);
															if(robj.getString("result").equals("true")){
																result = null;
																
															}
														}
													}
												} else {
													result = getResources().getString(R.string.failed);
												}
											} else {
												datas.put("article", articleStr);
												datas.put("attachmentInfo","");
												// Only a reply whose result is "true" counts as
												// success.
												result = getResources().getString(R.string.failed);
												HttpResponse httpResponse=ApplicationServiceInvoker.saveComment(datas,serverCode);
												if(HttpUtil.isAvaliable(httpResponse)){
													String sresult=EntityUtils.toString(httpResponse.getEntity());
													JSONObject robj=null;
													// A reply that is not valid JSON is logged and keeps
													// the failed result.
													try {
														robj = new JSONObject(sresult);
														if(robj.getString("result").equals("true")){
															result = null;
														}
													} catch (JSONException e) {
														Log.e(TAG, e.getMessage());
														result = getResources().getString(R.string.failed);
													}
												}
											}
										} catch (ClientProtocolException e) {
											Log.e(TAG, e.getMessage());
											result = getResources().getString(R.string.failed);
										} catch (ParseException e) {
											Log.e(TAG, e.getMessage());
											result = getResources().getString(R.string.failed);
										} catch (IOException e) {
											Log.e(TAG, e.getMessage());
											result = getResources().getString(R.string.failed);
										} catch (Exception e) {
											if(e!=null&&e.getMessage()!=null)
											Log.e(TAG, e.getMessage());
											result = getResources().getString(R.string.failed);
										}
										return result;
									}

									@Override
									protected void onPostExecute(String result) {
										// Dismissed before the outcome is shown, whether it is a
										// toast or a dialog.
										progressDialog.dismiss();
										super.onPostExecute(result);
										if(result!=null){
											Toast.makeText(NewsList4TuwenActivity.this, result, Toast.LENGTH_SHORT).show();
										}else{
											// After a successful share in create-note mode a
											// choice dialog is shown unless shareFromMySelf is
											// set.
											if (fromCreateNoteActivity) {
												if(!shareFromMySelf) {
													final Dialog dialog = new Dialog(NewsList4TuwenActivity.this,R.style.confirm_dialog);
													LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_from_del_or_update, null);
													((TextView)layout.findViewById(R.id.modify_form_type)).setText(R.string.go_back_to_other_app);
													((TextView)layout.findViewById(R.id.delete_form_type)).setText(R.string.stay_in_thingtalk);
													dialog.setContentView(layout);
													dialog.show();
													// Writes a logged-in flag to private shared
													// preferences, returns RESULT_OK with CLOSE=true and
													// finishes.
													layout.findViewById(R.id.modify_form_type).setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															dialog.dismiss();
															SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE); 
															sharedPref.edit().putBoolean("logined", true).commit();
															Intent intent = new Intent();
														   	intent.putExtra(CLOSE, true);
														   	NewsList4TuwenActivity.this.setResult(RESULT_OK, intent);
															finish();
														}
													});
													
													// Starts this app's launch intent with
													// FLAG_ACTIVITY_CLEAR_TOP and CLOSE=true, also sets
													// it as the result, then finishes.
													layout.findViewById(R.id.delete_form_type).setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															dialog.dismiss();
															Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
															i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															i.putExtra(CLOSE, true);
															NewsList4TuwenActivity.this.setResult(RESULT_OK, i);
															startActivity(i);  
															finish();
														}
													});
												}
											} else { 
												// A successful reply outside create-note mode
												// returns RESULT_OK with no data and finishes.
												NewsList4TuwenActivity.this.setResult(RESULT_OK);
												finish();
											}
										}
									}
								}.execute();
							}
						}
					});
				}
		        return view;
			}
			
		}.execute();
		}
	}
}
