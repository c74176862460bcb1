/*
 * Lets the user pick one of four text sizes and remembers the choice in shared preferences under
 * the key fontFlag. Each of the four rows has a check image, and only the image of the active
 * choice is shown. onCreate wires the rows and then intitFontActivity marks the stored choice.
 * Clicking a row whose flag is not already stored hides the other marks, saves its flag and
 * applies the matching style through setFontStyle.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltavex.sns.R;

public class FontActivity extends BaseActivity {
	private ImageView smallImage = null;
	private ImageView normalImage = null;
	private ImageView littleBigImage = null;
	private ImageView muchBigImage = null;
	private RelativeLayout small = null;
	private RelativeLayout normal = null;
	private RelativeLayout littleBig = null;
	private RelativeLayout muchBig = null;

	private Bitmap bgBitmap;
	private String temp = null;

	@Override
	protected void onDestroy() {
	    if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            System.gc();
        }
	    super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.font);

		smallImage = (ImageView) findViewById(R.id.smallImage);
		normalImage = (ImageView) findViewById(R.id.normalImage);
		littleBigImage = (ImageView) findViewById(R.id.littleBigImage);
		muchBigImage = (ImageView) findViewById(R.id.muchBigImage);
		small = (RelativeLayout) findViewById(R.id.small);

		// The stored flag, not the visible mark, decides whether a click does anything, so
		// clicking the size that is already active skips both the save and setFontStyle.
		small.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				temp = getParams("fontFlag");
				if (!temp.equals("small")) {
					smallImage.setVisibility(View.VISIBLE);
					normalImage.setVisibility(View.INVISIBLE);
					littleBigImage.setVisibility(View.INVISIBLE);
					muchBigImage.setVisibility(View.INVISIBLE);
					setParams("fontFlag", "small");
					setFontStyle(R.style.small_font_style);
				}
			}
		});

		normal = (RelativeLayout) findViewById(R.id.normal);
		normal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				temp = getParams("fontFlag");
				if (!temp.equals("normal")) {
					smallImage.setVisibility(View.INVISIBLE);
					normalImage.setVisibility(View.VISIBLE);
					littleBigImage.setVisibility(View.INVISIBLE);
					muchBigImage.setVisibility(View.INVISIBLE);
					setParams("fontFlag", "normal");
					setFontStyle(R.style.normal_font_style);
				}
			}
		});

		littleBig = (RelativeLayout) findViewById(R.id.littleBig);
		littleBig.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				temp = getParams("fontFlag");
				if (!temp.equals("littleBig")) {
					smallImage.setVisibility(View.INVISIBLE);
					normalImage.setVisibility(View.INVISIBLE);
					littleBigImage.setVisibility(View.VISIBLE);
					muchBigImage.setVisibility(View.INVISIBLE);
					setParams("fontFlag", "littleBig");
					setFontStyle(R.style.little_big_font_style);
				}
			}
		});

		muchBig = (RelativeLayout) findViewById(R.id.muchBig);
		muchBig.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				temp = getParams("fontFlag");
				if (!temp.equals("muchBig")) {
					smallImage.setVisibility(View.INVISIBLE);
					normalImage.setVisibility(View.INVISIBLE);
					littleBigImage.setVisibility(View.INVISIBLE);
					muchBigImage.setVisibility(View.VISIBLE);
					setParams("fontFlag", "muchBig");
					setFontStyle(R.style.much_big_font_style);
				}
			}
		});

		intitFontActivity();
	}

	/**
	 * Only makes the mark for the stored flag visible and leaves the others as the layout set
	 * them. With nothing stored, getParams yields normal, so the normal mark is shown; a flag
	 * outside the four names shows no mark.
	 */
	private void intitFontActivity() {
		String flag = getParams("fontFlag");
		if ("normal".equals(flag)) {
			normalImage.setVisibility(View.VISIBLE);
		} else if ("small".equals(flag)) {
			smallImage.setVisibility(View.VISIBLE);
		} else if ("littleBig".equals(flag)) {
			littleBigImage.setVisibility(View.VISIBLE);
		} else if ("muchBig".equals(flag)) {
			muchBigImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the same private preference file that setParams writes. A missing key gives normal, so
	 * temp in the click handlers is not null for a key that was never written.
	 */
	private String getParams(String name) {
		SharedPreferences datas = getSharedPreferences("shangtan_cn",
				Context.MODE_PRIVATE);
		return datas.getString(name, "normal");
	}

	private void setParams(String name, String value) {
		SharedPreferences datas = getSharedPreferences("shangtan_cn",
				Context.MODE_PRIVATE);
		Editor editor = datas.edit();
		editor.putString(name, value);
		// commit writes synchronously, so the next getParams call, such as the check on the
		// following click, already reads the new value.
		editor.commit();
	}
}
