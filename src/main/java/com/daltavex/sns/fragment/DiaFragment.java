/*
 * Shows the message page's add menu as a transparent dialog with two rows, chat and new things,
 * whose clicks call back into NewsActivity. onCreateView fills the list field with one map per row
 * holding a resource id and hands that same list to FloatAdapter. The adapter stamps each row view
 * with its resource id, and the item click listener switches on that id to pick new_contacts or
 * add.
 */
package com.daltavex.sns.fragment;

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
import com.daltavex.sns.activity.NewsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
 * 消息页面的添加菜单
 */
public class DiaFragment extends DialogFragment {

	//菜单项数据
	private List<Map<String,Integer>> list=new ArrayList<Map<String,Integer>>();
	//菜单列表
	private android.widget.ListView lsv;
	private Handler handler;
	
	/**
	 * Receiver of both menu actions; the click listener calls it after dismissing.
	 */
	private NewsActivity activity;
	
	/**
	 * The no-argument constructor leaves activity null; onCreateView then takes it from the host
	 * activity.
	 */
	public DiaFragment(){
		
	}
	
	public DiaFragment(NewsActivity activity){
		this.activity=activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The host must be a NewsActivity, or this cast throws ClassCastException.
		if(activity==null){
			activity=(NewsActivity) getActivity();
		}
		FrameLayout	  ff = (FrameLayout) inflater.inflate(R.layout.float_fragment, container,false);
		
		lsv=(android.widget.ListView) ff.findViewById(R.id.floatlsv);
		
		// Both the cover area and the image close the dialog without choosing an entry.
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
		
		// Rows appear in insertion order: chat at position 0, new things at position 1.
		Map<String,Integer> map=new HashMap<String, Integer>();
		
		map.put("id", R.id.fn_last_chat);
		list.add(map);
			
		Map<String,Integer> map1=new HashMap<String, Integer>();
		map1.put("id", R.id.fn_new_things);
		list.add(map1);
		
		FloatAdapter fa=new FloatAdapter(list);
		lsv.setAdapter(fa);
		lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// The dialog closes before the chosen action runs; a row whose id matches
					// neither case only closes it.
					dismiss();		
				switch(view.getId()){
				case R.id.fn_last_chat:
					activity.new_contacts(view);
					break;
				case R.id.fn_new_things:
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
			// A fresh row view is inflated on every call, with convertView ignored, using activity
			// as the context.
			View v=LayoutInflater.from(activity).inflate(R.layout.item_floatfragment, null);
			
			FinalBitmap.create(activity, QyesApp.getCacheDir(), 1024 * 1024 * 2, 20971520, 2);
			
			//以菜单项的资源id作为视图id，点击时据此分发
			int id=list.get(position).get("id");
			// For position 1 the map yields R.id.fn_new_things, which both initIconName and the
			// click listener switch on.
			v.setId(id);
			
			initIconName(v);
			return v;
		}

		/**
		 * Sets the label and icon for the two known ids; any other id keeps the layout's defaults.
		 */
		private void initIconName(View v) {
			ImageView iv=(ImageView) v.findViewById(R.id.im);
			TextView tv=(TextView) v.findViewById(R.id.tv);
			switch(v.getId()){
			case R.id.fn_last_chat:
				tv.setText("聊天");
				iv.setBackgroundResource(R.drawable.st_last_chat_b);
				break;
			case R.id.fn_new_things:
				tv.setText("新增事情");
				iv.setBackgroundResource(R.drawable.st_right_new_things);
				break;
			}
			
		}
		
	}
	
}
