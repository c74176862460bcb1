/*
 * Shows a screen whose container background switches between two drawables, depending on which of
 * two views was tapped; the last tap wins.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.daltavex.sns.R;

public class SheJiaoPJActivity extends Activity {
	private LinearLayout container;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shejiaopj);
		// Looked up once and shared by both listeners.
		container = (LinearLayout) findViewById(R.id.container); 
		findViewById(R.id.jinpaichihuo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				container.setBackgroundResource(R.drawable.sjpj_l);
			}
		});
		findViewById(R.id.jinpaispg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				container.setBackgroundResource(R.drawable.sjpj_ll);
			}
		});
	}
	
}
