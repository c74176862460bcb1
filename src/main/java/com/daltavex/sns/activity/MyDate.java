/*
 * A clickable row that inflates the spinner layout and, when tapped, opens a date picker seeded
 * with the current date. In time mode (date == false), picking a date opens a 24-hour time picker,
 * and the result is written only after both are chosen. The result goes as plain text into the
 * inflated value TextView. The two constructors differ only in whether layout attributes are
 * passed.
 */
package com.daltavex.sns.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.daltavex.sns.R;

import java.util.Calendar;

public class MyDate extends LinearLayout implements View.OnClickListener {

	private Context context;
	/**
	 * True writes only the date; false chains a time picker and writes date and time.
	 */
	private boolean date = true;

	public MyDate(Context context, AttributeSet attrs, boolean date) {
		super(context, attrs);
		this.context = context;
		this.date = date;
		LayoutInflater.from(context).inflate(R.layout.spinner, this, true);
		setOnClickListener(this);
	}

	public MyDate(Context context, boolean date) {
		super(context);
		this.context = context;
		this.date = date;
		setOnClickListener(this);
		LayoutInflater.from(context).inflate(R.layout.spinner, this, true);
	}

	@Override
	public void onClick(View v) {
		// The Calendar seeds both pickers with the current date and hour/minute, and is captured
		// by the nested listeners.
		final Calendar c = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker dp, int year,
							int month, int dayOfMonth) {
						// A date callback that arrives while the picker is not on screen is
						// ignored, so no text is written and no time picker opens.
						if (!dp.isShown()) {
							return;
						}
						if (!date) {
							TimePickerDialog timeDialog = new TimePickerDialog(
									context,
									new TimePickerDialog.OnTimeSetListener() {

										@Override
										public void onTimeSet(
												TimePicker timePicker,
												int hourOfDay, int minute) {
											c.set(1, 2, 5, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
											TextView text = (TextView) findViewById(R.id.value);
											// DatePicker months are zero-based, hence month + 1.
											// Hour and minute are not zero-padded, so 9 and 5 give
											// "9:5:00".
											text.setText(year + "-" + (month + 1) + "-"
													+ dayOfMonth + " " + hourOfDay +  ":" + minute + ":00");
										}
									}, 
									c.get(Calendar.HOUR_OF_DAY), 
									c.get(Calendar.MINUTE), 
									true);
							timeDialog.show();
						} else {
							TextView text = (TextView) findViewById(R.id.value);
							// Same zero-based month shift as the time branch; month index 0 is
							// shown as 1, with no padding.
							text.setText(year + "-" + (month + 1) + "-"
									+ dayOfMonth);
						}
					}
				}

				, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));

		dialog.show();
	}
}
