/*
 * Adds pull-down refresh and load-at-bottom paging to ListView through a small state machine
 * driven by touch events. The header sits in a wrapper whose negative top padding hides it. Touch
 * moves change that padding and step the state through NONE, PULL, RELEASE and REFRESHING;
 * releasing in RELEASE fires onRefresh and keeps the header pinned until onRefreshComplete. Scroll
 * callbacks record the first visible row and the scroll state. When scrolling stops on the last
 * row, the footer shows progress and onLoad fires; setResultSize must then be called to clear
 * isLoading, or no later load is triggered.
 */
package com.daltavex.sns.autolistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltavex.sns.R;

/**
 * 下拉刷新、滚到底自动加载更多的 ListView。
 * 在顶部下拉超过头部的高度后松手回调 OnRefreshListener.onRefresh()，加载完调用 onRefreshComplete()；
 * 滚到最后一行时回调 OnLoadListener.onLoad()。每次取到数据后调用 setResultSize(条数)：不满一页说明没有更多了。
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	// 每页条数，少于它说明已全部加载
	private static final int PAGE_SIZE = 10;
	/**
	 * Finger travel is divided by this, so the header moves at half the finger's speed: a 200px
	 * drag pulls it 100px.
	 */
	private static final float FRICTION = 2.0f;

	/**
	 * State of the pull header; only touch handling and onRefreshComplete change it.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	private View header;
	private TextView headerText;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private int headerHeight;

	private View footer;
	private TextView footerText;
	private ProgressBar footerProgress;

	private int state = STATE_NONE;
	/**
	 * True from onLoad until setResultSize, which blocks duplicate loads.
	 */
	private boolean isLoading = false;
	/**
	 * Set when the last page was short; it stops automatic loading until a full page arrives.
	 */
	private boolean isLoadFull = false;
	// 能否开始下拉：按下时第一行在顶部
	private boolean canPull = false;
	private float startY;
	private int firstVisibleItem;
	private int scrollState = SCROLL_STATE_IDLE;

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		// 头部放在一个外层里，外层的上内边距为负时把头部藏起来(或拉出一部分)
		View headerContent = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) headerContent.findViewById(R.id.pull_to_refresh_text);
		headerArrow = (ImageView) headerContent.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) headerContent.findViewById(R.id.pull_to_refresh_progress);
		headerArrow.setImageResource(R.drawable.pulltorefresh_down_arrow);
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// Measures the header once to learn its height: an exact layout height is used as given,
		// otherwise the content's natural height.
		int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headerContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
		headerHeight = headerContent.getMeasuredHeight();
		// Padding on this wrapper, not on the content, slides the header, because the content
		// keeps its fixed measured height.
		LinearLayout headerBox = new LinearLayout(context);
		headerBox.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				headerHeight));
		header = headerBox;
		// Starting at minus the full height hides the header completely.
		setHeaderTop(-headerHeight);
		// Added as not selectable, like the footer below.
		addHeaderView(header, null, false);

		// The footer reuses the header layout with its arrow hidden, so it shows only text and a
		// spinner.
		footer = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		footerText = (TextView) footer.findViewById(R.id.pull_to_refresh_text);
		footerProgress = (ProgressBar) footer.findViewById(R.id.pull_to_refresh_progress);
		footer.findViewById(R.id.pull_to_refresh_image).setVisibility(View.GONE);
		footerProgress.setVisibility(View.GONE);
		footerText.setText(R.string.more);
		addFooterView(footer, null, false);

		// Puts the header text and arrow into their STATE_NONE look.
		updateHeader();
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * 下拉刷新完成：收起头部
	 */
	public void onRefreshComplete() {
		// Going back to NONE hides the header by resetting its padding.
		state = STATE_NONE;
		updateHeader();
	}

	/**
	 * 本次取到的条数：结束“加载中”，不满一页时不再自动加载
	 */
	public void setResultSize(int resultSize) {
		isLoading = false;
		footerProgress.setVisibility(View.GONE);
		// With PAGE_SIZE 10: 10 results keep loading enabled, 7 mark the end with the no-more
		// text, and 0 shows the no-data text.
		if (resultSize == 0) {
			isLoadFull = true;
			footerText.setText(R.string.no_data);
		} else if (resultSize < PAGE_SIZE) {
			isLoadFull = true;
			footerText.setText(R.string.no_more_msg);
		} else {
			isLoadFull = false;
			footerText.setText(R.string.more);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Loading is checked only when the scroll state changes, so a list whose end is already on
		// screen loads only after a scroll starts and stops.
		loadIfAtEnd();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Cached for onDown, which allows a pull only when row 0, the header, is the first visible
		// row.
		this.firstVisibleItem = firstVisibleItem;
	}

	/**
	 * 停下时最后一行(底部)已露出，并且还有更多，就加载下一页
	 */
	private void loadIfAtEnd() {
		if (scrollState != SCROLL_STATE_IDLE || isLoading || isLoadFull || onLoadListener == null
				|| state == STATE_REFRESHING || getAdapter() == null) {
			return;
		}
		// Because headers and footers were added, getAdapter returns the wrapping adapter, so
		// count minus one is the footer; loading starts once the footer row is visible.
		if (getLastVisiblePosition() == getAdapter().getCount() - 1) {
			isLoading = true;
			footerText.setText(R.string.loading);
			footerProgress.setVisibility(View.VISIBLE);
			onLoadListener.onLoad();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 按下的事件可能被某一行接走，到不了 onTouchEvent，所以在这里记下起点
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onDown(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void onDown(MotionEvent ev) {
		// A pull cannot start while a refresh is running.
		canPull = firstVisibleItem == 0 && state != STATE_REFRESHING;
		startY = ev.getY();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (canPull && onRefreshListener != null && state != STATE_REFRESHING) {
				// Example: a 300px drag gives pull 150; with a 100px header that is RELEASE, and
				// the header's top padding becomes 50.
				int pull = (int) ((ev.getY() - startY) / FRICTION);
				// The first child's top check confirms the list really is at its top before the
				// header is pulled.
				if (pull > 0 && getChildCount() > 0 && getChildAt(0).getTop() >= getPaddingTop() - headerHeight) {
					state = pull >= headerHeight ? STATE_RELEASE : STATE_PULL;
					updateHeader();
					setHeaderTop(pull - headerHeight);
					// Keeping the selection at 0 and returning true consumes the move, so the list
					// does not scroll while the header is being pulled.
					setSelection(0);
					return true;
				} else if (state != STATE_NONE) {
					state = STATE_NONE;
					updateHeader();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release past the full header height refreshes; REFRESHING then shows the
			// header at top padding 0.
			if (state == STATE_RELEASE) {
				state = STATE_REFRESHING;
				updateHeader();
				onRefreshListener.onRefresh();
			} else if (state == STATE_PULL) {
				state = STATE_NONE;
				updateHeader();
			}
			canPull = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderTop(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	/**
	 * 按状态设置头部的文字、箭头、转圈和位置
	 */
	private void updateHeader() {
		switch (state) {
		case STATE_NONE:
			setHeaderTop(-headerHeight);
			headerText.setText(R.string.pull_to_refresh_pull_label);
			headerArrow.setVisibility(View.VISIBLE);
			headerArrow.setRotation(0);
			headerProgress.setVisibility(View.GONE);
			break;
		case STATE_PULL:
			headerText.setText(R.string.pull_to_refresh_pull_label);
			headerArrow.setRotation(0);
			break;
		case STATE_RELEASE:
			headerText.setText(R.string.pull_to_refresh_release_label);
			// The arrow points down while pulling and turns 180 degrees once releasing would
			// refresh.
			headerArrow.setRotation(180);
			break;
		case STATE_REFRESHING:
			setHeaderTop(0);
			headerText.setText(R.string.pull_to_refresh_refreshing_label);
			headerArrow.setVisibility(View.INVISIBLE);
			headerProgress.setVisibility(View.VISIBLE);
			break;
		}
	}
}
