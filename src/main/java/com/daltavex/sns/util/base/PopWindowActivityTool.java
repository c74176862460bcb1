/*
 * Shows a full-screen popup over an activity once a target view in it has been laid out, and lets
 * it be dismissed by touch or by closePopWindow. checkActivityIsShow stores the activity in static
 * state and creates the handler, then calls showPopWindow. That is the call order the code needs,
 * because showPopWindow reads both fields. The popup and the handler are also static, so each new
 * call replaces the popup kept from the previous one.
 */
package com.daltavex.sns.util.base;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.daltavex.sns.R;

/**
 * <p>类功能说明:Home页面泡泡窗口</p>
 *
 */
public class PopWindowActivityTool {

    private static Activity activity;

    // 展示快讯弹出窗口
    private static PopupWindow mPopupWindow;

    //检查窗口展示开关
    private static Handler mHandler;

    private static int id;


    /**
     * Delay in milliseconds between polls for the target view's size.
     */
    private static int detchTime = 5;

    public static void checkActivityIsShow(int id,Activity mActivity){
        PopWindowActivityTool.id = id;
        PopWindowActivityTool.activity = mActivity;
        // A Handler built without arguments posts to the calling thread's looper, so the polling
        // runnable runs on that thread.
        mHandler = new Handler();

        showPopWindow();
    }

    /**
     * 展示快讯内容
     */
    public static void showPopWindow() {

        View popupWindow_view = activity.getLayoutInflater().inflate(
                R.layout.xb_first_export, null, false);
        mPopupWindow = new PopupWindow(popupWindow_view,
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT, true);
        // The background drawable set on the next line goes with outside-touchable; some Android
        // releases only react to touches outside the popup when it has a background.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing the field after dismissing makes a later closePopWindow skip. Returning
                // false leaves the touch unconsumed.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                return false;
            }
        });

        // 循环判断主页是否加载完毕
        Runnable showPopWindowRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops polling once the activity is finishing, so the popup is never shown on a
                // window that is going away.
                if (activity.isFinishing()) {
                    return;
                }
                View view = activity.findViewById(R.id.ll_news);
                // A width or height of zero means the anchor view has not been measured yet.
                // showAtLocation needs a laid-out anchor, so the runnable waits until then.
                if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                    mPopupWindow
                            .showAtLocation((View) activity.findViewById(R.id.ll_news),
                                    Gravity.CENTER, 0, 0);
                    //关闭循环任务
                    mHandler.removeCallbacks(this);
                } else {
                    // The view is polled again every 5 ms until it has a size; polling stops
                    // once the activity is finishing.
                    mHandler.postDelayed(this, detchTime);
                }
            }
        };
        // 开始执行任务
        mHandler.post(showPopWindowRunnable);
    }

    /**
     * 关闭弹出提示框
     */
    public static void closePopWindow() {
        // Safe to call before any popup exists or after a touch has already dismissed and cleared
        // it.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }
}
