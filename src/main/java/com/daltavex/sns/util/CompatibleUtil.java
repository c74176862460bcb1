/*
 * Wraps two framework calls whose API changed between Android versions, choosing the newer or
 * older call by the SDK level of the device at run time.
 */
package com.daltavex.sns.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * 不同系统版本的兼容调用
 */
@SuppressLint("NewApi")
public class CompatibleUtil {

	/**
	 * 设置背景（API 16 起为 setBackground，之前为 setBackgroundDrawable）；null 即去掉背景。
	 */
	@SuppressWarnings("deprecation")
	public static void setBackGround(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			// Below API 16 the older method takes the same Drawable, and null still removes the
			// background.
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * 复制文字到剪贴板（API 11 起为 android.content.ClipboardManager）
	 */
	@SuppressWarnings("deprecation")
	public static void setTextToClipboard(String text, Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager cm = (ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// The clip label is null; only the text is placed on the clipboard.
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
		} else {
			// Before API 11 the clipboard service is the text-only android.text.ClipboardManager,
			// so it is cast to that class instead.
			android.text.ClipboardManager cm = (android.text.ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(text);
		}
	}
}
