/*
 * An ImageView in MATRIX scale type that draws baseMatrix (fit and center the drawable in the
 * padded view) followed by suppMatrix (user zoom and pan). The pinch and gesture detectors edit
 * suppMatrix, and every edit passes through applyMatrix. It centers the image on any axis where it
 * is smaller than the view and removes gaps where it is larger. resetMatrix rebuilds the fit and
 * clears the user transform when the drawable or frame changes.
 */
package com.daltavex.sns.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 可缩放的图片：图片先按比例居中显示全图；两指缩放(1 到 3 倍)，双击在 1 倍和 2 倍之间切换，放大后可拖动。
 * 放大后拖到图片左右边缘时把滑动交还给外层(如 HackyViewPager 翻页)。
 */
public class PhotoView extends ImageView {

	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;

	// 把图片居中放进视图的矩阵
	private Matrix baseMatrix;
	// 用户缩放、拖动的矩阵
	private Matrix suppMatrix;
	/**
	 * Scratch objects reused on every touch. getDisplayRect returns the shared displayRect, so its
	 * contents change on the next call.
	 */
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	private final float[] values = new float[9];

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		baseMatrix = new Matrix();
		suppMatrix = new Matrix();
		super.setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// Keeps the resulting scale within 1 to 3: at scale 2.5 a pinch factor of 1.5
				// would give 3.75, so the factor becomes 3 / 2.5 = 1.2.
				if (scale * factor > MAX_SCALE) {
					factor = MAX_SCALE / scale;
				} else if (scale * factor < MIN_SCALE) {
					factor = MIN_SCALE / scale;
				}
				suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() > MIN_SCALE) {
					suppMatrix.reset();
				} else {
					// setScale overwrites everything suppMatrix held, so the 2x zoom starts from
					// the fitted image around the tap point.
					suppMatrix.setScale(MID_SCALE, MID_SCALE, e.getX(), e.getY());
				}
				applyMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaleDetector.isInProgress() || getScale() <= MIN_SCALE) {
					return false;
				}
				suppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				// 已到左边或右边，再往外拖时交给外层
				RectF rect = getDisplayRect();
				// Checked after applyMatrix has clamped the pan. rect.left >= 0 with a rightward
				// drag (distanceX < 0) means the left edge already shows, so further motion is
				// released to the parent.
				boolean atLeftEdge = rect.left >= 0 && distanceX < 0;
				boolean atRightEdge = rect.right <= getWidth() && distanceX > 0;
				if (atLeftEdge || atRightEdge) {
					disallowParentIntercept(false);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// 放大时先拦住外层，拖到边缘时再放开
			disallowParentIntercept(getScale() > MIN_SCALE);
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			// A second finger always blocks the parent, so a pinch started at the fitted scale is
			// not taken over.
			disallowParentIntercept(true);
		}
		// Both detectors see every event, and returning true keeps the rest of the gesture,
		// including the up that confirms taps, on this view.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// Only a real frame change resets, so relayouts with the same bounds keep the user's zoom.
		if (changed) {
			resetMatrix();
		}
		return changed;
	}

	private void disallowParentIntercept(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	/**
	 * 图片或视图大小变了：重新按比例居中，取消缩放
	 */
	private void resetMatrix() {
		if (baseMatrix == null) {
			// 父类构造方法里设置图片时还没初始化
			return;
		}
		baseMatrix.reset();
		suppMatrix.reset();
		Drawable d = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no drawable, an unsized view or a drawable without an intrinsic size, baseMatrix
		// stays identity.
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, viewWidth, viewHeight);
			// Example: a 1000x500 drawable in a 500x500 view is scaled by 0.5 to 500x250 and moved
			// 125 px down.
			baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/**
	 * Reads only the x scale of the user matrix, so it is 1 at the fitted view. Every scale
	 * applied here is uniform, so x stands for both axes.
	 */
	private float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			displayRect.setEmpty();
		} else {
			displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(suppMatrix);
			drawMatrix.mapRect(displayRect);
		}
		return displayRect;
	}

	/**
	 * 限制拖动范围(图片比视图小时居中，大时不留空白)，然后显示
	 */
	private void applyMatrix() {
		RectF rect = getDisplayRect();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float dx = 0;
		float dy = 0;
		// Example with a 500 px wide view: a 400 px image at left 30 gets (500 - 400) / 2 - 30 =
		// 20 and is centered. A 1000 px image at left 100 takes the next branch and shifts by
		// -100.
		if (rect.width() <= viewWidth) {
			dx = (viewWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			dx = viewWidth - rect.right;
		}
		if (rect.height() <= viewHeight) {
			dy = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}
		suppMatrix.postTranslate(dx, dy);

		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}
}
