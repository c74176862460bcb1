/*
 * Builds a loading overlay. Each constructor paints a roughly 60% opaque white background and
 * inflates the loading layout. It attaches the waiting_in and waiting_out animations to the
 * layout's two inner views and starts both. It then adds the layout so it fills this
 * TouchBlockerView in both directions.
 */
package com.daltavex.sns.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.daltavex.sns.R;

public class WaittingView extends TouchBlockerView {

	public WaittingView(Context context) {
		super(context);
		initView(context);
	}

	public WaittingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {

		// Alpha 0x99 is 153 of 255, so the white backdrop is about 60% opaque.
		setBackgroundColor(0x99FFFFFF); // 半透明效果

		// 加载视图
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_loading, null);

		View in = view.findViewById(R.id.loading_in);
		Animation animIn = AnimationUtils.loadAnimation(context,
				R.anim.waiting_in);
		in.setAnimation(animIn);

		View ot = view.findViewById(R.id.loading_out);
		Animation animOu = AnimationUtils.loadAnimation(context,
				R.anim.waiting_out);
		ot.setAnimation(animOu);
		animIn.start();
		animOu.start();

		addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

	}
}
