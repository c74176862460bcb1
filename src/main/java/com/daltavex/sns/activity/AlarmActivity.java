/*
 * Shows a reminder panel over the lock screen. onCreate reads the creator, content, time, news id
 * and uuid from the launching intent, fills the views, plays one default system sound and passes
 * the uuid to TimeUtils.cancelAlarm. The two click handlers, X and goToNewsDetailActivity, stop
 * the sound and finish, and the second also opens the news detail for the stored newsId. onDestroy
 * stops any sound still playing.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.util.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmActivity extends DaltavexActivity {

	private MediaPlayer mMediaPlayer;
	private String newsId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags let the panel appear over the keyguard and wake the screen.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.alarm_notify_panel);

		// Kept in a field because goToNewsDetailActivity forwards it after onCreate returns.
		newsId = getIntent().getStringExtra("newsid");
		String createUserName = getIntent().getStringExtra("createUserName");
		String content = getIntent().getStringExtra("content");
		String time = getIntent().getStringExtra("time");

		((TextView) (findViewById(R.id.createUser))).setText(createUserName
				+ " " + getResources().getString(R.string.remind_you) + ":");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:ss");

		// The date view gets the yyyy-MM-dd part of the parsed time, and the time view gets the
		// part formatted with the HH:ss pattern. If time doesn't match the pattern, the stack
		// trace is printed and both views keep their layout text, while the content is still set.
		try {
			Date remindTime = sdf.parse(time);
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			((TextView) (findViewById(R.id.date))).setText(sdf2
					.format(remindTime));
			SimpleDateFormat sdf3 = new SimpleDateFormat("HH:ss");
			((TextView) (findViewById(R.id.time))).setText(sdf3
					.format(remindTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		((TextView) (findViewById(R.id.content))).setText(content);

		// Tries the default ringtone, then alarm, then notification, then any sound type. The
		// first with a default URI plays once, not looped. If none has one, or its sound can't be
		// opened, a toast is shown and mMediaPlayer stays null.
		if (RingtoneManager.getActualDefaultRingtoneUri(AlarmActivity.this,
				RingtoneManager.TYPE_RINGTONE) != null) {
			mMediaPlayer = MediaPlayer.create(AlarmActivity.this, RingtoneManager.getActualDefaultRingtoneUri(AlarmActivity.this, RingtoneManager.TYPE_RINGTONE));
		} else if(RingtoneManager.getActualDefaultRingtoneUri(AlarmActivity.this,
				RingtoneManager.TYPE_ALARM) != null) {
			mMediaPlayer = MediaPlayer.create(AlarmActivity.this, RingtoneManager.getActualDefaultRingtoneUri(AlarmActivity.this, RingtoneManager.TYPE_ALARM));
		} else if(RingtoneManager.getActualDefaultRingtoneUri(AlarmActivity.this,
				RingtoneManager.TYPE_NOTIFICATION) != null) {
			mMediaPlayer = MediaPlayer.create(AlarmActivity.this, RingtoneManager.getActualDefaultRingtoneUri(AlarmActivity.this, RingtoneManager.TYPE_NOTIFICATION));
		} else if(RingtoneManager.getActualDefaultRingtoneUri(AlarmActivity.this,
				RingtoneManager.TYPE_ALL) != null) {
			mMediaPlayer = MediaPlayer.create(AlarmActivity.this, RingtoneManager.getActualDefaultRingtoneUri(AlarmActivity.this, RingtoneManager.TYPE_ALL));
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
		} else {
			Toast.makeText(AlarmActivity.this, R.string.alarming_unsuccessfully, Toast.LENGTH_SHORT).show();
		}

		// The uuid extra is passed to TimeUtils.cancelAlarm with this activity as context, after
		// the sound has started.
		String uuid = getIntent().getStringExtra("uuid");
		TimeUtils.cancelAlarm(uuid,this);
	}

	// Dismisses the alarm
	public void X(View v) {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		this.finish();
	}

	/**
	 * Stops the sound, starts NewsDetailActivity with newsId under the "newsid" key, then finishes
	 * so the reminder isn't left on the back stack.
	 */
	public void goToNewsDetailActivity(View v) {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		Intent newsDetailIntent = new Intent(this,NewsDetailActivity.class);
		newsDetailIntent.putExtra("newsid", newsId);
		startActivity(newsDetailIntent);
		this.finish();
	}

	/**
	 * The repeat index 1 means the vibrator loops from pattern[1] on, and -1 plays the pattern
	 * once. For example, {0, 500, 200} with repeat waits 0 ms, then cycles 500 ms on and 200 ms
	 * off.
	 */
	public static void Vibrate(final Activity activity, long[] pattern,boolean isRepeat) {
		Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(pattern, isRepeat ? 1 : -1);
	}

	/**
	 * Stops the player when the activity is closed without the click handlers, for example by the
	 * back key.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}
}
