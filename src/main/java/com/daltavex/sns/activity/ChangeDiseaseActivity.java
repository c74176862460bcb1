/*
 * Lists the signed-in user's disease registrations and lets the user pick one to edit. A
 * background task calls listPatientInfo and turns each JSON item into a map holding exactly the
 * KEYS fields. Each row shows the disease name and the diagnosis date. Tapping a row copies those
 * fields as extras into HeartSelectActivity, started for result. When that screen returns
 * RESULT_OK, the list is fetched again and replaced. mList is read by the click listener and the
 * adapter, and is only reassigned in onPostExecute on the UI thread.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改病种：列出本人的病种登记（listPatientInfo），点击一项进入 HeartSelectActivity 修改，
 * 保存成功返回后重新读取列表。
 */
public class ChangeDiseaseActivity extends BaseActivity {

	/**
	 * Request code that onActivityResult checks before reloading; results for any other code are
	 * ignored.
	 */
	private static final int CHANGE_DISEASE_CODE = 125;
	/** 登记项的字段，按同名 extra 传给 HeartSelectActivity */
	private static final String[] KEYS = { "code", "diseaseId", "diseaseName", "diagnoseDate", "mainDoctor",
			"mainDoctorName", "hospitalCode", "birthday" };

	private Button back;
	private TextView title;
	private ListView lv;
	/**
	 * Starts empty, so the adapter reports zero rows until the first load finishes. It is replaced
	 * as a whole on each load rather than changed in place.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same activity_hos_info layout as ChooseDocActivity; only the title text
		// differs.
		setContentView(R.layout.activity_hos_info);
		back = (Button) findViewById(R.id.hos_info_back);
		title = (TextView) findViewById(R.id.hos_info_tv);
		lv = (ListView) findViewById(R.id.hos_info_lv);
		title.setText("修改病种");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// pos is used directly as an mList index, which matches the adapter, because
				// getItem and getCount both read mList.
				Map<String, String> map = mList.get(pos);
				Intent intent = new Intent(ChangeDiseaseActivity.this, HeartSelectActivity.class);
				// The value is the class's toString, e.g. "class
				// com.daltavex.sns.activity.ChangeDiseaseActivity".
				intent.putExtra("fromClass", ChangeDiseaseActivity.class.toString());
				// Every KEYS field is forwarded under its own name; a key the server left out
				// becomes a null extra.
				for (String key : KEYS) {
					intent.putExtra(key, map.get(key));
				}
				startActivityForResult(intent, CHANGE_DISEASE_CODE);
			}
		});
		// The list stays empty until this task delivers.
		loadPatientInfo();
	}

	/**
	 * 读取本人的病种登记
	 */
	private void loadPatientInfo() {
		new AsyncTask<Void, Void, String>() {
			// Carries the successful response from doInBackground to onPostExecute. It is set only
			// when no error was found, and read only when result is null.
			private ApiMsg msg;

			@Override
			protected String doInBackground(Void... params) {
				// This local shadows the field, and the field is assigned only after the error
				// check passes.
				ApiMsg msg = AppApiService.listPatientInfo();
				// On an error response the message string is returned; onPostExecute treats any
				// non-null result as failure.
				if (ApiUtil.checkErr(msg)) {
					return msg.getErrMsg();
				}
				this.msg = msg;
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// On failure the current list is kept and only a toast is shown.
				if (result != null) {
					Toast.makeText(ChangeDiseaseActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				// Missing content gives an empty list, which clears the rows rather than keeping
				// the old ones.
				JSONArray objList = msg.getOrContent() == null ? null : ApiUtil.initJsonArray(msg.getOrContent());
				if (objList != null) {
					for (int i = 0; i < objList.length(); i++) {
						JSONObject jo = ApiUtil.getJSONObject(objList, i);
						Map<String, String> map = new HashMap<String, String>();
						for (String key : KEYS) {
							// Each field is stored as a string, so the click handler can forward
							// it as an extra without further parsing.
							map.put(key, ApiUtil.getString(jo, key));
						}
						list.add(map);
					}
				}
				// The new list is swapped in only after it is fully built, so the adapter never
				// sees a half-filled list.
				mList = list;
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit, or any result other than RESULT_OK, keeps the current list and makes
		// no network call.
		if (requestCode == CHANGE_DISEASE_CODE && resultCode == RESULT_OK) {
			loadPatientInfo();
		}
	}

	public class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated without a parent; the ListView attaches the row itself.
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_text, null);
				holder.tv = (TextView) convertView.findViewById(R.id.just_text);
				holder.iv = (ImageView) convertView.findViewById(R.id.just_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = mList.get(position);
			// 病种名称  确诊时间
			String diagnoseDate = map.get("diagnoseDate");
			// A row with name N and date D shows "N  D" (two spaces between them); a missing date
			// shows just N.
			holder.tv.setText(map.get("diseaseName") + (diagnoseDate == null ? "" : "  " + diagnoseDate));
			// The item_text image is hidden on every row here; ChooseDocActivity uses the same
			// image as a check mark.
			holder.iv.setVisibility(View.GONE);
			return convertView;
		}
	}

	class ViewHolder {
		TextView tv;
		ImageView iv;
	}
}
