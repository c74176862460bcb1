/*
 * Shows the doctors of the hospital given in the "hospitalCode" extra and returns the one the user
 * taps. GetListDoctorAsyncTask is started with that code and hands its result to init, which
 * replaces mList and refreshes the adapter. The incoming "docName" marks each row whose name
 * equals it. A tap returns that row's name, its loginId and the unchanged hospital code with
 * RESULT_OK, then closes the screen.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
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

import com.daltavex.sns.R;
import com.daltavex.sns.async.GetListDoctorAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择医生：列出医院（"hospitalCode"）的医生，选中后把 "docName"、"loginId"、"hospitalCode"
 * 以 RESULT_OK 交回调用方。调用方传入的 "docName" 为当前医生，在列表中打勾。
 */
public class ChooseDocActivity extends BaseActivity {

	private Button back;
	private TextView title;
	private ListView lv;
	/**
	 * The caller's current doctor name, compared with each row's "name" to show the mark; a null
	 * value marks no row.
	 */
	private String docName;
	/**
	 * Passed to the loading task and also echoed back unchanged in the result.
	 */
	private String hospitalCode;
	/**
	 * Stays empty until init runs; the adapter reads this field directly.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hos_info);
		back = (Button) findViewById(R.id.hos_info_back);
		title = (TextView) findViewById(R.id.hos_info_tv);
		lv = (ListView) findViewById(R.id.hos_info_lv);
		docName = getIntent().getStringExtra("docName");
		hospitalCode = getIntent().getStringExtra("hospitalCode");
		title.setText("选择医生");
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
				Intent intent = new Intent();
				// The result uses the key "docName", while the row stores the value under "name".
				intent.putExtra("docName", mList.get(pos).get("name"));
				intent.putExtra("loginId", mList.get(pos).get("loginId"));
				// Echoed back so the caller receives the hospital and the doctor together in one
				// intent.
				intent.putExtra("hospitalCode", hospitalCode);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// 医生列表取回后回调 init
		new GetListDoctorAsyncTask(this, hospitalCode).execute();
	}

	/**
	 * 显示取回的医生列表（每项 loginId、name）
	 */
	public void init(List<Map<String, String>> list) {
		// The list reference is replaced, not copied; getCount calls size() on it, so a non-null
		// list is expected.
		mList = list;
		adapter.notifyDataSetChanged();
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
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_text, null);
				holder.tv = (TextView) convertView.findViewById(R.id.just_text);
				holder.iv = (ImageView) convertView.findViewById(R.id.just_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String name = mList.get(position).get("name");
			holder.tv.setText(name);
			// The match is an exact string compare. If docName is "A", every row named "A" is
			// marked, so two doctors with the same name are both marked.
			holder.iv.setVisibility(name != null && name.equals(docName) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	class ViewHolder {
		TextView tv;
		ImageView iv;
	}
}
