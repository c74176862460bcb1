/*
 * Shows up to four organizations as tiles, each with a short name and a small head icon loaded
 * asynchronously by Universal Image Loader. The icon URL is derived from each bean's qyescode.
 * Tapping the icon opens SubInfoActivity, passing the whole bean and its code as extras.
 */
package com.daltavex.sns.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.org.SubInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BizcardOrderAdapter extends BaseAdapter {
	private List<OrgInfoBean> datas = new ArrayList<OrgInfoBean>();
	
	private Context context;
	private LayoutInflater inflater;
	
	public BizcardOrderAdapter(Context context, List<OrgInfoBean> datas) {
		this.context = context;
		this.datas = datas;
		
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Caps the grid at four tiles: seven beans show the first four, and three beans show
		// three; positions past the cap are never requested.
		return datas.size() <= 4 ? datas.size() : 4;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			ViewHolder01 viewHolder01 = new ViewHolder01();
			
			convertView = inflater.inflate(R.layout.bizcard_show2_item01_header_item02, null);
			
			viewHolder01.tv = (TextView) convertView.findViewById(R.id.header_tv);
			viewHolder01.img = (ImageView) convertView.findViewById(R.id.mycompany);
			convertView.setTag(viewHolder01);
		}
		
		ViewHolder01 viewHolder0101 = (ViewHolder01) convertView.getTag();
		
		viewHolder0101.tv.setText(datas.get(position).getOrgShortName());
		
		// The icon URL is built from the organization code through the file service, not read from
		// a field of the bean.
		String head_url = ApplicationFileServiceInvoker.getOrgHeadIconSmall(datas.get(position).getQyescode());
		
		// Memory and disk caching avoid a refetch when a tile is rebound. The subscription icon
		// fills the view while loading and when loading fails, and RGB_565 with sampled scaling
		// keeps the decoded bitmap small.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .showImageOnLoading( R.drawable.subscription_icon ) //设置图片下载期间显示的图片
        .showImageOnFail( R.drawable.subscription_icon ) //设置加载失败图片
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build(); //构建完成
		ImageLoader.getInstance().displayImage(head_url, viewHolder0101.img, options);
		
		// The listener is set again on each bind, so a recycled tile opens the bean now at this
		// position.
		viewHolder0101.img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(context, SubInfoActivity.class);
				intent.putExtra("status", 0);
				// The cast requires OrgInfoBean to be Serializable; otherwise the tap throws
				// ClassCastException.
				intent.putExtra("orginfo", (Serializable) datas.get(position));
				intent.putExtra("search_type", "3");
				intent.putExtra("qyescode", datas.get(position).getQyescode());
				intent.putExtra("cancelSubFollow", true);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	class ViewHolder01 {
		private TextView tv;
		private ImageView img;
	}
}
