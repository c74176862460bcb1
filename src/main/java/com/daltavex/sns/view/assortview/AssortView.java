/*
 * A vertical index strip of 26 letters plus "#", each drawn centered in an equal slice of the
 * view's height. A touch's y is mapped to a slice. On down and move, a newly entered slice is
 * highlighted and reported to the listener. On up or cancel, the highlight and tinted background
 * are cleared and onTouchAssortUP is called.
 */
package com.daltavex.sns.view.assortview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 列表右边的字母索引条：A-Z 和 # 竖排。手指按下或滑过时回调所在的字母，抬起时回调 onTouchAssortUP()。
 */
public class AssortView extends View {

	/**
	 * 索引条的触摸回调
	 */
	public interface OnTouchAssortListener {
		void onTouchAssortListener(String s);

		void onTouchAssortUP();
	}

	private static final String[] ASSORT = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// 当前按着的字母，-1 为没按
	private int selectIndex = -1;
	private OnTouchAssortListener onTouchListener;

	public AssortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchAssortListener(OnTouchAssortListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = (float) getHeight() / ASSORT.length;
		paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < ASSORT.length; i++) {
			paint.setColor(i == selectIndex ? Color.WHITE : Color.GRAY);
			// ascent is negative, so (itemHeight - ascent - descent) / 2 places the baseline so
			// the text's middle sits at the middle of its slice.
			float y = itemHeight * i + (itemHeight - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(ASSORT[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: a 540 px tall view touched at y = 100 gives 100 / 540 * 27 = 5.0, index 5, "F".
		// The cast truncates toward zero, so a point just above the top still maps to 0. Points
		// further above or below the view fall out of range and are ignored below.
		int index = (int) (event.getY() / getHeight() * ASSORT.length);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundColor(0x40000000);
			// 按下时落到下面的 MOVE 一并处理
		case MotionEvent.ACTION_MOVE:
			// Only a change of slice redraws and calls back, so holding a finger on one letter
			// reports it once.
			if (index >= 0 && index < ASSORT.length && index != selectIndex) {
				selectIndex = index;
				invalidate();
				if (onTouchListener != null) {
					onTouchListener.onTouchAssortListener(ASSORT[index]);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			selectIndex = -1;
			invalidate();
			if (onTouchListener != null) {
				onTouchListener.onTouchAssortUP();
			}
			break;
		}
		return true;
	}
}
