/*
 * Loads the follow-up plans for the disease id passed as "diseaseId" in an AsyncTask. The
 * background step parses each JSON item into a map of strings and appends it to list. The UI step
 * then binds list to the ListView through a CommonAdapter. Tapping a row opens
 * SuiZhenTimeLineActivity with that plan's nodeInfo JSON text.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.CommonAdapter;
import com.daltavex.sns.util.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 移动病历   随访
 *
 * ClassName:SuiZhenActivity
 * 
 */
public class SuiZhenActivity extends Activity {
	private ListView lv;
	/**
	 * Set only when the call succeeds; onPostExecute builds the adapter only if this and its
	 * content are non-null.
	 */
	public ApiMsg massage;
	/**
	 * Filled on the background thread before the adapter exists; the adapter and the click handler
	 * read the same list later.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private String diseaseId, diseaseName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sui_fang);
		diseaseId = getIntent().getStringExtra("diseaseId");
		diseaseName = getIntent().getStringExtra("diseaseName");
		lv = (ListView) findViewById(R.id.listView);
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;

			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog =new ProgressDialog(SuiZhenActivity.this);
				progressDialog.setMessage(getResources().getString(
						R.string.help_text_waitting));
				progressDialog.show();
			};

			protected String doInBackground(Void... params) {
				ApiMsg msg = AppApiService.listFollowUpPlan(diseaseId);
				// On error the message is returned, and onPostExecute only dismisses the dialog,
				// leaving the list empty.
				if (ApiUtil.checkErr(msg)) {
					return msg.getErrMsg();
				} else {
					massage = msg;
				}
				JSONArray objList = ApiUtil.initJsonArray(massage
						.getOrContent());
				if (objList != null) {
					if (objList.length() > 0) {
						for (int i = 0; i < objList.length(); i++) {
							JSONObject obj;
							try {
								obj = objList.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								// A missing key maps to "", so the adapter gets an empty string
								// rather than null for these fields.
								map.put("summary",obj.has("summary")?obj.getString("summary"):"");
								map.put("id",obj.has("id")?obj.getString("id"):"");
								map.put("createTime",obj.has("createTime")?obj.getString("createTime"):"");
								map.put("title",obj.has("title")?obj.getString("title"):"");
								map.put("companyName",obj.has("companyName")?obj.getString("companyName"):"");
								// nodeInfo is kept as the text of a JSON array. If it is present
								// but not an array, getJSONArray throws and that item is skipped.
								map.put("nodeInfo",obj.has("nodeInfo")?obj.getJSONArray("nodeInfo").toString():"");
								list.add(map);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				}
				return null;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				// A null result means success, since doInBackground returns null after parsing.
				if (result == null && massage != null
						&& massage.getOrContent() != null) {
					CommonAdapter<Map<String, String>> adapter = new CommonAdapter<Map<String, String>>(
							SuiZhenActivity.this, list,
							R.layout.suifang_item) {

						@Override
						public void convert(ViewHolder holder,Map<String, String> t) {
							holder.setText(R.id.title, t.get("title"));
							holder.setText(R.id.content1_tv, t.get("companyName"));
							holder.setText(R.id.content2_tv, t.get("summary"));
						}
					};
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
							Intent intent = new Intent(SuiZhenActivity.this,SuiZhenTimeLineActivity.class);
							// position indexes list directly because the adapter is built on the
							// same list, e.g. row 2 sends list.get(2)'s nodeInfo.
							intent.putExtra("nodeInfo",list.get(position).get("nodeInfo"));
							startActivity(intent);
						}
					});
				}
			}
		}.execute();
	}
}
