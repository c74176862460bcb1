/*
 * Turns timestamps into relative day labels and schedules message reminders. The display methods
 * rely on daysBeforeToday, which counts calendar days between midnights in the device time zone.
 * setAlarms reconciles the reminders of one message: it cancels stored ones whose uuid is no
 * longer listed, then passes each listed item to setAlarm. setAlarm stores the row and registers
 * an AlarmManager broadcast keyed by uuid.hashCode(); cancelAlarm rebuilds the same PendingIntent
 * to remove it.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltavex.sns.R;
import com.daltavex.sns.db.AlarmService;
import com.daltavex.sns.receiver.AlarmReciver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时间显示及消息提醒（闹铃）。
 * 提醒项是 JSON：{"uuid":"..","time":"yyyy-MM-dd HH:mm","content":".."}，
 * 设定后保存在 alarm 表，到时由 AlarmManager 广播给 AlarmReciver。
 */
public class TimeUtils {

	private static final String TAG = "TimeUtils";
	// 提醒时间的格式（CreateAlarmActivity 产生）
	private static final String ALARM_TIME_PATTERN = "yyyy-MM-dd HH:mm";
	private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
	private static final long ONE_MINUTE = 60 * 1000L;

	/**
	 * 日期文字：今天、昨天、前天，其他日子为 yyyy-MM-dd。
	 */
	public static String long2DateStr(long time, Context context) {
		return long2DateStr(time, context, DEFAULT_DATE_PATTERN);
	}

	/**
	 * 日期文字：今天、昨天、前天，其他日子按 pattern 格式化。
	 */
	public static String long2DateStr(long time, Context context, String pattern) {
		// Future times give a negative count and fall through to the formatted date.
		int days = daysBeforeToday(time);
		if (days == 0) {
			return context.getResources().getString(R.string.today);
		} else if (days == 1) {
			return context.getResources().getString(R.string.yesterday);
		} else if (days == 2) {
			return context.getResources().getString(R.string.before_yesterday);
		}
		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
		// and it formats in the default time zone.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/**
	 * 列表里的时间文字：一分钟内为“刚刚”，今天为 HH:mm，昨天/前天为“昨天 HH:mm”/“前天 HH:mm”，
	 * 今年的其他日子为 MM-dd，更早为 yyyy-MM-dd。
	 */
	public static String elapse2Str(long time, Activity activity) {
		long now = System.currentTimeMillis();
		if (now - time >= 0 && now - time < ONE_MINUTE) {
			return activity.getResources().getString(R.string.just_now);
		}
		String hourMinute = new SimpleDateFormat("HH:mm").format(new Date(time));
		int days = daysBeforeToday(time);
		if (days == 0) {
			return hourMinute;
		} else if (days == 1) {
			return activity.getResources().getString(R.string.yesterday) + " " + hourMinute;
		} else if (days == 2) {
			return activity.getResources().getString(R.string.before_yesterday) + " " + hourMinute;
		}
		// Times not caught above are split by year. Another day in the current year, including a
		// future day after tomorrow, gives MM-dd; any day in another year gives yyyy-MM-dd.
		Calendar cal = Calendar.getInstance();
		int thisYear = cal.get(Calendar.YEAR);
		cal.setTimeInMillis(time);
		if (cal.get(Calendar.YEAR) == thisYear) {
			return new SimpleDateFormat("MM-dd").format(new Date(time));
		}
		return new SimpleDateFormat(DEFAULT_DATE_PATTERN).format(new Date(time));
	}

	/**
	 * 把本机时区的时间文字 srcTime（格式 srcPattern）换成 timeZoneId 时区的时间文字（格式 dstPattern）。
	 * 解析不了时原样返回 srcTime。
	 */
	public static String string2Timezone(String srcPattern, String srcTime, String dstPattern, String timeZoneId) {
		try {
			// The text is parsed in the device's default time zone. For example, "10:00" with
			// pattern "HH:mm" on a device at UTC+8, converted to "UTC", gives "02:00".
			Date date = new SimpleDateFormat(srcPattern).parse(srcTime);
			SimpleDateFormat dst = new SimpleDateFormat(dstPattern);
			// TimeZone.getTimeZone returns GMT for an unknown id, so a misspelt id formats in GMT
			// without any error.
			dst.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			return dst.format(date);
		} catch (ParseException e) {
			Log.e(TAG, "string2Timezone: " + srcTime, e);
			return srcTime;
		}
	}

	/**
	 * 为一条消息设定所有提醒：alarmJsonArray 是提醒项的 JSON 数组。
	 * 这条消息原有、但已不在数组里的提醒会被取消。
	 */
	public static void setAlarms(String alarmJsonArray, String rootid, String createUserName, Context context) {
		try {
			JSONArray alarms = new JSONArray(alarmJsonArray);
			Set<String> uuids = new HashSet<String>();
			for (int i = 0; i < alarms.length(); i++) {
				// optString gives "" for a missing uuid, so items without one add "" to the set,
				// and setAlarm skips them.
				uuids.add(alarms.getJSONObject(i).optString("uuid"));
			}
			// Stored reminders for this rootid that are missing from the new array are cancelled
			// and deleted before the new array is scheduled, so removed reminders stop firing.
			List<Map<String, String>> olds = new AlarmService(context).getAlarmsByRootId(rootid);
			for (Map<String, String> old : olds) {
				if (!uuids.contains(old.get("uuid"))) {
					cancelAlarm(old.get("uuid"), context);
				}
			}
			for (int i = 0; i < alarms.length(); i++) {
				setAlarm(rootid, createUserName, context, alarms.getJSONObject(i));
			}
		} catch (JSONException e) {
			Log.e(TAG, "setAlarms: " + alarmJsonArray, e);
		}
	}

	/**
	 * 设定一个提醒：保存到 alarm 表（按 uuid 更新或插入），并在提醒时间向 AlarmReciver 发广播。
	 * 时间已过的提醒不设定。
	 */
	public static void setAlarm(String rootid, String createUserName, Context context, JSONObject alarm) {
		String uuid = alarm.optString("uuid");
		String time = alarm.optString("time");
		String content = alarm.optString("content");
		long triggerAt;
		try {
			// DateFormat.parse(String) may ignore text after a valid leading date, but text that
			// does not start in this pattern ends the method here.
			triggerAt = new SimpleDateFormat(ALARM_TIME_PATTERN).parse(time).getTime();
		} catch (ParseException e) {
			Log.e(TAG, "setAlarm: wrong time " + time, e);
			return;
		}
		// An empty uuid, or a time that is not in the future, returns before any database write,
		// so that reminder is neither stored nor scheduled.
		if (uuid.length() == 0 || triggerAt <= System.currentTimeMillis()) {
			return;
		}
		Map<String, String> row = new HashMap<String, String>();
		row.put("uuid", uuid);
		row.put("time", time);
		row.put("content", content);
		row.put("rootid", rootid);
		row.put("createUserName", createUserName);
		new AlarmService(context).updateAlarmByUUID(row);

		Intent intent = new Intent(context, AlarmReciver.class);
		intent.putExtra("rootid", rootid);
		intent.putExtra("content", content);
		intent.putExtra("time", time);
		intent.putExtra("createUserName", createUserName);
		intent.putExtra("uuid", uuid);
		// Using uuid.hashCode() as the request code gives each reminder its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras when the same uuid is set again, so rescheduling
		// updates the reminder instead of adding another.
		PendingIntent pi = PendingIntent.getBroadcast(context, uuid.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time triggerAt and wakes the device. From API 19, set may
		// be batched by the system, so delivery can come somewhat later.
		am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
	}

	/**
	 * 取消一个提醒，并从 alarm 表删除。
	 */
	public static void cancelAlarm(String uuid, Context context) {
		if (uuid == null) {
			return;
		}
		Intent intent = new Intent(context, AlarmReciver.class);
		// The intent has no extras, but PendingIntent matching ignores extras, so the same
		// component and request code find the one setAlarm created. FLAG_NO_CREATE returns null
		// instead of creating one when none exists.
		PendingIntent pi = PendingIntent.getBroadcast(context, uuid.hashCode(), intent,
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pi != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			pi.cancel();
		}
		// The stored row is deleted even when no PendingIntent was found.
		new AlarmService(context).delAlarmByUUID(uuid);
	}

	/**
	 * time 是今天之前的第几天（0=今天，1=昨天 ...；将来的时间为负数）
	 */
	private static int daysBeforeToday(long time) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// 按日历日计算，避开夏令时造成的整点差
		long diff = today.getTimeInMillis() - day.getTimeInMillis();
		// Rounding absorbs the hour gained or lost when daylight saving changes. A 23-hour or
		// 25-hour gap between midnights is 0.96 or 1.04 days, and both round to 1.
		return (int) Math.round(diff / (24 * 60 * 60 * 1000.0));
	}
}
