/*
 * Shows a draggable image button as its own overlay window above other content and reports taps to
 * a listener. The window layout parameters come from the application object and are configured
 * once in the constructor. After that the button is moved by writing x and y and calling
 * updateViewLayout. show() and hide() add and remove the window, guarded by isShow. Touch handling
 * turns drags into position updates and treats a near-stationary press and release as a click.
 */
package com.daltavex.sns.cs.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.R;

public class FloatView extends ImageView {

	/**
	 * True while the view is attached to the window manager, so repeated show() or hide() calls
	 * skip addView and removeView.
	 */
	boolean isShow = false;
	/**
	 * Cleared by the first show() so that the initial reposition happens once.
	 */
	boolean isFirst = true;

	private int init_x = 0;
	private int init_y = 0;
	private WindowManager windowManager = null;
	/**
	 * Obtained from the application object in initView and changed in place for every move.
	 */
	private WindowManager.LayoutParams windowManagerParams = null;

	/**
	 * Touch offset inside the view at ACTION_DOWN; subtracting it keeps the finger on the same
	 * spot of the button while dragging.
	 */
	private float mTouchX;

	private float mTouchY;

	private float x;

	private float y;

	private View.OnClickListener mClickListener;

	private float mStartX;

	private float mStartY;

	public FloatView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		setImageResource(R.drawable.btn_quickoption_nor);
		windowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		windowManagerParams = ((QYESApplication) getContext()
				.getApplicationContext()).getWindowParams();

		windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 设置window type
		windowManagerParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明

		windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口至左上角
		// 以屏幕左上角为原点，设置x、y初始值
		init_x = windowManager.getDefaultDisplay().getWidth(); // 获取屏幕高宽
		// The start is the full screen width and height, the bottom-right corner under top-left
		// gravity; on a 1080x1920 screen the first show() pulls it back to (880, 1420).
		init_y = windowManager.getDefaultDisplay().getHeight(); // 获取屏幕高宽
		windowManagerParams.x = init_x;
		windowManagerParams.y = init_y;
		// 设置悬浮窗口长宽数据

		windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * The status bar height comes from the visible frame's top, so y is in the same coordinates as
	 * params.y.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect frame = new Rect();
		getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top; // 通过这个获取到状态栏高度
		x = event.getRawX(); // 相对于屏幕
		y = event.getRawY() - statusBarHeight;

		// 处理拖动事件
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchX = event.getX(); // 相对于控件位置
			mTouchY = event.getY();
			mStartX = x;
			mStartY = y;

			break;
		case MotionEvent.ACTION_MOVE:
			updateViewPosition();
			break;

		case MotionEvent.ACTION_UP:
			updateViewPosition();
			mTouchX = 0;
			mTouchY = 0;
			// This counts as a click only if the finger moved under 2 pixels on both axes; down at
			// (300,400) and up at (301,401) clicks, but up at (303,400) does not.
			if(Math.abs(x - mStartX) < 2 && Math.abs(y-mStartY)< 2 && mClickListener != null){
				mClickListener.onClick(FloatView.this);
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Keeps the listener instead of handing it to View, so clicks are reported only through the
	 * movement check in onTouchEvent.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		this.mClickListener = l;
	}

	private void updateViewPosition() {
		// A finger at (500, 800) with a touch offset of (30, 40) puts the window's top-left at
		// (470, 760).
		windowManagerParams.x = (int) (x - mTouchX);
		windowManagerParams.y = (int) (y - mTouchY);
		windowManager.updateViewLayout(this, windowManagerParams);
	}

	public void hide() {
		if(isShow){
			windowManager.removeView(this);
			isShow = false;
		}
	}

	public void show() {
		if(!isShow){
			windowManager.addView(this, windowManagerParams);
			isShow = true;
		}
		
		if (isFirst) {
			isFirst = false;

			windowManagerParams.x = init_x - 200;
			windowManagerParams.y = init_y - 500;
			windowManager.updateViewLayout(this, windowManagerParams);
		}
		
		
	}

}
