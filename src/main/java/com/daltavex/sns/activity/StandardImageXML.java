package com.daltavex.sns.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.daltavex.sns.R;
import com.daltavex.sns.view.HackyViewPager;
import com.daltavex.sns.view.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全屏看图，可左右翻页、缩放，点击图片关闭。
 * 与OriginalPhotoActivity相同的extras：pathes(Map列表，large为原图、small为缩略图)和position(开始的页)，
 * 可选defaultimgid(加载中和失败时显示的图片)；也可只传一张图的url。
 */
public class StandardImageXML extends BaseActivity {
	private HackyViewPager mPager;
	private ProgressBar loading;
	private List<Map<String, String>> list;
	private DisplayImageOptions options;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_standardimagexml);
		mPager = (HackyViewPager) findViewById(R.id.hvPager);
		loading = (ProgressBar) findViewById(R.id.loading);

		list = (List<Map<String, String>>) getIntent().getSerializableExtra("pathes");
		String url = getIntent().getStringExtra("url");
		if (list == null && url != null) {
			list = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			map.put("large", url);
			map.put("small", url);
			list.add(map);
		}
		// 没有图片可看时直接关闭
		if (list == null || list.size() == 0) {
			finish();
			return;
		}
		int defaultImgId = getIntent().getIntExtra("defaultimgid", R.drawable.error);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImgId)
				.showImageOnFail(defaultImgId)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		mPager.setAdapter(new ImagePagerAdapter());
		mPager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}

	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final PhotoView pv = new PhotoView(StandardImageXML.this);
			pv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(pv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			final String smallUrl = list.get(position).get("small");
			// 先看原图，原图取不到时看缩略图
			ImageLoader.getInstance().displayImage(list.get(position).get("large"), pv, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							loading.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
							if (smallUrl != null && !smallUrl.equals(imageUri)) {
								ImageLoader.getInstance().displayImage(smallUrl, pv, options);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}
					});
			return pv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
