/*
 * A two-pane horizontal container that shows its menu by scrolling itself rather than moving its
 * children. The first child (the menu) is measured to the width minus 80dp and the second to the
 * full width, and they are laid side by side. A scroll x of menuWidth hides the menu and 0 shows
 * it. toggle() flips isOpen and animates between those offsets with a Scroller, stepped by a
 * Runnable posted each frame. onLayout snaps to the resting offset when no animation runs, and a
 * touch on the uncovered content while open closes the menu.
 */
package com.daltavex.sns.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 左侧滑出的菜单。布局中第一个子视图是菜单，第二个是内容：菜单放在内容左边，宽度为屏幕宽度减去 80dp。
 * toggle() 打开或关闭菜单(内容随之右移)；菜单打开时点内容露出的部分即关闭菜单。
 */
public class SlidingMenu extends ViewGroup {

	private static final int MENU_RIGHT_PADDING_DP = 80;
	private static final int DURATION = 250;

	private final int menuRightPadding;
	private final Scroller scroller;
	private boolean isOpen = false;
	private int menuWidth;

	/**
	 * Moves one frame and reposts itself until computeScrollOffset returns false, so the animation
	 * stops on its own.
	 */
	private final Runnable scrollStep = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		menuRightPadding = (int) (MENU_RIGHT_PADDING_DP * context.getResources().getDisplayMetrics().density);
		scroller = new Scroller(context);
	}

	/**
	 * 菜单关着就打开，开着就关闭
	 */
	public void toggle() {
		isOpen = !isOpen;
		// Stopping the running animation and dropping the pending step first lets a toggle during
		// an animation start from the current scroll position, with only one step loop running.
		scroller.forceFinished(true);
		removeCallbacks(scrollStep);
		int target = isOpen ? 0 : menuWidth;
		scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, DURATION);
		postOnAnimation(scrollStep);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Clamped at 0 so a view narrower than 80dp gives an empty menu instead of a negative
		// width.
		menuWidth = Math.max(width - menuRightPadding, 0);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			int childWidth = i == 0 ? menuWidth : width;
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		if (scroller.isFinished()) {
			// 关着时把菜单滚到屏幕左边外面
			scrollTo(isOpen ? 0 : menuWidth, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 菜单打开时，按在内容露出的部分上由自己处理(关闭菜单)
		return isOpen && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= menuWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isOpen && ev.getX() >= menuWidth) {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				toggle();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
