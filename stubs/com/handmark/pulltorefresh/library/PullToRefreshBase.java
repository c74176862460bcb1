/*
 * Stand-in for handmark's com.handmark.pulltorefresh.library.PullToRefreshBase (the Android
 * PullToRefresh library is not available). A vertical LinearLayout around the refreshable view
 * T, with a text indicator above it (pull from the start) and one below it (pull from the end).
 * Dragging past the top or bottom of T, as far as the mode allows, shows the indicator; letting
 * go after PULL_DISTANCE_DP starts a refresh and calls the listener, and onRefreshComplete()
 * ends it. Child views declared inside it in a layout go into T.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The indicators here are plain TextViews switched between GONE and VISIBLE, unlike the library,
 * which scrolls its loading layouts, with arrow and progress images, into view as the user drags.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 可以从哪一端拉动刷新 */
	public enum Mode {
		/** 只能从顶部下拉 */
		PULL_DOWN_TO_REFRESH,
		/** 只能从底部上拉 */
		PULL_FROM_END,
		/** 两端都可以 */
		BOTH;

		boolean allowsStart() {
			return this == PULL_DOWN_TO_REFRESH || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	/** 任一端拉动刷新时回调 */
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** 分别回调下拉和上拉 */
	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** 拉过这个距离（dp）松手才刷新 */
	private static final int PULL_DISTANCE_DP = 60;

	private final T refreshableView;
	private final TextView headerView;
	private final TextView footerView;
	private final int touchSlop;
	private final int pullDistance;

	/**
	 * Only three modes exist here, while the library's Mode also has values such as DISABLED,
	 * PULL_FROM_START and MANUAL_REFRESH_ONLY.
	 */
	private Mode mode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener<T> onRefreshListener;
	private OnRefreshListener2<T> onRefreshListener2;

	private CharSequence pullLabel = "拉动刷新";
	private CharSequence releaseLabel = "松开刷新";
	private CharSequence refreshingLabel = "正在加载...";

	private float initialY;
	/** 正在拖动的那一端的指示器，未拖动时为 null */
	private TextView dragging;
	private boolean refreshing;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The threshold here is a fixed 60 dp, unlike the library, which starts a refresh once the
		// pull passes the size of the loading layout.
		pullDistance = (int) (PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density);

		headerView = createIndicator(context);
		refreshableView = createRefreshableView(context, attrs);
		footerView = createIndicator(context);
		super.addView(headerView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		super.addView(footerView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** 子类创建被包裹的视图 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
		onRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
		onRefreshListener = null;
	}

	/** 两端指示器共用的文字 */
	public ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setPullLabel(CharSequence label) {
				pullLabel = label;
			}

			@Override
			public void setRefreshingLabel(CharSequence label) {
				refreshingLabel = label;
			}

			@Override
			public void setReleaseLabel(CharSequence label) {
				releaseLabel = label;
			}
		};
	}

	/** 刷新（加载）完成，收起指示器 */
	public void onRefreshComplete() {
		// The indicators are hidden at once here, while the library scrolls them back out of view
		// with an animation.
		refreshing = false;
		dragging = null;
		headerView.setVisibility(GONE);
		footerView.setVisibility(GONE);
	}

	/** 布局里写在本视图内的子视图放进被包裹的视图 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			dragging = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging == null) {
				startDragIfPulled(ev.getY() - initialY);
			}
			break;
		default:
			break;
		}
		return dragging != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			dragging = null;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging == null) {
				startDragIfPulled(ev.getY() - initialY);
			}
			if (dragging != null) {
				boolean farEnough = Math.abs(ev.getY() - initialY) >= pullDistance;
				dragging.setText(farEnough ? releaseLabel : pullLabel);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging != null) {
				boolean farEnough = ev.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.abs(ev.getY() - initialY) >= pullDistance;
				if (farEnough) {
					startRefresh(dragging == headerView);
				} else {
					onRefreshComplete();
				}
			}
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	/** 被包裹的视图已到顶（或到底）且朝外拉过 touchSlop 时开始拖动 */
	private void startDragIfPulled(float dy) {
		if (dy > touchSlop && mode.allowsStart() && !refreshableView.canScrollVertically(-1)) {
			dragging = headerView;
		} else if (dy < -touchSlop && mode.allowsEnd() && !refreshableView.canScrollVertically(1)) {
			dragging = footerView;
		}
		if (dragging != null) {
			dragging.setText(pullLabel);
			dragging.setVisibility(VISIBLE);
		}
	}

	private void startRefresh(boolean fromStart) {
		refreshing = true;
		TextView indicator = fromStart ? headerView : footerView;
		indicator.setText(refreshingLabel);
		indicator.setVisibility(VISIBLE);
		dragging = null;
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		} else if (onRefreshListener2 != null) {
			if (fromStart) {
				onRefreshListener2.onPullDownToRefresh(this);
			} else {
				onRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	private static TextView createIndicator(Context context) {
		TextView indicator = new TextView(context);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		indicator.setPadding(0, padding, 0, padding);
		indicator.setGravity(Gravity.CENTER);
		indicator.setVisibility(GONE);
		return indicator;
	}
}
