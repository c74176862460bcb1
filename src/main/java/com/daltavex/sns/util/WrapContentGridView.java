/*
 * GridView that measures its height against a very large AT_MOST limit, so inside a scrolling
 * parent it reports the height of all its rows.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 高度随内容撑开的 GridView（放在 ScrollView 里时显示全部行，不自己滚动）
 */
public class WrapContentGridView extends GridView {

	/** 只在布局文件中使用 */
	public WrapContentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 以最大高度 AT_MOST 测量，得到全部内容的高度
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
