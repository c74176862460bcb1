/*
 * Shows a one-choice list chosen by which intent extra is present, and hands the picked entry back
 * to the caller. onCreate fills three fixed lists (regions, hospital types, hospital levels)
 * through initdata. It then points mList at one of them, testing extras "1", "2" and "3" in that
 * order, and MyAdapter draws whatever mList holds. Tapping a row writes that entry under "type"
 * and finishes with RESULT_OK.
 */
package com.daltavex.sns.org;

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
import com.daltavex.sns.activity.BaseActivity;

import java.util.ArrayList;

public class HosInfoActivity extends BaseActivity {

	private Button back;
	private TextView title;
	private ArrayList<String> mList;
	private ListView lv;
	private Intent intent;
	private ArrayList<String> mAddr;
	private ArrayList<String> mType;
	private ArrayList<String> mLevel;
	private String[] hosps;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hos_info);
		// Must run before the branch below, because mList is taken from the lists this call
		// creates.
		initdata();
		back=(Button) findViewById(R.id.hos_info_back);
		title=(TextView) findViewById(R.id.hos_info_tv);
		lv=(ListView) findViewById(R.id.hos_info_lv);
		intent = getIntent();
		// Only the first non-null extra counts; an intent carrying both "1" and "3" gets the
		// region list.
		if(getIntent().getStringExtra("1")!=null){
			title.setText("选择地区");
			mList=mAddr;
		}else if(getIntent().getStringExtra("2")!=null){
			title.setText("选择医院等级");
			mList=mLevel;
		}else if(getIntent().getStringExtra("3")!=null){
			title.setText("选择医院类型");
			mList=mType;
		}
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv.setAdapter(new MyAdapter());
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
					// The received intent itself is returned, so extras it already carried, such
					// as "name", go back together with "type".
					intent.putExtra("type", mList.get(pos));
					setResult(RESULT_OK, intent);
					finish();
			}
		});
	}
	
	private void initdata() {
		mAddr = new ArrayList<String>();
		mType = new ArrayList<String>();
		mLevel = new ArrayList<String>();
		// 地区
		mAddr.add("北京");
		mAddr.add("上海");
		mAddr.add("南京");
		mAddr.add("广州");
		// 类型
		mType.add("综合医院");
		mType.add("男科医院");
		mType.add("妇科医院");
		// 等级
		mLevel.add("三级甲等");
		mLevel.add("二级甲等");
		mLevel.add("一级甲等");
	}
	
	public class MyAdapter extends BaseAdapter{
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
			// Positions double as row ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and caches its two child views in a ViewHolder only for a fresh row;
			// recycled rows get their holder back from the tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_text, null);
				holder.tv=(TextView) convertView.findViewById(R.id.just_text);
				holder.iv=(ImageView) convertView.findViewById(R.id.just_img);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.tv.setText(mList.get(position));
			// Shows the mark on the entry equal to the caller's "name" extra; equals is called on
			// the list entry, so a missing extra simply matches nothing.
			if(mList.get(position).equals(getIntent().getStringExtra("name"))){
				holder.iv.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	class ViewHolder{
		TextView tv;
		ImageView iv;
	}
	
}
