/*
 * Returns R.string.please_input_org_heart_name instead of the given tip when QyesApp.isDlkHeart()
 * is true.
 */
package com.daltavex.sns.util;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

public class HeartUtil {
	public static int toOrgTips(int tips_id){
		return QyesApp.isDlkHeart()? R.string.please_input_org_heart_name:tips_id;
	}
}
