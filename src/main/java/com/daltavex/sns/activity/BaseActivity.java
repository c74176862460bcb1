/*
 * Base activity that applies a font-style theme saved in shared preferences before any view is
 * built and makes sure the background image folder exists. It also offers helpers to read or save
 * that style, read the selected background index and restart the current screen.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.daltavex.sns.R;

import java.io.File;

public class BaseActivity extends DaltavexActivity {
	protected int currentFontStyle = 0;
	protected String fileDir = Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/";
	protected int currentBackImageId = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentFontStyle = getFontStyle();
		// setTheme has to run before super.onCreate and setContentView for the style to take
		// effect; the stored value is a style resource id that defaults to normal_font_style.
		setTheme(currentFontStyle);
		
		
		if (!new File(fileDir).exists()) {
			new File(fileDir).mkdirs();
		}
		
		super.onCreate(savedInstanceState);
	}
	
	protected int getFontStyle() {
		SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		int fontStyle = datas.getInt("fontStyle", R.style.normal_font_style);
		return fontStyle;
	}
	
	protected void setFontStyle(int fontStyle) {
		SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		SharedPreferences.Editor editor = datas.edit();
		editor.putInt("fontStyle", fontStyle);
		// commit writes before returning, so the next getFontStyle, such as the one in onCreate
		// after reload, sees the new style.
		editor.commit();
	}
	
	/**
	 * Restarts this screen with its own intent; transitions are suppressed both before and after
	 * finish so neither the exit nor the re-entry animates.
	 */
	public void reload() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	protected int getBackImageId() {
		SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		String temp = datas.getString("currentBackImage", "0");
		// The index is kept as a string, e.g. "3" gives 3; a non-numeric value throws
		// NumberFormatException.
		int backImageId = Integer.parseInt(temp);
		return backImageId;
	}
}
