/*
 * Builds a focusable PopupWindow the size of the activity's display, then posts a task that shows
 * it centred over an anchor view.
 */
package com.daltavex.sns.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 引导提示用的全屏弹出框。
 */
public class MyPopupWindow {

	/**
	 * 建立铺满屏幕的引导弹出框，等 anchor 挂到窗口上后在它上面居中显示。
	 * 
	 * @param activity
	 *            弹出框所在的界面(取屏幕大小)
	 * @param anchor
	 *            界面的根布局
	 * @param content
	 *            引导的内容
	 * @param outsideTouchable
	 *            点弹出框外面是否关闭它
	 * @return 弹出框，由调用者关闭
	 */
	public static PopupWindow createPromptPopupWindow(Activity activity, final View anchor, View content,
			boolean outsideTouchable) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		final PopupWindow popupWindow = new PopupWindow(content, dm.widthPixels, dm.heightPixels, true);
		// With a background set, touches outside can dismiss the popup when outsideTouchable is
		// true.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(outsideTouchable);
		// Because showing is posted, the popup that is returned is not yet showing when this
		// method returns.
		anchor.post(new Runnable() {
			public void run() {
				popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
			}
		});
		return popupWindow;
	}
}
