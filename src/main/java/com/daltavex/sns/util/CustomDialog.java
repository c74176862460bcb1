/*
 * Loading dialog in the confirm_dialog style whose two rings start spinning as soon as it is
 * constructed, before it is shown.
 */
package com.daltavex.sns.util;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;

import com.daltavex.sns.R;

/**
 * 加载中对话框：无标题，内容为 layout_loading，内外两圈转动（与 WaittingView 相同的加载动画）。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.confirm_dialog);
		setContentView(R.layout.layout_loading);
		// layout_loading must contain loading_in and loading_out, or findViewById returns null
		// here.
		findViewById(R.id.loading_in).startAnimation(
				AnimationUtils.loadAnimation(context, R.anim.waiting_in));
		findViewById(R.id.loading_out).startAnimation(
				AnimationUtils.loadAnimation(context, R.anim.waiting_out));
	}
}
