/*
 * Shows picture paths in a grid of plain ImageViews. In the three Shangquan activities, a list of
 * several pictures uses full-width tiles whose height is middle_picture_size. A single picture is
 * instead allowed to grow to twice that size, and the container's width is forced to match.
 * Elsewhere every tile is a fixed square of that size. Paths starting with "http" load the
 * "_middle" variant through FinalBitmap, and all other paths are decoded as local thumbnails.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.activity.ShangquanRepliesActivity;
import com.daltavex.sns.util.Utils;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class PicturesGridViewAdapter extends BaseAdapter {

	private Activity activity;

	public List<String> list;

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public PicturesGridViewAdapter(Activity activity, List<String> list) {
		this.list = list;
		this.activity = activity;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		View v;

		if (convertView == null) {
			v = new ImageView(activity);
		} else {
			v = convertView;
		}
		ImageView img = (ImageView) v;

		// Class names are compared as strings, so only these exact classes match and subclasses
		// fall through to the square layout.
		if (activity.getClass().toString()
				.equals(ShangquanActivity.class.toString())
				|| activity.getClass().toString()
						.equals(ShangquanCmtActivity.class.toString())
				|| activity.getClass().toString()
						.equals(ShangquanRepliesActivity.class.toString())) {
			Float size = activity.getResources().getDimension(
					R.dimen.middle_picture_size);
			if (list.size() > 1) {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, size.intValue());
				img.setLayoutParams(params);

				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				// A lone picture is capped at twice the size, and setAdjustViewBounds keeps its
				// aspect ratio; the parent's own width is then set directly, which changes the
				// whole grid.
				img.setMaxHeight(size.intValue() * 2);
				img.setMaxHeight(size.intValue() * 2);
				img.setAdjustViewBounds(true);
				// 强制设置容器的宽度
				viewGroup.getLayoutParams().width = size.intValue() * 2;
			}
		} else {
			Float size = activity.getResources().getDimension(
					R.dimen.middle_picture_size);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					size.intValue(), size.intValue());
			img.setLayoutParams(params);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		String url = list.get(position);
		if(url.startsWith("http")){
			img.setTag(url);
			FinalBitmap fb = FinalBitmap.create(activity,
					QyesApp.getCacheDir(), 1024 * 1024 * 2,
					1024 * 1024 * 20, 2);
			fb.configLoadfailImage(R.drawable.default_image);
			fb.configLoadingImage(R.drawable.default_image);
			
			// "…/p/photo.jpg" becomes "…/p/photo_middle.jpg"; a URL with no dot gives -1 and
			// substring throws.
			int dotIndex = url.lastIndexOf('.');

			url = url.substring(0, dotIndex) + "_middle"
					+ url.substring(dotIndex);
			
			fb.display(img, url);
		}else{
			img.setTag(url);
			
			// The local file is decoded synchronously on the UI thread by Utils.createThumbnail
			// with 150.
			Bitmap bm = Utils.createThumbnail(url, 150);
			img.setImageBitmap(bm);
		}
		
		return v;
	}
}
