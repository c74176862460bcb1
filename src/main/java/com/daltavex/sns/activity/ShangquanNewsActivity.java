/*
 * Shows a paged list of news notices in a pull-to-refresh scroll view and lets the user open, hide
 * or clear them. loadData fetches ten entries at a time from the offset in start. It turns each
 * entry map into a row with createItems and appends the rows to one vertical container. Each row
 * carries its map as its view tag. The context menu and the hide request later use that tag to
 * find the row again. The clear action, the back key and an empty first page all close the screen
 * through finishMySelf with RESULT_OK. Returning from the replies screen resets start and reloads
 * from the top.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.CompatUtil;
import com.daltavex.sns.util.HttpUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public class ShangquanNewsActivity extends DaltavexActivity{

	private final int TO_CMT_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * Passed to startActivityForResult for the replies screen; onActivityResult reloads for any
	 * request code, so this value is not checked there.
	 */
	private final int TO_REPLIES_ACTIVITY_REQUEST_CODE = 101;
	private ScrollView mScrollView;
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * The single child added to the ScrollView; every news row is appended here, and rows are
	 * hidden in place rather than removed.
	 */
	public LinearLayout linearLayout;
	private ProgressBar progressBar;
	private Button tryAgainBtn;
	/**
	 * Offset of the next page to request. It grows by the number of rows each load returns and is
	 * set back to 0 to reload from the top.
	 */
	public int start = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangquan_news);
		// Rows go into this built-in-code container because a ScrollView may hold only one direct
		// child.
		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview); 
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		mScrollView.addView(linearLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tryAgainBtn = (Button) findViewById(R.id.try_again);
		// A null argument means a full-screen load: the list is hidden and the progress bar shown
		// until the first page arrives.
		loadData(null);
	}

	public void tryAgain(View v){
		loadData(null);
	}
	
	/**
	 * Sends a hide request with an empty id and the "all" mode. On success the whole screen
	 * closes; otherwise the error text is shown as a toast.
	 */
	public void clear(View v){
		new AsyncTask<Void, Integer, String>() {

			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(ShangquanNewsActivity.this);
				dialog.setCancelable(false);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {

				try {
					HttpResponse httpResponse = WebsiteServiceInvoker.hideMessageNews("","all");
	            	if (HttpUtil.isAvaliable(httpResponse)) {
	            		String result = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(result);
	            		if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
	            			return null;
	            		}
	            	}

				} catch (ClientProtocolException e) {
					Log.e(getClass().toString(), e.getMessage());
					return e.getMessage();
				} catch (ParseException e) {
					Log.e(getClass().toString(), e.getMessage());
					return e.getMessage();
				} catch (IOException e) {
					Log.e(getClass().toString(), e.getMessage());
					return e.getMessage();
				} catch (JSONException e) {
					Log.e(getClass().toString(), e.getMessage());
					return e.getMessage();
				}catch (Exception e) {
					// An exception with no message falls through to the generic failure string
					// below.
					if(e != null && e.getMessage()!=null){
						Log.e(getClass().toString(), e.getMessage());
						return e.getMessage();
					}
				}
				// Reached when the response is not available or its "result" field is not the
				// string "true".
				return getResources().getString(R.string.failed);
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				if(result!=null){
					Toast.makeText(ShangquanNewsActivity.this, result, Toast.LENGTH_LONG).show();
				}else{
					finishMySelf();
				}
			};

		}.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back always closes through finishMySelf, so the caller always receives RESULT_OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishMySelf();
			handled = true;
		}else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void finishMySelf(){
		// RESULT_OK is set on every exit path, whether by back key, clear or empty list.
		setResult(RESULT_OK);
		finish();
    }

	/**
	 * Pass the pull view when called from a pull gesture. Pass null for a full reload, which also
	 * controls whether the progress bar and retry button are toggled.
	 */
	public void loadData(final PullToRefreshBase pullToRefreshBase){
		new AsyncTask<Void, Void, String>() {

			// Starts empty so that a response without content reads as zero rows rather than null.
			private JSONArray jsonArray = new JSONArray();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(pullToRefreshBase == null){
					mPullRefreshScrollView.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					tryAgainBtn.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			protected String doInBackground(Void... params) {

				try {
					// Requests at most 10 entries beginning at the current offset.
					HttpResponse httpResponse = WebsiteServiceInvoker.listMessageNews(start,10);
	            	if (HttpUtil.isAvaliable(httpResponse)) {
	            		String result = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(result);
	            		if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
	            			
	            			// A missing or JSON-null "content" keeps the empty array, which
	            			// onPostExecute treats as "nothing to show".
	            			if(jsonObj.has("content") && !jsonObj.isNull("content") ){
	            				jsonArray = jsonObj.getJSONArray("content");
	            			}
	            			return null;
	            		}
	            	}

				}catch (Exception e) {
					// Any failure is only logged here; the method then returns the generic failure
					// text.
					Log.e(getClass().toString(), e.getMessage());
					
				}
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				// Called on every outcome, success or failure, so the pull gesture is always told
				// the load has ended.
				if(pullToRefreshBase!=null){
					pullToRefreshBase.dataLoaded();
				}
				progressBar.setVisibility(View.INVISIBLE);
				
				if(result == null){
					
					// A successful but empty page closes the screen, whether it came from a full
					// load or from a pull.
					if(jsonArray.length()==0){
						finishMySelf();
					}else{
						mPullRefreshScrollView.setVisibility(View.VISIBLE);
						List<Map<String, String>> list = JSON.parseObject(jsonArray.toString(), new TypeReference<List<Map<String,String>>>(){});
						
						// Only a load from offset 0 discards old rows; later pages are appended
						// below them.
						if(start==0){
							linearLayout.removeAllViews();
						}
						
						// For example, a first page of 10 rows moves start from 0 to 10, so the
						// next call asks for entries 10 to 19.
						start += list.size();
						
						for (int i = 0; i < list.size(); i++) {
							View view = createItems(list.get(i));
							linearLayout.addView(view);
							((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin = 1;
						}
						
					}
					
					
				}else{
					Toast.makeText(ShangquanNewsActivity.this, result, Toast.LENGTH_SHORT).show();	
					// The retry button only appears after a failed full load; a failed pull just
					// shows the toast.
					if(pullToRefreshBase == null){
						tryAgainBtn.setVisibility(View.VISIBLE);
					}
				}
			}

		}.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any return from a launched activity resets paging and rebuilds the list from the first
		// page.
		start = 0;
		loadData(null);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) v.getTag();
		
		Intent intent = new Intent();
		// The map is carried in the menu item's intent so onContextItemSelected can recover which
		// row was chosen.
		intent.putExtra("map", (Serializable)map);
		
		menu.setHeaderTitle(R.string.operate);

		// Item id 0x0 is the id matched in onContextItemSelected to trigger the single-item hide.
		MenuItem item = menu.add(Menu.NONE, 0x0, Menu.NONE, R.string.delete_from_list);
		CompatUtil.setActionView(item, v);
		item.setIntent(intent);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		CompatUtil.getActionView(item);
		
		@SuppressWarnings("unchecked")
		final Map<String, String> map = (Map<String, String>) item.getIntent().getSerializableExtra("map");
		
		switch (item.getItemId()) {
		case 0x0:
			
			new AsyncTask<Void, Integer, String>() {

				private ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(ShangquanNewsActivity.this);
					dialog.setCancelable(false);
					dialog.setMessage(getResources().getString(R.string.waiting));
					dialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {

					try {
						// Hides one entry by its "msgnewsId" using the "single" mode.
						HttpResponse httpResponse = WebsiteServiceInvoker.hideMessageNews(map.get("msgnewsId"),"single");
		            	if (HttpUtil.isAvaliable(httpResponse)) {
		            		String result = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(result);
		            		if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
		            			return null;
		            		}
		            	}

					} catch (ClientProtocolException e) {
						Log.e(getClass().toString(), e.getMessage());
						return e.getMessage();
					} catch (ParseException e) {
						Log.e(getClass().toString(), e.getMessage());
						return e.getMessage();
					} catch (IOException e) {
						Log.e(getClass().toString(), e.getMessage());
						return e.getMessage();
					} catch (JSONException e) {
						Log.e(getClass().toString(), e.getMessage());
						return e.getMessage();
					}catch (Exception e) {
						if(e != null && e.getMessage()!=null){
							Log.e(getClass().toString(), e.getMessage());
							return e.getMessage();
						}
					}
					return getResources().getString(R.string.failed);
				}

				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if(result!=null){
						Toast.makeText(ShangquanNewsActivity.this, result, Toast.LENGTH_LONG).show();
					}else{
						// item views are tagged with their map
						if(linearLayout.findViewWithTag(map)!=null){
							// findViewWithTag compares tags with equals, and Map equality is by
							// entries, so the row tagged with an equal map is found and collapsed
							// with GONE.
							linearLayout.findViewWithTag(map).setVisibility(View.GONE);
						}
					}
				};

			}.execute();
			
			break;
		
		default:
			break;
		}
		
		return true;
	}

	/**
	 * Builds one row from an entry map. It fills in name, avatar, text and time, tags the row with
	 * the map, registers it for the context menu, and attaches a click handler that fetches the
	 * full message before navigating.
	 */
	private View createItems(final Map<String, String> map) {

		View view = getLayoutInflater().inflate(R.layout.shangquan_item_news, null);
		
		// This string tag is replaced by the map itself further down, before the row is returned.
		view.setTag(map.toString());
		
		String createUserName = map.get("createUserName");
		final String createUser = map.get("createUser");
		final String createCompanyCode = map.get("createCompanyCode");
		
		// The cached display name is only looked up when both version fields are present;
		// otherwise the raw "createUserName" is used.
		if(map.get("name_ver") != null && map.get("avatar_ver") != null){
			String name_ver = map.get("name_ver");
			String avatar_ver = map.get("avatar_ver");
			String ret = CacheUtil.getNameCache(createUser, name_ver, createUserName, avatar_ver, createCompanyCode, this);
			createUserName = ret;
		}
		
		ImageView img = (ImageView) view.findViewById(R.id.user_icon);//头像	
		// A new loader is created for each row. Its cache sizes are 2*1024*1024 bytes and
		// 20*1024*1024 bytes, and the default head image is used both while loading and on
		// failure.
		FinalBitmap fb_cmt = FinalBitmap.create(this,QyesApp.getCacheDir(),2*1024*1024,20*1024*1024,2);
		fb_cmt.configLoadfailImage(R.drawable.myhead);
		fb_cmt.configLoadingImage(R.drawable.myhead);
		((TextView) view.findViewById(R.id.userName)).setText(createUserName);
		// An entry in the app's memo cache for this user takes priority over the name set just
		// above.
		if(QyesApp.memoCache.get(createUser)!=null){
			((TextView) view.findViewById(R.id.userName)).setText(QyesApp.memoCache.get(createUser));
		}
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(createCompanyCode,createUser);
		// The dimension is truncated to an int, so for example 36.75 pixels becomes 36; the image
		// is requested square at that size.
		int size = new Float(getResources().getDimension(R.dimen.emotion_size)).intValue();
		fb_cmt.display(img, head_url, size, size);
		
		String content = map.get("content");
		((TextView) view.findViewById(R.id.content)).setText(NewsUtils.replaceSpecialChars(this, content, ""));
		
		String msgContent = map.get("msgContent");
		((TextView) view.findViewById(R.id.msgContent)).setText(NewsUtils.replaceSpecialChars(this, msgContent, ""));
		
		String createTime = map.get("createTime");
		Date date;
		// A missing, blank or literal "null" time falls back to the current moment; otherwise the
		// value is read as epoch milliseconds.
		if(createTime==null || "".equals(createTime.trim())|| "null".equals(createTime.trim())){
			date = new Date(System.currentTimeMillis());
		}else{
			date = new Date(Long.parseLong(createTime));
		}
		// The pattern keeps minute precision; seconds are dropped from the displayed time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = sdf.format(date);
		((TextView) view.findViewById(R.id.time)).setText(time);
		
		// The tag must be the map itself, because onCreateContextMenu casts it to Map and the hide
		// step looks the row up by it.
		view.setTag(map);
		registerForContextMenu(view);
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				new AsyncTask<Void, Integer, String>() {

					private ProgressDialog dialog;
					// Starts as an empty JSON object, so a failed fetch never leaves this null.
					private String jsonStr = new JSONObject().toString();
					private String filesJsonStr = new JSONArray().toString();

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						dialog = new ProgressDialog(ShangquanNewsActivity.this);
						dialog.setCancelable(false);
						dialog.setMessage(getResources().getString(R.string.waiting));
						dialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {

						try {
                    		// Fetches the single message with this "msgId" (start 0, count 1) to
                    		// learn its company code and summary.
                    		HttpResponse httpResponse = WebsiteServiceInvoker.listMessage("&type=all&start=0&count=1&key=&msgId=" + map.get("msgId"));
                    		if (HttpUtil.isAvaliable(httpResponse)) {
                    			String result = EntityUtils.toString(httpResponse.getEntity());
								JSONObject jsonObj = new JSONObject(result);
                    			if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
                    				String content = jsonObj.getString("content");
                    				// Only the first element of the "content" array is kept; an
                    				// empty array throws JSONException and the error text is shown
                    				// instead of navigating.
                    				jsonStr = new JSONArray(content).getJSONObject(0).toString();
                    				
                    				if(jsonObj.has("msgFiles") && !jsonObj.isNull("msgFiles")){
                    					filesJsonStr = jsonObj.getJSONArray("msgFiles").toString();
                    				}
                    				
                    				return null;
                    			}
                    		}

						} catch (ClientProtocolException e) {
							Log.e(getClass().toString(), e.getMessage());
							return e.getMessage();
						} catch (ParseException e) {
							Log.e(getClass().toString(), e.getMessage());
							return e.getMessage();
						} catch (IOException e) {
							Log.e(getClass().toString(), e.getMessage());
							return e.getMessage();
						} catch (JSONException e) {
							Log.e(getClass().toString(), e.getMessage());
							return e.getMessage();
						}catch (Exception e) {
							if(e != null && e.getMessage()!=null){
								Log.e(getClass().toString(), e.getMessage());
								return e.getMessage();
							}
						}
						return getResources().getString(R.string.failed);
					}

					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						dialog.dismiss();
						if(result!=null){
							Toast.makeText(ShangquanNewsActivity.this, result, Toast.LENGTH_LONG).show();
						}else{
							//新闻和评论
							if("1".equals(map.get("type"))){
								
								// Entries whose "type" is "1" open the detail screen without
								// waiting for a result; every other type opens the replies screen.
								try {
									Intent intent = new Intent(ShangquanNewsActivity.this,NewsDetailActivity.class);//根据item中的type字段管理跳转
									intent.putExtra("summary", getResources().getString(R.string.detail));
									intent.putExtra("serverCode", new JSONObject(jsonStr).getString("companyCode"));//详情类信息对应的企业code
									intent.putExtra("msgId", map.get("msgId"));
									intent.putExtra("sessionId", map.get("sessionId"));
									intent.putExtra("come_from_shangquan", true);
									
									startActivity(intent);	
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}else{
								
								//回复类分类别
								try {
										// This screen is started for a result, so returning from
										// it triggers onActivityResult and a full reload.
										Intent intent = new Intent(ShangquanNewsActivity.this,ShangquanRepliesActivity.class);
										intent.putExtra("rootMsgIdentity", map.get("msgId"));	
										intent.putExtra("createUser", createUser);
										intent.putExtra("serverCode", new JSONObject(jsonStr).getString("companyCode"));
										intent.putExtra("summary", new JSONObject(jsonStr).getString("summary"));
										startActivityForResult(intent, TO_REPLIES_ACTIVITY_REQUEST_CODE);
								} catch (JSONException e) {
									e.printStackTrace();
								}//end try
								
								
							}//end if else 
							
						}//end if else
						
					};

				}.execute();
				
			}
		});
		
		return view;
	}

	
}
