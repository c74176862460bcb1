/*
 * Lets the user choose the time of a reminder being created or edited, then returns it to the
 * caller. The start time, tag and operation come from intent extras. onPick replaces the time
 * string with the picker's choice, ok hides the picker, and done returns the time and tag with
 * RESULT_OK. Both ok and done first require a time in a later minute than now and show a toast
 * otherwise.
 */
package com.daltavex.sns.timepicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;

import datetime.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 创建或编辑提醒，选择提醒时间
 * 
 *
 */
public class CreateAlarmActivity extends DaltavexActivity implements TimePicker.TimePickerListener {

    public static final String CREATE = "create";
    public static final String EDIT = "edit";
    public static final String TIME = "time";
    public static final String OPERATION = "operation";
    public static final String CONTENT = "content";
    public static final String TAG = "tag";
    private TimePicker timePicker;
    private LinearLayout timePickerLayout;
    private String time;
    private String content;
    private TextView timeTextView;
    private TextView contentTextView;
    /**
     * Stays CREATE unless the intent supplies an operation, so it is never null when compared
     * later.
     */
    private String operation = CREATE;
    private String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_alarmr);

        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // Registers this activity so picker choices arrive in onPick.
        timePicker.setTimePickerListener(this);
        timePickerLayout = (LinearLayout) findViewById(R.id.timePickerLayout);

        time = getIntent().getStringExtra(TIME);
        content = getIntent().getStringExtra(CONTENT);
        tag = getIntent().getStringExtra(TAG);

        // The same pattern is used in isValidTime and onPick, so the time string can always be
        // parsed back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // With no time extra, the screen starts at the current minute, which isValidTime rejects
        // until a later time is picked.
        if (time == null) {
            time = format.format(new Date());
        }

        timeTextView = (TextView) findViewById(R.id.time);
        timeTextView.setText(time);

        contentTextView = (TextView) findViewById(R.id.content);

        // Blank or whitespace-only content leaves the view's layout text in place.
        if (content != null && !"".equals(content.trim())) {
            contentTextView.setText(content);
        }
        if (getIntent().getStringExtra(OPERATION) != null) {
            operation = getIntent().getStringExtra(OPERATION);
        }

        // CREATE gets the create label; EDIT or any other value gets the ok label.
        if (operation.equals(CREATE)) {
            ((TextView) findViewById(R.id.done)).setText(R.string.create);

        } else {
            ((TextView) findViewById(R.id.done)).setText(R.string.ok);
        }
    }

    /**
     * 显示选择控件
     * 
     * @param v void
     */
    public void showPicker(View v) {
        timePickerLayout.setVisibility(View.VISIBLE);
        // getCurrentFocus can be null when no view has focus, so the soft keyboard is hidden only
        // when one does.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 确认使用选择器选择的值
     * 
     * @param v void
     */
    public void ok(View v) {
        if (isValidTime()) {
            timePickerLayout.setVisibility(View.GONE);
            if (time.contains("今天")) {
                timeTextView.setText(time);
            } else {
                timeTextView.setText(time);
            }
        }

    }

    /**
     * 确认修改或创建提醒
     * 
     * @param v void
     */
    public void done(View v) {
        Intent intent = new Intent();
        if (isValidTime()) {
            intent.putExtra(TIME, time);
            intent.putExtra(CONTENT, "");
            // The tag from the intent is passed back unchanged.
            intent.putExtra(TAG, tag);
            setResult(RESULT_OK, intent);
            // Only a valid time closes the screen; otherwise it stays open after the toast.
            finish();
        }
    }

    /**
     * The time string is parsed with minute precision and compared with the exact current instant.
     * At 10:30:15 a time of 10:30 is rejected, because now is after it and the strings match,
     * while 10:31 is accepted. A parse failure shows a different toast and leaves the result
     * false.
     */
    private boolean isValidTime() {
        boolean valid = false;
        Date selected;
        Date now;
        now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String nowString = format.format(now);
        try {
            selected = format.parse(time);
            if (now.after(selected) || nowString.equals(time)) {
                Toast.makeText(this, R.string.remind_time_must_be_after_now, Toast.LENGTH_SHORT)
                        .show();
                valid = false;
            } else {
                valid = true;
            }
        } catch (ParseException e) {
            Toast.makeText(this, R.string.time_format_wrong, Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    @Override
    public void onPick(DateTime time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Converts the picker's milliseconds to a Date so it can be formatted in the shared
        // pattern. The time is not checked here; that happens in ok and done.
        Date date = new Date(time.getTimeInMillis());
        this.time = format.format(date);
        timeTextView.setText(this.time);
    }

}
