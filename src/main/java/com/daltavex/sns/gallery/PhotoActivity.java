package com.daltavex.sns.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.daltavex.sns.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * 预览照片
 *
 */
public class PhotoActivity extends Activity {
	private ImageView image_show;
	private NativeImageLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_cat_xml);
		image_show = (ImageView) this.findViewById(R.id.image_show);
		loader = NativeImageLoader.getInstance();
		Intent intent = getIntent();
		// The path comes from PictureShowerActivity.onItemClick; if the activity is started with
		// no extras at all, getExtras() returns null and this line throws.
		String mPath = (String) intent.getExtras().get("path");
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				// 正在加载
				.showImageOnLoading(R.drawable.friends_sends_pictures_no)
				// 加载失败
				.showImageOnFail(R.drawable.friends_sends_pictures_no)
				// 不缓存
				.cacheInMemory(false)
				.cacheOnDisk(false).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.build();// 构建完成

		// 本地文件路径转为 file:// 地址
		String uri = ImageDownloader.Scheme.FILE.wrap(mPath);
		// Loading is asynchronous, so onCreate returns before the image is decoded.
		ImageLoader.getInstance().displayImage(uri, image_show, options);
	}

}
