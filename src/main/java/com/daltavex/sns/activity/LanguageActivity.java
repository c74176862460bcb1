/*
 * Lets the user pick simplified Chinese, traditional Chinese or English, marking the current
 * choice with a check image. The saved "language" preference decides the initial mark and whether
 * a tap does anything; when nothing is saved, the device language is used. A tap on a different
 * language updates the marks and stores the new locale string. It then applies the locale to the
 * resources and relaunches the app's launch activity.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.util.Utils;

import java.util.Locale;

public class LanguageActivity extends BaseActivity {
	
	private Bitmap bgBitmap;
	
	private ImageView simpleChineseImage = null;
	private ImageView traditionChineseImage = null;
	private ImageView englishImage = null;
	private RelativeLayout simpleChinese = null;
	private RelativeLayout traditionChinese = null;
	private RelativeLayout english = null;

	/**
	 * Holds the preference value that a click handler has just read. It is used only within that
	 * same handler.
	 */
	private String temp = null;
	
	@Override
	protected void onDestroy() {
		if(bgBitmap != null && !bgBitmap.isRecycled()){
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language);
		simpleChineseImage = (ImageView) findViewById(R.id.simpleChineseImage);
		traditionChineseImage = (ImageView) findViewById(R.id.tranditionChineseImage);
		englishImage = (ImageView) findViewById(R.id.englishImage);
		simpleChinese = (RelativeLayout) findViewById(R.id.simpleChinese);
		traditionChinese = (RelativeLayout) findViewById(R.id.traditionChinese);
		english = (RelativeLayout) findViewById(R.id.english);
		
		simpleChinese.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 切换为简体中文
				temp = getParams("language");
				// Both "zh" and "zh_CN" count as simplified Chinese already, so the tap does
				// nothing then. Locale.SIMPLIFIED_CHINESE saves as "zh_CN".
				if(!"zh".equals(temp) && !"zh_CN".equals(temp)){
					simpleChineseImage.setVisibility(View.VISIBLE);
					traditionChineseImage.setVisibility(View.INVISIBLE);
					englishImage.setVisibility(View.INVISIBLE);
					changeLanguage(Locale.SIMPLIFIED_CHINESE);
				}
			}
		});
		
		traditionChinese.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 切换为繁体中文
				temp = getParams("language");
				// Locale.TRADITIONAL_CHINESE saves as "zh_TW", so a second tap on this row is a
				// no-op.
				if(!"zh_TW".equals(temp)){
					simpleChineseImage.setVisibility(View.INVISIBLE);
					traditionChineseImage.setVisibility(View.VISIBLE);
					englishImage.setVisibility(View.INVISIBLE);
					changeLanguage(Locale.TRADITIONAL_CHINESE);
				}
			}
		});
		
		english.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 切换为英文
				temp = getParams("language");
				// Locale.ENGLISH saves as "en". A stored value such as "en_US" does not match, so
				// tapping English still saves "en" and relaunches.
				if(!"en".equals(temp)){
					simpleChineseImage.setVisibility(View.INVISIBLE);
					traditionChineseImage.setVisibility(View.INVISIBLE);
					englishImage.setVisibility(View.VISIBLE);
					changeLanguage(Locale.ENGLISH);
				}
			}
		});
		
		initLanguageActivity();
	}
	
	/**
	 * Initialize interface.
	 */
	private void initLanguageActivity(){
		// Makes at most one image visible. Any other value, such as a device language outside
		// these three, leaves every mark as the layout set it.
		String language = getParams("language");
		if("zh".equals(language) || "zh_CN".equals(language)){
			simpleChineseImage.setVisibility(View.VISIBLE);
		}
		else if("zh_TW".equals(language)){
			traditionChineseImage.setVisibility(View.VISIBLE);
		}
		else if("en".equals(language)){
			englishImage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Channel to get shareprefences values.
	 */
	private String getParams(String param){
		String params = null;
		SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		// When no "language" key has been saved yet, the string form of Utils.getMobileLanguage()
		// is returned instead.
		params = datas.getString(param, Utils.getMobileLanguage().toString());
		return params;
	}
	
	/**
	 * Channel to change language.
	 * @param locale
	 */
	private void changeLanguage(Locale locale){
		Resources resources = getResources();
		Configuration config = new Configuration();
		config.locale = locale;
		// Keeps the locale string in QyesApp.language and saves it under "language", with
		// "setLocale" set true. commit writes synchronously, so the values are stored before the
		// relaunch.
		QyesApp.language = locale.toString();
		SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		SharedPreferences.Editor editor = datas.edit();
		editor.putString("language", QyesApp.language);
		editor.putBoolean("setLocale", true);
		editor.commit();
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		// Relaunches the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, so the screens
		// are rebuilt under the updated configuration.
		Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
