/*
 * Backs a grid of background images, showing each thumbnail with a "selected" marker and a
 * download label, and keeps the index of the one selected item in lastPosition. getView records
 * lastPosition whenever it draws an item marked selected. changeState moves the selection to a
 * downloaded image, stores its index under "currentBackImage", broadcasts an intent and asks the
 * activity to reload. For an image that is not yet downloaded it instead starts the download
 * through the activity, or shows a toast when there is no network. changeStateAfterDownload marks
 * an image as downloaded and selected in the same way, and also appends its index to the stored
 * "hasDownloadImages" list.
 */
package com.daltavex.sns.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BackImageActivity;
import com.daltavex.sns.entity.BackImageInfo;
import com.daltavex.sns.util.Utils;

import java.util.List;

/**
 * 背景原素材adpter
 */
public class BackImageAdapter extends BaseAdapter {

	private BackImageActivity context = null;
	private List<BackImageInfo> imageInfos = null;
	private LayoutInflater inflater = null;
	/**
	 * Starts at 0 and is rewritten by getView and both state-change methods, so changeState knows
	 * which item to deselect.
	 */
	private int lastPosition = 0;
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	private GridHolder gridHolder = null;

	public BackImageAdapter(BackImageActivity context,
			List<BackImageInfo> imageInfos) {
		super();
		this.context = context;
		this.imageInfos = imageInfos;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return imageInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return imageInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {

		// Inflates a row only when no recycled view is given; the subviews are cached in the tag
		// so reused rows skip the findViewById lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.backimage_item, null);
			gridHolder = new GridHolder();
			gridHolder.imageView = (ImageView) view
					.findViewById(R.id.backImageThumb);
			gridHolder.isSelected = (ImageView) view
					.findViewById(R.id.backImageIsSelected);
			gridHolder.isDownloaded = (TextView) view
					.findViewById(R.id.backImageIsDownloaded);
			view.setTag(gridHolder);
		} else {
			gridHolder = (GridHolder) view.getTag();
		}

		BackImageInfo temp = imageInfos.get(position);
		gridHolder.imageView.setImageResource(temp.getImageId());
		if (!temp.isSelected()) {
			gridHolder.isSelected.setVisibility(View.INVISIBLE);
		} else {
			gridHolder.isSelected.setVisibility(View.VISIBLE);
			// Updating the index while drawing keeps it in step with the data even when the
			// selection was set outside this adapter.
			lastPosition = position;
		}

		if (temp.isDownloaded()) {
			gridHolder.isDownloaded.setVisibility(View.GONE);
		} else {

			// A flag of 0 shows the download prompt and 1 shows the tip string; any other value
			// leaves the label text unchanged.
			if (temp.getDownloadFlag() == 0) {
				gridHolder.isDownloaded.setText(context.getResources()
						.getString(R.string.back_image_download));
			} else if (temp.getDownloadFlag() == 1) {
				gridHolder.isDownloaded.setText(context.getResources()
						.getString(R.string.back_image_download_tip));
			}

		}

		return view;
	}

	public void changeState(int position) {

		// Tapping the item that is already selected does nothing.
		if (position != lastPosition) {

			imageInfos.get(lastPosition).setSelected(false);
			BackImageInfo temp = imageInfos.get(position);

			if (temp.isDownloaded()) {
				temp.setSelected(true);
				// Stored as a decimal string, so position 3 becomes "3".
				setParams("currentBackImage", position + "");
				lastPosition = position;

				Intent intent = new Intent();
				// Receivers registered for this action string are notified of the new background.
				intent.setAction("com.daltavex.sns.receiver.BackgroundReceiver");
				context.sendBroadcast(intent);

				context.reload();

			} else {

				/**
				 * 判断网络是否可用
				 */
				if (Utils.networkAvailable(context)) {
					context.downloadImage(position);
					// Setting the flag to 1 makes the redraw at the end of this method show the
					// tip text on that tile.
					temp.setDownloadFlag(1);
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(R.string.check_network),
							Toast.LENGTH_SHORT).show();
					// Returns before notifyDataSetChanged, so the grid is not redrawn here.
					return;
				}
			}

			notifyDataSetChanged();

		}

	}

	public void changeStateAfterDownload(int position) {
		BackImageInfo temp = imageInfos.get(position);
		String hasDownloadImages = getParams("hasDownloadImages");
		// getParams defaults to "0", so the first download at position 3 stores "0,3" and a later
		// one at 5 stores "0,3,5"; repeated positions are appended again.
		setParams("hasDownloadImages", hasDownloadImages + "," + position);
		
		temp.setDownloaded(true);
		temp.setSelected(true);
		setParams("currentBackImage", position + "");
		lastPosition = position;

		Intent intent = new Intent();
		intent.setAction("com.daltavex.sns.receiver.BackgroundReceiver");
		context.sendBroadcast(intent);

		context.reload();
	}

	/**
	 * commit() writes synchronously and returns only after the preferences are saved.
	 */
	private void setParams(String name, String value) {
		SharedPreferences datas = context.getSharedPreferences(
				"shangtan_cn", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = datas.edit();
		editor.putString(name, value);
		editor.commit();
	}

	private String getParams(String name) {
		SharedPreferences datas = context.getSharedPreferences(
				"shangtan_cn", Context.MODE_PRIVATE);
		// A missing key yields "0".
		return datas.getString(name, "0");
	}

	private class GridHolder {

		ImageView imageView;
		ImageView isSelected;
		TextView isDownloaded;

	}

}
