/*
 * Shows the organisations the user follows and a list of suggested ones, filtered by an industry
 * list, and lets the user follow, unfollow, search or create one. onCreate loads industries from
 * the local database into mainIndustrys, builds the industry list and starts GetListPteamAsyncTask
 * with an empty industry code. The public methods initMySubscription and initMySubRemList rebuild
 * the followed and suggested containers from a list of beans. processSubscription moves a single
 * row between those containers. Each row is tagged with its pteamNo so it can be found later, and
 * the chosen industry is tracked through the IndustryInfoUI selected flags and textviewFlag.
 */
package com.daltavex.sns.org;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.ApplyOrgAsyncTask;
import com.daltavex.sns.async.CancelFollowSubAsyncTask;
import com.daltavex.sns.async.GetListPteamAsyncTask;
import com.daltavex.sns.async.SearchOrgAsyncTask;
import com.daltavex.sns.db.TMainIndustryService;
import com.daltavex.sns.entity.IndustryInfoUI;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.base.AppConfigUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MySubscriptionActivity extends BaseActivity {
	private List<IndustryInfoUI> mainIndustrys = new ArrayList<IndustryInfoUI>();
	private TextView all;
	private TextView textviewFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_subscription);
		findViewById(R.id.create_rl).setBackgroundColor(AppConfigUtil.getAppColor(this, 1));
		if(QyesApp.isXianBei()){
			((TextView)findViewById(R.id.all)).setTextColor(getResources().getColor(R.color.xianbeiicon));
		}
		String param="";
		List<Map<String, String>> list = new TMainIndustryService(this)
				.getAllMainIndustry();
		if (list != null && list.size() > 0) {
			for (Map<String, String> map : list) {
				IndustryInfoUI industry = new IndustryInfoUI();
				String name = map.get("name");
				// Keeps at most the first five characters; a seven-character name is cut to five,
				// a three-character one stays whole.
				industry.setName(name.substring(0,
						name.length() > 5 ? 5 : name.length()));
				industry.setCode(map.get("code"));
				industry.setSelected(false);
				// When isShangPiaoHang is true, no industry is added, so the industry list stays
				// empty.
				if (!QyesApp.isShangPiaoHang()) {
					mainIndustrys.add(industry);
				}

			}
		}
		initIndustryView();
		
		// An empty industry code here is the same request the "all" label sends.
		new GetListPteamAsyncTask(this, QyesApp.qyescode,param).execute();
	}
	
	public void search(View v) {
		EditText editText = (EditText) findViewById(R.id.search_edittext);
		String key = editText.getText().toString();
		// Empty input shows a hint and sends no request.
		if (key == null || key.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.input_org_key), Toast.LENGTH_SHORT).show();
			return;
		}
		// "3" is the same search type passed as search_type when a row opens SubInfoActivity.
		SearchOrgAsyncTask asyncTask=new SearchOrgAsyncTask(this, key,
				"3");
		asyncTask.execute();
	}
	
	/**
	 * isAdd true moves a row from the suggestion container into the followed one and switches its
	 * button to unfollow; false does the reverse. Rows are found by the pteamNo tag set in
	 * initSubBaseMsg; if no row carries that tag, nothing changes.
	 */
	public void processSubscription(String pteamNo, String qyescode,
			boolean isAdd) {
		final LinearLayout my_layout = (LinearLayout) findViewById(R.id.my_subscription_id);
		LinearLayout rem_layout = (LinearLayout) findViewById(R.id.my_subscription_rem_id);
		if (isAdd) {
			View cur = rem_layout.findViewWithTag(pteamNo);
			if (cur != null) {
				ImageView tv = (ImageView) cur
						.findViewById(R.id.add_or_decrease);
				// The row must leave its old parent before addView, since a View can have only one
				// parent.
				rem_layout.removeView(cur);
				my_layout.addView(cur);
				setReduceTo(tv, qyescode, pteamNo);
			}
		} else {
			View cur = my_layout.findViewWithTag(pteamNo);
			if (cur != null) {
				ImageView tv = (ImageView) cur
						.findViewById(R.id.add_or_decrease);
				// An unfollowed row is moved into the suggestion list and its button is reset to
				// add.
				my_layout.removeView(cur);
				rem_layout.addView(cur);
				setAddTo(tv, qyescode, pteamNo);
			}
		}
	}

	/**
	 * Setting a new listener replaces the old one, so a moved row keeps just one action. The bean
	 * sent to ApplyOrgAsyncTask holds only qyescode and pteamNo.
	 */
	private void setAddTo(ImageView tv, final String qyescode,
			final String pteamNo) {
		tv.setImageResource(R.drawable.add);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OrgInfoBean bean = new OrgInfoBean();
				bean.setQyescode(qyescode);
				bean.setPteamNo(pteamNo);
				
				new ApplyOrgAsyncTask(MySubscriptionActivity.this, qyescode, bean).execute();
			}
		});

	}

	/**
	 * The minus button of a followed row sends CancelFollowSubAsyncTask for that organisation.
	 */
	private void setReduceTo(ImageView tv, final String qyescode,
			final String pteamNo) {
		tv.setImageResource(R.drawable.reduce);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new CancelFollowSubAsyncTask(MySubscriptionActivity.this, qyescode, pteamNo).execute();
			
			}
		});

	}

	public void initMySubscription(List<OrgInfoBean> listSubs) {
		LinearLayout my_layout = (LinearLayout) findViewById(R.id.my_subscription_id);
		// Clearing first keeps repeated responses from stacking duplicate rows.
		my_layout.removeAllViews();
		initSubBaseMsg(listSubs, false, my_layout);
	}

	private void initSubBaseMsg(List<OrgInfoBean> list, boolean isAdd,
			LinearLayout my_layout) {
		// isAdd picks the button: plus for suggestions, minus for followed rows.
		for (final OrgInfoBean pt : list) {
			final OrgInfoBean org=pt;
			LinearLayout sub_Child = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.subscription_item, null);
			// This tag is what processSubscription looks up with findViewWithTag.
			sub_Child.setTag(org.getPteamNo());
			TextView sub_name = (TextView) sub_Child
					.findViewById(R.id.subscription_name);
			sub_name.setText(pt.getOrgShortName());
			TextView sub_number = (TextView) sub_Child
					.findViewById(R.id.subscription_number);
			ImageView tv = (ImageView) sub_Child
					.findViewById(R.id.add_or_decrease);
			if (isAdd) {
				setAddTo(tv, org.getQyescode(), org.getPteamNo());
			} else {
				setReduceTo(tv, org.getQyescode(), org.getPteamNo());
			}
			// Shows the organisation's qyescode as its number; it is hidden under XianBei.
			sub_number.setText(pt.getQyescode());
			if(QyesApp.isXianBei()){
				sub_number.setVisibility(View.GONE);
			}
			//加载头像
			String head_url = ApplicationFileServiceInvoker
					.getOrgHeadIconSmall(org.getQyescode());
			ImageView imgOrgIcon = (ImageView) sub_Child
					.findViewById(R.id.picture_left);
			// Caches icons in memory and on disk and shows subscription_icon while loading and on
			// failure. RGB_565 stores two bytes per pixel instead of ARGB_8888's four.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.showImageOnLoading(R.drawable.subscription_icon)
					.showImageOnFail(R.drawable.subscription_icon)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(head_url, imgOrgIcon,
					options);
			my_layout.addView(sub_Child);

			// Passes the whole bean as "orginfo", together with status 0, search type "3" and
			// cancelSubFollow true.
			sub_Child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(MySubscriptionActivity.this,
							SubInfoActivity.class);
					intent.putExtra("status", 0);
					intent.putExtra("orginfo", org);
					intent.putExtra("search_type", "3");
					intent.putExtra("qyescode", org.getQyescode());
					intent.putExtra("cancelSubFollow", true);// 是否可取消关注
					MySubscriptionActivity.this.startActivity(intent);

				}
			});
		}
	}

	public void initMySubRemList(List<OrgInfoBean> list) {
		LinearLayout my_layout = (LinearLayout) findViewById(R.id.my_subscription_rem_id);
		my_layout.removeAllViews();
		initSubBaseMsg(list, true, my_layout);
	}
	
	/**
	 * 行业列表
	 */
	private ListView lvMainIndustry;
	private IndustryAdapter adapter;
	private void initIndustryView() {
		all=(TextView)findViewById(R.id.all);
		all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Greys the last highlighted industry label, if any, before reloading with an
				// empty industry code.
				if (textviewFlag!=null) {
					textviewFlag.setTextColor(getResources().getColor(R.color.mygray));
				}
				
				new GetListPteamAsyncTask(MySubscriptionActivity.this, QyesApp.qyescode,"").execute();
			}
		});
		
		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MySubscriptionActivity.this, CreateOrgActivity.class);
				startActivity(intent);
			}
		});
		
		lvMainIndustry = (ListView) findViewById(R.id.lvMainIndustry);
		// Divider height is in pixels.
		lvMainIndustry.setDividerHeight(60);
		if(QyesApp.isDlkHeart()){
			lvMainIndustry.setVisibility(View.INVISIBLE);
		}
		lvMainIndustry.setVerticalFadingEdgeEnabled(true);

		adapter=new IndustryAdapter(MySubscriptionActivity.this);
		lvMainIndustry.setAdapter(adapter);
		lvMainIndustry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				IndustryInfoUI ui = mainIndustrys
						.get(position);
				if (!ui.isSelected()) {//选中时不可点击 点击后重复加载数据
					ui.setSelected(true);
					
					// Keeps a single selection: every flag other than the tapped one is cleared.
					// For example, tapping row 2 while row 0 is selected leaves only row 2 set.
					for (int i = 0; i < mainIndustrys.size(); i++) {
						if (i == position) {
							
						} else {
							if (mainIndustrys.get(i).isSelected()) {
								mainIndustrys.get(i).setSelected(false);
							}
						}

					}
					
					// Redraws the rows, so getView recolours the new and old selections.
					adapter.notifyDataSetChanged();
					//通知网络获取已关注 通过行业
					new GetListPteamAsyncTask(MySubscriptionActivity.this, QyesApp.qyescode,ui.getCode()).execute();
					
					// Both containers are emptied at once, so the previous industry's rows are not
					// shown while the request runs.
					LinearLayout my_list = (LinearLayout) findViewById(R.id.my_subscription_id);
					my_list.removeAllViews();
					LinearLayout my_list1 = (LinearLayout) findViewById(R.id.my_subscription_rem_id);
					my_list1.removeAllViews();
				}
			}
		});
	}
	
	private class IndustryAdapter extends BaseAdapter {
		private Context context;

		public IndustryAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mainIndustrys.size();
		}

		@Override
		public Object getItem(int position) {
			return mainIndustrys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Builds a new TextView on every call and ignores convertView.
			TextView industryName = new TextView(MySubscriptionActivity.this);
			industryName.setTextSize(16);
			industryName.setGravity(Gravity.CENTER);
			industryName.setText(mainIndustrys.get(position).getName());
			if (mainIndustrys.get(position).isSelected()) {
				industryName.setTextColor(getResources().getColor(R.color.myorange));
				// Remembers the highlighted label so the "all" click can grey it, and greys "all"
				// because an industry filter is now active.
				textviewFlag=industryName;
				all.setTextColor(getResources().getColor(R.color.mygray));
			}else {
				industryName.setTextColor(getResources().getColor(R.color.mygray));
			}
			return industryName;
		}
	}

}
