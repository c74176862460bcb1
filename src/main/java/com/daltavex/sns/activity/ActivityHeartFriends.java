/*
 * Displays a friend list grouped under letter headers. onCreate inflates one hidden section per
 * label, A–Z plus "other", each tagged with its label, then starts GetBusinessCardAsyncTask2 with
 * this activity. init takes a list of friend maps and builds a row for each, with an avatar and a
 * name. It appends each row to the section whose tag matches the map's "pyszm" value, falling back
 * to "other". Sections become visible only when they receive a row. init looks sections up by tag,
 * so it needs onCreate to have built them.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.GetBusinessCardAsyncTask2;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.CacheUtil;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class ActivityHeartFriends extends BaseActivity {

	/**
	 * capitalLayout is only a loop variable in onCreate; init declares its own local of the same
	 * name.
	 */
	private LinearLayout linearLayout, capitalLayout;
	private String[] capitals;
	private boolean isOnceAdd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_heart_friends);

		linearLayout = (LinearLayout) findViewById(R.id.heart_friends);
		// 27 labels; the order here is the order the sections appear on screen.
		capitals = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I",
				"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
				"V", "W", "X", "Y", "Z", "other" };
		for(String s : capitals) {
			capitalLayout = (LinearLayout) LayoutInflater.from(
					getApplicationContext()).inflate(R.layout.capital, null);
			// Each section stays hidden until init places a friend in it.
			capitalLayout.setVisibility(View.GONE);
			// init finds sections by this tag through findViewWithTag.
			capitalLayout.setTag(s);
			TextView tv = (TextView) capitalLayout
					.findViewById(R.id.captitalTextView);
			tv.setText(s);
			linearLayout.addView(capitalLayout);
		}
		
		new GetBusinessCardAsyncTask2(this).execute();
	}
	
	public void init(final List<Map<String, String>> list) {
		for (final Map<String, String> m : list) {
			String name =  m.get("name");
			String loginId = m.get("loginId");
			String qyescode = m.get("qyescode");
			// The cached name from CacheUtil is used only when both version fields are present;
			// otherwise the raw "name" value is shown.
			if (m.get("name_ver") != null && m.get("avatar_ver") != null) {
				String name_ver = m.get("name_ver");
				String avatar_ver=  m.get("avatar_ver");
				name = CacheUtil.getNameCache(loginId, name_ver, name, avatar_ver, qyescode, this);
			}
			
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_friend, null);
			ImageView iv = (ImageView) view.findViewById(R.id.head);
			TextView tv = (TextView) view.findViewById(R.id.name);
			// A new FinalBitmap is created for every row, with the app cache dir and fixed size
			// arguments.
			FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
			String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(qyescode, loginId);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			// The small head icon is loaded at 42x42; myhead shows while loading and on failure.
			fb.display(iv, head_url, 42, 42);
			tv.setText(name);
		
			LinearLayout capitalLayout;
			String capital = m.get("pyszm");
			// Tags are compared with equals, so a null, lowercase or unknown "pyszm" lands in
			// "other". For example, "b" does not match "B".
			if(linearLayout.findViewWithTag(capital) == null) {
				capitalLayout = (LinearLayout) linearLayout.findViewWithTag("other");
			} else {
				capitalLayout = (LinearLayout) linearLayout.findViewWithTag(capital);
			}
			capitalLayout.setVisibility(View.VISIBLE);
			capitalLayout.addView(view);
			
			// The row's tag holds loginId, which the click listener reads back as fLoginId.
			view.setTag(m.get("loginId"));
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActivityHeartFriends.this,BizcardShowActivity.class);
					intent.putExtra("fLoginId", v.getTag().toString());
					intent.putExtra("fQyescode", m.get("qyescode"));
					intent.putExtra("fromClass", "BusinessCard");
					intent.putExtra("bizcard_type", "person_bizcard");
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it just closes the screen.
	 */
	public void findback(View v) {
		finish();
	}
}
