/*
 * Shows the lineofcredit layout; there is no state or handler.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.os.Bundle;

import com.daltavex.sns.R;

public class LineOfCreditActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.lineofcredit);
	}

}
