/*
 * Preference menu with three rows for font, background image and language. Each row opens its own
 * screen with a plain startActivity call. No result is expected back, and nothing is stored on
 * this screen.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.daltavex.sns.R;

/**
 * 首选项设置：字体、背景图片、语言
 */
public class PreferenceSettingsActivity extends BaseActivity {

	// 字体
	private RelativeLayout toFont = null;
	// 背景图片
	private RelativeLayout toBackground = null;
	// 语言
	private RelativeLayout toLanguage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_settings);

		// Each row's listener is attached right after lookup, so the view id must exist in
		// preference_settings or the call fails at startup.
		toFont = (RelativeLayout) findViewById(R.id.toFont);
		toFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Explicit intent with no extras; FontActivity gets no context from this screen.
				Intent intent = new Intent();
				intent.setClass(PreferenceSettingsActivity.this, FontActivity.class);
				startActivity(intent);
			}
		});

		toBackground = (RelativeLayout) findViewById(R.id.toBackground);
		toBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens BackImageActivity the same way, with no extras.
				intent.setClass(PreferenceSettingsActivity.this, BackImageActivity.class);
				startActivity(intent);
			}
		});

		toLanguage = (RelativeLayout) findViewById(R.id.toLanguage);
		toLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens LanguageActivity the same way; this screen does not react to any change
				// made there.
				intent.setClass(PreferenceSettingsActivity.this, LanguageActivity.class);
				startActivity(intent);
			}
		});
	}
}
