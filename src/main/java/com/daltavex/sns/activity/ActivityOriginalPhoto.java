/*
 * Shows a full-size image in a zoomable PhotoView, but only when the URL in the "large" extra is
 * already in Universal Image Loader's disk cache. Otherwise the activity finishes at once without
 * showing anything.
 */
package com.daltavex.sns.activity;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.daltavex.sns.R;
import com.daltavex.sns.view.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ActivityOriginalPhoto extends BaseActivity {
	private PhotoView photoIv;
	private String largeUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_original);

		photoIv = ((PhotoView) findViewById(R.id.photo_iv));
		largeUrl = getIntent().getStringExtra("large");
		// Cached in memory and on disk, decoded as RGB_565 with EXACTLY scaling, and the error
		// drawable is shown if decoding fails.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.error)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.build();

		// Short-circuit order matters: a missing extra finishes the screen before the disk cache
		// is queried with a null key.
		if (largeUrl != null
				&& ImageLoader.getInstance().getDiskCache().get(largeUrl)
				.exists()) {
			ImageLoader.getInstance().displayImage(largeUrl, photoIv, options);
		} else {
			finish();
		}
	}
}
