package com.daltavex.sns.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.util.I18NUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;

/**
 * 相册图片网格：每格一张本机图片和一个选择框。已选的加上调用方已有的(count)不能超过max张。
 * getPathesItems()按选中先后返回选中的图片路径。
 */
public class PictureAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> list;
	private int count;
	private GridView gridView;
	private int max;
	private ArrayList<String> pathes = new ArrayList<String>();
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public PictureAdapter(Context context, ArrayList<String> list, int count, GridView gridView, int max) {
		this.context = context;
		this.list = list;
		this.count = count;
		this.gridView = gridView;
		this.max = max;
		this.inflater = LayoutInflater.from(context);
		// 缩略图只缓存在内存，按格子大小解码
		this.options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.friends_sends_pictures_no)
				.showImageOnFail(R.drawable.friends_sends_pictures_no)
				.cacheInMemory(true).cacheOnDisk(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 选中的图片路径
	 */
	public ArrayList<String> getPathesItems() {
		return pathes;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.picture_selector_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.child_image);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 格子为正方形，边长为网格的列宽
		int width = gridView.getColumnWidth();
		if (width > 0) {
			convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
		}
		final String path = list.get(position);
		holder.checkBox.setChecked(pathes.contains(path));
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!holder.checkBox.isChecked()) {
					pathes.remove(path);
				} else if (pathes.size() + count >= max) {
					// 超过上限时撤销这次勾选
					holder.checkBox.setChecked(false);
					Toast.makeText(context, I18NUtil.getMessage(R.string.picture_limit_desc, new Object[] { max }),
							Toast.LENGTH_SHORT).show();
				} else {
					pathes.add(path);
				}
			}
		});
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), holder.image, options);
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
		CheckBox checkBox;
	}
}
