/*
 * Keeps per-request timestamps as strings in the "shangtan_cn" SharedPreferences file. The key is
 * loginid, method, qyescode and keyparam joined directly, and getTimeStamp returns "0" when no
 * value is stored. removeTimeStamp deletes every key that starts with loginid plus method,
 * whatever qyescode and keyparam follow.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class TimeStampUtil {

	public String getTimeStamp(Context context,String loginid,String method,String qyescode, String keyparam){
		SharedPreferences sharedPref = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		// There is no separator, so loginid "a" with method "bc" and loginid "ab" with method "c"
		// produce the same key.
		String myKey = loginid+method+qyescode+keyparam;
		String myValue = sharedPref.getString(myKey, String.valueOf(0));
		return myValue;
	}
	
	public void saveTimeStamp(Context context,String loginid,String method,String qyescode,String keyparam,String value){
		SharedPreferences sharedPref = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		String myKey = loginid+method+qyescode+keyparam;
		// commit writes to disk synchronously before returning.
		sharedPref.edit().putString(myKey, value).commit();
	}
	
	public void removeTimeStamp(Context context, String loginid, String method){
		SharedPreferences sharedPref = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		Map<String, ?> keys = sharedPref.getAll();
		for(Object obj : keys.entrySet()){
			if(obj instanceof Map.Entry<?, ?>){
				Map.Entry<?, ?> entry = (Map.Entry<?,?>)obj;
				String key = entry.getKey().toString();
				entry.getValue().toString();
				// Prefix match: for loginid "u1" and method "get", keys built with method
				// "getList" also start with "u1get" and are removed too.
				if(key.startsWith(loginid+method)){
					sharedPref.edit().remove(key).commit();
				}
			}
		}
	}
}
