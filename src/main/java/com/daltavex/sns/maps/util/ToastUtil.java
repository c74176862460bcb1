package com.daltavex.sns.maps.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 简短提示
 */
public class ToastUtil {

	public static void show(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}
}
