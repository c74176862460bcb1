/*
 * Stand-in for the Weibo SDK's media object base class (the Weibo SDK is not available).
 * What WeiboMessage / WeiboMultiMessage carry as their media: id, title, description, link and
 * thumbnail.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public abstract class BaseMediaObject {

	/** 唯一标识 */
	public String identify;
	public String title;
	public String description;
	/** 点击后打开的地址 */
	public String actionUrl;
	/** 缩略图的 JPEG 数据 */
	public byte[] thumbData;

	/** 把缩略图压缩成 JPEG 保存，之后调用方可以回收这个 Bitmap */
	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}
}
