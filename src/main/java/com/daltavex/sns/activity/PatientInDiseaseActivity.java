/*
 * Lists the patients for the id passed as "hosId", one page at a time. Pulling up at the bottom of
 * the scroll view fetches the next page, and the search button restarts from offset 0 with a
 * keyword. Each load runs an AsyncTask that calls AppApiService.getPatientView in the background
 * and stores the reply in the shared msg field. On the UI thread it then inflates one row per JSON
 * entry into the patients layout. Tapping a row opens PatientInfoActivity, and the suizhen view
 * opens SuiZhenActivity with the same id and name.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientInDiseaseActivity extends BaseActivity {

	private LinearLayout patients;
	private LinearLayout to_follow, followed, has_followed, prepare_to_follow;
	private EditText search_edittext;
	private ImageView clearBtn;
	private ImageView searchImageView;
	private PullToRefreshScrollView srcollview;
	private String hosId;
	private String hosName;
	/**
	 * Written on the background thread in doInBackground and read later in onPostExecute.
	 */
	private ApiMsg msg;
	private TextView suizhen;
	private Activity mActivity;
	private LinearLayout searchLayout;
	/**
	 * start is the offset of the next page and count is the page size; each pull-up adds count to
	 * start, so the offsets go 0, 10, 20.
	 */
	private int start = 0, count = 10;
	/**
	 * Last search keyword, passed to pull-up loads; it stays "" until a search runs.
	 */
	private String key = "";
	/**
	 * Set by search and never cleared, so after the first search every load at offset 0 clears the
	 * list before adding rows.
	 */
	private boolean searching = false;
	private ImageView item_img;
	private String head_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patient_in_disease);
		mActivity = this;
		// hosId is sent as the disease id in every request and in both outgoing intents.
		hosId = getIntent().getStringExtra("hosId");
		hosName = getIntent().getStringExtra("hosName");
		((TextView) findViewById(R.id.disease_name)).setText(hosName);
		initView();
	}

	void initView() {
		patients = (LinearLayout) findViewById(R.id.patients);
		suizhen = (TextView) findViewById(R.id.suizhen);
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		search_edittext = (EditText) findViewById(R.id.search_edittext);
		clearBtn = (ImageView) findViewById(R.id.clearBtn);
		searchImageView = (ImageView) findViewById(R.id.searchImageView);
		searchImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the soft keyboard only when some view has focus, because getCurrentFocus()
				// supplies the window token.
				if (PatientInDiseaseActivity.this.getCurrentFocus() != null) {
					// 这里来控制键盘是否隐藏
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(PatientInDiseaseActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				searchLayout.clearFocus();
				String key = Utils.getString(search_edittext.getText());
				// A search runs only when the key passes Utils.isStrictlyEmpty and the network is
				// available; with no network it shows a toast instead.
				if (!Utils.isStrictlyEmpty(key)) {

					if (!Utils.networkAvailable(mActivity)) {
						Toast.makeText(mActivity, R.string.check_network, Toast.LENGTH_SHORT).show();
					} else {
						search(key);
					}

				}
			}
		});
		srcollview = (PullToRefreshScrollView) findViewById(R.id.scrollView1);
		// Only pulling from the end triggers a load, so this works as "load more" and not as a
		// pull-down refresh.
		srcollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		srcollview.getLoadingLayoutProxy().setPullLabel("上拉加载");
		srcollview.getLoadingLayoutProxy().setRefreshingLabel("正在加载...");
		srcollview.getLoadingLayoutProxy().setReleaseLabel("松手加载成功");
		// The first page loads with an empty key.
		load(start, count, "");
		srcollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// start is advanced before the call, so the new offset (e.g. 10 after the first
				// page) is the one requested.
				start = start + count;
				load(start, count, key);
			}
		});
		suizhen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PatientInDiseaseActivity.this, SuiZhenActivity.class);
				intent.putExtra("diseaseId", hosId);
				intent.putExtra("mainCompany", QyesApp.mainCompany);
				intent.putExtra("diseaseName", hosName);
				startActivity(intent);
			}
		});
	}


	/**
	 * Restarts paging at offset 0 with 10 items and keeps the key for later pull-up loads.
	 */
	protected void search(String key) {
		this.key = key;
		start = 0;
		count = 10;
		searching = true;
		load(start, count, key);

	}

	/**
	 * The parameters shadow the fields, so a running task keeps its own offset and key even if the
	 * fields change meanwhile.
	 */
	private void load(final int start, final int count, final String key) {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(mActivity);
				dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				// The offset and the page size are sent as strings.
				msg = AppApiService.getPatientView(hosId, QyesApp.mainCompany, String.valueOf(start), key, String.valueOf(count));
				// Returns the error text on failure and null on success, which onPostExecute uses
				// to pick the branch.
				return ApiUtil.checkErr(msg) ? msg.getErrMsg() : null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// onRefreshComplete runs after this check, so the pull indicator is reset on every
				// outcome.
				if (result == null && msg != null && msg.getOrContent() != null) {
					JSONArray ary = ApiUtil.initJsonArray(msg.getOrContent());
					try {
						// Only the first page of a search replaces the rows; the first load before
						// any search and all later pages append.
						if (searching == true && start == 0) {
							patients.removeAllViews();
						}
						// An empty page shows the "no more" toast and adds nothing.
						if (ary.length() <= 0) {
							Toast.makeText(mActivity, getResources().getString(R.string.no_more_msg), Toast.LENGTH_SHORT).show();
						}
						for (int i = 0; i < ary.length(); i++) {
							// Each entry must hold patientName, patient and patientCompanyCode. A
							// missing key throws JSONException and ends the loop, while rows
							// already added stay.
							JSONObject object = (JSONObject) ary.get(i);
							final String patientName = object.getString("patientName");
							final String patient = object.getString("patient");
							final String patientCompanyCode = object.getString("patientCompanyCode");
							LinearLayout item_disease = (LinearLayout) getLayoutInflater().inflate(R.layout.item_disease, null);
							item_img = (ImageView) item_disease.findViewById(R.id.item_img);
							// The avatar URL is built from the patient's company code and login
							// id.
							head_url = ApplicationFileServiceInvoker.getUserHeadIcon(patientCompanyCode, patient);
							// A FinalBitmap is created for each row, with the app cache directory;
							// the myhead drawable shows while loading and on failure.
							FinalBitmap fb = FinalBitmap.create(PatientInDiseaseActivity.this, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024, 2);
							fb.configLoadfailImage(R.drawable.myhead);
							fb.configLoadingImage(R.drawable.myhead);
							fb.display(item_img, head_url);
							patients.addView(item_disease);
							TextView hosName = (TextView) item_disease.findViewById(R.id.item_name);
							hosName.setText(patientName);
							// The row's click carries the disease id, the patient login id and the
							// company code, captured per row in final locals.
							item_disease.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(PatientInDiseaseActivity.this, PatientInfoActivity.class);
									intent.putExtra("diseaseId", hosId);
									intent.putExtra("fLoginId", patient);
									intent.putExtra("fQyescode", patientCompanyCode);
									startActivity(intent);
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (result != null) {
					Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
				}
				srcollview.onRefreshComplete();
			}
		}.execute();
	}

}
