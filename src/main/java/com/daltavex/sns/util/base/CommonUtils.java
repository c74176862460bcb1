/*
 * Reads a saved boolean flag from the app's private preferences and cuts a string at its first
 * separator match.
 */
package com.daltavex.sns.util.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p>类功能说明:共通类</p>
 *
 */
public class CommonUtils
{

    /**
     * 读取用户的登出标记
     *
     * @param activity
     * @return
     */
    public static boolean getUserIsLogin(Activity activity)
    {
        SharedPreferences userIsLogin = activity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
        boolean isLogout = userIsLogin.getBoolean("logout_flag", false);

        return isLogout;
    }

    /**
     * split takes a regular expression, so "a,b" with "," gives "a", and a string with no match
     * comes back whole.
     */
    public static String getStringBySplit(String oldStr, String split) {
        return oldStr.split(split)[0];

    }

}
