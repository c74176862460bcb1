/*
 * FrameLayout that treats children whose horizontal gravity resolves to left or right, given the
 * layout direction, as drawers. Every layout pass moves closed drawers off screen by their own
 * width. openDrawer animates the matching drawer to translation 0 and records it in openedDrawer.
 * While that field is set, a touch-down outside the drawer is intercepted and consumed, and the
 * following up closes the drawer again.
 */
package com.daltavex.sns.cs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 带侧边抽屉的布局：layout_gravity 为 start/left 或 end/right 的子视图是抽屉，平时藏在屏幕外，
 * openDrawer(gravity) 时滑进来；抽屉打开时点抽屉外面把它关上。其他子视图是内容。
 */
public class CustomDrawerLayout extends FrameLayout {

	/**
	 * Animation length in milliseconds for both opening and closing.
	 */
	private static final int DURATION = 250;

	// 打开着的抽屉
	private View openedDrawer;

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 打开 gravity 一边(Gravity.START / END / LEFT / RIGHT)的抽屉
	 */
	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer == null) {
			return;
		}
		// Brought to the front so it draws above the content and gets touches first.
		drawer.bringToFront();
		drawer.animate().translationX(0).setDuration(DURATION);
		openedDrawer = drawer;
	}

	private void closeDrawer(View drawer) {
		drawer.animate().translationX(closedTranslation(drawer)).setDuration(DURATION);
		if (openedDrawer == drawer) {
			openedDrawer = null;
		}
	}

	private int absoluteGravity(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		// -1 is FrameLayout's unspecified gravity; such a child has no side, so it is treated as
		// content.
		if (gravity == -1) {
			return 0;
		}
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private boolean isDrawer(View child) {
		int gravity = absoluteGravity(child);
		return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
	}

	private View findDrawer(int gravity) {
		// START and END are resolved to LEFT and RIGHT just as they are for the children, so
		// openDrawer(Gravity.START) finds the left drawer in a left-to-right layout.
		int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawer(child) && absoluteGravity(child) == wanted) {
				return child;
			}
		}
		return null;
	}

	// 关着时抽屉移到它那一边的屏幕外
	private float closedTranslation(View drawer) {
		// Example: a 300px wide left drawer rests at translation -300, and a right one at +300.
		return absoluteGravity(drawer) == Gravity.LEFT ? -drawer.getWidth() : drawer.getWidth();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The open drawer is skipped, so a relayout does not snap it shut.
			if (isDrawer(child) && child != openedDrawer) {
				child.setTranslationX(closedTranslation(child));
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only the down is intercepted; the events that follow then go straight to onTouchEvent.
		return openedDrawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isInDrawer(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (openedDrawer != null && !isInDrawer(ev)) {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				closeDrawer(openedDrawer);
			}
			// Every event outside the drawer is consumed so the content underneath does not react;
			// the drawer closes on up, not on down.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isInDrawer(MotionEvent ev) {
		float x = ev.getX();
		// Uses the drawer's current translated position, so the check also works during the
		// animation.
		return x >= openedDrawer.getLeft() + openedDrawer.getTranslationX()
				&& x < openedDrawer.getRight() + openedDrawer.getTranslationX();
	}
}
