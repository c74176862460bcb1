/*
 * A FrameLayout overlay whose onTouchEvent returns true for every event, so touches its children
 * don't take are consumed and never reach views beneath it.
 */
package com.daltavex.sns.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 盖在界面上的一层：自己吃掉所有触摸事件，下面的视图点不到(如 WaittingView 加载中时)。
 */
public class TouchBlockerView extends FrameLayout {

	public TouchBlockerView(Context context) {
		super(context);
	}

	public TouchBlockerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
