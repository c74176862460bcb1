/*
 * After the list draws its rows, dispatchDraw calls updatePinned. updatePinned walks back from the
 * first visible position to the nearest pinned row, builds a detached view for that row, lays it
 * out, and works out its top. dispatchDraw then draws that view and the optional shadow over the
 * rows. The cached view is dropped when the adapter is replaced or reports a change.
 * dispatchTouchEvent uses the position from the last draw: it keeps touches on the header from the
 * rows below, and on release it clicks the clickable child under the finger.
 */
package com.daltavex.sns.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题固定在顶部的 ListView：滚动时当前分组的标题(适配器 isItemViewTypePinned 为 true 的行)
 * 画在列表最上面，下一个分组标题上来时把它顶上去。固定的标题可以点(如其中的按钮)，下面可以画一条阴影。
 */
public class PinnedSectionListView extends ListView {

	/**
	 * 适配器用它说明哪一种行是分组标题
	 */
	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	/**
	 * Converted to pixels once, in the constructor, using the display density.
	 */
	private static final int SHADOW_HEIGHT_DP = 8;

	private GradientDrawable shadowDrawable;
	private final int shadowHeight;

	// 当前固定在顶部的标题
	private View pinnedView;
	/**
	 * -1 means no view is cached. Positions count the list's header views.
	 */
	private int pinnedPosition = -1;
	// 固定标题在列表中的上边(被下一个标题顶上去时小于 paddingTop)，-1 表示没有显示
	private int pinnedTop;
	/**
	 * Set on each draw and read by touch handling, so touches follow the header as last drawn.
	 */
	private boolean pinnedShown = false;

	// 按在固定标题上的可点视图
	private View touchTarget;
	private boolean touchOnPinned = false;

	/**
	 * Kept so the observer can be unregistered from this adapter when another one is set.
	 */
	private ListAdapter observedAdapter;
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A data change can move or replace section rows, so the view is rebuilt on the next
			// draw.
			pinnedView = null;
			pinnedPosition = -1;
		}

		@Override
		public void onInvalidated() {
			pinnedView = null;
			pinnedPosition = -1;
		}
	};

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// At density 2.0 the shadow is 16 pixels; the cast drops any fraction.
		shadowHeight = (int) (SHADOW_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 固定的标题下面是否画阴影
	 */
	public void setShadowVisible(boolean visible) {
		if (visible) {
			if (shadowDrawable == null) {
				// Gradient from semi-transparent black at the header edge to fully transparent
				// below.
				shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { 0x50000000, 0x00000000 });
			}
		} else {
			shadowDrawable = null;
		}
		// Redraws so the change shows without waiting for a scroll.
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistering first stops the old adapter from resetting the pinned state after it has
		// been replaced.
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataObserver);
		}
		observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		pinnedView = null;
		pinnedPosition = -1;
		super.setAdapter(adapter);
	}

	private PinnedSectionListAdapter getPinnedAdapter() {
		ListAdapter adapter = getAdapter();
		// When header or footer views are present the list wraps the adapter, so the pinned check
		// must use the wrapped adapter.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
	}

	/**
	 * position 是列表位置(含头部视图)
	 */
	private boolean isPinned(int position) {
		PinnedSectionListAdapter pinnedAdapter = getPinnedAdapter();
		// getAdapter, which may be a wrapper, is used here because position counts header views.
		if (pinnedAdapter == null || position < 0 || position >= getAdapter().getCount()) {
			return false;
		}
		int viewType = getAdapter().getItemViewType(position);
		// Header and footer rows of a HeaderViewListAdapter report a negative type, which this
		// test excludes.
		return viewType >= 0 && pinnedAdapter.isItemViewTypePinned(viewType);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Rows are drawn first, so the pinned header is painted on top of them.
		super.dispatchDraw(canvas);
		updatePinned();
		if (!pinnedShown) {
			return;
		}
		int left = getPaddingLeft();
		canvas.save();
		// The clip stops a pushed-up header from drawing above the top padding; with pinnedTop -10
		// and no padding, its top 10 pixels are hidden.
		canvas.clipRect(left, getPaddingTop(), left + pinnedView.getWidth(),
				pinnedTop + pinnedView.getHeight() + shadowHeight);
		// The pinned view was laid out at 0,0, so translating moves it to its place on screen.
		canvas.translate(left, pinnedTop);
		pinnedView.draw(canvas);
		if (shadowDrawable != null) {
			// The bounds are in the translated space, so the shadow sits directly under the
			// header.
			shadowDrawable.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(),
					pinnedView.getHeight() + shadowHeight);
			shadowDrawable.draw(canvas);
		}
		canvas.restore();
	}

	/**
	 * 找出第一行所在的分组标题，建立(或沿用)它的视图，算出它该画的位置
	 */
	private void updatePinned() {
		// Cleared first, so every early return leaves nothing drawn and lets touches reach the
		// rows.
		pinnedShown = false;
		if (getAdapter() == null || getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		int section = first;
		// Walks up from the first visible row: with first at 7 and pinned rows at 3 and 9, the
		// section is 3.
		while (section >= 0 && !isPinned(section)) {
			section--;
		}
		if (section < 0) {
			return;
		}
		// 标题本身就完整地在最上面，不用另画
		if (section == first && getChildAt(0).getTop() >= getPaddingTop()) {
			return;
		}

		// The view is rebuilt only when the section changes. getView gets a null convertView, so
		// the view it returns is not one of the list's rows.
		if (pinnedView == null || pinnedPosition != section) {
			pinnedView = getAdapter().getView(section, null, this);
			pinnedPosition = section;
			// Measured at exactly the content width. The height is fixed only when the layout
			// params give a positive height; otherwise the view takes the height it asks for.
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			ViewGroup.LayoutParams lp = pinnedView.getLayoutParams();
			int heightSpec;
			if (lp != null && lp.height > 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			} else {
				heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			}
			pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
			// Laid out at the origin, because drawing and hit tests translate to it.
			pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
		}

		// 下一个分组标题上来时，把固定的标题顶上去
		pinnedTop = getPaddingTop();
		// Only the first pinned row below the top is checked. With a header 40 tall, no padding
		// and the next section at 25, pinnedTop becomes -15.
		for (int i = 1; i < getChildCount(); i++) {
			if (isPinned(first + i)) {
				int nextTop = getChildAt(i).getTop();
				if (nextTop < pinnedTop + pinnedView.getHeight()) {
					pinnedTop = nextTop - pinnedView.getHeight();
				}
				break;
			}
		}
		pinnedShown = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Decided once per gesture, on DOWN, from the last drawn position; later events follow
			// that decision even if the finger moves off the header.
			touchOnPinned = pinnedShown && pinnedView != null && ev.getX() >= getPaddingLeft()
					&& ev.getX() < getPaddingLeft() + pinnedView.getWidth() && ev.getY() >= pinnedTop
					&& ev.getY() < pinnedTop + pinnedView.getHeight();
			// Touch coordinates are shifted into the pinned view's own space before the search.
			touchTarget = touchOnPinned ? findClickable(pinnedView, (int) ev.getX() - getPaddingLeft(),
					(int) ev.getY() - pinnedTop) : null;
		}
		if (!touchOnPinned) {
			return super.dispatchTouchEvent(ev);
		}
		// 按在固定标题上：不交给下面的行，抬起时点它上面的按钮
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			View target = touchTarget;
			touchOnPinned = false;
			touchTarget = null;
			// The click fires only if the finger is released over the same clickable view it went
			// down on.
			if (action == MotionEvent.ACTION_UP && target != null && target == findClickable(pinnedView,
					(int) ev.getX() - getPaddingLeft(), (int) ev.getY() - pinnedTop)) {
				target.performClick();
				// The pinned view has no parent, so the list must redraw to show any change the
				// click made.
				invalidate();
			}
		}
		// Returning true keeps the rest of the gesture here, and the rows below never see it.
		return true;
	}

	/**
	 * 固定标题中 (x, y) 处最里层的可点、可用的视图
	 */
	private View findClickable(View view, int x, int y) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		Rect rect = new Rect();
		view.getHitRect(rect);
		// The root's own hit rect is skipped: it sits at 0,0, and the caller has already checked
		// that the point is on it.
		if (view != pinnedView && !rect.contains(x, y)) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Child bounds are relative to the group, so the point is shifted by the group's left
			// and top; the root needs no shift.
			int childX = view == pinnedView ? x : x - view.getLeft();
			int childY = view == pinnedView ? y : y - view.getTop();
			// Children are searched from last to first, so the one drawn on top wins.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = findClickable(group.getChildAt(i), childX, childY);
				if (found != null) {
					return found;
				}
			}
		}
		// A group returns itself only when none of its children matched.
		return view.isClickable() && view.isEnabled() ? view : null;
	}
}
