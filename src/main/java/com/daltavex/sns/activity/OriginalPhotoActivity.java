/*
 * Pages through photos passed as the "pathes" list of maps with "small" and "large" entries,
 * opening on the "position" extra, which defaults to 0. Each page is a new OrignalPhotoFragment
 * whose arguments carry the two strings, and the activity finishes at once when the list is null
 * or empty.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.view.HackyViewPager;
import com.daltavex.sns.view.photoview.PhotoView;

import java.util.List;
import java.util.Map;

public class OriginalPhotoActivity extends BaseActivity {
	private HackyViewPager mPager;
	private TextView down_tv;
	private List<Map<String,String>> list;
	private PhotoView pv;
	private Map<String, String> mUrls;
	private View view;
	private ProgressBar pb;
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_original_photo);
		mPager = (HackyViewPager) findViewById(R.id.ori_vp);
		// getExtras() must be non-null, so the launching intent has to carry extras.
		list = (List<Map<String, String>>) getIntent().getExtras().getSerializable("pathes");
		index=getIntent().getIntExtra("position", 0);
		if(null==list||list.size()==0){
			finish();
		}else{
		mPager.setAdapter(new myPagerAdapter(getSupportFragmentManager()));
		mPager.setCurrentItem(index);
		}
	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key finishes here and the event still goes to super.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	class myPagerAdapter extends FragmentStatePagerAdapter {

		public myPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page whenever the data set
			// changes.
			return POSITION_NONE;
		}
		@Override
		public Fragment getItem(int i) {

			OrignalPhotoFragment ft = new OrignalPhotoFragment();
			Bundle bundle = new Bundle();
			bundle.putString("small", list.get(i).get("small"));
			bundle.putString("large", list.get(i).get("large"));
			ft.setArguments(bundle);
			return ft;
		}


		@Override
		public int getCount() {
			// The page count follows the list, so getItem's index always falls inside it.
			return list.size();
		}

	}


	@Override
	protected void onStop() {
		super.onStop();
	}

}
