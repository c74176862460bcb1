/*
 * Inflates a form row whose tap opens ChildFormActivity for a result with request code 1001,
 * passing formTypeId and qyescode. The row's inner value container is published through the static
 * container field so code outside the view can reach it.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.ChildFormActivity;

public class ChildForm extends LinearLayout{
	
	private Context context;
	/**
	 * Static, so each new ChildForm replaces it with the most recently built form's
	 * children container.
	 */
	public static LinearLayout container;
	
	public ChildForm(final Context context,final boolean multi,final String formTypeId,final String qyescode) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.childform_layout, this, true);
		final LinearLayout formContainer = (LinearLayout) this.findViewById(R.id.value);
		container = formContainer;
		
		this.findViewById(R.id.toucher_rl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = formContainer.getChildCount();
				// When multi is false, a new entry is refused once the container holds one child.
				// With multi true there is no limit.
				if(multi==false&&count==1){
					Toast.makeText(context,context.getResources().getString(R.string.only_one_embedded_in_the_form), Toast.LENGTH_SHORT).show();
				}else{
					// The context must be an Activity, because the result-returning launch casts
					// it.
					Intent intent = new Intent(context,ChildFormActivity.class);
					intent.putExtra("formTypeId", formTypeId);
					intent.putExtra("qyescode", qyescode);
					((Activity)context).startActivityForResult(intent, 1001);
				}
			}
		});
	}; 

	public void setSpannerValue(String value) {
		((TextView) this.findViewById(R.id.value)).setText(value);
		this.findViewById(R.id.value).setTag(value);
	} 
	
}
