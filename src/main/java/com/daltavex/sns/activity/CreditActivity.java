/*
 * Shows the stored credit score on a 0–900 scale, both as a linear ProgressView and as a circular
 * ring with the number as text. Two buttons open the explanation and improvement screens. The tab
 * bar goes through TabUtil. In the non-XianBei mode, Back also opens XBFirstActivity.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.maps.util.TabUtil;
import com.daltavex.sns.progressview.CircularProgressBar;
import com.daltavex.sns.progressview.ProgressView;
import com.daltavex.sns.progressview.RateTextCircularProgressBar;
import com.daltavex.sns.util.SPUtils;

public class CreditActivity extends BaseActivity{
	private Activity mActivity;
	private long mPressedTime = 0;
	private ProgressView progressview;
	private CircularProgressBar mCircularProgressBar;
	private RateTextCircularProgressBar mRateTextCircularProgressBar;
	private String credit ="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_activity);
		credit = 	getIntent().getStringExtra("credit");
		// This overwrites the intent extra read above, so the value stored under "credit" is what
		// is shown. A null or empty value becomes "0".
		credit = (String) SPUtils.get(getApplicationContext(), "credit", "");
		if(credit==null || credit.equals("")){
			credit="0";
		}
		mActivity = this;
		findViewById(R.id.credit_jiedu).setOnClickListener(mOnClickListener);
		findViewById(R.id.credit_tisheng).setOnClickListener(mOnClickListener);

		progressview = (ProgressView) findViewById(R.id.progressview);
		
		float DEGREE_LENGTH = getResources().getDimension(R.dimen.indicator_right_padding);
		// parseInt throws for a stored value that is not a whole number, such as "650.5", which
		// would crash onCreate. The same value also drives the ring below.
		progressview.setLenth(900,Integer.parseInt(credit),DEGREE_LENGTH);
		
		mRateTextCircularProgressBar = (RateTextCircularProgressBar) findViewById(R.id.rate_progress_bar);
		mRateTextCircularProgressBar.setMax(900);
		mRateTextCircularProgressBar.setProgress(Integer.parseInt(credit));
		mRateTextCircularProgressBar.setText(credit);
		// The ring stroke is half the indicator padding dimension.
		mRateTextCircularProgressBar.getCircularProgressBar().setCircleWidth(DEGREE_LENGTH/2);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent;
			switch(v.getId()){
			case R.id.credit_jiedu :
				intent = new Intent(mActivity, LineOfCreditActivity.class);
				// CLEAR_TOP makes an existing instance of the target in the task come forward, and
				// the activities above it are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.credit_tisheng : 
				intent = new Intent(mActivity, PromotionOfCreditActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			}				
		}
		
	};
	public void tabOnClick(View v) {
		TabUtil.startActivity(v, this);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In this mode XBFirstActivity opens and this screen finishes. super is still called, so
        // the default Back handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && !QyesApp.isXianBei()) {
            Intent mainIntent = new Intent(this, XBFirstActivity.class);
            startActivity(mainIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
