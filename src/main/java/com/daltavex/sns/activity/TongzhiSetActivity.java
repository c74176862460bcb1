/*
 * Shows the tongzhi_set layout, and only when QyesApp.isXianBei() returns true, paints the title
 * bar with the xianbeiicon color.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.os.Bundle;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

/**
 * 通知设置
 */
public class TongzhiSetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tongzhi_set);

		if (QyesApp.isXianBei()) {
			findViewById(R.id.setActivity_title_lin).setBackgroundColor(
					getResources().getColor(R.color.xianbeiicon));
		}

	}

}
