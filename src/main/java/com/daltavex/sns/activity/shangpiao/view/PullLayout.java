/*
 * Watches the ScrollView's vertical offset and reports when it crosses the header height. onpullUp
 * fires once when the offset reaches that height, and onpullDown fires once when it drops back
 * below. pulledUp remembers the last side, so further scroll events on the same side fire nothing.
 */
package com.daltavex.sns.activity.shangpiao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * 上面有头部的滚动布局(内容的第一个子视图为头部)。内容往上推到头部被推出屏幕时回调 onpullUp，
 * 往下拉回到头部露出时回调 onpullDown，参数为当前的滚动位置。
 */
public class PullLayout extends ScrollView {

	public interface OnpullDownListener {
		void onpullDown(int pos);
	}

	public interface OnpullUpListener {
		void onpullUp(int pos);
	}

	private OnpullDownListener onpullDownListener;
	private OnpullUpListener onpullUpListener;
	// 头部是否已被推出屏幕
	private boolean pulledUp = false;

	public PullLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnpullDownListener(OnpullDownListener listener) {
		this.onpullDownListener = listener;
	}

	public void setOnpullUpListener(OnpullUpListener listener) {
		this.onpullUpListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With a 200px header, scrolling to 199 fires nothing and 200 fires onpullUp(200) and sets
		// pulledUp. Scrolling back to 150 then fires onpullDown(150).
		boolean up = t >= getHeaderHeight();
		if (up && !pulledUp) {
			pulledUp = true;
			if (onpullUpListener != null) {
				onpullUpListener.onpullUp(t);
			}
		} else if (!up && pulledUp) {
			pulledUp = false;
			if (onpullDownListener != null) {
				onpullDownListener.onpullDown(t);
			}
		}
	}

	private int getHeaderHeight() {
		View content = getChildAt(0);
		if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
			return ((ViewGroup) content).getChildAt(0).getHeight();
		}
		// With no child group to measure, half the content height is used as the threshold. With
		// no child at all it is 0, so every offset counts as pulled up.
		return content == null ? 0 : content.getHeight() / 2;
	}
}
