/*
 * Reads a font style resource id and a background image id from the private "shangtan_cn" shared
 * preferences.
 */
package com.daltavex.sns.activity.comm;

import android.app.Activity;
import android.content.Context;

import com.daltavex.sns.R;

public class ViewUtils {

	public static int getFontStyle(Activity context) {
		int fontStyle = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getInt(
				"fontStyle", R.style.normal_font_style);

		return fontStyle;
	}

	public static int getBackImageId(Activity context) {
		String temp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString(
				"currentBackImage", "0");
		// A missing key yields 0; a stored string that is not a decimal number makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(temp);

	}

}
