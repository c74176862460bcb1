/*
 * Loads an image URL into an ImageView through a FinalBitmap that is built for each call over the
 * app's cache directory.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.widget.ImageView;

import com.daltavex.sns.QyesApp;

import net.tsz.afinal.FinalBitmap;

public class BitmapHelper {
	public static void setBitmap(Activity mContext, ImageView imgView,String imageUrl){
		FinalBitmap fb=FinalBitmap.create(mContext, QyesApp.getCacheDir(), 1024*1024*2, 1024*1024*20, 2);//配置
		fb.display(imgView,imageUrl);
	}
}
