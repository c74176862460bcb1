/*
 * Wraps a ScrollView in pull-down refresh and pull-up load-more, deciding from the scroll position
 * when each pull may start. On release, onRefresh finds the activity behind the view's context and
 * picks its loader by activity type, pull direction and, for NewsActivity, this view's id. Each
 * loader gets this view and calls dataLoaded() on it when done. Screens with no matching loader
 * get dataLoaded() posted at once, so the pull always ends.
 */
package com.daltavex.sns.pull;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanNewsActivity;
import com.daltavex.sns.activity.ShangquanRepliesActivity;
import com.daltavex.sns.activity.ShangquangroupActivity;
import com.daltavex.sns.activity.ShangtanShowByGroupActivity;
import com.daltavex.sns.activity.subscription.SubscriptionColumnsListActivity;
import com.daltavex.sns.activity.subscription.SubscriptionListActivity;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.async.NewsDetailAsyncTask;

import org.json.JSONException;

/**
 * 包着 ScrollView 的下拉刷新 / 上拉加载更多。
 * 松手刷新时按所在的界面调用它的加载方法，把自己传过去，界面加载完后调用 dataLoaded()。
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	// 当前列表的查询参数，NewsActivity 下拉/上拉时按它重新查询
	private String paramters;

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only NewsActivity.load receives this string; if it is never set, null is passed on the next
	 * pull.
	 */
	public void setParamters(String paramters) {
		this.paramters = paramters;
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	/**
	 * Pull-down may start only while the content is scrolled to the very top.
	 */
	@Override
	protected boolean isReadyForPullDown() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		ScrollView scrollView = getRefreshableView();
		View child = scrollView.getChildAt(0);
		// With no child there is nothing to scroll, so the view counts as already at the bottom.
		if (child == null) {
			return true;
		}
		// Example: a 1500px child in an 800px view is ready for pull-up from scrollY 700 on.
		return scrollView.getScrollY() >= child.getHeight() - scrollView.getHeight();
	}

	@Override
	protected void onRefresh(boolean pullDown) {
		Context host = getContext();
		// Base contexts are unwrapped until an Activity or a context that is not a wrapper is
		// reached; if none is found, no branch below matches and the final branch runs.
		while (!(host instanceof Activity) && host instanceof ContextWrapper) {
			host = ((ContextWrapper) host).getBaseContext();
		}

		if (host instanceof NewsActivity) {
			NewsActivity activity = (NewsActivity) host;
			// The same class serves two scroll views in NewsActivity, and the view id tells the
			// type list apart from the message list.
			if (getId() == R.id.shangtanTypesScrollView) {
				// 商谈类型列表：重新查询类型
				activity.queryShangtanType(this);
			} else {
				// 消息列表：下拉从头刷新，上拉接着加载下一页
				activity.load(paramters, pullDown, this, false, null);
			}
		} else if (host instanceof NewsDetailActivity) {
			NewsDetailActivity activity = (NewsDetailActivity) host;
			if (pullDown) {
				// 下拉：向服务端取最新的评论
				new NewsDetailAsyncTask(activity, activity.progressBar, activity.rootMsgIdetity,
						activity.frameLayout, this, activity.linearLayout, 1,
						activity.newsMap.get("serverCode")).execute(false);
			} else {
				// 上拉：在后面接着显示更早的评论
				try {
					activity.pageBuildingCmt(-1, this);
				} catch (JSONException e) {
					// A JSON error still ends the refresh, so the pull does not stay open.
					dataLoaded();
				}
			}
		} else if (host instanceof NewsList4TuwenActivity) {
			((NewsList4TuwenActivity) host).load(this);
		} else if (host instanceof ShangquanNewsActivity) {
			((ShangquanNewsActivity) host).loadData(this);
		} else if (host instanceof ShangquanRepliesActivity) {
			((ShangquanRepliesActivity) host).init(this, null);
		} else if (host instanceof ShangquangroupActivity) {
			if (pullDown) {
				((ShangquangroupActivity) host).pullDownToFresh(this);
			} else {
				((ShangquangroupActivity) host).pullUpToLoadMore(this);
			}
		} else if (host instanceof ShangtanShowByGroupActivity) {
			// These loaders get no reference to this view, unlike the ones in the branch above.
			if (pullDown) {
				((ShangtanShowByGroupActivity) host).pullDownToFresh();
			} else {
				((ShangtanShowByGroupActivity) host).pullUpToLoadMore();
			}
		} else if (host instanceof SubscriptionColumnsListActivity) {
			if (pullDown) {
				((SubscriptionColumnsListActivity) host).pullDownToRefresh(this);
			} else {
				((SubscriptionColumnsListActivity) host).pullUpToLoadMore(this);
			}
		} else if (host instanceof BusinessCardActivity && pullDown) {
			// 名片夹：下拉与服务器重新同步，没有上拉加载
			((BusinessCardActivity) host).pullDownToRefresh(this);
		} else if (host instanceof SubscriptionListActivity) {
			// 组织列表只有一页，两个方向都是重新加载
			((SubscriptionListActivity) host).load(false, this);
		} else {
			// 界面没有这个方向的加载方法：直接收起提示
			post(new Runnable() {
				// Posted rather than called directly, so dataLoaded runs on a later pass of the UI
				// thread after onRefresh has returned; a pull-up in BusinessCardActivity falls
				// through to the checks after its branch, which requires pullDown.
				public void run() {
					dataLoaded();
				}
			});
		}
	}
}
