/*
 * Lets the user pick a disease category from a server list and returns its id and name as the
 * activity result. The list starts empty. GetListDiseaseAsyncTask, started at the end of onCreate,
 * hands its result to init, which swaps mList and refreshes MyAdapter. Tapping a row ends the
 * screen with the choice; the back button finishes without setting a result.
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

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.GetListDiseaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择病种：列出服务端的病种，选中后把 "id"、"name" 以 RESULT_OK 交回调用方。
 * 调用方传入的 "bgId" 为当前已选病种，在列表中打勾。
 */
public class BingZhongActivity extends BaseActivity {

	private Button back;
	private TextView title;
	private ListView lv;
	private String bgId;
	/**
	 * Starts as an empty list so the adapter can report zero rows before the task answers.
	 */
	private List<HosInfo> mList = new ArrayList<HosInfo>();
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hos_info);
		back = (Button) findViewById(R.id.hos_info_back);
		title = (TextView) findViewById(R.id.hos_info_tv);
		lv = (ListView) findViewById(R.id.hos_info_lv);
		bgId = getIntent().getStringExtra("bgId");
		title.setText("选择病种");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The adapter reads the outer mList on every call, so init can swap in a new list without
		// a new adapter.
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				Intent intent = new Intent();
				// pos indexes mList directly; no header rows are added to this list, so positions
				// match list indexes.
				intent.putExtra("id", mList.get(pos).getId());
				intent.putExtra("name", mList.get(pos).getName());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// 病种列表取回后回调 init
		new GetListDiseaseAsyncTask(this, QyesApp.qyescode).execute();
	}

	/**
	 * 显示取回的病种列表
	 */
	public void init(List<HosInfo> list) {
		// Called with the fetched list, which is used as given rather than copied.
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
			// Rows are recycled: a new item_text view and holder are built only when no
			// convertView is offered.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_text, null);
				holder.tv = (TextView) convertView.findViewById(R.id.just_text);
				holder.iv = (ImageView) convertView.findViewById(R.id.just_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HosInfo hosInfo = mList.get(position);
			holder.tv.setText(hosInfo.getName());
			// The check mark shows only on the row whose id equals the bgId passed in. Rows with a
			// null id never match, and when there is no bgId extra no row is marked.
			holder.iv.setVisibility(hosInfo.getId() != null && hosInfo.getId().equals(bgId) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	/**
	 * Holds the two child views of a row, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView tv;
		ImageView iv;
	}
}
