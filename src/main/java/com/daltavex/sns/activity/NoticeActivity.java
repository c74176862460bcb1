/*
 * Shows four notice on/off switches and keeps each switch's state as a "yes" or "no" string in the
 * "shangtan_cn" preferences file. Each switch is a clickable image paired with a Yes and a No
 * indicator; a click reads the Yes indicator's visibility, flips the image and the indicators,
 * then writes the new value through setParams. onCreate must find every view and attach the
 * listeners before initNoticeActivity runs, since that method reads the stored flags with
 * getParams and sets the first visible state. A key that was never written reads as "", which
 * turns the first and third switches on but the second and fourth off.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.daltavex.sns.R;

public class NoticeActivity extends BaseActivity {
	/**
	 * Clickable switch image; the OfYes and OfNo images beside it show which state is active, and
	 * the same trio pattern repeats for the other three switches.
	 */
	private ImageView shangtanMsgNotice = null;
	private ImageView shangtanMsgNoticeOfYes = null;
	private ImageView shangtanMsgNoticeOfNo = null;
	
	private ImageView shangquanMsgNotice = null;
	private ImageView shangquanMsgNoticeOfYes = null;
	private ImageView shangquanMsgNoticeOfNo = null;
	
	private ImageView soundNotice = null;
	private ImageView soundNoticeOfYes = null;
	private ImageView soundNoticeOfNo = null;
	
	private ImageView shockNotice = null;
	private ImageView shockNoticeOfYes = null;
	private ImageView shockNoticeOfNo = null;
	
	private Bitmap bgBitmap;
	@Override
	protected void onDestroy() {
		// Frees the bitmap's pixel memory as the activity ends; a null or already recycled bitmap
		// is skipped.
		if (bgBitmap != null) {
			if(!bgBitmap.isRecycled()){
				bgBitmap.recycle();
				System.gc();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.notice);
		shangtanMsgNotice = (ImageView) findViewById(R.id.shangtanMsgNotice);
		shangtanMsgNoticeOfYes = (ImageView) findViewById(R.id.shangtanMsgNoticeOfYes);
		shangtanMsgNoticeOfNo = (ImageView) findViewById(R.id.shangtanMsgNoticeOfNo);
		shangtanMsgNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Yes indicator's visibility is the switch's only state: VISIBLE means on, so
				// a click turns it off and stores "no". Any other visibility, such as GONE,
				// matches neither branch and the click does nothing.
				if (shangtanMsgNoticeOfYes.getVisibility() == View.VISIBLE) {
					shangtanMsgNotice.setImageResource(R.drawable.ball_parent_off);
					shangtanMsgNoticeOfYes.setVisibility(View.INVISIBLE);
					shangtanMsgNoticeOfNo.setVisibility(View.VISIBLE);
					setParams("shangtanNoticeFlag", "no");
				} else if(shangtanMsgNoticeOfYes.getVisibility() == View.INVISIBLE) {
					shangtanMsgNotice.setImageResource(R.drawable.ball_parent_on);
					shangtanMsgNoticeOfYes.setVisibility(View.VISIBLE);
					shangtanMsgNoticeOfNo.setVisibility(View.INVISIBLE);
					setParams("shangtanNoticeFlag", "yes");
				}
			}
		});
		shangquanMsgNotice = (ImageView) findViewById(R.id.shangquanMsgNotice);
		shangquanMsgNoticeOfYes = (ImageView) findViewById(R.id.shangquanMsgNoticeOfYes);
		shangquanMsgNoticeOfNo = (ImageView) findViewById(R.id.shangquanMsgNoticeOfNo);
		shangquanMsgNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shangquanMsgNoticeOfYes.getVisibility() == View.VISIBLE) {
					shangquanMsgNotice.setImageResource(R.drawable.ball_parent_off);
					shangquanMsgNoticeOfYes.setVisibility(View.INVISIBLE);
					shangquanMsgNoticeOfNo.setVisibility(View.VISIBLE);
					setParams("shangquanNoticeFlag", "no");
				} else if(shangquanMsgNoticeOfYes.getVisibility() == View.INVISIBLE) {
					shangquanMsgNotice.setImageResource(R.drawable.ball_parent_on);
					shangquanMsgNoticeOfYes.setVisibility(View.VISIBLE);
					shangquanMsgNoticeOfNo.setVisibility(View.INVISIBLE);
					setParams("shangquanNoticeFlag", "yes");
				}
			}
		});
		soundNotice = (ImageView) findViewById(R.id.soundNotice);
		soundNoticeOfYes = (ImageView) findViewById(R.id.soundNoticeOfYes);
		soundNoticeOfNo = (ImageView) findViewById(R.id.soundNoticeOfNo);
		soundNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (soundNoticeOfYes.getVisibility() == View.VISIBLE) {
					soundNotice.setImageResource(R.drawable.ball_parent_off);
					soundNoticeOfYes.setVisibility(View.INVISIBLE);
					soundNoticeOfNo.setVisibility(View.VISIBLE);
					setParams("soundNoticeFlag", "no");
				} else if(soundNoticeOfYes.getVisibility() == View.INVISIBLE) {
					soundNotice.setImageResource(R.drawable.ball_parent_on);
					soundNoticeOfYes.setVisibility(View.VISIBLE);
					soundNoticeOfNo.setVisibility(View.INVISIBLE);
					setParams("soundNoticeFlag", "yes");
				}
			}
		});
		shockNotice = (ImageView) findViewById(R.id.shockNotice);
		shockNoticeOfYes = (ImageView) findViewById(R.id.shockNoticeOfYes);
		shockNoticeOfNo = (ImageView) findViewById(R.id.shockNoticeOfNo);
		shockNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shockNoticeOfYes.getVisibility() == View.VISIBLE) {
					shockNotice.setImageResource(R.drawable.ball_parent_off);
					shockNoticeOfYes.setVisibility(View.INVISIBLE);
					shockNoticeOfNo.setVisibility(View.VISIBLE);
					setParams("shockNoticeFlag", "no");
				} else if(shockNoticeOfYes.getVisibility() == View.INVISIBLE) {
					shockNotice.setImageResource(R.drawable.ball_parent_on);
					shockNoticeOfYes.setVisibility(View.VISIBLE);
					shockNoticeOfNo.setVisibility(View.INVISIBLE);
					setParams("shockNoticeFlag", "yes");
				}
			}
		});
		// Runs after all views are found, because it reads the fields set above.
		initNoticeActivity();
	}

	private void initNoticeActivity() {
		String shangtanNoticeFlag = getParams("shangtanNoticeFlag");
		String shangquanNoticeFlag = getParams("shangquanNoticeFlag");
		String soundNoticeFlag = getParams("soundNoticeFlag");
		String shockNoticeFlag = getParams("shockNoticeFlag");
		// Empty (never saved) or "yes" counts as on for this switch; only the off case changes the
		// image, so the layout's own image is taken as the on look.
		if (shangtanNoticeFlag.equals("") || shangtanNoticeFlag.equals("yes")) {
			shangtanMsgNoticeOfYes.setVisibility(View.VISIBLE);
		}else {
			shangtanMsgNoticeOfNo.setVisibility(View.VISIBLE);
			shangtanMsgNotice.setImageResource(R.drawable.ball_parent_off);
		}
		// The default is reversed here: empty or "no" means off, so this switch starts off until
		// the user turns it on.
		if (shangquanNoticeFlag.equals("") || shangquanNoticeFlag.equals("no")) {
			shangquanMsgNoticeOfNo.setVisibility(View.VISIBLE);
			shangquanMsgNotice.setImageResource(R.drawable.ball_parent_off);
		}else {
			shangquanMsgNoticeOfYes.setVisibility(View.VISIBLE);
		}
		// Same rule as the first switch: on unless "no" or another non-empty value was saved.
		if (soundNoticeFlag.equals("") || soundNoticeFlag.equals("yes")) {
			soundNoticeOfYes.setVisibility(View.VISIBLE);
		}else {
			soundNoticeOfNo.setVisibility(View.VISIBLE);
			soundNotice.setImageResource(R.drawable.ball_parent_off);
		}
		// Same rule as the second switch: off unless a value other than "" or "no" was saved.
		if (shockNoticeFlag.equals("") || shockNoticeFlag.equals("no")) {
			shockNoticeOfNo.setVisibility(View.VISIBLE);
			shockNotice.setImageResource(R.drawable.ball_parent_off);
		}else {
			shockNoticeOfYes.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 获得关联
	 */
	private String getParams(String convertion) {
		// Returns "" for a key that was never written, which initNoticeActivity reads as "use the
		// default".
		SharedPreferences datas = this.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		return datas.getString(convertion, "");
	}
	
	/**
	 * 添加关联
	 */
	private void setParams(String key, String value) {
		// Mode 0 is the value of MODE_PRIVATE, so this opens the same file that getParams reads.
		SharedPreferences datas = this.getSharedPreferences("shangtan_cn",
				0);
		SharedPreferences.Editor editor = datas.edit();
		editor.putString(key, value);
		// commit writes to storage synchronously on the UI thread, so the value is saved before
		// the click handler returns.
		editor.commit();
	}
}
