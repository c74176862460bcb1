/*
 * Counts a displayed amount up from 0 to a target over one second with a float ValueAnimator,
 * formatting each frame to two decimals. Each call cancels the previous animator first, so
 * overlapping calls leave only the newest count writing the text.
 */
package com.daltavex.sns.activity.shangpiao.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * 显示金额的文本：数字从 0 滚动增长到目标值，保留两位小数。
 */
public class MoneyNumberView extends TextView {

	private static final long DURATION = 1000;
	private final DecimalFormat format = new DecimalFormat("0.00");
	private ValueAnimator animator;

	public MoneyNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 以动画显示金额
	 */
	public void showNumberWithAnimation(final float number) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(0, number);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				setText(format.format(animation.getAnimatedValue()));
			}
		});
		// Shows 0.00 at once so the old amount does not linger until the first frame.
		setText(format.format(0));
		animator.start();
	}
}
