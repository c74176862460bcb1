package com.daltavex.sns.gallery;

/**
 * 本地图片加载器（单例）。PhotoActivity 只取得实例，图片本身由 Universal Image Loader 显示。
 */
public class NativeImageLoader {
	private static final NativeImageLoader instance = new NativeImageLoader();

	private NativeImageLoader() {
	}

	public static NativeImageLoader getInstance() {
		return instance;
	}
}
