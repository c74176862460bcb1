/*
 * Reminder-time chooser made of three NumberPicker wheels for day, hour and minute, with the day
 * wheel covering 365 days from today. The constructor fixes today's midnight in firstDay, fills
 * the wheels and starts them at the current hour and minute. Every later wheel change rebuilds the
 * time from firstDay plus the three wheel values and passes it, with seconds and milliseconds at
 * zero, to the listener if one is set. The starting values themselves trigger no callback.
 */
package com.daltavex.sns.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.daltavex.sns.R;

import datetime.DateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 提醒时间选择控件（布局time_picker_layout）：日期、小时、分钟三个滚轮，
 * 日期从今天起可选一年。每次滚动后把选中的时间（秒为0）通过TimePickerListener回调。
 */
public class TimePicker extends LinearLayout {

	/**
	 * 选中时间的回调
	 */
	public interface TimePickerListener {
		void onPick(DateTime time);
	}

	/** 日期滚轮可选的天数 */
	private static final int DAYS = 365;

	private NumberPicker datePicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private TimePickerListener timePickerListener;
	/** 日期滚轮第0项（今天）零点 */
	private Calendar firstDay;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.time_picker_layout, this);
		datePicker = (NumberPicker) findViewById(R.id.wheel_view_date);
		hourPicker = (NumberPicker) findViewById(R.id.wheel_view_hour);
		minutePicker = (NumberPicker) findViewById(R.id.wheel_view_minute);

		Calendar now = Calendar.getInstance();
		// firstDay is cloned from now so it keeps the same time zone, then cut back to midnight;
		// all day offsets count from it.
		firstDay = (Calendar) now.clone();
		firstDay.set(Calendar.HOUR_OF_DAY, 0);
		firstDay.set(Calendar.MINUTE, 0);
		firstDay.set(Calendar.SECOND, 0);
		firstDay.set(Calendar.MILLISECOND, 0);

		// 日期：今天显示为“今天”，其余如“03-05 周二”
		String[] dates = new String[DAYS];
		// The pattern "E" gives the locale's short weekday name after the month and day.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd E");
		Calendar day = (Calendar) firstDay.clone();
		for (int i = 0; i < DAYS; i++) {
			// Index 0 shows the "today" string resource instead of a formatted date.
			dates[i] = i == 0 ? context.getResources().getString(R.string.today)
					: format.format(day.getTime());
			// Adding calendar days keeps the labels right across month and year ends.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		datePicker.setMinValue(0);
		datePicker.setMaxValue(DAYS - 1);
		datePicker.setDisplayedValues(dates);
		// Without wrapping, scrolling past the last day does not jump back to today.
		datePicker.setWrapSelectorWheel(false);
		datePicker.setValue(0);

		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setDisplayedValues(twoDigits(24));
		hourPicker.setValue(now.get(Calendar.HOUR_OF_DAY));

		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setDisplayedValues(twoDigits(60));
		minutePicker.setValue(now.get(Calendar.MINUTE));

		NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (timePickerListener != null) {
					// Example: day index 2, hour 9, minute 5 gives firstDay plus two days at
					// 09:05:00.000.
					timePickerListener.onPick(new DateTime(getPickedTimeInMillis()));
				}
			}
		};
		datePicker.setOnValueChangedListener(onValueChangeListener);
		hourPicker.setOnValueChangedListener(onValueChangeListener);
		minutePicker.setOnValueChangedListener(onValueChangeListener);
	}

	/**
	 * Replaces any earlier listener; null stops the callbacks.
	 */
	public void setTimePickerListener(TimePickerListener listener) {
		this.timePickerListener = listener;
	}

	/** 三个滚轮当前所选的时间 */
	private long getPickedTimeInMillis() {
		Calendar picked = (Calendar) firstDay.clone();
		// Adding DAY_OF_MONTH rolls over into the next month or year, so any index from 0 to 364
		// gives a valid date.
		picked.add(Calendar.DAY_OF_MONTH, datePicker.getValue());
		// Hour and minute are set, not added, and seconds and milliseconds stay zero from
		// firstDay.
		picked.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
		picked.set(Calendar.MINUTE, minutePicker.getValue());
		return picked.getTimeInMillis();
	}

	/** "00", "01" ... 共count项 */
	private static String[] twoDigits(int count) {
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			// Pads single digits with a leading zero, so 7 becomes "07".
			values[i] = i < 10 ? "0" + i : String.valueOf(i);
		}
		return values;
	}
}
