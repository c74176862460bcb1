/*
 * Re-arms saved message alarms after the device boots, since scheduled alarms do not survive a
 * restart. It reads the last account from preferences, points DBOpenHelper at that account's
 * database, loads every saved alarm, and passes each one to TimeUtils.setAlarm. Each alarm row
 * goes through fastjson and then into an org.json JSONObject.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daltavex.sns.db.AlarmService;
import com.daltavex.sns.db.DBOpenHelper;
import com.daltavex.sns.util.TimeUtils;
import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开机完成后重新设置已保存的闹铃
 * 
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent in) {
		if(in.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			SharedPreferences pref = context.getSharedPreferences(
					"shangtan_cn", Context.MODE_PRIVATE);
			String account = pref.getString("account", null);
			if(account != null){
				// DBNAME is a shared static, so it must be set before AlarmService is built; for
				// account "bob" the file is "bob_DaltavexSns.db".
				DBOpenHelper.DBNAME = account + "_DaltavexSns.db";
				AlarmService alarmService = new AlarmService(context);
				List<Map<String,String>> list = alarmService.getAllAlarms();
				if(list != null && list.size() > 0){
					for(Map<String,String> map : list){
						String rootid = map.get("rootid");
						String createUserName = map.get("createUserName");
						// fastjson turns the row map into a JSON string so it can be parsed into
						// the JSONObject type that setAlarm takes.
						String jsonStr = JSON.toJSONString(map);
						try {
							JSONObject jsonObj = new JSONObject(jsonStr);
							TimeUtils.setAlarm(rootid, createUserName, context, jsonObj);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
	}
}
