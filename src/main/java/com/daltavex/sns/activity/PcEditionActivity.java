/*
 * Opens a screen that only shows the edition_of_pc layout.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;

import com.daltavex.sns.R;

public class PcEditionActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edition_of_pc);
	}
}
