/*
 * Stand-in for handmark's com.handmark.pulltorefresh.library.ILoadingLayout (the Android
 * PullToRefresh library is not available). The texts the pull indicator shows.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	/** 拉动中（未到松手刷新的距离）显示的文字 */
	void setPullLabel(CharSequence pullLabel);

	/** 刷新中显示的文字 */
	void setRefreshingLabel(CharSequence refreshingLabel);

	/** 拉到足够距离、松手即刷新时显示的文字 */
	void setReleaseLabel(CharSequence releaseLabel);
}
