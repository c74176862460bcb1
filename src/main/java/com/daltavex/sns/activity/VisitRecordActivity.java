/*
 * Shows one patient's follow-up visit records next to that patient's card details. onCreate reads
 * the disease and login identifiers from the intent and binds the views in initView, which also
 * loads the head icon and wires the link to the medical records. It then starts two independent
 * background tasks. One lists the follow-up records and adds a collapsible row for each. The other
 * fetches the user card and fills in name, phone, age, gender and disease. The fields msg, apiMsg,
 * content and contentJson are written in doInBackground and read in onPostExecute, so they carry
 * results from the worker thread to the UI thread.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.xinyuan.MedicalRecordsActivity;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.WidgetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitRecordActivity extends BaseActivity {
	private LinearLayout records;
	/**
	 * msg holds the record-list response, and apiMsg holds the latest sub-record response. apiMsg
	 * is shared by every row's expand task.
	 */
	private ApiMsg msg,apiMsg;
	/**
	 * Overwritten for each record in the list loop, so after the loop it keeps the last record's
	 * value.
	 */
	private String nodeDays;
	private String diseaseId,fLoginId,fQyescode;
	MsgService msgService = new MsgService(this); // 消息服务
	private String bizType = "";
	private TextView nameTextView,numberTextView,patient_age,patient_disease;
	private ImageView genderImg,headImg;
	private String gender,name,mobile_phone,diseaseName,age,head_url;
	/**
	 * Set by the card task only when the server reports success, and stays null otherwise.
	 * onPostExecute returns early on null.
	 */
	private JSONObject contentJson;
	private LinearLayout first_mst_layout;
	/**
	 * The sub-record array from the most recent expand request, shared across rows like apiMsg.
	 */
	private JSONArray content; 
	private RelativeLayout line,cha_kan_rl;
	private TextView cha_kan;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_record);
		diseaseId = getIntent().getStringExtra("diseaseId");
		fLoginId = getIntent().getStringExtra("fLoginId");
		fQyescode = getIntent().getStringExtra("fQyescode");
		records = (LinearLayout) findViewById(R.id.records);
		// Must run after the extras are read, because it builds the head-icon URL from fQyescode
		// and fLoginId. It must also run before the tasks, whose onPostExecute methods use the
		// views it binds.
		initView();
		new AsyncTask<Void,Void,String>(){
			@Override
			protected String doInBackground(Void... params) {
				msg = AppApiService.listFollowUpRecordOfPatient(diseaseId, fLoginId);
				// An error message is returned as the result, and null means success, which
				// onPostExecute checks.
				if(ApiUtil.checkErr(msg))return msg.getErrMsg();
				
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(result==null && msg!=null && msg.getOrContent() != null){
					JSONArray ary = ApiUtil.initJsonArray(msg.getOrContent());
					// The divider line and the view-records link appear only when at least one
					// record exists.
					if(ary.length()>0){
						line.setVisibility(RelativeLayout.VISIBLE);
						cha_kan_rl.setVisibility(RelativeLayout.VISIBLE);
					for(int i=0;i<ary.length();i++){
					try {
						JSONObject object = ary.getJSONObject(i);
						LinearLayout visit_record_item = (LinearLayout) getLayoutInflater().inflate(R.layout.visit_record_item, null);
						final ImageView arrow = (ImageView)visit_record_item.findViewById(R.id.arrow);
						final LinearLayout recordsContainer = (LinearLayout)visit_record_item.findViewById(R.id.recordsContainer);
						// Rows start collapsed. Whether the container has children serves as the
						// row's expanded flag.
						recordsContainer.setVisibility(View.GONE);
						
						final int recordId = object.getInt("recordId");
						String summary = object.getString("summary");
						// createTime is epoch milliseconds, shown below as a date only.
						Long createTime = object.getLong("createTime");
						nodeDays = object.getString("nodeDays");
						TextView nodeDays_tv = (TextView)visit_record_item.findViewById(R.id.nodeDays);
						// For example, a nodeDays value of 30 is shown as 30天.
						nodeDays_tv.setText(nodeDays+ "天");
						// 设置时间
						SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd");
						((TextView)visit_record_item.findViewById(R.id.time)).
						setText(format.format(new Date(createTime)));
						
						((TextView)visit_record_item.findViewById(R.id.details)).setText(summary);
						records.addView(visit_record_item);
						visit_record_item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A non-empty container means the row is expanded, so the tap
								// collapses it by dropping its children. Otherwise the tap fetches
								// the sub-records again and rebuilds them.
								if(recordsContainer.getChildCount()!=0){
									recordsContainer.removeAllViews();
									arrow.setImageResource(R.drawable.input_arrow_down);
									recordsContainer.setVisibility(View.GONE);
								}else{
									arrow.setImageResource(R.drawable.input_arrow_up);
									recordsContainer.setVisibility(View.VISIBLE);
									new AsyncTask<Void,Void,String>(){
										private LinearLayout detailLayout;
										private boolean isShangquan;

										@Override
										protected String doInBackground(
												Void... params) {
											// recordId is the final value captured from the row
											// that was tapped.
											apiMsg = AppApiService.listFollowUpSubRecord(String.valueOf(recordId));
											if(ApiUtil.checkErr(apiMsg))return apiMsg.getErrMsg();
											content = ApiUtil.initJsonArray(apiMsg.getOrContent());
											for(int i=0;i<content.length();i++){
												try {
													JSONObject obj = content.getJSONObject(i);
													// Runs on the worker thread for each sub-record,
													// using its msgIdentity. An exception for one item
													// is printed and the loop continues with the next.
													NewsDetailAsyncTask.handleMSg(obj, VisitRecordActivity.this, fQyescode, obj.getString("msgIdentity"), "");
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											return null;
										}
										
										@Override
										protected void onPostExecute(String result) {
											super.onPostExecute(result);
											// The same success test as the outer task: a null
											// result plus content present.
											if (result ==null && apiMsg != null && apiMsg.getOrContent() != null) {
												for(int i=0;i<content.length();i++){
													try {
														JSONObject obj = content.getJSONObject(i);
														// 设置titleText
														first_mst_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.first_msg_medical, null);
														String title = obj.getString("summary");
														((TextView)first_mst_layout.findViewById(R.id.titleTextView)).
														setText(obj.getString("summary"));
														// 设置时间
														String createTime = obj.getJSONObject("msg").getString("createTime");
														// Includes hour and minute, unlike the date-only row
														// header.
														SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
														((TextView)first_mst_layout.findViewById(R.id.createTime)).
														setText(format.format(new Date(Long.parseLong(createTime))));
														// 设置时间2
														((TextView)first_mst_layout.findViewById(R.id.timeTextView)).
														setText(format.format(new Date(Long.parseLong(createTime))));
														
														
														
														String rootMsgIdentity = obj.getString("msgIdentity");
														String serverCode = obj.getJSONObject("msg").getString("serverCode");
														String location = obj.getJSONObject("msg").getString("location");
														
														// 获取信息。
														isShangquan = true;
														// The locally stored message for this root identity
														// provides bizType, the body content and the id used
														// when the item is tapped.
														Map<String, String> map = msgService.getMsgByRootMsgIdentity(rootMsgIdentity);
														detailLayout = (LinearLayout) first_mst_layout
																.findViewById(R.id.detailLayout);
														bizType = map.get("bizType");
														WidgetUtil.buildTextViewOfMsg(
																VisitRecordActivity.this,
																detailLayout,
																map.get("content"),
																location,
																bizType,
																"",
																serverCode,
																isShangquan,
																null,
																obj.getJSONObject("msg").getString("rootid"),
																false);
														// map is a new local for each sub-record, so each
														// listener opens the detail screen for its own
														// message id.
														first_mst_layout.setOnClickListener(new View.OnClickListener() {
															
															@Override
															public void onClick(View v) {
																Intent intent = new Intent(VisitRecordActivity.this, NewsDetailActivity.class);
																intent.putExtra("come_from_shangquan", false);
																intent.putExtra("newsid", map.get("id"));
																startActivity(intent);
															}
														});
														recordsContainer.addView(first_mst_layout);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												
											}
										};
									}.execute();
									}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					}}
				}
			}
			
		}.execute();
		
		// Runs alongside the record-list task, and the two can finish in either order.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				String str = null;
				try {
					HttpResponse httpResponse = WebsiteServiceInvoker
							.getUserCardInfo(fLoginId, fQyescode);
					 
					// If the response is not usable, both str and contentJson stay null and the UI
					// is left unchanged.
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						JSONObject jsonObject = new JSONObject(result);
						// The success flag is compared as the string "true". On failure the server
						// msg is returned, but onPostExecute checks only contentJson.
						if (jsonObject.getString("result").equals("true")) {
							contentJson = jsonObject.getJSONObject("content");
						} else {
							str = jsonObject.getString("msg");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return str;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (contentJson == null) return;
				try {
					name = contentJson.isNull("name") ? "" : contentJson
							.getString("name");
					// A missing gender defaults to "1", which shows the female icon because only
					// "0" maps to male.
					gender = contentJson.isNull("gender") ? "1"
							: contentJson.getString("gender");
					mobile_phone = contentJson.isNull("bindPhone") ? "" : contentJson.getString("bindPhone");
					
					age = contentJson.isNull("age")? "":contentJson.getString("age");
					
					Log.i("tag", "======="+"开始"+age);
					// The age field holds a birth date in yyyy-MM-dd form and is turned into a
					// year count. If parsing fails, the raw string is shown instead.
					if (!age.equals("")) {
						SimpleDateFormat  sf = new SimpleDateFormat("yyyy-MM-dd");
						try {
							Long lll = sf.parse(age).getTime();
							// The divisor is 31,536,000,000 ms, one 365-day year. A gap of 3650
							// days divides to 10, and adding 1 gives 11.
							lll = (System.currentTimeMillis()-lll)/(1000L*3600*365*24) + 1L;
							age = lll.toString();
							} catch (ParseException e1) {
								e1.printStackTrace();
								}
					}
					
					patient_age.setText(age+"岁");
					nameTextView.setText(name);
					numberTextView.setText(mobile_phone);
					genderImg.setImageResource(gender.equals("0") ? R.drawable.male
							: R.drawable.female);
					JSONObject obj = null;
					if (contentJson.has("extraInfo")) {
						obj = contentJson.getJSONObject("extraInfo");
						if (obj.has("infos")) {
							JSONArray ary = obj.getJSONArray("infos");
							// Only the first entry in infos supplies the disease name.
							if (ary.length() != 0) {
								JSONObject objInfo = ary.getJSONObject(0);
								diseaseName = objInfo.isNull("diseaseName") ? "" : objInfo.getString("diseaseName");
								patient_disease.setText(diseaseName);
							}
						}
					}
					
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();

	}

	private void initView() {
		cha_kan_rl=(RelativeLayout)findViewById(R.id.cha_kan_rl);
		cha_kan=(TextView)findViewById(R.id.cha_kan);
		line = (RelativeLayout)findViewById(R.id.line);
		nameTextView = (TextView)findViewById(R.id.nameTextView);
		numberTextView = (TextView)findViewById(R.id.numberTextView);
		patient_age = (TextView)findViewById(R.id.patient_age);
		patient_disease = (TextView)findViewById(R.id.patient_disease);// 病史
		genderImg = (ImageView)findViewById(R.id.gender);
		headImg=(ImageView)findViewById(R.id.headImg);
		head_url = ApplicationFileServiceInvoker.getUserHeadIcon(fQyescode, fLoginId);
		// The myhead drawable is shown both while the icon loads and when loading fails.
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2 * 1024 * 1024,20 * 1024 * 1024,2); // 初始化fb
		fb.configLoadfailImage(R.drawable.myhead); // 设置加载失败图片
		fb.configLoadingImage(R.drawable.myhead); // 设置载入时图片
		fb.display(headImg,head_url); // 显示头像
		cha_kan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VisitRecordActivity.this, MedicalRecordsActivity.class);
				intent.putExtra("fQyescode", fQyescode);
				intent.putExtra("fLoginId", fLoginId);
				// gender stays null until the card task fills it. A tap before then gets the
				// second title, because "0".equals(null) is false.
				intent.putExtra("title", "0".equals(gender) ? "他的病历" : "她的病历");
				startActivity(intent);
			}
		});
	}

}
