/*
 * Loads up to COUNT messages of one category from the website service in an AsyncTask and lists
 * them by summary and company name. Tapping a row opens NewsDetailActivity with that message's
 * fields. The background step parses the response into maps held in the task's own list.
 * onPostExecute swaps that list into items only on success, at the same moment the adapter is set,
 * so click positions index the rows on screen.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商圈某一行业栏目的发布列表(由SqureZiDingYiAdapter打开，extra type="industry"、column=栏目)。
 * 点击一条进入其商谈详情。
 */
public class shangquanDetailsActivity extends BaseActivity {
	private static final String TAG = "shangquanDetailsActivity";
	private static final int COUNT = 20;

	private ListView listView;
	/**
	 * Row data behind the adapter: the list position equals the row index. It is replaced as a
	 * whole by each successful load.
	 */
	private List<Map<String, String>> items = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		setContentView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The keys read here must match those filled in doInBackground. companyCode is
				// passed on as serverCode.
				Map<String, String> m = items.get(position);
				Intent intent = new Intent(shangquanDetailsActivity.this, NewsDetailActivity.class);
				intent.putExtra("come_from_shangquan", true);
				intent.putExtra("msgId", m.get("msgId"));
				intent.putExtra("serverCode", m.get("companyCode"));
				intent.putExtra("cpSummary", m.get("summary"));
				intent.putExtra("cpName", m.get("companyName"));
				intent.putExtra("createUser", m.get("createUser"));
				startActivity(intent);
			}
		});
		// Without a network only the toast appears; no request is started and the list stays
		// empty.
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}
		load(getIntent().getStringExtra("type"), getIntent().getStringExtra("column"));
	}

	private void load(final String type, final String column) {
		new AsyncTask<Void, Integer, String>() {
			private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

			@Override
			protected String doInBackground(Void... params) {
				try {
					// column is URL-encoded because it may hold non-ASCII text, and a null column
					// is sent as empty. start=0 means only the first page is fetched.
					HttpResponse response = WebsiteServiceInvoker.listMessage("&type=" + type + "&column="
							+ URLEncoder.encode(column == null ? "" : column, "UTF-8") + "&start=0&count=" + COUNT);
					// A failed HTTP response and a result other than the string true both end with
					// the same failure text.
					if (!HttpUtil.isAvaliable(response)) {
						return getResources().getString(R.string.request_failed);
					}
					JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
					if (!"true".equals(json.getString("result"))) {
						return getResources().getString(R.string.request_failed);
					}
					JSONArray array = json.getJSONArray("content");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						Map<String, String> m = new HashMap<String, String>();
						// getString throws when msgId, companyCode, createUser or summary is
						// missing, which fails the whole load. The optString fields default to
						// empty instead.
						m.put("msgId", item.getString("msgId"));
						m.put("companyCode", item.getString("companyCode"));
						m.put("createUser", item.getString("createUser"));
						m.put("summary", item.getString("summary"));
						m.put("companyName", item.optString("companyName", ""));
						m.put("createUserName", item.optString("createUserName", ""));
						list.add(m);
					}
				} catch (Exception e) {
					if (e.getMessage() != null) {
						Log.e(TAG, e.getMessage());
					}
					// Any exception, including JSON errors, becomes the failure text passed to
					// onPostExecute.
					return getResources().getString(R.string.request_failed);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// The task can outlive the activity, so a finishing activity gets neither a toast
				// nor an adapter.
				if (isFinishing()) {
					return;
				}
				if (result != null) {
					Toast.makeText(shangquanDetailsActivity.this, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// An empty result still installs the empty adapter after the toast.
				if (list.isEmpty()) {
					Toast.makeText(shangquanDetailsActivity.this, R.string.no_data, Toast.LENGTH_SHORT).show();
				}
				items = list;
				listView.setAdapter(new SimpleAdapter(shangquanDetailsActivity.this, items,
						android.R.layout.simple_list_item_2, new String[] { "summary", "companyName" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
			}
		}.execute();
	}
}
