/*
 * Horizontal strip of tabs built from a TabAdapter, all placed in one horizontal LinearLayout
 * inside the scroll view. Tab taps, ViewPager page selection and onSlideActionDo all go through
 * selectedTab. It marks one tab selected, animates its button, shows its underline and scrolls the
 * strip, while flagposition remembers the current index. Taps and slides also pass the chosen
 * tab's option string to the listener, so setOptionListener must be called first. setAdapter
 * appends tabs without clearing, so removeAllView must come before loading a new set.
 */
package com.daltavex.sns.cs.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.daltavex.sns.R;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;

public class ScrollTabView extends HorizontalScrollView implements ViewPager.OnPageChangeListener{

	private LinearLayout container;
	private Context mContext;
	private TabAdapter tabAdapter;
	/**
	 * Index of the selected tab; taps on this index are ignored, and onSlideActionDo steps
	 * relative to it.
	 */
	private int flagposition = 0;// 记录现在的位置
	private int change = 0;// 切换点击的标志
	private ScaleAnimation sAnimation;
	protected OnOptionsSelectedLinstener listener;

	public ScrollTabView(Context context) {
		this(context, null);
	}

	public ScrollTabView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// One animation instance is shared by all tab buttons; it is started on the selected
		// button and cleared on the others.
		sAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(
				mContext, R.anim.ani_huadong);//加载动画逻辑
		container = new LinearLayout(mContext);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);
	}
	
	public void setOptionListener(OnOptionsSelectedLinstener listener) {
		this.listener = listener;
	}
	public TabAdapter getAdapter(){
		return tabAdapter;
	}
	public void removeAllView(){
		// 移除所有的tab
		container.removeAllViews();

	}
	public void setAdapter(TabAdapter selectedOptions) {
		tabAdapter = selectedOptions;
		initTabs();
	}
	
	private void initTabs() {
		for (int i = 0; i < tabAdapter.getCount(); i++) {
			final int position = i;//记录当前元素位置
			final View tab = tabAdapter.getView(i);
			container.addView(tab);
			Button buttontab = (Button) tab.findViewById(R.id.tabbutton);
			buttontab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					change = position;
					// Re-tapping the current tab does nothing, so the listener fires only on a
					// real change.
					if(flagposition != change){
						selectedTab(position);
						flagposition = position;
						// The option string is the tag the adapter set under R.id.fn_note_option;
						// listener must be non-null here.
						listener.onSelected((String)tab.getTag(R.id.fn_note_option),null);
					}
				}
			});
		}
		// Selects the first tab after building; this needs at least one tab, since selectedTab
		// reads child 0.
		selectedTab(0);
	}

	public void selectedTab(int position) {
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).setSelected(position == i);
			for(int j = 0 ; j < container.getChildCount();j++){
				if(position == j){
					LinearLayout llLayout = (LinearLayout) container.getChildAt(j);
					Button button = (Button) llLayout.findViewById(R.id.tabbutton);
					button.startAnimation(sAnimation);
					llLayout.findViewById(R.id.tabline).setVisibility(View.VISIBLE);
					
				}else{
					LinearLayout llLayout = (LinearLayout) container.getChildAt(j);
					Button button = (Button) llLayout.findViewById(R.id.tabbutton);
					button.clearAnimation();
					llLayout.findViewById(R.id.tabline).setVisibility(View.INVISIBLE);
					
				}
			}
		}
		// Scrolls so that the tab before the selected one sits at the left edge, using the first
		// tab's width for every tab; with width 360 and position 3 the target is x=720.
		int w = container.getChildAt(0).getWidth();
		smoothScrollTo((position - 1)* w, 0);
	}


	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}
	/**
	 * viewpager滑动按钮动作执行
	 */
	public void onSlideActionDo(int num){
		// num is a step such as +1 or -1. A step back from tab 0 is dropped, and a forward step
		// from the last tab fails the next check. With 5 tabs, being at 1 with num -3 clamps to 0.
		if(flagposition == 0 && num < 0){
			return;
		}
		int max = tabAdapter.getCount()-1;
		if(flagposition < max || num < 0){
			flagposition += num;
			if(flagposition <= 0){
				flagposition = 0;
			}
			if(flagposition >= max){
				flagposition = max;
			}
			selectedTab(flagposition);
			// Reads the tag from a newly built adapter view, not the one in the container; both
			// take it from the same option list entry.
			View tab = tabAdapter.getView(flagposition);
			listener.onSelected((String)tab.getTag(R.id.fn_note_option),null);
		}
	}
	/**
	 * Keeps the strip in step with the ViewPager without calling the listener.
	 */
	@Override
	public void onPageSelected(int position) {
		selectedTab(position);
		flagposition = position;
	}
}
