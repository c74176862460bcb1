package com.daltavex.sns.maps.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreditActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.ShangquanActivity;

/**
 * 底部导航栏(信用、吃货、圈子)的切换。每个标签按钮的android:onClick为所在界面的tabOnClick，
 * 由这里打开对应的界面；被打开的界面带TABFLAG，表示从导航栏进入，显示底部导航栏。
 */
public class TabUtil {

	public static final String TABFLAG = "tabFlag";

	/** 标签按钮id与其界面，顺序与导航栏一致 */
	private static final int[] TAB_IDS = { R.id.credit, R.id.eat, R.id.circle };
	private static final Class<?>[] TAB_CLASSES = { CreditActivity.class, ShangquanActivity.class, NewsActivity.class };

	/**
	 * 选中当前界面所在的标签，其余标签取消选中
	 */
	public static void initHost(Activity activity) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			View tab = activity.findViewById(TAB_IDS[i]);
			if (tab != null) {
				tab.setSelected(TAB_CLASSES[i].equals(activity.getClass()));
			}
		}
	}

	/**
	 * 点击标签：打开该标签的界面；点的是当前界面的标签时不动
	 */
	public static void startActivity(View v, Activity activity) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == v.getId()) {
				if (TAB_CLASSES[i].equals(activity.getClass())) {
					return;
				}
				Intent intent = new Intent(activity, TAB_CLASSES[i]);
				// 已打开的标签界面提到前面，不重复创建
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(TABFLAG, TABFLAG);
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
				return;
			}
		}
	}
}
