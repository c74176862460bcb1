/*
 * Shows a small image in a zoomable PhotoView and lets the user tap a text view to fetch the large
 * version of the same picture. The small image loads with the loader's default options, while the
 * large load uses its own caching options. A listener reports progress through the text and the
 * progress bar. Once the large image has loaded, the fragment opens ActivityOriginalPhoto with the
 * large URL and finishes its host activity.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.view.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class OrignalPhotoFragment extends Fragment {
	private String smallUrl, largeUrl;
	private ProgressBar pb;
	private TextView down_tv;
	private View view;
	private PhotoView pv;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.item_original_photo, null);
		// Requires an arguments bundle holding "large" and "small"; if no arguments were set,
		// getArguments() returns null and this line throws.
		largeUrl = getArguments().getString("large");
		smallUrl = getArguments().getString("small");
		down_tv = (TextView) view.findViewById(R.id.orig_tv);
		pb = (ProgressBar) view.findViewById(R.id.orig_pb);
		pv = (PhotoView) view.findViewById(R.id.orig_pv);
		// These options apply only to the large load. RGB_565 stores 2 bytes per pixel instead of
		// 4 for ARGB_8888, and both memory and disk caching are on.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.error).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).build();
		// The preview is shown at once, with no listener.
		ImageLoader.getInstance().displayImage(smallUrl, pv);
		down_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new load of the large URL into the same PhotoView.
				ImageLoader.getInstance().displayImage(largeUrl, pv, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						down_tv.setText("正在下载");
						pb.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// On failure the text stays visible, so the user can tap it again to
						// retry.
						down_tv.setText("下载失败");
						pb.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The pager may have dropped this page while the image loaded.
						if (!isAdded()) {
							return;
						}
						down_tv.setVisibility(View.GONE);
						pb.setVisibility(View.INVISIBLE);
						// The URL passes on as the "large" extra, and the host activity is
						// finished right after the new one starts.
						Intent intent = new Intent(getActivity(), ActivityOriginalPhoto.class);
						intent.putExtra("large", largeUrl);
						startActivity(intent);
						getActivity().finish();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
			}
		});
		return view;
	}
}
