/*
 * Shows the jiaoyixx layout; a tap on id1 changes the img background and makes the frame layout
 * visible.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.daltavex.sns.R;

public class JIaoYiXXActivity extends Activity {
	private LinearLayout container;
	private FrameLayout frameLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiaoyixx);
		container=(LinearLayout)findViewById(R.id.container);
		frameLayout=(FrameLayout)findViewById(R.id.frameLayout);
		
		findViewById(R.id.id1).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				findViewById(R.id.img).setBackgroundResource(R.drawable.xb_piaoo);
				frameLayout.setVisibility(LinearLayout.VISIBLE);
					
			}

			});
		
		// A view keeps only its last click listener, so a tap on id1 sets xb_piaooo, not xb_piaoo.
		findViewById(R.id.id1).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				findViewById(R.id.img).setBackgroundResource(R.drawable.xb_piaooo);
				frameLayout.setVisibility(LinearLayout.VISIBLE);
					
			}

			});
		
	}

	}
