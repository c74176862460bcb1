/*
 * Shows only the fixed promotionofcredit layout, with no logic; it extends plain Activity rather
 * than BaseActivity.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.os.Bundle;

import com.daltavex.sns.R;

/**
 * 提升信用额度说明页（从信用页 CreditActivity 进入），只显示固定布局。
 */
public class PromotionOfCreditActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotionofcredit);
	}

}
