/*
 * ViewPager whose two touch handlers catch an IllegalArgumentException from the superclass and
 * treat the event as not handled.
 */
package com.daltavex.sns.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放可缩放图片(PhotoView)的 ViewPager。两指缩放时 ViewPager 处理触摸事件可能因手指序号失效抛出
 * IllegalArgumentException，这里吞掉它，不让程序崩溃。
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the event to the children, such as the zoomable image,
			// instead of the pager.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// false reports this event as not consumed by the pager.
			return false;
		}
	}
}
