/*
 * Shows one patient's profile screen: a header, a collapsible block of profile fields, and two
 * paged lists of medical-record and follow-up entries. onCreate reads the login id and code extras
 * and binds the views. It then starts GetPatientAccoutAsyncTask and three AsyncTask loaders that
 * call listMessageOfUser with mTag hospitalInfo, heart or follwUPQA. Each loader fetches JSON in
 * the background and builds views on the UI thread. The two list loaders keep their own next-page
 * counters, which title taps and the add actions reset. Pull-to-refresh reruns all three loaders
 * and counts their completions in asyncNum, and a RESULT_OK from the create-note screen reloads
 * everything from the first page.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.async.GetAccoutInfoforchantAsyncTask;
import com.daltavex.sns.async.GetPatientAccoutAsyncTask;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.async.ToChatAsyncTask;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *<strong>功能：</strong>我的患者信息
 *<br><strong>详细描述：</strong>展示完整信息<br>
 */
public class PatientInfoActivity extends BaseActivity {

	/**
	 * Identifiers of the patient shown, read from the F_LOGIN_ID and F_QYESCODE extras; the three
	 * loaders, the head icon URL and the account tasks all take both.
	 */
	public String fLoginId;
	public String fQyescode;
	
	private ImageView headImg;
	private TextView patient_name,mainCompanyname, tv_position;
	
	private RelativeLayout lin_more01,lin_foll_title,lin_record_title;
	private PullToRefreshScrollView srcollview;
	/**
	 * Local message store; list rows look up each entry here by its rootid when they are rendered.
	 */
	MsgService msgService = new MsgService(this);
	public static final String F_LOGIN_ID = "fLoginId";
	public static final String F_QYESCODE = "fQyescode";
		
	/**
	 * Filled by setData2 from the "tel" key; until then it is empty, so callMobilePhone does
	 * nothing and myQrcode sends an empty phone.
	 */
	private String telNumber = "";
	private String head_url = "";
	private String genderStr="1";
	private String name ="";
	private ImageView sexImg = null;
	private LinearLayout lin_info_show, medicaRecord_ll,suifang_ll;
	private RelativeLayout medicaRecord_img,suifang_img;
	/**
	 * Label/value/id rows parsed by the hospitalInfo loader and drawn into lin_info_show;
	 * showMoreInfo expands the block only when this holds rows.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private Activity mActivity;
	/**
	 * Next medical-record page window passed to listMessageOfUser. A successful fetch with (s, e)
	 * leaves (s+1, e+1), so the first load with (0, 1) leaves (1, 2) for the more button.
	 */
	private int bingLiStart = 0;
	private int bingLiEnd = 1;
	/**
	 * Next follow-up page window, advanced the same way as the record window.
	 */
	private int suiFangStart = 0;
	private int suiFangEnd = 1;

	/**
	 * Request code used by both addPatientRecord and addPatientFoll when opening
	 * CreateNoteActivity.
	 */
	public int REQUESTCODE = 1000;
	
	/**
	 * Refresh completion counter: the refresh listener sets it to 1 and each loader that finishes
	 * in refresh mode adds one.
	 */
	private int asyncNum = 1;
	private boolean isRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patient_info02);
		mActivity = this;
		fLoginId = getIntent().getStringExtra(F_LOGIN_ID);
		fQyescode = getIntent().getStringExtra(F_QYESCODE);
		if (fLoginId == null || fQyescode == null) {
			// 参数缺失时关闭页面
			finish();
		}
		// Views and listeners must be bound before the loaders start, because their results are
		// written into those views.
		initView02();
		new GetPatientAccoutAsyncTask(this, fLoginId, fQyescode).execute();
		// Initial loads use page (0, 1) with isRefresh false, so each list loader shows its own
		// progress dialog and asyncNum is left alone.
		getListMessageOfUser(0, 1, "hospitalInfo",false);
		getListMessageOfUser1(0, 1, "heart",false);
		getListMessageOfUser2(0, 1, "follwUPQA", false);
	}
	
	/**
	 * Loads one page of follow-up entries. doInBackground fetches the page, advances the suiFang
	 * counters and passes each item to handleMSg; onPostExecute then appends one row per item to
	 * suifang_ll. In refresh mode no dialog is shown and the completion counts toward asyncNum.
	 */
	public void getListMessageOfUser2(final int start, final int end, final String mTag,final boolean isRefresh) {
		new AsyncTask<Void, Void, String>() {

				private JSONArray content;
				private ProgressDialog dialog;
				private LinearLayout first_mst_layout;
				private String createTime;
				private LinearLayout detailLayout;
				private String serverCode;
				private String external;
				private String rootid;
				private boolean isShangquan;
				private String bizType;
				private String location;
				private String createUser;
			
				@Override
				protected void onPreExecute() {
					// The dialog exists only outside refresh mode, and onPostExecute dismisses it
					// under the same test, so it is never dismissed while null.
					if (!isRefresh) {
						dialog = new ProgressDialog(mActivity);
						dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
						dialog.show();
					}
				}

				@Override
				protected String doInBackground(Void... arg0) {
					try {
						// The tag is appended to the last argument as "shangtan&mTag=" + mTag,
						// which picks the list type.
						HttpResponse httpResponse = ApplicationServiceInvoker
								.listMessageOfUser(fQyescode, fLoginId, "", "",
										start, end, "shangtan&mTag=" + mTag);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String resultStr = EntityUtils.toString(httpResponse
									.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							String result = jsonObj.getString("result");
							if (result.equals("true")) {
								// Counters advance only when the server reports result "true", so
								// a failed fetch leaves the more button asking for the same page
								// again.
								suiFangStart = start;
								suiFangEnd = end;
								suiFangStart = suiFangStart + 1;
								suiFangEnd = suiFangEnd + 1;
								content = jsonObj.getJSONArray("content");
								for (int i = 0; i < content.length(); i++) {
									try {
										JSONObject obj = content.getJSONObject(i);
										// Each item goes through handleMSg here, before any view
										// is built; one item that throws is logged and the rest
										// are still handled.
										NewsDetailAsyncTask.handleMSg(obj, PatientInfoActivity.this, fQyescode, obj.getString("rootid"), "");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// A null return means success; any other value is failure text
								// that onPostExecute shows as a toast.
								return null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached when the response is unavailable, when result is not "true", or when
					// parsing throws.
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (!isRefresh) {
						dialog.dismiss();
					}
					if (result == null) {
						// This test catches an empty page after the first. An empty first load
						// leaves suiFangStart at 1 and keeps the more button. A later more tap
						// with (1, 2) that returns nothing leaves 2, which hides the button and
						// shows the toast.
						if (content.length() < 1 && suiFangStart >1) {
							suifang_img.setVisibility(View.GONE);
							Toast.makeText(PatientInfoActivity.this, "没有更多信息", Toast.LENGTH_SHORT).show();
						} else {
							suifang_img.setVisibility(View.VISIBLE);
							for (int i = 0; i < content.length(); i++) {
								try {
									JSONObject obj = content.getJSONObject(i);
									// Inflated against suifang_ll without attaching, so the row
									// gets that parent's layout params, and it is added only after
									// it is filled.
									first_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.first_msg_medical, suifang_ll, false);
									// The click listener captures these per-item finals, because
									// task fields such as serverCode are reassigned on every pass
									// of the loop.
									final String itemServerCode = obj.getString("serverCode");
									final String itemExternal = obj.getString("external");
									TextView titleTextView = (TextView)first_mst_layout.findViewById(R.id.titleTextView);
									final String summary = obj.getString("summary");
									titleTextView.setText(obj.getString("summary"));
									// createTime sits inside the nested msg object and is read as
									// milliseconds since the epoch. It is shown to the minute in
									// the device's default time zone, with the same text in both
									// time views.
									createTime = obj.getJSONObject("msg").getString("createTime");
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
									((TextView)first_mst_layout.findViewById(R.id.createTime)).setText(format.format(new Date(Long.parseLong(createTime))));
									((TextView)first_mst_layout.findViewById(R.id.timeTextView)).setText(format.format(new Date(Long.parseLong(createTime))));
									final String rootMsgIdentity = obj.getString("rootid");
									serverCode = obj.getString("serverCode");
									external = obj.getString("external");
									rootid = obj.getString("rootid");
									location = obj.getJSONObject("msg").getString("location");
									createUser = obj.getString("createUser");
									isShangquan = true;
									// This reads the local store by rootid after doInBackground
									// has called handleMSg for every item. Its bizType, content,
									// id, username and sessionId feed the detail view and the
									// click extras.
									final Map<String, String> map = msgService
											.getMsgByRootMsgIdentity(rootMsgIdentity);
									detailLayout = (LinearLayout) first_mst_layout.findViewById(R.id.detailLayout);
									bizType = map.get("bizType");
									// Renders the message body into the row's detailLayout from
									// the stored content and the item's location, creator and
									// server code.
									WidgetUtil.buildTextViewOfMsg(
											PatientInfoActivity.this, detailLayout, map.get("content"), location, bizType, createUser, serverCode, isShangquan, null, obj.get("rootid").toString(), false);
									first_mst_layout.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// Opens the entry's detail screen with
											// come_from_shangquan set and the ids needed to locate
											// the message and its session.
											Intent intent = new Intent(PatientInfoActivity.this, NewsDetailActivity.class);
											intent.putExtra("come_from_shangquan", true);
											intent.putExtra("newsid", map.get("id"));
											intent.putExtra("serverCode", itemServerCode);
											intent.putExtra("external", itemExternal);
											intent.putExtra("smry", summary);
											intent
													.putExtra("rootid", rootMsgIdentity);
											intent.putExtra("createUserName", map
													.get("username"));
											intent.putExtra("sessionId", map
													.get("sessionId"));
											startActivity(intent);
										}
									});
									suifang_ll.addView(first_mst_layout);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						Toast.makeText(PatientInfoActivity.this, result, Toast.LENGTH_SHORT).show();
					}
					// Only refresh-mode runs touch the counter, so loads from onCreate, more
					// buttons or onActivityResult do not stop the pull indicator.
					if (isRefresh) {
						asyncNum++;
						// Counts finished refresh tasks: a pull-to-refresh starts three loaders,
						// and each one that completes bumps this counter. The spinner stops only
						// when it reaches 3. The refresh listener resets it to 1 before each
						// refresh.
						if (asyncNum == 3 ) {
							srcollview.onRefreshComplete();
						}
					}
				}
		}.execute();
		
	}
	
	/**
	 * Loads one page of medical records under mTag "heart". It follows the same flow as the
	 * follow-up loader, but uses the bingLi counters, medicaRecord_ll as the container and
	 * medicaRecord_img as the more button.
	 */
	public void getListMessageOfUser1(final int start, final int end, final String mTag,final boolean isRefresh) {
		new AsyncTask<Void, Void, String>() {

				private JSONArray content;
				private ProgressDialog dialog;
				private LinearLayout first_mst_layout;
				private String createTime;
				private LinearLayout detailLayout;
				private String serverCode;
				private String external;
				private String rootid;
				private boolean isShangquan;
				private String bizType;
				private String location;
				private String createUser;
			
				@Override
				protected void onPreExecute() {
					if (!isRefresh) {
						dialog = new ProgressDialog(mActivity);
						dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
						dialog.show();
					}
				}

				@Override
				protected String doInBackground(Void... arg0) {
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker
								.listMessageOfUser(fQyescode, fLoginId, "", "",
										start, end, "shangtan&mTag=" + mTag);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String resultStr = EntityUtils.toString(httpResponse
									.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							String result = jsonObj.getString("result");
							if (result.equals("true")) {
								bingLiStart = start;
								bingLiEnd = end;
								bingLiStart = bingLiStart + 1;
								bingLiEnd = bingLiEnd + 1;
								content = jsonObj.getJSONArray("content");
								for (int i = 0; i < content.length(); i++) {
									try {
									JSONObject obj = content.getJSONObject(i);
									NewsDetailAsyncTask.handleMSg(obj, PatientInfoActivity.this, fQyescode, obj.getString("rootid"), "");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								return null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (!isRefresh) {
						dialog.dismiss();
					}
					if (result == null) {
						// The empty-page test here matches the follow-up loader: an empty first
						// page keeps the more button, and a later empty page hides it.
						if (content.length() < 1 && bingLiStart >1) {
							medicaRecord_img.setVisibility(View.GONE);
							Toast.makeText(PatientInfoActivity.this, "没有更多信息", Toast.LENGTH_SHORT).show();
						} else {
							medicaRecord_img.setVisibility(View.VISIBLE);
							for (int i = 0; i < content.length(); i++) {
								try {
									JSONObject obj = content.getJSONObject(i);
									first_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.first_msg_medical, medicaRecord_ll, false);
									final String itemServerCode = obj.getString("serverCode");
									final String itemExternal = obj.getString("external");
									TextView titleTextView = (TextView)first_mst_layout.findViewById(R.id.titleTextView);
									final String summary = obj.getString("summary");
									titleTextView.setText(obj.getString("summary"));
									createTime = obj.getJSONObject("msg").getString("createTime");
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
									((TextView)first_mst_layout.findViewById(R.id.createTime)).setText(format.format(new Date(Long.parseLong(createTime))));
									((TextView)first_mst_layout.findViewById(R.id.timeTextView)).setText(format.format(new Date(Long.parseLong(createTime))));
									final String rootMsgIdentity = obj.getString("rootid");
									serverCode = obj.getString("serverCode");
									external = obj.getString("external");
									rootid = obj.getString("rootid");
									location = obj.getJSONObject("msg").getString("location");
									createUser = obj.getString("createUser");
									isShangquan = true;
									final Map<String, String> map = msgService
											.getMsgByRootMsgIdentity(rootMsgIdentity);
									detailLayout = (LinearLayout) first_mst_layout.findViewById(R.id.detailLayout);
									bizType = map.get("bizType");
									WidgetUtil.buildTextViewOfMsg(
											PatientInfoActivity.this, detailLayout, map.get("content"), location, bizType, createUser, serverCode, isShangquan, null, obj.get("rootid").toString(), false);
									first_mst_layout.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(PatientInfoActivity.this, NewsDetailActivity.class);
											intent.putExtra("come_from_shangquan", true);
											intent.putExtra("newsid", map.get("id"));
											intent.putExtra("serverCode", itemServerCode);
											intent.putExtra("external", itemExternal);
											intent.putExtra("smry", summary);
											intent
													.putExtra("rootid", rootMsgIdentity);
											intent.putExtra("createUserName", map
													.get("username"));
											intent.putExtra("sessionId", map
													.get("sessionId"));
											startActivity(intent);
										}
									});
									medicaRecord_ll.addView(first_mst_layout);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						Toast.makeText(PatientInfoActivity.this, result, Toast.LENGTH_SHORT).show();
					}
					if (isRefresh) {
						asyncNum++;
						if (asyncNum == 3 ) {
							srcollview.onRefreshComplete();
						}
					}
				}
		}.execute();
		
	}
	
	/**
	 * Binds the header, the profile block and both list sections, and wires pull-to-refresh (pull
	 * down only) plus the more and title buttons.
	 */
	private void initView02() {
		srcollview = (PullToRefreshScrollView)findViewById(R.id.scrollView1);
		srcollview.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        // 设置下拉刷新标签
        srcollview.getLoadingLayoutProxy().setPullLabel("下拉刷新");
        srcollview.getLoadingLayoutProxy().setRefreshingLabel("正在加载...");
        srcollview.getLoadingLayoutProxy().setReleaseLabel("松手加载成功");

        srcollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            	// The counter and both list containers are reset before the loaders rerun from
            	// page (0, 1), so refreshed rows replace the old ones instead of being appended.
            	// The profile block is cleared by its own loader's onPostExecute.
            	asyncNum = 1;
            	medicaRecord_ll.removeAllViews();
            	suifang_ll.removeAllViews();
            	//刷新资料数据
        		getListMessageOfUser(0, 1, "hospitalInfo",true);
        		//刷新病历
        		getListMessageOfUser1(0, 1, "heart",true);
        		//刷新随访表数据
        		getListMessageOfUser2(0, 1, "follwUPQA", true);
            }
        }); 
		lin_more01 = (RelativeLayout)findViewById(R.id.lin_more01);
		lin_info_show = (LinearLayout) findViewById(R.id.lin_info_show);
		headImg = (ImageView) findViewById(R.id.headImg);
		patient_name = (TextView) findViewById(R.id.name);
		sexImg = (ImageView) findViewById(R.id.gender);
		mainCompanyname = (TextView) findViewById(R.id.mainCompanyname);
		tv_position = (TextView) findViewById(R.id.tv_position);
		lin_info_show = (LinearLayout)findViewById(R.id.lin_info_show);
		medicaRecord_img= (RelativeLayout)findViewById(R.id.lin_more02);
		medicaRecord_ll = (LinearLayout)findViewById(R.id.lin_record_show);
		lin_record_title = (RelativeLayout)findViewById(R.id.lin_record_title);
		suifang_ll = (LinearLayout)findViewById(R.id.lin_foll_show);
		lin_foll_title = (RelativeLayout)findViewById(R.id.lin_foll_title);
		suifang_img = (RelativeLayout)findViewById(R.id.lin_more03);
		medicaRecord_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Requests the page held in the bingLi counters, which the previous successful
				// load advanced.
				getListMessageOfUser1(bingLiStart, bingLiEnd, "heart",false);
				
			}
		});
		lin_record_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A title tap collapses the records: it clears the rows and resets the window, and
				// keeps the more button visible so the next tap loads page (0, 1) again.
				medicaRecord_ll.removeAllViews();
				bingLiStart = 0;
				bingLiEnd = 1;
				medicaRecord_img.setVisibility(View.VISIBLE);
			}
		});
		
		suifang_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Requests the page held in the suiFang counters.
				getListMessageOfUser2(suiFangStart, suiFangEnd, "follwUPQA",false);
				
			}
		});
		
		lin_foll_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collapses the follow-up list in the same way as the record title does.
				suifang_ll.removeAllViews();
				suiFangStart = 0;
				suiFangEnd = 1;
				suifang_img.setVisibility(View.VISIBLE);
			}
		});
		
	}
	

	/**
	 * Fills the header from the account map. The gender and company values are dereferenced
	 * directly, so a map without those keys throws NullPointerException.
	 */
	public void setData2(Map<String, String> map, List<Map<String, String>> list) {
		// 设置头像
		head_url = ApplicationFileServiceInvoker.getUserHeadIcon(fQyescode,fLoginId);
		// The default head drawable is shown both while the icon loads and if loading fails.
		FinalBitmap fb = FinalBitmap.create(PatientInfoActivity.this, QyesApp.getCacheDir(),2097152, 20971520, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display(headImg, head_url);
		patient_name.setText(map.get("name"));
		// A gender of "0" shows the male icon; any other value shows the female icon.
		if (map.get("gender").equals("0")) {
			sexImg.setImageResource(R.drawable.qr_male);
		}
		else {
			sexImg.setImageResource(R.drawable.qr_female);
		}
		// Company text is set only when it is neither empty nor the literal string "null";
		// otherwise the view keeps whatever text it already had.
		if (!map.get("company").equals("")&&!map.get("company").equals("null")) {
			mainCompanyname.setText(map.get("company"));
		}
		// The age gets the unit suffix, e.g. "35" becomes "35岁".
		tv_position.setText(map.get("age")+"岁");
		telNumber = map.get("tel");
		
		
	}
	/**
	 * 
	 *<strong>功能：</strong>获取病人的资料<br>
	 *@param start
	 *@param end
	 *@param mTag
	 *@param isRefresh void
	 */
	public void getListMessageOfUser(final int start, final int end, final String mTag,final boolean isRefresh) {
	
		// Loads the profile fields under mTag hospitalInfo. It shows no progress dialog and turns
		// each entry's nested form content into label/value rows in list.
		new AsyncTask<Void, Void, String>() {

			private JSONArray content;
			private Map<String,String> map = new HashMap<String, String>();
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected String doInBackground(Void... arg0) {
				try {
					HttpResponse httpResponse = ApplicationServiceInvoker
							.listMessageOfUser(fQyescode, fLoginId, "", "",
									start, end, "shangtan&mTag=" + mTag);
					if (HttpUtil.isAvaliable(httpResponse)) {
						String resultStr = EntityUtils.toString(httpResponse
								.getEntity());
						JSONObject jsonObj = new JSONObject(resultStr);
						String result = jsonObj.getString("result");

						if (result.equals("true")) {
							// The list is cleared only on a successful response. After a failed
							// reload, onPostExecute redraws the previous rows.
							list.clear();
							content = jsonObj.getJSONArray("content");
							for (int i = 0; i < content.length(); i++) {
								try {
									JSONObject obj = content.getJSONObject(i);
									map.put("name", obj.getString("summary"));
									map.put("createTime", obj.getString("createTime"));
									//详细信息的json串
									JSONObject jsonObjdetiel = new JSONObject(obj.getString("msg"));
									JSONArray mobilecontentArray = new JSONObject(jsonObjdetiel.getString("mobileContent")).getJSONArray("content");
									for (int j = 0; j < mobilecontentArray.length(); j++) {
										JSONObject contentObject = (JSONObject)mobilecontentArray.get(j);
										Map<String, String> map1 = new HashMap<String, String>();
										map1.put("label",contentObject.getString("label"));
										// When an entry carries showValue, that text is displayed
										// instead of value.
										if (contentObject.has("showValue")) {
											map1.put("value", contentObject.getString("showValue"));
										}
										else {
											map1.put("value", contentObject.getString("value"));
										}
										map1.put("id",contentObject.getString("id"));
										list.add(map1);
									}
									// handleMSg runs after the item's rows are parsed; if parsing
									// throws partway, rows already added stay, and the item's
									// handleMSg call is skipped.
									NewsDetailAsyncTask.handleMSg(obj, PatientInfoActivity.this, fQyescode, obj.getString("rootid"), "");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The block is rebuilt from the whole list every time, so rows are never
				// duplicated across loads.
				lin_info_show.removeAllViews();
				for (Map<String, String> hashMap : list) {
					RelativeLayout rl = (RelativeLayout)mActivity.getLayoutInflater().inflate(R.layout.relativelayout_item, null);
					((TextView)rl.findViewById(R.id.display)).setText(hashMap.get("label"));
					((TextView)rl.findViewById(R.id.value)).setText(hashMap.get("value"));
					lin_info_show.addView(rl);
					
				}
				// Any rows put the block back to the collapsed height item_form_height2, the same
				// height noMoreInfo sets; showMoreInfo switches it to wrap_content.
				if (list.size()>0) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lin_info_show.getLayoutParams();
					lp.height = (int) mActivity.getResources().getDimension(R.dimen.item_form_height2);
					lp.width=LinearLayout.LayoutParams.MATCH_PARENT;
					lin_info_show.setLayoutParams(lp);
					
				}
				if (result!=null) {
					Toast.makeText(PatientInfoActivity.this, result, Toast.LENGTH_SHORT).show();
				}
				if (isRefresh) {
					asyncNum++;
					if (asyncNum == 3 ) {
						srcollview.onRefreshComplete();
					}
				}
			}
		}.execute();
	
	}
	/**
	 * 
	 *<strong>功能：</strong>发信息<br>
	 *@param mBasicInfo void
	 */
	public void sendmsg(Map<String, String> mBasicInfo) {
		// Passes the given basic info to ToChatAsyncTask to start a chat.
		new ToChatAsyncTask(PatientInfoActivity.this, mBasicInfo).execute();
	}

	/**
	 * 
	 *<strong>功能：</strong>缩回资料<br>
	 *@param v void
	 */
	public void noMoreInfo(View v) {
		// Collapses the profile block to item_form_height2 and shows the more row again.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lin_info_show.getLayoutParams();
		lp.height = (int) mActivity.getResources().getDimension(R.dimen.item_form_height2);
		lp.width=LinearLayout.LayoutParams.MATCH_PARENT;
		lin_info_show.setLayoutParams(lp);
		lin_more01.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * 
	 *<strong>功能：</strong>展开资料<br>
	 *@param v void
	 */
	public void showMoreInfo(View v) {
		// Expansion needs at least one parsed row; it sizes the block to its content and hides the
		// more row.
		if (list.size()>0) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lin_info_show.getLayoutParams();
			lp.height=LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.width=LinearLayout.LayoutParams.MATCH_PARENT ;
			lin_info_show.setLayoutParams(lp);
			lin_more01.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 
	 *<strong>功能：</strong>添加患者的病历<br>
	 *@param v void
	 */
	public void addPatientRecord(View v) {
		// Records are cleared and reset to the first page before the create screen opens, so a
		// RESULT_OK reload in onActivityResult starts from an empty container.
		medicaRecord_ll.removeAllViews();
		bingLiStart = 0;
		bingLiEnd = 1;
		medicaRecord_img.setVisibility(View.VISIBLE);
		final Intent intent = new Intent(PatientInfoActivity.this, CreateNoteActivity.class);
		// With no record source code yet, the app config is fetched in the background. Then, on
		// the UI thread, tabMenuList is read from the "shangtan_cn" preferences and applied before
		// SCBLsourceCode is read. doInBackground always returns null, so the null check passes
		// every time.
		if (QyesApp.SCBLsourceCode.equals("")) {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					QyesApp.getAppConfig(mActivity);
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (result == null) {
						String strList = mActivity.getSharedPreferences("shangtan_cn", Activity.MODE_PRIVATE).getString("tabMenuList", "");
						QyesApp.setAppConfig(strList,PatientInfoActivity.this);
						intent.putExtra("source_code", QyesApp.SCBLsourceCode);
						startActivityForResult(intent, REQUESTCODE );
					}
				}
			}.execute();
		}else {
			intent.putExtra("source_code", QyesApp.SCBLsourceCode);
			startActivityForResult(intent, REQUESTCODE );
		}
		
	}
	
	/**
	 * 
	 *<strong>功能：</strong>添加患者的随访表<br>
	 *@param v void
	 */
	public void addPatientFoll(View v) {
		// Clears the follow-up list and resets its window for the same reason addPatientRecord
		// does.
		suifang_ll.removeAllViews();
		suiFangStart = 0;
		suiFangEnd = 1;
		suifang_img.setVisibility(View.VISIBLE);
		final Intent intent = new Intent(PatientInfoActivity.this, CreateNoteActivity.class);
		// Uses the same config-loading path as addPatientRecord, but reads SFWJsourceCode.
		if (QyesApp.SFWJsourceCode.equals("")) {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					QyesApp.getAppConfig(mActivity);
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (result == null) {
						String strList = mActivity.getSharedPreferences("shangtan_cn", Activity.MODE_PRIVATE).getString("tabMenuList", "");
						QyesApp.setAppConfig(strList,PatientInfoActivity.this);
						intent.putExtra("source_code", QyesApp.SFWJsourceCode);
						startActivityForResult(intent, REQUESTCODE);
					}
				}
			}.execute();
		}else {
			intent.putExtra("source_code", QyesApp.SFWJsourceCode);
			startActivityForResult(intent, REQUESTCODE);
		}
		
	}
	/**
	 * 
	 *<strong>功能：</strong>拨打电话<br>
	 *@param v void
	 */
	public void callMobilePhone(View v) {
		// ACTION_VIEW on a tel: URI opens the dialer with the number filled in; it does not place
		// the call.
		if (!Utils.isStrictlyEmpty(telNumber)) {
			Uri uri = Uri.parse("tel:"+telNumber);   
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
            startActivity(intent); 
		}
	}
	
	/**
	 * Opens a contact-card QR screen that encodes fLoginId under the key "loginid" and passes the
	 * head URL, name, phone and gender for display.
	 */
	public void myQrcode(View v) {
		Intent intent = new Intent(this,ShowQrCodeActivity.class);
			intent.putExtra("titleId",R.string.my_qrcode);
			intent.putExtra("tipId",R.string.scan_qrcode_for_being_friend);
			intent.putExtra("value",fLoginId);
			intent.putExtra("key","loginid");
			intent.putExtra("icon_url",head_url);
			intent.putExtra("type","card");
			intent.putExtra("name",name);
			intent.putExtra("phone",telNumber);
			intent.putExtra("gender",genderStr);
			startActivity(intent);
		}
	/**
	 * 
	 *<strong>功能：</strong>发送信息<br>
	 *@param v void
	 */
	public void sendMessage(View v) {
		// Starts GetAccoutInfoforchantAsyncTask with the patient's ids to begin messaging.
		new GetAccoutInfoforchantAsyncTask(this, fLoginId, fQyescode).execute();
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK, whatever the request code, reloads the header and all three sections from
		// page (0, 1) with progress dialogs. A different result leaves the lists cleared by the
		// add methods, with their more buttons visible.
		if (resultCode == RESULT_OK ) {
			new GetPatientAccoutAsyncTask(PatientInfoActivity.this, fLoginId, fQyescode).execute();
			getListMessageOfUser(0, 1, "hospitalInfo",false);
			getListMessageOfUser1(0, 1, "heart",false);
			getListMessageOfUser2(0, 1, "follwUPQA", false);
			
		}
	}
	
	
}
