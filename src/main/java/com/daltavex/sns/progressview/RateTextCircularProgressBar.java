package com.daltavex.sns.progressview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 中间带文字的环形进度条
 */
public class RateTextCircularProgressBar extends FrameLayout {

	private final CircularProgressBar circularProgressBar;
	private final TextView rateText;

	public RateTextCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		circularProgressBar = new CircularProgressBar(context);
		addView(circularProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rateText = new TextView(context);
		rateText.setTextColor(Color.parseColor("#ff9900"));
		rateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		addView(rateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setMax(int max) {
		circularProgressBar.setMax(max);
	}

	public void setProgress(int progress) {
		circularProgressBar.setProgress(progress);
	}

	public void setText(String text) {
		rateText.setText(text);
	}

	public CircularProgressBar getCircularProgressBar() {
		return circularProgressBar;
	}
}
