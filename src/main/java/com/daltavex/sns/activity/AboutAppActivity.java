/*
 * Inflates about_app and writes the version name reported by the QYESApplication singleton into
 * the about_version_code text view.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.R;

/**
 * 关于APP：显示应用介绍和版本号
 */
public class AboutAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app);
		TextView versionCodeText = (TextView) findViewById(R.id.about_version_code);
		versionCodeText.setText(QYESApplication.getInstance().getVersionName());
	}
}
