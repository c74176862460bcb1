/*
 * Lets the user choose a reminder time and returns it to the calling activity. onCreate reads
 * time, content, tag and operation from the launching intent, and the embedded TimePicker reports
 * each choice through onPick. The state shared between these methods is the time text and
 * timeMillis. showPicker, ok and done take a View so they can serve as click handlers. done checks
 * the time with isValidTime, then returns it through setResult and finishes.
 */
package com.daltavex.sns.timepicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;

import datetime.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DelayAlarmActivity extends DaltavexActivity implements TimePicker.TimePickerListener{
	

	/**
	 * 判断是新建的还是修改的
	 */
	public static final String OPERATION = "operation";
	public static final String EDIT = "edit";
	public static final String CREATE = "create";
	
	public static final String CONTENT = "content";
	public static final String TIME = "time";
	
	public static final String TAG = "tag";
	
	/**
	 * Stays CREATE when the intent has no operation extra; any other value, not only EDIT, labels
	 * the done button as ok.
	 */
	private String operation = "create";
	
	private ImageView cancelImg;
	private TimePicker timePicker;
	private LinearLayout timePickerLayout;
	private TextView timeTextView,contentTextView;
	private String time,content,tag;
	
	/**
	 * Zero means no time has been picked yet, and done then derives the value by parsing time.
	 */
	private long timeMillis;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delay_alarm);
		timePicker = (TimePicker) this.findViewById(R.id.timePicker);
		timePicker.setTimePickerListener(this);
		timePickerLayout = (LinearLayout) this.findViewById(R.id.timePickerLayout);
		time = this.getIntent().getStringExtra(TIME);
		content = this.getIntent().getStringExtra(CONTENT);
		tag = this.getIntent().getStringExtra(TAG);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		
		// Without a time extra the field starts at the current minute, which isValidTime rejects
		// until a later time is picked.
		if( time == null ){
			time = formatter.format(new Date());
		}
		
		timeTextView = (TextView) this.findViewById(R.id.time);
		timeTextView.setText(time);
		
		contentTextView = (TextView) this.findViewById(R.id.content);
		// Blank or whitespace-only content leaves the view's layout text in place.
		if( content != null && !"".equals(content.trim())){
			contentTextView.setText(content);
		}
		
		if( this.getIntent().getStringExtra(OPERATION) != null ){
			operation = this.getIntent().getStringExtra(OPERATION);
		}
		
		if( operation.equals(CREATE)){
			((TextView)this.findViewById(R.id.done)).setText(R.string.create);
		}else{
			((TextView)this.findViewById(R.id.done)).setText(R.string.ok);	
		}
		
		
		cancelImg = (ImageView) this.findViewById(R.id.cancel);
		cancelImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void showPicker(View v){
		timePickerLayout.setVisibility(View.VISIBLE);
		
		// Hiding the keyboard needs the focused view's window token, so this step is skipped when
		// nothing has focus.
		if( this.getCurrentFocus() != null ){
			InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public void ok(View v){
		if( !isValidTime() ){
			return;
		}
		
		timePickerLayout.setVisibility(View.GONE);
		if(time.contains("今天")){
			timeTextView.setText(time);
		}else{
			timeTextView.setText(time);
		}
	}
	
	public void done(View v){
		if( !isValidTime() ){
			return;
		}
		
		Intent data = new Intent(); 
		data.putExtra(TIME,time);
		// timeMillis is set in onPick; if the user never picks, it is taken from the shown time.
		if( timeMillis == 0 ){
			try {
				timeMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
			} catch (ParseException e) {
				Toast.makeText(this, R.string.time_format_wrong, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// The caller receives the time both as minute text and as epoch milliseconds, with tag and
		// newsid copied unchanged from the launching intent.
		data.putExtra("timeMillis", timeMillis);
		data.putExtra(CONTENT, "");
		data.putExtra(TAG, tag);
		data.putExtra("newsid", this.getIntent().getStringExtra("newsid"));
		this.setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * 判断时间是否合法
	 * @return true如果是时间合法的，false不合法的
	 */
	private boolean isValidTime(){
		// flag stays false when time cannot be parsed, so a format error also blocks ok and done.
		boolean flag=false;
		Date currentDate = new Date();
		
		SimpleDateFormat currentFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String  currentTime = currentFormatter.format(currentDate);
	
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date;
		try {
			date = formatter.parse(time);
			// The time must fall in a later minute than now. At 10:30:20, a choice of 10:30 parses
			// to 10:30:00 and is rejected by after; at exactly 10:30:00.000 the string equality
			// rejects it; 10:31 passes.
			if(currentDate.after(date)||currentTime.equals(time)){
				Toast.makeText(this, R.string.remind_time_must_be_after_now, Toast.LENGTH_SHORT).show();
				flag=false;
			}else{
				flag=true;
			}
		} catch (ParseException e) {
			Toast.makeText(this, R.string.time_format_wrong, Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	@Override
	public void onPick(DateTime date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date d = new Date(date.getTimeInMillis());
		timeMillis = date.getTimeInMillis();
		time = formatter.format(d);
		timeTextView.setText(time);
	}

}
