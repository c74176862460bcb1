/*
 * Implements a tab host: a RadioGroup chooses which child activity the LocalActivityManager runs,
 * and that child's decor view is placed into the container layout. Subclasses supply parallel
 * arrays (button ids, normal and selected icons, labels, activity classes), and every loop and
 * lookup indexes them together, so they must share order and length. The selected button id is
 * kept in the static QyesApp.radioBtnId, so a new group instance reopens the same tab. A
 * BackgroundReceiver lets other screens trigger setBg, which swaps the root background bitmap and
 * recycles the old one.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.receiver.BackgroundReceiver;

import java.io.File;

/**
 * 底部单选按钮切换的标签页框架：每个按钮对应一个 Activity，显示在 activity_group_container 中。
 * 子类给出布局、按钮 id、图标、文字和对应的 Activity 类（按下标一一对应）。
 */
public abstract class AbsActivityGroup extends ActivityGroup {

	protected RadioGroup radioGroup;
	private LinearLayout container;
	private BackgroundReceiver backgroundReceiver;
	private Bitmap bgBitmap;
	/**
	 * Downloaded backgrounds live here as bg2.png, bg3.png and so on, because setBg adds one to
	 * the stored id.
	 */
	private String fileDir = Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/";

	/**
	 * Kept in a field so radioBtnChecked can detach the same listener and reattach it around
	 * checks made from code.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			radioBtnChecked(group, checkedId, false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResourceId());
		container = (LinearLayout) findViewById(R.id.activity_group_container);
		radioGroup = (RadioGroup) findViewById(R.id.activity_group_radioGroup);

		int[] ids = getRadioButtonIds();
		int[] imageIds = getRadioButtonImageIds();
		String[] texts = getRadioButtonTexts();
		// The loop runs over ids.length, so the text and icon arrays must be at least that long.
		for (int i = 0; i < ids.length; i++) {
			RadioButton radioButton = (RadioButton) radioGroup.findViewById(ids[i]);
			radioButton.setText(texts[i]);
			radioButton.setCompoundDrawablesWithIntrinsicBounds(0, imageIds[i], 0, 0);
		}
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);

		// 背景图片变化时（BackImageAdapter 发出广播）重新设置背景
		backgroundReceiver = new BackgroundReceiver(this);
		registerReceiver(backgroundReceiver, new IntentFilter(BackgroundReceiver.BACKGROUND_RECEIVER_NAME));
		setBg();

		// 默认打开上次选中（或其他页面指定）的标签页
		int radioButtonId = QyesApp.radioBtnId;
		// refresh is true only after login, which adds FLAG_ACTIVITY_CLEAR_TOP so the first tab's
		// activity is recreated instead of resumed.
		boolean refresh = false;
		Intent intent = getIntent();
		if (intent.getBooleanExtra("fromlogin", false)) {
			// 登录后从第一个标签页开始
			radioButtonId = ids[0];
			refresh = true;
		}
		// This check runs after the login check, so when both extras are set the card tab wins. If
		// BusinessCardActivity is not among getClasses(), the earlier id stays.
		if (intent.getBooleanExtra("toBusinessCardActivity", false)) {
			// 从名片通知进入：打开名片标签页
			Class<? extends Activity>[] classes = getClasses();
			for (int i = 0; i < classes.length; i++) {
				if (classes[i] == BusinessCardActivity.class) {
					radioButtonId = ids[i];
				}
			}
		}
		// If the stored id belongs to none of this subclass's buttons, radioBtnChecked returns
		// early and no tab content is shown.
		radioBtnChecked(radioGroup, radioButtonId, refresh);
	}

	@Override
	protected void onDestroy() {
		// The receiver is always registered in onCreate, so it is unregistered unconditionally
		// before the bitmap is released.
		unregisterReceiver(backgroundReceiver);
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			bgBitmap = null;
		}
		super.onDestroy();
	}

	/**
	 * 选中一个标签页：更新按钮图标，在容器中显示对应的 Activity，并记住当前标签页
	 * 
	 * @param group 按钮组
	 * @param radioButtonId 选中的按钮 id
	 * @param refresh true 时重新创建该标签页的 Activity，false 时沿用已打开的
	 */
	protected void radioBtnChecked(RadioGroup group, int radioButtonId, boolean refresh) {
		int index = indexOfRadioButton(radioButtonId);
		if (index < 0) {
			return;
		}
		// When the call comes from the listener, the group already shows radioButtonId, so this
		// branch runs only for selections made from code.
		if (group.getCheckedRadioButtonId() != radioButtonId) {
			// 代码选中时不再触发监听，避免重复打开
			group.setOnCheckedChangeListener(null);
			group.check(radioButtonId);
			group.setOnCheckedChangeListener(checkedChangeListener);
		}
		// Saved in the static field so later group instances open this tab by default.
		QyesApp.radioBtnId = radioButtonId;

		int[] ids = getRadioButtonIds();
		int[] imageIds = getRadioButtonImageIds();
		int[] imageSelectedIds = getRadioButtonImageSelectedIds();
		// Only the selected index gets its selected icon; every other button is reset to its
		// normal one.
		for (int i = 0; i < ids.length; i++) {
			RadioButton radioButton = (RadioButton) group.findViewById(ids[i]);
			radioButton.setCompoundDrawablesWithIntrinsicBounds(0, i == index ? imageSelectedIds[i] : imageIds[i], 0, 0);
		}

		Class<? extends Activity> clazz = getClasses()[index];
		Intent intent = new Intent(this, clazz);
		if (refresh) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// The class name is the LocalActivityManager id, so each tab keeps one activity that later
		// switches resume, unless refresh clears it.
		Window window = getLocalActivityManager().startActivity(clazz.getName(), intent);
		View decorView = window.getDecorView();
		// The container holds only the current tab's view; clearing it first keeps the previous
		// tab's decor view from staying beside the new one.
		container.removeAllViews();
		container.addView(decorView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 当前显示的标签页 Activity
	 */
	@Override
	public Activity getCurrentActivity() {
		return getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * 设置背景图片：0 为内置的默认背景，其余为下载到 backimage 目录下的 bg(n+1).png
	 */
	public void setBg() {
		SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		// The preference is stored as a string; its default "0" selects the built-in bg01.
		int currentBackImageId = Integer.parseInt(datas.getString("currentBackImage", "0"));
		// The first child of the content frame is the root of the layout set in onCreate, so the
		// background covers the whole tab host.
		View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		// The old bitmap is kept until the new background is in place, because a view still
		// drawing a recycled bitmap would fail.
		Bitmap oldBitmap = bgBitmap;
		bgBitmap = null;
		// Example: a stored value of 3 loads backimage/bg4.png.
		String filePath = fileDir + "bg" + (currentBackImageId + 1) + ".png";
		// Id 0, a missing file, or a failed decode all leave bgBitmap null and fall back to bg01.
		if (currentBackImageId != 0 && new File(filePath).exists()) {
			bgBitmap = BitmapFactory.decodeFile(filePath);
		}
		if (bgBitmap != null) {
			rootView.setBackgroundDrawable(new BitmapDrawable(getResources(), bgBitmap));
		} else {
			rootView.setBackgroundResource(R.drawable.bg01);
		}
		if (oldBitmap != null && !oldBitmap.isRecycled()) {
			oldBitmap.recycle();
		}
	}

	/**
	 * Linear search over the button ids; -1 means the id is not a tab button, and radioBtnChecked
	 * then does nothing.
	 */
	private int indexOfRadioButton(int radioButtonId) {
		int[] ids = getRadioButtonIds();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == radioButtonId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 布局，需含 activity_group_container 和 activity_group_radioGroup
	 */
	protected abstract int getLayoutResourceId();

	/**
	 * 各标签页按钮 id
	 */
	protected abstract int[] getRadioButtonIds();

	/**
	 * 各按钮未选中时的图标
	 */
	protected abstract int[] getRadioButtonImageIds();

	/**
	 * 各按钮选中时的图标
	 */
	protected abstract int[] getRadioButtonImageSelectedIds();

	/**
	 * 各按钮文字
	 */
	protected abstract String[] getRadioButtonTexts();

	/**
	 * 各标签页对应的 Activity
	 */
	public abstract Class<? extends Activity>[] getClasses();
}
