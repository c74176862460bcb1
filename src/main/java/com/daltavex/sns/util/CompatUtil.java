/*
 * Wraps menu action-view and text-selection calls so they also run below API 11: action views are
 * set through the support library there, and text selection is skipped.
 */
package com.daltavex.sns.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

@SuppressLint("NewApi")
public class CompatUtil {
    public static MenuItem setActionView(MenuItem item, View v) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MenuItemCompat.setActionView(item, v)
                : item.setActionView(v);
    }

    public static View getActionView(MenuItem item) {
        // The support library's setActionView keeps no view below API 11, so there is none to get.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? null
                : item.getActionView();
    }
    /**
     * Returns the same view for chaining; below API 11 the text stays unselectable.
     */
    public static View setTextIsSelecable(TextView tv){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            tv.setTextIsSelectable(true);
        }
        return tv;
    }
}
