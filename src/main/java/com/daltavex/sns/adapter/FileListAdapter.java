/*
 * Binds three parallel lists of names, paths and size texts to rows of list_items. Each row's icon
 * comes from the file on disk: a folder icon, a thumbnail when enabled, or a type icon chosen by
 * file name.
 */
package com.daltavex.sns.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.List;

/**
 * 文件浏览列表：items为名称，paths为完整路径，sizes为大小文字(文件夹为空)，三者下标一致。
 * isZoom为1时图片文件显示缩略图。
 */
public class FileListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<String> items;
	private List<String> paths;
	private List<String> sizes;
	/**
	 * Only the value 1 turns thumbnails on; any other value shows type icons for all files.
	 */
	private int isZoom;

	public FileListAdapter(Context context, List<String> items, List<String> paths, List<String> sizes, int isZoom) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.paths = paths;
		this.sizes = sizes;
		this.isZoom = isZoom;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Each inflated row keeps its ViewHolder in the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_items, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.f_icon);
			holder.title = (TextView) convertView.findViewById(R.id.f_title);
			holder.size = (TextView) convertView.findViewById(R.id.f_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The icon follows the path's state on disk at bind time, so a directory gets the folder
		// icon whatever its name.
		File f = new File(paths.get(position));
		holder.title.setText(items.get(position));
		holder.size.setText(sizes.get(position));
		if (f.isDirectory()) {
			holder.icon.setImageResource(R.drawable.folder);
		} else {
			Bitmap bm = null;
			// fitSizePic runs inside getView each time the row binds. When it returns null, the
			// type icon is shown instead.
			if (isZoom == 1 && NewsDetailActivity.isPicture(f.getPath())) {
				bm = FileUtil.fitSizePic(f);
			}
			if (bm != null) {
				holder.icon.setImageBitmap(bm);
			} else {
				holder.icon.setImageResource(Utils.getFileTypeImg(f.getName()));
			}
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView size;
	}
}
