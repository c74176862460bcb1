/*
 * Guide screen with three swipeable pages and one dot per page; the dot of the current page is
 * highlighted. Pages are inflated once and reused by the pager adapter. Tapping the last page ends
 * the guide. If "fromActivity" is "configActivity", the screen just closes and the user returns to
 * settings. Otherwise LoginActivity is started and the guide closes.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daltavex.sns.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：左右滑动的几页介绍，页下圆点标出当前页；点击最后一页结束引导。
 * 从设置页（fromActivity = "configActivity"）进入时结束后返回设置页，否则进入登录页。
 */
public class WelcomeActivity extends BaseActivity {

	private ViewPager viewPager;
	private LinearLayout dotsContainer;
	/**
	 * Fixed list of page views. The adapter adds them to and removes them from the pager, and
	 * never inflates new ones.
	 */
	private List<View> pages = new ArrayList<View>();
	/**
	 * Parallel to pages: dot i belongs to page i.
	 */
	private List<ImageView> dots = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		LayoutInflater inflater = LayoutInflater.from(this);
		pages.add(inflater.inflate(R.layout.welcome_one, null));
		pages.add(inflater.inflate(R.layout.welcome_two, null));
		pages.add(inflater.inflate(R.layout.welcome_three, null));
		// 最后一页点击后结束引导
		pages.get(pages.size() - 1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishGuide();
			}
		});

		dotsContainer = (LinearLayout) findViewById(R.id.dots_container);
		// One dot per page, so adding a page to pages adds its dot with no other change.
		for (int i = 0; i < pages.size(); i++) {
			ImageView dot = new ImageView(this);
			// The first dot starts highlighted to match the pager's starting page, 0.
			dot.setImageResource(i == 0 ? R.drawable.dot_selected : R.drawable.dot);
			dot.setPadding(5, 0, 5, 0);
			dotsContainer.addView(dot);
			dots.add(dot);
		}

		viewPager = (ViewPager) findViewById(R.id.welcomeViewPager);
		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Redraws every dot, so only the selected page's dot stays highlighted.
				for (int i = 0; i < dots.size(); i++) {
					dots.get(i).setImageResource(i == position ? R.drawable.dot_selected : R.drawable.dot);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * 结束引导
	 */
	private void finishGuide() {
		// Any other value, including a missing extra, goes to the login screen.
		if ("configActivity".equals(getIntent().getStringExtra("fromActivity"))) {
			finish();
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
		}
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own view object, which instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pages.get(position);
			// The same view is added back each time, which is why destroyItem must remove it
			// first.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
