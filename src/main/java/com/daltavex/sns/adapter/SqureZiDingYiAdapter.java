/*
 * Builds every page of a ViewPager up front in the constructor from a JSON array, one page per
 * entry. Each page holds up to four title-and-image tiles taken from that entry's "items". A tile
 * loads its picture from the first cloudPath in the item's image JSON. On tap, a tile either runs
 * ShangquanActivity.searchPublicMsg or opens shangquanDetailsActivity for the item's column. The
 * pager methods then only attach and detach these prebuilt views, so none is inflated again while
 * paging.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.activity.shangquanDetailsActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqureZiDingYiAdapter extends PagerAdapter {

	private Activity mActivity;
	private List<View> list = new ArrayList<View>();
	private JSONArray jsonArry;
	/**
	 * These hold only the most recent item's values during construction, which is why the
	 * listeners read the column from the image tag instead.
	 */
	private String title;
	private String column;

	/**
	 * A JSONException on any item, such as a missing title, column or image, or an empty image
	 * array, abandons that entry's remaining items, but the partly filled page is still kept.
	 */
	public SqureZiDingYiAdapter(final Activity mActivity, JSONArray jsonArry) {

		this.mActivity = mActivity;
		this.jsonArry = jsonArry;
		for (int i = 0; i < jsonArry.length(); i++) {
			// Each entry fills and adds its own page.
			LinearLayout views = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.squre_zdy3, null);
			try {
				JSONObject object = jsonArry.getJSONObject(i);
				JSONArray array = object.getJSONArray("items");

				for (int j = 0; j < array.length(); j++) {
					JSONObject objects = array.getJSONObject(j);
					title = objects.getString("title");
					column = objects.getString("column");

					// Each item fills one of the four fixed slots; later items reuse the last slot
					TextView mtitle;
					ImageView mImgPaths;
					if (j == 0) {

						mtitle = (TextView)views.findViewById(R.id.text_1);
						mImgPaths = (ImageView)views.findViewById(R.id.img_1);
						mtitle.setText(title);
					}else if(j==1){
						mtitle = (TextView)views.findViewById(R.id.text_2);
						mImgPaths = (ImageView)views.findViewById(R.id.img_2);
						
					}else if(j==2){
						mtitle = (TextView)views.findViewById(R.id.text_3);
						mImgPaths = (ImageView)views.findViewById(R.id.img_3);
						
					}else{
						mtitle = (TextView)views.findViewById(R.id.text_4);
						mImgPaths = (ImageView)views.findViewById(R.id.img_4);
						
					}

					mtitle.setText(title);
					final ImageView img = mImgPaths;
					// Storing the column on the view ties each listener to its own item; by the
					// time of a tap, the shared column field holds the last item's value.
					img.setTag(column);
					
					String imageStr = objects.getString("image");
					// The image value is itself a JSON array encoded as a string, and only its
					// first element's cloudPath is used.
					JSONArray ary = new JSONArray(imageStr);
					
					JSONObject objPath = ary.getJSONObject(0);
					String cloudPath = objPath.getString("cloudPath");
					String imgUrl = ApplicationFileServiceInvoker.getImagePath("", cloudPath);
					
					DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
							.bitmapConfig(Bitmap.Config.RGB_565).build();

					ImageLoader.getInstance().displayImage(imgUrl, img, options);
					// Items with this one fixed title run a search instead of opening details. The
					// cast means the hosting activity must be a ShangquanActivity, or the tap
					// throws ClassCastException.
					if (title.equals("达人推荐")) {
						img.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								((ShangquanActivity)mActivity).searchPublicMsg( null );
							}
						});
						mtitle.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								((ShangquanActivity)mActivity).searchPublicMsg( null );
							}
						});
					}else{
						// Both the picture and the title open the same detail screen, with type
						// industry and this tile's column.
						img.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String sss = (String) img.getTag();
								Intent intent = new Intent(mActivity, shangquanDetailsActivity.class);
								intent.putExtra("type", "industry");
								intent.putExtra("column", sss);
								mActivity.startActivity(intent);
							}
						});
						mtitle.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String sss = (String) img.getTag();
								Intent intent = new Intent(mActivity, shangquanDetailsActivity.class);
								intent.putExtra("type", "industry");
								intent.putExtra("column", sss);
								mActivity.startActivity(intent);
							}
						});
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// One page is added per outer entry.
			list.add(views);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Pages are their own keys, because instantiateItem returns the view itself.
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(list.get(position));

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		((ViewPager) container).addView(list.get(position), 0);
		return list.get(position);
	}

}
