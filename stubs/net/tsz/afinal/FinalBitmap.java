/*
 * Stand-in for afinal's net.tsz.afinal.FinalBitmap (the afinal image loader, not available).
 * Every request is handed on to Universal Image Loader: QYESApplication initialises its
 * ImageLoader once with the app-wide memory and disk caches, and this class only adds the
 * loading / load-failed images each caller configures.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

public class FinalBitmap {

	/** 加载中显示的图片，0 表示不显示 */
	private int loadingImage;
	/** 加载失败（或地址为空）时显示的图片，0 表示不显示 */
	private int loadfailImage;

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context context) {
		// Each call makes a new instance with its own loading and failure images; afinal hands
		// back one shared instance.
		return new FinalBitmap();
	}

	/**
	 * The cache directory, memory and disk cache sizes and thread count are those of the
	 * ImageLoader configuration set up by QYESApplication, so the values given here are not used.
	 */
	public static FinalBitmap create(Context context, String diskCachePath, int memoryCacheSize,
			int diskCacheSize, int threadPoolSize) {
		return new FinalBitmap();
	}

	public void configLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configLoadfailImage(int resId) {
		loadfailImage = resId;
	}

	/** 异步加载图片：先查内存和磁盘缓存，没有再从网络下载 */
	public void display(ImageView imageView, String uri) {
		ImageLoader.getInstance().displayImage(uri, new ImageViewAware(imageView), options());
	}

	/** 同上，图片按给定的宽高（像素）解码 */
	public void display(ImageView imageView, String uri, final int width, final int height) {
		ImageViewAware aware = new ImageViewAware(imageView) {
			@Override
			public int getWidth() {
				return width;
			}

			@Override
			public int getHeight() {
				return height;
			}
		};
		ImageLoader.getInstance().displayImage(uri, aware, options());
	}

	/** 从缓存取图片（先内存后磁盘），都没有时返回 null */
	public Bitmap getBitmapFromCache(String uri) {
		ImageLoader loader = ImageLoader.getInstance();
		List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, loader.getMemoryCache());
		if (!cached.isEmpty()) {
			return cached.get(0);
		}
		File file = DiskCacheUtils.findInCache(uri, loader.getDiskCache());
		if (file == null) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** 清除这个地址在内存和磁盘上的缓存 */
	public void clearCache(String uri) {
		clearMemoryCache(uri);
		clearDiskCache(uri);
	}

	public void clearMemoryCache(String uri) {
		MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
	}

	public void clearDiskCache(String uri) {
		DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
		DiskCacheUtils.removeFromCache(uri, diskCache);
	}

	/** 删除所有缓存的图片（内存和磁盘），之后的图片重新下载 */
	public static void rebuildCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	private DisplayImageOptions options() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true);
		if (loadingImage != 0) {
			builder.showImageOnLoading(loadingImage);
		}
		if (loadfailImage != 0) {
			builder.showImageOnFail(loadfailImage);
			builder.showImageForEmptyUri(loadfailImage);
		}
		return builder.build();
	}
}
