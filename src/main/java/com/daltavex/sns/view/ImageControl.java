/*
 * Scales a bitmap to the screen width, keeping its aspect ratio, and recycles the source when a
 * new bitmap was made.
 */
package com.daltavex.sns.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * 图片缩放
 */
public class ImageControl {

	/**
	 * 把图片按比例缩放成与屏幕同宽的新图片，原图片被回收。
	 */
	public static Bitmap BitmapZoom2New(Bitmap bitmap) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int width = dm.widthPixels;
		if (bitmap.getWidth() == width || bitmap.getWidth() == 0) {
			return bitmap;
		}
		// The height scales by the same ratio: 540 by 300 on a screen 1080 wide gives 600.
		int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
		Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap can return the same object, and that one must not be recycled.
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}
}
