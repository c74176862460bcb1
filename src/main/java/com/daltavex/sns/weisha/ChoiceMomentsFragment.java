/*
 * Shows the moments-visibility layout as a dialog; both the confirm button and the back image only
 * close it, and no choice is read or passed back.
 */
package com.daltavex.sns.weisha;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltavex.sns.R;

/**
 * 选择权限--可见的另一种Fragment形式
 * 
 */

public class ChoiceMomentsFragment extends DialogFragment{
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	            Bundle savedInstanceState) {
	    	
	    	View view = inflater.inflate(R.layout.weisha_your_moments, null);
	    			
	    	// Confirming dismisses exactly as going back does, so the two buttons behave the same.
	    	view.findViewById(R.id.btn_queding).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChoiceMomentsFragment.this.dismiss();
				}
			});
	    	
	    	view.findViewById(R.id.img_backOfMoments).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//在这个朋友圈可见页面 的返回按钮实现返回功能
					ChoiceMomentsFragment.this.dismiss();
				}
			});
	        return view;
	    }
}
