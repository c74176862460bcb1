package com.daltavex.sns.progressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 刻度盘：从左下到右下 240 度的圆弧上画一圈刻度，已达到的部分(current / max)着色。
 */
public class ProgressView extends View {

	private static final float START_ANGLE = 150;
	private static final float SWEEP_ANGLE = 240;
	private static final int DEGREE_COUNT = 60;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int max = 100;
	private int current = 0;
	// 刻度线长度(px)
	private float degreeLength;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		degreeLength = 10 * context.getResources().getDisplayMetrics().density;
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * @param max
	 *            满刻度的值
	 * @param current
	 *            当前值
	 * @param degreeLength
	 *            刻度线长度(px)
	 */
	public void setLenth(int max, int current, float degreeLength) {
		this.max = max;
		this.current = Math.max(0, Math.min(current, max));
		this.degreeLength = degreeLength;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f - getPaddingLeft();
		paint.setStrokeWidth(Math.max(degreeLength / 5, 2));
		float reached = max > 0 ? (float) current / max : 0;
		for (int i = 0; i <= DEGREE_COUNT; i++) {
			float fraction = (float) i / DEGREE_COUNT;
			double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
			float cos = (float) Math.cos(angle);
			float sin = (float) Math.sin(angle);
			paint.setColor(fraction <= reached && reached > 0 ? Color.parseColor("#ff9900") : Color
					.parseColor("#e5e5e5"));
			canvas.drawLine(cx + radius * cos, cy + radius * sin, cx + (radius - degreeLength) * cos, cy
					+ (radius - degreeLength) * sin, paint);
		}
	}
}
