/*
 * Business-circle tab page that reuses ShangquangroupActivity and only changes the floating-menu
 * button to open DlkFragment as a dialog.
 */
package com.daltavex.sns.activity;

import android.view.View;

import com.daltavex.sns.fragment.DlkFragment;

/**
 * 商圈主页(MainActivity的商圈标签页)。界面与ShangquangroupActivity相同，TAG也是"ShangquanActivity"；
 * 悬浮菜单用本页的DlkFragment(组织商圈页用DlkFragment1)。
 */
public class ShangquanActivity extends ShangquangroupActivity {

	@Override
	public void float_onclick(View v){
		// Shown with style 0 and theme 1, under the fragment tag "float".
		DlkFragment dialogFragment = new DlkFragment(this);
		dialogFragment.setStyle(0, 1);
		dialogFragment.show(getSupportFragmentManager(), "float");
	}
}
