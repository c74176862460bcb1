/*
 * Shows a list of a user's records that loads more when pulled up, fetching ten at a time with the
 * "shangtan" type and the fQyescode and fLoginId taken from the intent. getListMessageOfUser runs
 * each request in an AsyncTask: the background step parses the JSON, keeps the content array in a
 * field and hands each record to NewsDetailAsyncTask.handleMSg. The main-thread step then adds one
 * view per record to recordsContainer, using extra data that MsgService looks up by root id, and
 * each view opens NewsDetailActivity when tapped. The startCount and endCount fields hold the page
 * window: it moves forward on each pull and back when a load fails.
 */
package com.daltavex.sns.activity.xinyuan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.CustomDialog;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.WidgetUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecordsActivity extends BaseActivity {
	private PullToRefreshScrollView srcollview;
	private LinearLayout first_mst_layout;
	private LinearLayout detailLayout;
	private String fQyescode;
	private String fLoginId;
	private ProgressDialog dialog;
	/**
	 * Written in doInBackground and read in onPostExecute; it holds only the most recent page.
	 */
	private JSONArray content;
	private String key;
	private String location;
	private String createUser;
	private boolean isShangquan;
	private String serverCode;
	private String title;
	private int totalHeight;
	private String thingType;
	private TextView medical_records_text;
	private CustomDialog newDialog;
	private String external;
	private String rootid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medical_records);

		fQyescode = getIntent().getStringExtra("fQyescode");
		fLoginId = getIntent().getStringExtra("fLoginId");
		title = getIntent().getStringExtra("title");

		initView();

		// The first page, records 0 to 10, loads as soon as the views are bound.
		getListMessageOfUser(startCount, endCount);
		srcollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull up loads the next page of 10 records
						startCount += 10;
						endCount += 10;
						// The fields are passed as arguments, so the task keeps this page's bounds
						// even if they change again before it finishes.
						getListMessageOfUser(startCount, endCount);

					}
				});

	}
	private LinearLayout recordsContainer;
    private void initView(){
    	((TextView)findViewById(R.id.medical_records_text)).setText(title);
    	recordsContainer = (LinearLayout)findViewById(R.id.med_records_container);
    	medical_records_text = (TextView) findViewById(R.id.medical_records_text);
    	srcollview = (PullToRefreshScrollView) findViewById(R.id.scrollView1);
    	// Pulling from the end only, so a refresh is fired only by pulling up at the bottom of the
    	// list.
    	srcollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		srcollview.getLoadingLayoutProxy().setPullLabel("上拉加载");
		srcollview.getLoadingLayoutProxy().setRefreshingLabel("正在加载...");
		srcollview.getLoadingLayoutProxy().setReleaseLabel("松手加载成功");
    }
	private int start;
	private int startCount = 0;
	private int endCount = 10;
	private int count;
	MsgService msgService = new MsgService(this);
	private String bizType = "";
	private String createTime;

	/**
	 * The parameters shadow the fields; the task reads these copies and writes the fields only on
	 * failure.
	 */
	public void getListMessageOfUser(int startCount, int endCount) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				newDialog = new CustomDialog(MedicalRecordsActivity.this);
				// Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
				newDialog.setCancelable(false);
				newDialog.show();
			}

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					HttpResponse resultJson = ApplicationServiceInvoker
							.listMessageOfUser(fQyescode, fLoginId, "", "",
									startCount, endCount, "shangtan");

					// Only an available response is parsed; anything else falls through to the
					// failure string.
					if (HttpUtil.isAvaliable(resultJson)) {
						String jsonString = EntityUtils.toString(resultJson
								.getEntity());
						JSONObject jsonObject;
						jsonObject = new JSONObject(jsonString);

						Log.i("tag", "====" + jsonObject.toString());
						// The "result" field is compared as the string "true"; any other value
						// also ends in failure.
						if (jsonObject.getString("result").equals("true")) {

							content = jsonObject.getJSONArray("content");

							for (int i = 0; i < content.length(); i++) {
								// Each record has its own catch, so one bad record does not stop
								// the others being passed on.
								try {
									JSONObject object = content.getJSONObject(i);

									NewsDetailAsyncTask.handleMSg(object, MedicalRecordsActivity.this,fQyescode,object.getString("rootid"),"");
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
							// Null signals success, and onPostExecute relies on that to choose
							// between drawing the records and showing a toast.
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
			protected void onPostExecute(String failed) {
				super.onPostExecute(failed);
				
				newDialog.dismiss();
				if (failed == null) {
					// Each record gets its own first_msg_medical view, added after the earlier
					// pages so the list grows with every pull.
					for (int i = 0; i < content.length(); i++) {
						try {
							JSONObject object = content.getJSONObject(i);
							first_mst_layout = (LinearLayout) getLayoutInflater()
									.inflate(R.layout.first_msg_medical, null);
							final String summary = object.getString("summary");
							((TextView) first_mst_layout.findViewById(R.id.titleTextView)).setText(object.getString("summary"));
							// createTime is a string of epoch milliseconds, parsed to a long, and
							// both time views show the same "yyyy-MM-dd HH:mm" value in the
							// device's time zone.
							createTime = object.getJSONObject("msg").getString("createTime");
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm");
							((TextView) first_mst_layout.findViewById(R.id.createTime))
									.setText(formatter.format(new Date(Long
											.parseLong(createTime))));
							((TextView) first_mst_layout.findViewById(R.id.timeTextView))
								.setText(formatter.format(new Date(Long
										.parseLong(createTime))));
							final String rootMsgIdentity = object.getString("rootid");

							serverCode = object.getString("serverCode");

							external = object.getString("external");

							rootid = object.getString("rootid");

							location = object.getJSONObject("msg").getString(
									"location");
							createUser = object.getString("createUser");
							isShangquan = true;
							// Local lookup by root id; its content and bizType fill the detail
							// view, and its id, username and sessionId go into the tap intent.
							final Map<String, String> map = msgService
									.getMsgByRootMsgIdentity(rootMsgIdentity);

							detailLayout = (LinearLayout) first_mst_layout
									.findViewById(R.id.detailLayout);

							bizType = map.get("bizType");

							WidgetUtil.buildTextViewOfMsg(MedicalRecordsActivity.this, detailLayout,
									map.get("content"), location, bizType,
									createUser, serverCode, isShangquan, null,
									object.getString("rootid"), false);
							// Each record keeps its own values for the detail screen
							final String itemServerCode = serverCode;
							final String itemExternal = external;
							final String itemRootid = rootid;
							// Tapping opens the detail screen with come_from_shangquan set to true
							// and this record's ids and summary.
							first_mst_layout
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {
											Intent intent = new Intent(
													MedicalRecordsActivity.this,
													NewsDetailActivity.class);
											intent.putExtra("come_from_shangquan",
													true);

											intent.putExtra("newsid",
													map.get("id"));
											intent.putExtra("serverCode",
													itemServerCode);

											intent.putExtra("external",
													itemExternal);
										
											intent.putExtra("smry", summary);
								
											intent.putExtra("rootid", itemRootid);
								
											intent.putExtra("createUserName",
													map.get("username"));
											intent.putExtra("sessionId",
													map.get("sessionId"));
										
											startActivity(intent);

										}
									});
							
							recordsContainer.addView(first_mst_layout);
						} catch (JSONException e) {
							e.printStackTrace();
							
						}
					}

				} else {
					Toast.makeText(MedicalRecordsActivity.this,
							failed, Toast.LENGTH_SHORT).show();
					// Step the page bounds back so the next pull-up requests this page again.
					MedicalRecordsActivity.this.startCount = startCount - 10;
					// Example: if a pull for 10 to 20 fails, the fields return to 0 to 10, and the
					// next pull asks for 10 to 20 again.
					MedicalRecordsActivity.this.endCount = endCount - 10;

				}
				 // Runs on success and on failure, including the first load, so the pull indicator
				 // always stops.
				 srcollview.onRefreshComplete();
				
			}

		}.execute(new Void[0]);

	}

}
