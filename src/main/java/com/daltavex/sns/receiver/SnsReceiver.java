/*
 * Handles push broadcasts from JPush or from a second provider, chosen by QyesApp.PUSH_TYPE, and
 * turns a custom message payload into a JSONObject whose "n_content" object carries an integer
 * "type". Each type leads to a different action: saving conversation news through NewsService,
 * sending in-app refresh broadcasts, showing a toast, starting the logout dialog, or posting a
 * system notification. The receiver reads and writes the "shangtan_cn" preferences and the static
 * fields QyesApp.curAccount, QyesApp.token and QyesApp.rootMsgIdentity, and it checks the top
 * running activity to decide how visible each alert should be. The notification helpers are only
 * reached once a current account is known.
 */
package com.daltavex.sns.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.LogoutDialogActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.util.JpushTagAliasCallback;
import com.daltavex.sns.util.Md5Encode;
import com.daltavex.sns.util.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no instance state, so every value lives in locals for one onReceive call; the public
 * helper methods below are called from it once a current account is known.
 */
public class SnsReceiver extends BroadcastReceiver {

    private static final String TAG = "SnsReceiver";

    /**
     * Works in two phases: the first phase sets jsonObj only for a custom message or a payload
     * action, and the second phase dispatches on n_content.type. Any other action, such as
     * registration or connection changes, returns at the null check without touching news data.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // SharedPreferences中是否提醒标识
        SharedPreferences datas = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
        // An empty string means the flag was never saved. The code treats "" as on for
        // shangtanNoticeFlag and soundNoticeFlag (only "no", or anything other than "yes", turns
        // them off), but as off for shockNoticeFlag, which needs "yes".
        String shangtanNoticeFlag = "";
        shangtanNoticeFlag = datas.getString("shangtanNoticeFlag", "");
        String soundNoticeFlag = "";
        soundNoticeFlag = datas.getString("soundNoticeFlag", "");
        String shockNoticeFlag = "";
        shockNoticeFlag = datas.getString("shockNoticeFlag", "");

        // Stays null unless a payload was parsed, and the null check after both push branches uses
        // that to end the broadcast.
        JSONObject jsonObj = null;

        // Both provider branches only fill jsonObj; the type dispatch after them is shared, so a
        // message handles the same way whichever provider delivered it.
        if (QyesApp.PUSH_TYPE == QyesApp.JPUSH) {
            if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                // Defaults to false when the extra is missing, so a connection-change broadcast
                // without the extra also triggers a rebind.
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                //在连接状态为false时重新绑定一次
                if (!connected) {
                    // With no logged-in account there is nothing to bind, so the disconnect is
                    // ignored until a later broadcast arrives.
                    if (QyesApp.curAccount != null) {
                        //使用jpush的alias功能实现定向推送
                        String _alias = Md5Encode.md5(QyesApp.curAccount);
                        JpushTagAliasCallback callback = new JpushTagAliasCallback(context);
                        // The alias is the MD5 of the account string, so the server must address
                        // the same hash to reach this device; the callback receives the result of
                        // the bind.
                        JPushInterface.setAlias(context.getApplicationContext(), _alias, callback);
                    }
                }
            } else {
                // Registration, unregistration, notification-received and notification-opened
                // actions are only logged here, and they leave jsonObj null, so they end at the
                // null check.
                Bundle bundle = intent.getExtras();
                if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                    String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                    Log.e(TAG, "接收Registration Id : " + regId);

                } else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
                    String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                    Log.e(TAG, "接收UnRegistration Id : " + regId);

                } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                    Log.e(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
                    String str = bundle.getString(JPushInterface.EXTRA_MESSAGE);
                    try {
                        // "&nbsp" and "<br>" are stripped before parsing. A null message is passed
                        // on to the JSONObject constructor anyway, and a parse failure ends the
                        // broadcast after it is logged.
                        if(str != null){
                            str = str.replace("&nbsp","");
                            str = str.replace("<br>","");
                        }
                        jsonObj = new JSONObject(str);
                    } catch (JSONException e1) {
                        Log.e(TAG, e1.getMessage());
                        return;
                    }

                } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                    Log.e(TAG, "接收到推送下来的通知");
                    int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                    Log.e(TAG, "接收到推送下来的通知的ID: " + notifactionId);

                } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                    Log.e(TAG, "用户点击打开了通知");
                } else {
                    Log.e(TAG, "Unhandled intent - " + intent.getAction());
                }
            }
        } else {
            // The action code is read from an int extra and looked up a second time for the
            // switch; a bundle without it yields 0 and falls to the default case.
            Bundle bundle = intent.getExtras();
            Log.e("SnsReceiver_GeTui", "onReceive() action=" + bundle.getInt("action"));

            // Only code 10001 sets jsonObj; code 10002 only logs the client id, so it ends at the
            // null check like the default case.
            switch (bundle.getInt("action")) {
                case 10001:
                    // 获取payload内容
                    byte[] payload = bundle.getByteArray("payload");
                    if (payload != null) {
                        // Decodes the bytes with the platform default charset and applies the same
                        // "&nbsp" and "<br>" stripping as the JPush branch before parsing.
                        String data = new String(payload);
                        try {
                            if(data != null){
                                data = data.replace("&nbsp","");
                                data = data.replace("<br>","");
                            }
                            jsonObj = new JSONObject(data);
                        } catch (JSONException e1) {
                            Log.e(TAG, e1.getMessage());
                            return;
                        }
                        Log.e("SnsReceiver_MSG_DATA", "Got Payload:" + data);
                    }
                    break;

                case 10002:
                    // 获取ClientID(CID)
                    String cid = bundle.getString("clientid");
                    Log.d("SnsReceiver_GET_CLIENTID", "Got ClientID:" + cid);
                    break;
                default:
                    break;
            }
        }

        // Reached without a parsed payload for every action that only logs, which keeps the
        // dispatch below from running on non-message broadcasts.
        if (jsonObj == null) {
            return;
        }

        try {
            // A payload without an "n_content" object throws here, and the catch at the end logs
            // it and shows its message as a toast.
            JSONObject jsonContent = jsonObj.getJSONObject("n_content");
            /*如果没有该类型字段则显示好友添加通知*/
            if (!jsonContent.has("type") && jsonContent.has("n_content") && jsonContent.getString("n_content").endsWith("想要添加你为好友")) {
                // Builds the friend-request case: an object without "type" whose own text ends
                // with the add-friend phrase is handled before type is read, because
                // getInt("type") would throw for it.
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Only the top task is read (none when the app has no task); the package and class
                // of its top activity decide between a toast, a page refresh and a system
                // notification.
                List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
                ActivityManager.RunningTaskInfo cinfo = runningTasks.isEmpty() ? null : runningTasks.get(0);
                ComponentName component = cinfo != null ? cinfo.topActivity : new ComponentName("", "");
                String packageName = component.getPackageName();
                String classname = component.getClassName();
                // If the in-memory account is gone, for example because the process was restarted,
                // the saved "logout_flag" decides recovery. It defaults to true, so a missing key
                // counts as logged out and nothing is shown.
                if (QyesApp.curAccount != null) {
                    sendNotification4AddFriends(context, soundNoticeFlag, shockNoticeFlag, jsonContent, packageName, classname);
                } else {
                    SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                    boolean logout_flag = sp.getBoolean("logout_flag", true);
                    //未退出登录时重新加载用户配置
                    if (!logout_flag) {
                        // Reloads the user settings, which is expected to set QyesApp.curAccount
                        // again; the second null check covers the case where it still stays null.
                        Utils.initUserConfig(context);
                        if (QyesApp.curAccount != null) {
                            sendNotification4AddFriends(context, soundNoticeFlag, shockNoticeFlag, jsonContent, packageName, classname);
                        }
                    }
                }
            } else {
                // Any type not matched below (for example 5) is ignored without error.
                int type = jsonContent.getInt("type");
                //商谈type为1
                if (type == 1) {
                    // Type 1 is a conversation reply; rootid identifies the conversation row in
                    // NewsService and is the key for every update below.
                    String rootid = jsonContent.getString("rootid");
                    // The text before the first ':' becomes the display name, and a reply with no
                    // ':' uses the whole reply as the name.
                    String reply = jsonContent.getString("reply");
                    // Replies whose text starts with the assistant prefix are dropped entirely:
                    // nothing is stored, broadcast or notified for them.
                    if(!reply.startsWith("商谈小秘书:")){
                        reply = reply.replace("~~##", "");
                        // Example: reply "abc~~##:hi" becomes "abc:hi" after removal of the
                        // marker, so username and ss[0] are both "abc"; "hi" alone has no ':', so
                        // both are "hi".
                        String username = reply.indexOf(":") >= 0 ? reply.substring(0, reply.indexOf(":")) : reply;
                        String[] ss = reply.split(":");
                        String createUser = jsonContent.getString("cuser");
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("cpcode", jsonContent.getString("ccpcode"));
                        // The map stores the raw "reply" from the payload, marker included, while
                        // the notification below shows the stripped text.
                        map.put("reply", jsonContent.getString("reply"));
                        if(jsonContent.has("summary")){
                            map.put("summary", jsonContent.getString("summary"));
                        }
                        String createUserName = "";
                        if(jsonContent.has("createusername")){
                            createUserName = jsonContent.getString("createusername");
                            // A JSON null read as a string comes back as "null", so it is changed
                            // back to empty before being stored.
                            if(createUserName == null || createUserName.equals("null")){
                                createUserName = "";
                            }
                        }
                        map.put("createUserName", createUserName);
                        String smry = jsonContent.getString("smry");
                        map.put("smry", jsonContent.getString("smry"));
                        map.put("rootid", rootid);
                        map.put("status", "normal");
                        map.put("external", "1");
                        // "time" is required; a missing key throws and skips all storage for this
                        // message, whereas "ctime" may be missing or null and then falls back to
                        // the current device time.
                        map.put("updateTime", String.valueOf(jsonContent.getLong("time")));
                        if(jsonContent.has("ctime") && !jsonContent.isNull("ctime")){
                            map.put("createTime", String.valueOf(jsonContent.getLong("ctime")));
                        }else{
                            map.put("createTime", String.valueOf(System.currentTimeMillis()));
                        }
                        map.put("createUser", createUser);
                        if(jsonContent.has("lastUser")){
                            map.put("lastUser", jsonContent.getString("lastUser"));
                        }
                        map.put("username", ss[0]);
                        map.put("sendStatus", "true");
                        if(jsonContent.has("serverCode")){
                            map.put("serverCode", jsonContent.getString("serverCode"));
                        }

                        // News rows are keyed by rootid: an existing row is updated with its
                        // unread count raised by one, and a new row starts at one and unlocked.
                        NewsService service = new NewsService(context);
                        Map<String,String> oldMap = service.getNewsByRootMsgIdentity(rootid);
                        if(oldMap != null && !oldMap.isEmpty()){
                            // Example: a stored unread value of "3" becomes "4". The stored value
                            // must parse as an int, or NumberFormatException escapes the
                            // JSONException catch.
                            map.put("unread", String.valueOf(Integer.parseInt(oldMap.get("unread"))+1));
                            service.updateNews(rootid, map);
                        }else{
                            map.put("lock", "false");
                            map.put("unread", "1");
                            service.saveNews(map);
                        }
                        // A conversation started by the current account is also mirrored into the
                        // "my news" store; a new entry there gets msgId "-1" because no server
                        // message id is known here.
                        if (createUser.equals(QyesApp.curAccount)) {
                            if (service.myNewsExists(rootid)) {
                                service.updateMyNews(rootid, map);
                            } else {
                                map.put("msgId", "-1");
                                service.saveMyNews(map);
                            }
                        }
                        // Re-reads the row after saving so the broadcasts carry the stored
                        // version, including its "id" column, which the following NewsUtils call
                        // sends on.
                        map = service.getNewsByRootMsgIdentity(rootid);
                        if (map != null) {
                            // This in-package broadcast hands the stored row to whichever screen
                            // shows the news list, before any decision about notifying is made.
                            Intent intent_ = new Intent();
                            intent_.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
                            intent_.putExtra("rootid", rootid);
                            intent_.putExtra("newsMap", (Serializable) map);
                            intent_.setPackage(context.getPackageName());
                            context.sendBroadcast(intent_);
                            NewsUtils.sendBroadCastToNewsListActivityWithNewsId(context,map.get("id"));

                            Intent intent31 = new Intent();
                            intent31.setAction("com.daltavex.sns.receiver.RefreshShangtanTypesReceiver");
                            context.sendBroadcast(intent31);

                            /*判断当前前台的应用和页面，再决定是否通知*/
                            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
                            ActivityManager.RunningTaskInfo cinfo = runningTasks.isEmpty() ? null : runningTasks.get(0);
                            ComponentName component = cinfo != null ? cinfo.topActivity : new ComponentName("", "");
                            String classname = component.getClassName();
                            String packageName = component.getPackageName();
                            // Storage and list refresh above happen even when conversation alerts
                            // are turned off; this flag only controls the refresh of an open
                            // detail page and the system notification.
                            if(!"no".equals(shangtanNoticeFlag)){
                                // While the app is in front, no notification is posted. The open
                                // page is only told to reload when it is the detail or receiver
                                // view of this same conversation, and every other screen gets
                                // nothing.
                                if (packageName.equals("com.daltavex.sns")) {
                                    if (classname.equals("com.daltavex.sns.activity.NewsDetailActivity") || classname.equals("com.daltavex.sns.activity.ShowReceiversActivity")) {
                                        if(QyesApp.rootMsgIdentity.equals(rootid)){
                                            //刷新
                                            Intent intent21 = new Intent();
                                            intent21.setAction("com.daltavex.sns.comment.receiver");
                                            intent21.putExtra("rootMsgIdentity", rootid);
                                            intent21.setPackage(context.getPackageName());
                                            context.sendBroadcast(intent21);
                                        }
                                    }
                                }else {
                                    // The notification is posted only when another app or no task
                                    // is on top, and it follows the same account-recovery steps as
                                    // the friend request.
                                    if(QyesApp.curAccount != null){
                                        sendNotification4shangtanList(context,
                                                soundNoticeFlag, shockNoticeFlag, rootid, reply, username, map, smry);
                                    }else{
                                        SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                                        boolean logout_flag = sp.getBoolean("logout_flag", true);
                                        //未退出登录时重新加载用户配置
                                        if (!logout_flag) {
                                            Utils.initUserConfig(context);
                                            if(QyesApp.curAccount != null){
                                                sendNotification4shangtanList(context,
                                                        soundNoticeFlag, shockNoticeFlag, rootid, reply, username, map, smry);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 2) {//商圈
                    // Type 2 acts only on messages whose "msgType" is "reply"; "data" holds a
                    // second JSON string that must be parsed again.
                    if(jsonContent.has("msgType") && "reply".equals(jsonContent.get("msgType"))){
                        String contentStr = jsonContent.getString("data");
                        JSONObject contentObj = new JSONObject(contentStr);
                        String username,msgId;
                        String createUser,cpcode,summary,createTime;
                        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
                        ActivityManager.RunningTaskInfo cinfo = runningTasks.isEmpty() ? null : runningTasks.get(0);
                        ComponentName component = cinfo != null ? cinfo.topActivity : new ComponentName("", "");
                        String classname = component.getClassName();
                        // The general refresh broadcast goes out for every such reply, while the
                        // detailed comment broadcast below needs a matching page in front.
                        Intent intent4shangquan = new Intent();
                        intent4shangquan.setAction("com.daltavex.sns.receiver.ShangquanReceiver");
                        context.sendBroadcast(intent4shangquan);
                        /*通知当前打开的评论页面刷新*/
                        if(classname.equals("com.daltavex.sns.activity.ShangquanCmtActivity")){
                            msgId = contentObj.getString("msgId");
                            // Compares against the message id stored statically by the comment
                            // screen, so a reply to a different post does not reload the open
                            // page.
                            if(ShangquanCmtActivity.msgId.equals(msgId)){
                                createUser = contentObj.getString("createUser");
                                cpcode = contentObj.getString("createCompanyCode");
                                summary = contentObj.getString("content");
                                createTime = contentObj.getString("createTime");
                                username = contentObj.getString("createUserName");
                                Intent intent21 = new Intent();
                                intent21.setAction("com.daltavex.sns.shangquancomment.receiver");
                                intent21.putExtra("msgId", msgId);
                                intent21.putExtra("createUser",createUser);
                                intent21.putExtra("cpcode",cpcode);
                                intent21.putExtra("summary",summary);
                                intent21.putExtra("createTime",createTime);
                                intent21.putExtra("username",username);
                                intent21.setPackage(context.getPackageName());
                                context.sendBroadcast(intent21);
                            }
                        }
                    }
                } else if (type == 3) {//名片夹
                    // Raises the saved count of unread card news by one; commit() writes
                    // synchronously, so the new count is on disk before the refresh broadcast
                    // below asks for it.
                    int bizcardNewsCount = datas.getInt("bizcardNewsCount", 0);
                    SharedPreferences.Editor edtCount = datas.edit();
                    // 存放数据
                    edtCount.putInt("bizcardNewsCount", bizcardNewsCount + 1);
                    edtCount.commit();
                    String jsonString = jsonContent.getString("content");
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String createUserName = jsonObject.getString("createUserName");
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo cinfo = runningTasks.isEmpty() ? null : runningTasks.get(0);
                    ComponentName component = cinfo != null ? cinfo.topActivity : new ComponentName("", "");
                    String packageName = component.getPackageName();
                    String classname = component.getClassName();
                    //应用在前台
                    if (packageName.equals("com.daltavex.sns")) {
                        // In the foreground the card list is refreshed with "setCount", and a
                        // toast is shown unless the card screen itself is already open.
                        Intent intent1 = new Intent();
                        intent1.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
                        intent1.putExtra("setCount", true);
                        context.sendBroadcast(intent1);
                        if (!classname.equals("com.daltavex.sns.activity.BusinessCardActivity")){
                            Toast.makeText(context, createUserName + " " + context.getResources().getString(R.string.bizcard_news_notice_content), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        // In the background a system notification is posted instead, with the same
                        // account-recovery steps.
                        if(QyesApp.curAccount != null){
                            sendNotification4NewFriends(context, createUserName);
                        }else{
                            SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                            boolean logout_flag = sp.getBoolean("logout_flag", true);
                            //未退出登录时重新加载用户配置
                            if (!logout_flag) {
                                Utils.initUserConfig(context);
                                if (QyesApp.curAccount != null) {
                                    sendNotification4NewFriends(context, createUserName);
                                }
                            }
                        }
                    }
                } else if (type == 4) {//好友地址簿
                    // "chtype" is required for type 4; every branch first marks cards and friends
                    // as changed and broadcasts both refreshes, whatever chtype is.
                    String chtype = jsonContent.getString("chtype");

                    //刷新名片和好友列表
                    SharedPreferences sharedPreferences = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("bizcardChange", true).putBoolean("friendChange", true).commit();

                    Intent intent1 = new Intent();
                    intent1.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
                    context.sendBroadcast(intent1);

                    Intent intent21 = new Intent();
                    intent21.setAction("com.daltavex.sns.receiver.RefreshFriendReceiver");
                    context.sendBroadcast(intent21);

                    // A "new" entry is matched case-insensitively, but "updateName" and "delete"
                    // must match exactly; any other chtype only gets the refreshes above.
                    if (chtype != null && chtype.toLowerCase().equals("new")) {
                        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
                        ActivityManager.RunningTaskInfo cinfo = runningTasks.isEmpty() ? null : runningTasks.get(0);
                        ComponentName component = cinfo != null ? cinfo.topActivity : new ComponentName("", "");
                        String packageName = component.getPackageName();
                        //应用在前台
                        if (packageName.equals("com.daltavex.sns")) {
                            // In the foreground the server-supplied text is shown as a toast and
                            // no notification is posted.
                            String n_content = jsonContent.getString("n_content");

                            Toast.makeText(context, n_content, Toast.LENGTH_LONG).show();
                        }else{
                            if(QyesApp.curAccount != null){
                                sendNotification4NewFriend(context, jsonContent);
                            }else{
                                SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                                boolean logout_flag = sp.getBoolean("logout_flag", true);
                                //未退出登录时重新加载用户配置
                                if (!logout_flag) {
                                    Utils.initUserConfig(context);
                                    if (QyesApp.curAccount != null) {
                                        sendNotification4NewFriend(context, jsonContent);
                                    }
                                }
                            }
                        }
                    } else if(chtype != null && chtype.equals("updateName")){
                        // Passes only the affected account id, so the receiving screen must reload
                        // that person's data on its own.
                        String accountid = jsonContent.getString("uid");
                        Intent intent4bizcardInfo = new Intent();
                        intent4bizcardInfo.putExtra("accountid",accountid);
                        intent4bizcardInfo.setPackage(context.getPackageName());
                        intent4bizcardInfo.setAction("com.daltavex.sns.receiver.BizcardInfoReceiver");
                        context.sendBroadcast(intent4bizcardInfo);
                    } else if(chtype != null && chtype.equals("delete")){
                        String accountid = jsonContent.getString("uid");
                        Intent intent4bizcardInfo = new Intent();
                        intent4bizcardInfo.putExtra("accountid",accountid);
                        intent4bizcardInfo.putExtra("operate_type","add");
                        intent4bizcardInfo.setPackage(context.getPackageName());
                        intent4bizcardInfo.setAction("com.daltavex.sns.receiver.BizcardInfoReceiver");
                        context.sendBroadcast(intent4bizcardInfo);
                    }
                } else if (type == 10) {
                    String chtype = jsonContent.getString("chtype");
                    // Other chtype values of type 10 are ignored.
                    if ("multilogin".equals(chtype)) {
                        String uid = jsonContent.getString("uid");
                        String tn = jsonContent.getString("tn");
                        String time = jsonContent.getString("time");
                        String dev = jsonContent.getString("dev");
                        // Both the account and the session token must match the current ones, so a
                        // notice meant for an older session or another account does not log this
                        // device out.
                        if (QyesApp.curAccount != null && QyesApp.curAccount.equals(uid)
                                && QyesApp.token != null && QyesApp.token.equals(tn)) {
                            Intent logout_intent = new Intent(context, LogoutDialogActivity.class);
                            logout_intent.putExtra("fromSnsReceiver", true);
                            logout_intent.putExtra("loginTime", time);
                            if (Utils.isEmpty(dev)) {
                                dev = "UNKNOWN";
                            }
                            logout_intent.putExtra("deviceInfo", dev);
                            // Required because the activity is started from a receiver context,
                            // which has no task of its own.
                            logout_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(logout_intent);
                        }
                    }
                } else if (type == 41) {
                    // Type 41 acts only while the app is in front: it refreshes the card list with
                    // the new "tQyescode" and sends the same code to the organisation receiver. In
                    // the background it does nothing.
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo cinfo = runningTasks.isEmpty() ? null : runningTasks.get(0);
                    ComponentName component = cinfo != null ? cinfo.topActivity : new ComponentName("", "");
                    String packageName = component.getPackageName();

                    if (packageName.equals("com.daltavex.sns")) {
                        //同时刷新通讯录
                        Intent intent1 = new Intent();
                        intent1.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
                        intent1.putExtra("setOrg", true);
                        String n_content = jsonContent.getString("n_content");
                        String tQyescode = jsonContent.getString("tQyescode");
                        intent1.putExtra("tQyescode",tQyescode);
                        intent1.setPackage(context.getPackageName());
                        context.sendBroadcast(intent1);
                        Toast.makeText(context, n_content, Toast.LENGTH_LONG).show();

                        //设置企业代码
                        Intent intent21 = new Intent();
                        intent21.setAction("com.daltavex.sns.receiver.RefreshOrgReceiveer");
                        intent21.putExtra("tqyescode", tQyescode);
                        intent21.setPackage(context.getPackageName());
                        context.sendBroadcast(intent21);
                    }

                } else if(type == 31 || type == 32 || type == 33 || type==35 || type==34 || type == 36){
                    // Types 31 to 36 share one handler; the top activity is captured here and
                    // passed in, so the helper needs no second lookup.
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo cinfo = runningTasks.isEmpty() ? null : runningTasks.get(0);
                    ComponentName component = cinfo != null ? cinfo.topActivity : new ComponentName("", "");
                    String packageName = component.getPackageName();
                    String classname = component.getClassName();
                    if (QyesApp.curAccount != null) {
                        sendNotification4Other(context, soundNoticeFlag, shockNoticeFlag, jsonContent, packageName, classname);
                    }else{
                        SharedPreferences sp = context.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                        boolean logout_flag = sp.getBoolean("logout_flag", true);
                        //未退出登录时重新加载用户配置
                        if (!logout_flag) {
                            Utils.initUserConfig(context);
                            if (QyesApp.curAccount != null) {
                                sendNotification4Other(context, soundNoticeFlag, shockNoticeFlag, jsonContent, packageName, classname);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Also catches type errors such as a non-numeric "type"; the raw parser message is
            // shown to the user as a toast.
            Log.e("SnsReceiver", e.getMessage());
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Refreshes the card list, shows the text as a toast while the app is in front, and also posts
     * a notification unless the card screen is on top, so the app being in front does not by
     * itself stop the notification. The caller has already checked the account.
     */
    public void sendNotification4Other(Context context, String soundNoticeFlag, String shockNoticeFlag, JSONObject jsonContent, String packageName, String classname) throws JSONException {
        //刷新通讯录
        Intent intent1 = new Intent();
        intent1.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
        context.sendBroadcast(intent1);
        //应用在前台时弹出提示
        if (packageName.equals("com.daltavex.sns")) {
            // Missing "n_content" throws JSONException, which rises to the catch in onReceive.
            String n_content = jsonContent.getString("n_content");
            Toast.makeText(context, n_content, Toast.LENGTH_LONG).show();
        }
        // An empty class name, for when no task is running, passes this check, so the notification
        // is posted.
        if (!classname.equals("com.daltavex.sns.activity.BusinessCardActivity")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.news_in_notification), System.currentTimeMillis());
            Intent newsIntent = new Intent(context, MainActivity.class);
            newsIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newsIntent.putExtra("toBusinessCardActivity", true);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
            // MainActivity intent, so older notifications that reuse it stop working.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newsIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notification.setLatestEventInfo(context, context.getResources().getString(R.string.news_in_notification), jsonContent.getString("n_content"), pendingIntent);
            // Sound wins over vibration here: vibration is added only when sound is turned off and
            // the shake flag is "yes".
            if ("".equals(soundNoticeFlag) || "yes".equals(soundNoticeFlag)) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else if ("yes".equals(shockNoticeFlag)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // Every notification in this receiver uses id 1, so each new one replaces whatever
            // this app last posted.
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Used for a "new" address-book entry; it always plays the default sound and ignores the saved
     * sound and shake flags.
     */
    public void sendNotification4NewFriend(Context context, JSONObject jsonContent) throws JSONException {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_launcher,
                context.getResources().getString(R.string.biscard_news),
                System.currentTimeMillis());
        Intent newsIntent = new Intent(
                context, MainActivity.class);
        newsIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newsIntent.putExtra("toBusinessCardActivity", true);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, newsIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(
                context, context.getResources().getString(R.string.biscard_news),
                jsonContent.getString("n_content"), pendingIntent);
        // Plain assignment rather than |=, so the sound default is the only default applied.
        notification.defaults = Notification.DEFAULT_SOUND;
        notificationManager.notify(1, notification);
    }

    /**
     * The sender's name becomes the notification title and a fixed string the body, and sound
     * always plays.
     */
    public void sendNotification4NewFriends(Context context, String createUserName) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_launcher,
                context.getResources().getString(R.string.bizcard_news_notice_label),
                System.currentTimeMillis());
        Intent newsIntent = new Intent(
                context, MainActivity.class);
        newsIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newsIntent.putExtra("toBusinessCardActivity", true);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, newsIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(
                context, createUserName,
                context.getResources().getString(R.string.bizcard_news_notice_content), pendingIntent);
        notification.defaults = Notification.DEFAULT_SOUND;
        notificationManager.notify(1,
                notification);
    }


    /**
     * Same flow as sendNotification4Other, but the refresh broadcast carries "refreshAllCount" so
     * every counter is reloaded.
     */
    public void sendNotification4AddFriends(Context context, String soundNoticeFlag, String shockNoticeFlag, JSONObject jsonContent, String packageName, String classname) throws JSONException {
        //刷新通讯录
        Intent intent1 = new Intent();
        intent1.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
        intent1.putExtra("refreshAllCount", true);
        context.sendBroadcast(intent1);
        //应用在前台时弹出提示
        if (packageName.equals("com.daltavex.sns")) {
            String n_content = jsonContent.getString("n_content");
            Toast.makeText(context, n_content, Toast.LENGTH_LONG).show();
        }
        // Posting is skipped only when the card screen is on top, and a toast above does not
        // prevent it.
        if (!classname.equals("com.daltavex.sns.activity.BusinessCardActivity")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.news_in_notification), System.currentTimeMillis());
            Intent newsIntent = new Intent(context, MainActivity.class);
            newsIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newsIntent.putExtra("toBusinessCardActivity", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newsIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notification.setLatestEventInfo(context, context.getResources().getString(R.string.news_in_notification), jsonContent.getString("n_content"), pendingIntent);
            if ("".equals(soundNoticeFlag) || "yes".equals(soundNoticeFlag)) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else if ("yes".equals(shockNoticeFlag)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            notificationManager.notify(1, notification);
        }
    }


    /**
     * Opens the conversation detail page directly, passing rootid, the summary and the stored row
     * under "m" so the page can be built from them.
     */
    public void sendNotification4shangtanList(Context context, String soundNoticeFlag, String shockNoticeFlag, String rootid, String reply, String username, Map<String, String> map, String smry) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title line is the parsed sender name followed by a fixed phrase, so an empty name
        // leaves only the phrase.
        Notification notification = new Notification(R.drawable.ic_launcher, username + " 发来消息", System.currentTimeMillis());
        Intent in = new Intent(context, NewsDetailActivity.class);
        in.putExtra("fromSnsReceiver", true);
        in.putExtra("rootid", rootid);
        in.putExtra("summary", smry);
        in.putExtra("m", (Serializable) map);
        // Request code 0 with FLAG_CANCEL_CURRENT means only the newest conversation notification
        // keeps valid extras, and it matches the single notification id 1.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.setLatestEventInfo(context, username + " 发来消息", reply, pendingIntent);
        // Unlike the other helpers, sound and vibration are checked separately here, so both can
        // apply together.
        if ("".equals(soundNoticeFlag) || "yes".equals(soundNoticeFlag)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if ("yes".equals(shockNoticeFlag)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        notificationManager.notify(1, notification);
    }
}
