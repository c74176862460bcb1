/*
 * Lets the user choose between the WeiSha home (NewsActivity) and the business-circle page
 * (ShangquanActivity). Each click first records the choice in the "shangtan_cn" preferences and
 * then starts the matching screen.
 */
package com.daltavex.sns.weisha;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.ShangquanActivity;

public class HomeselectActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weisha_home_select);
	}
	
	// 到微沙首页
	public void toShangTan(View v){
		setSelectProduct(true);
		Intent intent = new Intent(this, NewsActivity.class);
		startActivity(intent);
	}
	
	// 到商圈页
	public void to_doulankan(View v){
		setSelectProduct(false);
		Intent intent = new Intent(this, ShangquanActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Both choices set is_select_product to false; only the WeiSha choice also sets
	 * is_first_toshangtan to false. Each commit writes synchronously, before the next activity
	 * starts.
	 */
	public void setSelectProduct(boolean isShangtan){
		SharedPreferences sp = QYESApplication.getInstance().getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		String key = "is_select_product";
		sp.edit().putBoolean(key, false).commit()  ;
		if(isShangtan){
			key = "is_first_toshangtan";
			sp.edit().putBoolean(key, false).commit();
		}
	}

}
