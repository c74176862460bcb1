/*
 * Shows a paged, pull-to-refresh list of messages for one subscription column and builds one row
 * per message, with praise, delete and open actions. onCreate reads the column identifiers and
 * title from the launching intent, puts a vertical container inside the scroll view and starts the
 * first load. pullDownToRefresh resets the paging offset, while pullUpToLoadMore continues from
 * it. load sends the request on a background task, then on the UI thread hands each message to
 * createItemOfShangquan, which inflates the row and wires click handlers that run their own
 * background requests. The shared start field is both the request offset and the number of rows
 * added so far, and returning from any screen this activity started resets it and reloads from the
 * top.
 */
package com.daltavex.sns.activity.subscription;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.activity.ShangquanRepliesActivity;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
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
 * Screen for one column; the launching intent must carry the qyescode, sp_id and title extras.
 */
public class SubscriptionColumnsListActivity extends DaltavexActivity {
	protected static final int TO_DETAIL_REQUEST_CODE = 200;
	/**
	 * Column owner code and column id from the intent; both go into every list request as
	 * fQyescode and spId.
	 */
	private String qyescode;
	private String spId;
	/**
	 * Intent extra keys a caller uses to open this screen.
	 */
	protected static final String QYESCODE = "qyescode";
	protected static final String SP_ID = "sp_id";
	protected static final String TITLE = "title";
	/**
	 * Request codes for the comment and replies screens; onActivityResult reloads whatever the
	 * code is.
	 */
	protected static final int TO_CMT_ACTIVITY_REQUEST_CODE = 105;
	protected static final int TO_REPLIES_ACTIVITY_REQUEST_CODE = 110;
	private PullToRefreshScrollView mPullRefreshScrollView = null;
	private ScrollView scrollView = null;
	/**
	 * Vertical container inside the scroll view that holds one child row per loaded message.
	 */
	public LinearLayout linearLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_column_list);
		
		// A missing extra leaves the field null, and string concatenation then puts the text
		// "null" into the request parameters.
		qyescode = getIntent().getStringExtra(QYESCODE);
		spId = getIntent().getStringExtra(SP_ID);
		String title = getIntent().getStringExtra(TITLE);

		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(title);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.subscriptionScrollview);
		// Rows go into the inner ScrollView, while the pull-to-refresh wrapper handles the
		// gestures and visibility.
		scrollView = mPullRefreshScrollView.getRefreshableView();

		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The dark background shows through the 1-pixel bottom margin given to each row, so it
		// draws the divider lines between rows.
		linearLayout.setBackgroundColor(Color.parseColor("#222222"));
		linearLayout.setPadding(0, 0, 0, 1);
		scrollView.addView(linearLayout);
		
		// A null ref marks an initial load, so the full-screen loading view is shown instead of
		// the list.
		load(null);
	}

	/**
	 * Offset of the next page; load sends it as start, and it grows by one for each row built.
	 */
	private int start =0;
	public void pullDownToRefresh(PullToRefreshBase ref) {
		// Resetting to 0 makes onPostExecute clear the existing rows before adding the fresh first
		// page.
		start = 0;
		load(ref);
	}
	
	public void pullUpToLoadMore(PullToRefreshBase ref) {
		// Keeps start as it is, so the request asks for the page after the rows already shown.
		load(ref);
	}
	
	private String TAG = "SubscriptionColumnsListActivity";
	/**
	 * Loads one page of up to 10 messages at offset start; ref is the pull widget to notify when
	 * done, or null for a full reload.
	 */
	private void load(final PullToRefreshBase ref) {
		if(ref == null){
			findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setVisibility(View.GONE);
		}else{
			findViewById(R.id.loadingLayout).setVisibility(View.GONE);
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
		}
		// Hides the soft keyboard before loading; flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
		if(getCurrentFocus()!=null){
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2); 
		}
		
		// Without a network the method returns before the request, after ending a pull gesture
		// and showing the list instead of the loading view.
		if(!Utils.networkAvailable(this)){
			Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			if(ref!=null)
				ref.dataLoaded();
			findViewById(R.id.loadingLayout).setVisibility(View.GONE);
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
			return;
		}
		// Built from start at call time, e.g. start=20 gives
		// "&type=company&fQyescode=<code>&spId=<id>&start=20&count=10"; the same string is handed
		// to the scroll view.
		final String paramters = "&type=company&fQyescode=" + qyescode + "&spId=" + spId + "&start=" + start + "&count=10";
		mPullRefreshScrollView.setParamters(paramters);
		// The background step returns null on success with contentArray filled, or "failed"
		// otherwise; onPostExecute picks its branch from that.
		AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
			JSONArray contentArray;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpResponse httpResponse = WebsiteServiceInvoker.listMessage(paramters);
					String str = null;
					String resultStr = null;
					// Success needs a usable HTTP response whose JSON has result equal to the text
					// "true"; content is then read as text and parsed into an array.
					if(HttpUtil.isAvaliable(httpResponse)) {
						str = EntityUtils.toString(httpResponse.getEntity());
						resultStr = new String(str.getBytes("UTF-8"));
						JSONObject jsonObj = new JSONObject(resultStr);
						if("true".equals(jsonObj.getString("result"))) {
							String content = jsonObj.getString("content");
							contentArray = new JSONArray(content);
							return null;
						}
					}
				} catch (Exception e) {
				}
				// Reached on an unusable response, a result other than "true", or any exception,
				// since the catch above swallows all of them.
				return "failed";
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The pull gesture is ended on both success and failure so the refresh indicator
				// does not stay spinning.
				if(ref!=null)
					ref.dataLoaded();
				// A failure, even on a load-more, hides the list and shows the no-data view with a
				// toast.
				if(result!=null){
					mPullRefreshScrollView.setVisibility(View.GONE);
					findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					findViewById(R.id.no_data).setVisibility(View.VISIBLE);
					Toast.makeText(SubscriptionColumnsListActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
				}else{
					// Must run before the loop below, because the loop increments start; on a
					// refresh this replaces the rows instead of appending.
					if (start == 0) linearLayout.removeAllViews();
					// An empty first page hides the whole list and shows the no-data view; an empty
					// load-more past the last page keeps the existing rows.
					if(contentArray!=null && contentArray.length()>0) {
						mPullRefreshScrollView.setVisibility(View.VISIBLE);
						findViewById(R.id.no_data).setVisibility(View.GONE);
						findViewById(R.id.loadingLayout).setVisibility(View.GONE);
						// Each row built adds one to start, so a full page of ten taken at start 0
						// leaves start at 10 for the next pull-up; a message that throws
						// JSONException is skipped and not counted.
						for(int i=0;i<contentArray.length();i++) {
							try {
								JSONArray msgFiles = new JSONArray();
								JSONObject json = contentArray.getJSONObject(i);
								// A missing or null msgFiles keeps the empty array, so the row is
								// built without files.
								if(json.has("msgFiles")&&!json.isNull("msgFiles"))
									msgFiles = json.getJSONArray("msgFiles");
								// A null old layout means a new row is inflated and appended to
								// the container.
								createItemOfShangquan(json, msgFiles, null);
								start++;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}else if (start == 0){
						mPullRefreshScrollView.setVisibility(View.GONE);
						findViewById(R.id.loadingLayout).setVisibility(View.GONE);
						findViewById(R.id.no_data).setVisibility(View.VISIBLE);
					}
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Fills a row from one message JSON and its file list; with a null oldLayout it inflates and
	 * appends a new row, otherwise it refills the given one without sorting files, so no image is
	 * shown. load calls it only with null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createItemOfShangquan(final JSONObject json, final JSONArray filesJson, RelativeLayout oldLayout)
			throws JSONException {
		final RelativeLayout layout;
		List<String> imgs = new ArrayList<String>();
		List<Map<String, String>> attachment = new ArrayList<Map<String, String>>();
		Map<String, String> voice = new HashMap<String, String>();
		if (oldLayout != null) {
			layout = oldLayout;
		} else {
			// Sorts files by fileType: images become URLs, a voice file fills one map (a later
			// voice entry overwrites an earlier one), and any other type is added as an attachment
			// entry.
			for (int j = 0; j < filesJson.length(); j++) {
				JSONObject file = filesJson.getJSONObject(j);
				String fileType = file.getString("fileType");
				String path = file.getString("filePath");
				if (fileType.equals("image")) {
					imgs.add(WebsiteFileServiceInvoker.getImagePath(path));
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
			// The row layout depends on whether the message has at least one image.
			if (imgs.size() > 0)
				layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_shangquan3, null);
			else
				layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_shangquan4, null);
		}
		// the tag carries the message and its files, passed on to the comment screen
		layout.setTag(json.toString() + "," + filesJson.toString());
		final String createUser = json.getString("createUser");
		final String cpcode = json.getString("createCompanyCode");
		String name = json.getString("createUserName");
		// The cached name lookup runs only when both name_ver and avatar_ver are present and not
		// null, and its result replaces createUserName.
		if (json.has("name_ver") && !json.isNull("name_ver")) {
			if (json.has("avatar_ver") && !json.isNull("avatar_ver")) {
				String name_ver = json.getString("name_ver");
				String avatar_ver = json.getString("avatar_ver");
				String ret = CacheUtil.getNameCache(createUser, name_ver, name, avatar_ver, cpcode, this);
				name = ret;
			}
		}
		// getString yields the text "null" for a JSON null, so that text is treated as an empty
		// value here and below.
		if (name == null || "null".equals(name))
			name = "";
		final String createUserName = name;
		// name is reused for the company name, which is what the row's name field shows; the
		// person's name stays in createUserName for the comment screen.
		name = json.getString("companyName");
		if (name == null || "null".equals(name))
			name = "";
		String time = json.getString("createTime");
		if (time == null || "null".equals(time))
			time = "";
		String tempDate = "";
		// createTime is epoch milliseconds and the row shows it as MM/dd; an empty time leaves the
		// field blank.
		if (!"".equals(time)){
			tempDate = TimeUtils.long2DateStr(Long.parseLong(time), this, "MM/dd");
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
			String date = formatter.format(new Date(Long.parseLong(time)));
		}		String content = json.getString("content");
		if (content == null || "null".equals(content))
			content = "";
		if("".equals(content.trim())) content = json.getString("summary");
		final String summary = json.getString("summary");
		// The row's title shows summary, not content.
		TextView titleTextView = (TextView) layout.findViewById(R.id.title);
		titleTextView.setText(summary);
		TextView nameTextView = (TextView) layout.findViewById(R.id.name);
		nameTextView.setText(name);
		TextView timeTextView = (TextView) layout.findViewById(R.id.time);
		timeTextView.setText(tempDate);
		// Only the first image is shown, loaded asynchronously at 100x80 dp with the default image
		// while loading and on failure.
		if (imgs.size() > 0) {
			layout.findViewById(R.id.image).setVisibility(View.VISIBLE);
			final ImageView imgView = (ImageView) layout.findViewById(R.id.image);
			FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024, 2);
			String head_url = imgs.get(0);
			fb.configLoadfailImage(R.drawable.default_image);
			fb.configLoadingImage(R.drawable.default_image);
			fb.display(imgView, head_url, Utils.dip2px(this, 100), Utils.dip2px(this, 80));
		}

		// The comment count replaces the layout's default text only when newReplyCount is present
		// and not "null".
		if(json.has("newReplyCount")&&!json.isNull("newReplyCount")){
			String newReplyCount = json.getString("newReplyCount");
			if(!"null".equals(newReplyCount))
				((TextView)layout.findViewById(R.id.comment)).setText(getResources().getString(R.string.comment)+" "+newReplyCount);
		}
		final ImageView goodBtn = (ImageView) layout.findViewById(R.id.praiseImage);
		boolean praised = false;
		// A message without the praised key counts as not praised.
		if(json.has("praised")) praised = json.getBoolean("praised");
		final boolean praise = praised;
		String praiseCount = json.getString("praiseCount");
		final TextView praiseCountTextView = (TextView) layout.findViewById(R.id.praise);
		// The count is shown as "<label> <n>"; the praise handler later reads n back from the
		// second space-separated token.
		praiseCountTextView.setText(getResources().getString(R.string.good) + " " + praiseCount);
		final String msgId = json.getString("msgId");
		final String companyCode = json.getString("companyCode");
		// The msgId tag is overwritten just below; the image's tag ends up as "praised" or
		// "unpraised" and is the state the click handler reads.
		goodBtn.setTag(msgId);
		praiseCountTextView.setTag(msgId + "_tv");
		if (praise) {
			goodBtn.setTag("praised");
			goodBtn.setImageResource(R.drawable.good2);
		} else {
			goodBtn.setTag("unpraised");
			goodBtn.setImageResource(R.drawable.good);
		}
		// Toggles the praise state: sends praise or unpraise depending on the current tag, and on
		// success updates the tag, icon and count.
		layout.findViewById(R.id.praiseLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network, nothing is sent and the row's state is unchanged.
				if (!Utils.networkAvailable(SubscriptionColumnsListActivity.this)) {
					Toast.makeText(SubscriptionColumnsListActivity.this, R.string.check_network,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Read at click time, so successive successful taps alternate between praise and
				// unpraise.
				final String status_praised = goodBtn.getTag().toString();
				AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
					private ProgressDialog dialog;

					@Override
					protected void onPreExecute() {
						dialog = new ProgressDialog(SubscriptionColumnsListActivity.this);
						dialog.setMessage(getResources().getString(R.string.waiting));
						// A dialog that cannot be cancelled blocks further taps while the request
						// runs.
						dialog.setCancelable(false);
						dialog.show();
					}

					// Returns null on success, or the text to show in a toast on failure.
					@Override
					protected String doInBackground(Void... params) {
						try {
							HttpResponse httpResponse = null;
							if ("unpraised".equals(status_praised)) {
								httpResponse = WebsiteServiceInvoker.praiseMessage(msgId);
							} else {
								httpResponse = WebsiteServiceInvoker.unpraiseMessage(msgId);
							}

							String str = null;
							if(HttpUtil.isAvaliable(httpResponse)) {
								str = EntityUtils.toString(httpResponse.getEntity());
								JSONObject jobj = new JSONObject(str);
								if(jobj.has("result")) {
									String success = jobj.getString("result");
									// On success the row's shared json object gets the new praised
									// flag and is stored locally under msgId, so the comment
									// screen later receives the updated flag too.
									if ("true".equals(success)) {
										if ("unpraised".equals(status_praised)) {
											json.put("praised", true);
										} else {
											json.put("praised", false);
										}
										ShangquanService service = new ShangquanService(SubscriptionColumnsListActivity.this);
										Map map = JSON.parseObject(json.toString(), new TypeReference<Map>() {
										});
										service.updateShangquan(map, msgId);
										return null;
									}else{
										// Known error codes map to specific messages; an unknown
										// code falls through to the generic failure text below.
										String msg = jobj.getString("msg");
										if(msg.equals("81.105")) return getResources().getString(R.string.tip_has_praised);
										if(msg.equals("81.101")) return getResources().getString(R.string.shangquan_not_exist);
										if(msg.equals("81.106")) return getResources().getString(R.string.not_praised);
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
							Log.e(TAG, e.getMessage());
							return e.getMessage();
						}
						return getResources().getString(R.string.failed);
					}

					@Override
					protected void onPostExecute(String result) {
						dialog.dismiss();
						if (result != null) {
							Toast.makeText(SubscriptionColumnsListActivity.this, result, Toast.LENGTH_SHORT).show();
						} else {
							// Count example: "<label> 5" splits into two tokens and becomes
							// "<label> 6"; if the text has no second token it counts from 0, and a
							// non-numeric token leaves the text unchanged.
							if ("unpraised".equals(status_praised)) {
								goodBtn.setTag("praised");
								goodBtn.setImageResource(R.drawable.good2);
								String[] ss = praiseCountTextView.getText().toString().split(" ");
								String count = "0";
								if(ss.length>1) count = ss[1];
								try{
									praiseCountTextView.setText(getResources().getString(R.string.good) + " " + (Integer.parseInt(count)+1));
								}catch(Exception e){
									
								}
							} else {
								// Same parsing as above, but the count goes down by one, e.g.
								// "<label> 5" becomes "<label> 4".
								goodBtn.setTag("unpraised");
								goodBtn.setImageResource(R.drawable.good);
								String[] ss = praiseCountTextView.getText().toString().split(" ");
								String count = "0";
								if(ss.length>1) count = ss[1];
								try{
									praiseCountTextView.setText(getResources().getString(R.string.good) + " " + (Integer.parseInt(count)-1));
								}catch(Exception e){
									
								}
							}
						}
					}
				};
				task.execute();
			}
		});
		// The delete option appears when the current account created the message, or when the org
		// info for the creating company marks the user as manager or super manager.
		boolean flag = false;

		if (QyesApp.curAccount != null && createUser != null)
			flag = QyesApp.curAccount.equals(createUser);
		OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(cpcode);
		if (bean != null)
			if (bean.getIsManager() == 1 || bean.getIsSuperManager() == 1) {
				flag = true;
			} 
		if (flag) {
			final TextView delTextView = (TextView) layout.findViewById(R.id.del);
			delTextView.setVisibility(View.VISIBLE);
			final RelativeLayout layout1 = layout;
			// Asks for confirmation, then hides the message on the server and removes the row from
			// view.
			delTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionColumnsListActivity.this);
					builder.create();
					builder.setTitle(getResources().getString(R.string.remove_shangquan));
					builder.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The network is checked at confirm time, not when the dialog
									// opens.
									if (!Utils.networkAvailable(SubscriptionColumnsListActivity.this)) {
										Toast.makeText(SubscriptionColumnsListActivity.this, R.string.check_network,
												Toast.LENGTH_SHORT).show();
										return;
									}
									AsyncTask<Void, Void, String> delTask = new AsyncTask<Void, Void, String>() {
										private ProgressDialog dialog;

										@Override
										protected void onPreExecute() {
											dialog = new ProgressDialog(SubscriptionColumnsListActivity.this);
											dialog.setMessage(getResources().getString(R.string.waiting));
											dialog.setCancelable(false);
											dialog.show();
										}

										@Override
										protected String doInBackground(Void... params) {
											// Holds the raw response body so the debug log can
											// record what failed to parse.
											String exInfo = "";
											try {
												HttpResponse httpResponse = WebsiteServiceInvoker.hideMessage(msgId);
												String str = null;
												if(HttpUtil.isAvaliable(httpResponse)) {
													str = EntityUtils.toString(httpResponse.getEntity());
													exInfo = str;
													JSONObject jobj = new JSONObject(str);
													if(jobj.has("result")) {
														String success = jobj.getString("result");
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
												// In debug mode the failing response is also written
												// to a file.
												if(QyesApp.debug) ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "deleteShangquanMessage");
												return e.getMessage();
											} catch (Exception e) {
												Log.e(TAG, e.getMessage());
												if(QyesApp.debug) ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "deleteShangquanMessage");
												return e.getMessage();
											}
											return getResources().getString(R.string.failed);
										}

										@Override
										protected void onPostExecute(String result) {
											dialog.dismiss();
											// Debug builds show the real error text; others show
											// only the generic failure message.
											if (result != null) {
												if(QyesApp.debug) Toast.makeText(SubscriptionColumnsListActivity.this, result, Toast.LENGTH_SHORT)
														.show();
												else Toast.makeText(SubscriptionColumnsListActivity.this, R.string.failed, Toast.LENGTH_SHORT)
												.show();
											} else {
												// The row is hidden but stays in the container and
												// is still counted in start.
												layout1.setVisibility(View.GONE);
											}
										}
									};
									delTask.execute();
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			});
		}
		// A reused layout is already in the container, so only new rows are added.
		if (oldLayout == null) {
			linearLayout.addView(layout);
		}
		((LinearLayout.LayoutParams)layout.getLayoutParams()).bottomMargin = 1 ;
		final RelativeLayout layout1 = layout;
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The author opens the replies screen for the message; anyone else opens the
				// comment screen with the full message, its files, both accounts, the author name
				// and the row tag.
				if(createUser.equals(QyesApp.curAccount)){
					Intent intent = new Intent(SubscriptionColumnsListActivity.this, ShangquanRepliesActivity.class);
					intent.putExtra("rootMsgIdentity", msgId);
					intent.putExtra("createUser", createUser);
					intent.putExtra("serverCode", companyCode);
					intent.putExtra("summary", summary);
					// Both screens are started for a result, so coming back triggers a full
					// reload.
					startActivityForResult(intent, TO_REPLIES_ACTIVITY_REQUEST_CODE);
				}else{
					Intent intent = new Intent(SubscriptionColumnsListActivity.this, ShangquanCmtActivity.class);
					intent.putExtra("jsonStr", json.toString());
					intent.putExtra("filesJsonStr", filesJson.toString());
					intent.putExtra("user1", createUser);
					intent.putExtra("user2", QyesApp.curAccount);
					intent.putExtra("msgId", msgId);
					intent.putExtra("name", createUserName);
					intent.putExtra("tag", layout1.getTag().toString());
					startActivityForResult(intent, TO_CMT_ACTIVITY_REQUEST_CODE);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		start = 0;
		load(null);
	}
	
}
