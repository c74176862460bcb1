/*
 * Shows a row of shortcut icons from a list of maps, each with a label under "text" and an action
 * under "key". getView binds the label and, for five known keys, an icon. It then attaches a click
 * listener that picks the target screen from the same key on each tap. The myOrder and myShop
 * actions build web URLs from the "sc:app" route plus the session token and account held on
 * QyesApp, and open them in TuwenWebViewActivity. The browsing and myFavorites actions open native
 * screens, and the shop choice also reads the store code and shop flags given to the constructor.
 */
package com.daltavex.sns.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BrowingActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.util.SPUtilsForCommon;

import java.util.List;
import java.util.Map;

public class BizcardHeadAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, String>> datas;
	
	/**
	 * Store code used in the shop link only when QyesApp.isWeiSha() is false.
	 */
	private String zhuGongZhongHao;
	
	/**
	 * Shop flag that must be exactly the string "1", together with hasconpany and
	 * QyesApp.isneedShowDianpu, for a WeiSha user to reach the existing store instead of the
	 * open-shop page.
	 */
	private String hasaShop;
	private boolean hasconpany = false;
	public BizcardHeadAdapter(String zhuGongZhongHao, Context context, List<Map<String, String>> datas, String hasaShop, boolean hasconpany) {
		this.context = context;
		this.datas = datas;
		inflater = LayoutInflater.from(context);
		this.zhuGongZhongHao = zhuGongZhongHao;
		
		this.hasaShop = hasaShop;
		this.hasconpany = hasconpany;
	}
	
	@Override
	public int getCount() {
		// Reports one fewer than the list holds, so the final map is never bound: with five maps
		// only positions 0 to 3 appear, and an empty list yields -1.
		return datas.size() - 1 ;
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The two child views are inflated and looked up only for a fresh cell; recycled cells
		// reuse the holder stored in the tag.
		if(convertView == null) {
			ViewHolder01 viewHolder01 = new ViewHolder01();
			
			convertView = inflater.inflate(R.layout.bizcard_show2_item01_header_item, null);
			
			viewHolder01.tv = (TextView) convertView.findViewById(R.id.header_tv);
			viewHolder01.img = (ImageView) convertView.findViewById(R.id.header_img);
			convertView.setTag(viewHolder01);
		}
		
		ViewHolder01 viewHolder0101 = (ViewHolder01) convertView.getTag();
		
		viewHolder0101.tv.setText(datas.get(position).get("text"));
		
		// Icons are set only for these five keys, so any other key leaves whatever image a
		// recycled cell already showed.
		if (datas.get(position).get("key").equals("browsing")) {
			viewHolder0101.img.setImageResource(R.drawable.browsing);
		}
		
		if (datas.get(position).get("key").equals("myFavorites")) {
			viewHolder0101.img.setImageResource(R.drawable.myfavorites);
		}
		
		if (datas.get(position).get("key").equals("myOrder")) {
			viewHolder0101.img.setImageResource(R.drawable.myorder);
		}
		
		if (datas.get(position).get("key").equals("myShop")) {
			viewHolder0101.img.setImageResource(R.drawable.myshop);
		}
		
		if (datas.get(position).get("key").equals("workSpace")) {
			viewHolder0101.img.setImageResource(R.drawable.workspace);
		}
		
		// A new listener is attached on every bind, replacing the one a recycled cell carried, so
		// a tap acts on this position's key; keys with no branch below, such as workSpace, do
		// nothing on tap.
		viewHolder0101.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (datas.get(position).get("key").equals("browsing")) {
					Intent intent = new Intent(context, BrowingActivity.class);
					intent.putExtra("fromVisitorLogsBtn", true);
					context.startActivity(intent);
				} else if (datas.get(position).get("key").equals("myOrder")) {
					Intent intent = new Intent(context,TuwenWebViewActivity.class);
					intent.putExtra("from", OrganizationActivity.class.toString());

					AppRouteService routeService = new AppRouteService(context);
					String temp3 = "/order/?orderStatus=-1";
					// The URL is the route base plus the order path, with the session token and
					// current account appended as query parameters.
					String url = routeService.getRoute("sc:app") + temp3 + "&mtn=" + QyesApp.token + "&loginId=" + QyesApp.curAccount;
					intent.putExtra("url", url);
					context.startActivity(intent);
				} else if (datas.get(position).get("key").equals("myShop")) {
					Intent intent;

					intent = new Intent(context, TuwenWebViewActivity.class);
					intent.putExtra("from", OrganizationActivity.class.toString());
					String url;
					AppRouteService routeService = new AppRouteService(context);
					if (QyesApp.isWeiSha()) {
						// Falls back to the open-shop page unless all three hold: hasaShop is "1",
						// hasconpany is true and isneedShowDianpu is set; for example "1", true
						// and false still gives openShop.
						if (hasaShop == null || !hasaShop.equals("1") || hasconpany == false || !QyesApp.isneedShowDianpu) {
							String temp3 = "/store/openShop?loginId=";
							String tempUrl = routeService.getRoute("sc:app") + temp3 + QyesApp.curAccount + "&loc=zh-Hans&_vt=shangtan";
							url = tempUrl + "&mtn=" + QyesApp.token;
						} else {
							// The existing store is addressed by the code saved in shared
							// preferences under tQyescode, or an empty code if none was stored.
							String tQyescode = (String) SPUtilsForCommon.get(context, "tQyescode", "");
							String temp3 = "/store?storeCode=";
							String tempUrl = routeService.getRoute("sc:app") + temp3 + tQyescode;
							url = tempUrl + "&mtn=" + QyesApp.token  + "&loginId=" + QyesApp.curAccount ;
						}
					}else {
						String temp3 = "/store?storeCode=";
						String tempUrl = routeService.getRoute("sc:app") + temp3 + zhuGongZhongHao;
						url = tempUrl + "&mtn=" + QyesApp.token  + "&loginId=" + QyesApp.curAccount ;
					}
					
					intent = new Intent(context, TuwenWebViewActivity.class);
					intent.putExtra("from", OrganizationActivity.class.toString());
					intent.putExtra("url", url);
					context.startActivity(intent);
				} else if (datas.get(position).get("key").equals("myFavorites")) {
					Intent intent = new Intent();
					intent.putExtra("flag_from", "fromBizcardshowActivityfavbtn");
					intent.setClass(context, NewsActivity.class);
					context.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}
	
	class ViewHolder01 {
		private TextView tv;
		private ImageView img;
	}

}
