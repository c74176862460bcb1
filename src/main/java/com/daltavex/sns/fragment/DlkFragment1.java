/*
 * Shows the group page's add menu as a transparent dialog with four rows: new message, new friend,
 * new organization and publish. onCreateView appends one resource-id map per row to the list
 * field, hands that list to FloatAdapter, and installs an item click listener. The adapter gives
 * each row view its entry's resource id, and the listener switches on that id. Three rows launch
 * an activity through the shared intent field, and the publish row calls
 * ShangquangroupActivity.add with the clicked view.
 */
package com.daltavex.sns.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardAddActivity;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.ShangquangroupActivity;
import com.daltavex.sns.org.SearchOrgActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
 * 群组的添加菜单
 */
public class DlkFragment1 extends DialogFragment {
	
	//菜单项数据
	private List<Map<String,Integer>> list=new ArrayList<Map<String,Integer>>();
	//菜单列表
	private android.widget.ListView lsv;
	private Handler handler;
	
	/**
	 * Context for the intents and for the adapter's inflater, and receiver of the publish action.
	 */
	private ShangquangroupActivity activity;
	
	/**
	 * Overwritten on each click that launches an activity, so it only ever holds the latest
	 * intent.
	 */
	private Intent intent;
	
	/**
	 * Without the activity argument, activity is taken from the host in onCreateView.
	 */
	public DlkFragment1(){
		
	}
	
	public DlkFragment1(ShangquangroupActivity activity){
		this.activity=activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The host must be a ShangquangroupActivity; any other host makes this cast throw
		// ClassCastException.
		if(activity==null) activity=(ShangquangroupActivity) getActivity();
		FrameLayout ff = (FrameLayout) inflater.inflate(R.layout.float_fragment, container,false);
		
		lsv=(android.widget.ListView) ff.findViewById(R.id.floatlsv);
		
		// Tapping either the cover area or the image closes the menu without an action.
		ff.findViewById(R.id.floatHiddenDia).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();	
					}
				});
		
		ff.findViewById(R.id.floatImage_dia).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dismiss();	
							}
						});
		
		//设置Dialog背景透明
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		
		// The order of these additions sets the rows: things at 0, friends at 1, org at 2, need at
		// 3.
		Map<String,Integer> map=new HashMap<String, Integer>();
		map.put("id", R.id.fn_dlk_things);
		list.add(map);
		
		Map<String,Integer> map1=new HashMap<String, Integer>();
		map1.put("id", R.id.fn_dlk_friends);
		list.add(map1);
		
		Map<String,Integer> map2=new HashMap<String, Integer>();
		map2.put("id", R.id.fn_dlk_org);
		list.add(map2);
		
		Map<String,Integer> map3=new HashMap<String, Integer>();
		map3.put("id", R.id.fn_dlk_need);
		list.add(map3);
		
		FloatAdapter fa=new FloatAdapter(list);
		lsv.setAdapter(fa);
		lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The menu closes before dispatch; a view id outside the four cases only closes
				// it.
				dismiss();		
				switch(view.getId()){
				case R.id.fn_dlk_things:
					intent=new Intent(activity,CreateNoteActivity.class);
					// The extra holds the host's fully qualified class name, for example
					// com.daltavex.sns.activity.ShangquangroupActivity.
					intent.putExtra("activity", activity.getClass().getName());
					startActivity(intent);
					break;
				case R.id.fn_dlk_friends:
					intent=new Intent(activity,BizcardAddActivity.class);
					startActivity(intent);
					break;
				case R.id.fn_dlk_org:
					intent=new Intent(activity,SearchOrgActivity.class);
					startActivity(intent);
					break;
				case R.id.fn_dlk_need:
					 // The host handles publishing and receives the clicked row view.
					 activity.add(view);
					break;
				}
			}
		});
		
		return ff;
	}
	
	/**
	 * 本列表的适配器
	 */
	class FloatAdapter extends BaseAdapter{
		
		public List<Map<String,Integer>> list;
		
		public FloatAdapter(List<Map<String,Integer>> l){
			this.list=l;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a new row from item_floatfragment_dlk with activity as the
			// context; convertView is never reused.
			View v=LayoutInflater.from(activity).inflate(R.layout.item_floatfragment_dlk, null);
			
			FinalBitmap.create(activity, QyesApp.getCacheDir(), 1024 * 1024 * 2, 20971520, 2);
			
			//以菜单项的资源id作为视图id，点击时据此分发
			int id=list.get(position).get("id");
			// Example: position 0 gives R.id.fn_dlk_things, so the row shows 新消息 and a click on it
			// opens CreateNoteActivity.
			v.setId(id);
			
			initIconName(v);
			return v;
		}

		/**
		 * Picks the label text and icon background from the id that getView set. Any other id
		 * leaves both as the layout defines them.
		 */
		private void initIconName(View v) {
			ImageView iv=(ImageView) v.findViewById(R.id.im);
			TextView tv=(TextView) v.findViewById(R.id.tv);
			switch(v.getId()){
			case R.id.fn_dlk_things:
				tv.setText("新消息");
				iv.setBackgroundResource(R.drawable.st_st_chat);
				break;
			case R.id.fn_dlk_friends:
				tv.setText("新好友");
				iv.setBackgroundResource(R.drawable.st_st_friend);
				break;
			case R.id.fn_dlk_org:
				tv.setText("新组织");
				iv.setBackgroundResource(R.drawable.st_st_org);
				break;
			case R.id.fn_dlk_need:
				tv.setText("发布");
				iv.setBackgroundResource(R.drawable.st_st_need);
				break;
			}
			
		}
		
	}
	
}
