/*
 * Reads mobile numbers and names from the device phone book and then from the SIM card, and turns
 * the result into a JSON array string. getContactPhoneNums fills caller-supplied collections:
 * phone-book rows go into both the list and the map, while SIM rows only add numbers the map does
 * not already hold. When needSort is set and the SIM adds entries, the list is rebuilt from the
 * map and ordered by name. buildContactPhoneNumsJson then serializes that list, looking names up
 * in the same map, so the two collections are meant to be filled together.
 */
package com.daltavex.sns.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 联系人管理工具类
 */
public class ContactUtils {

    /**
     * 获取联系人手机号码列表
     * @param phoneNums ArrayList用于接收手机号码,如果为null表示不使用
     * @param numsAndNames HashMap用于接收联系人与手机号码对应关系，如果为null表示不使用
     * @param needSort 是否需要根据字符首字母排序
     */
    public static void getContactPhoneNums(List<String> phoneNums, Map<String, String> numsAndNames, boolean needSort){

        // When both receivers are null nothing is queried and the call has no effect.
        if(phoneNums != null || numsAndNames != null ){
            // The resolver comes from the application instance, so no Context parameter is needed;
            // with needSort the phone-book rows arrive ordered by sort_key in the localized
            // collation.
            ContentResolver resolver = QYESApplication.getInstance().getContentResolver();//获得内容解析器

            //得到联系人姓名、手机号
            Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER }, // 要获取的姓名和手机号
                    null, null, (needSort ? "sort_key COLLATE LOCALIZED asc" : null));

            // A null cursor skips straight to the SIM lookup below.
            if (phoneCursor != null) {
                String name;
                String num;
                while (phoneCursor.moveToNext()) {
                    name = phoneCursor.getString(0);
                    // The number is normalized first, so only results of exactly 11 characters are
                    // kept. A row with a null NUMBER is skipped, since getCorrectMobileNum calls
                    // replaceAll on it.
                    if (phoneCursor.getString(1) == null) {
                        continue;
                    }
                    // Example: "+86 138 0000 0000" loses its spaces to become 14 characters, then
                    // its "+86" prefix, giving "13800000000", which passes the length check.
                    num = getCorrectMobileNum(phoneCursor.getString(1));
                    // The same number on two rows is added to phoneNums twice, while the map keeps
                    // the name of the later row.
                    if (num.length() == 11) {
                        if (phoneNums != null) {
                            phoneNums.add(num);//将手机号加入list
                        }
                        if (numsAndNames != null) {
                            numsAndNames.put(num, name);
                        }
                    }
                }
                //关闭游标
                phoneCursor.close();
            }

            // Cleared so the SIM step starts with no cursor; if the fallback query also yields
            // null, the SIM block is skipped.
            phoneCursor = null;
            // The icc/adn URI is tried first; any exception from that query switches to sim/adn,
            // and an exception from the fallback reaches the caller.
            try {
                Uri uri = Uri.parse("content://icc/adn");
                phoneCursor = resolver.query(uri,
                    new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);//得到IC卡内所有联系人姓名和电话
            } catch (Exception e) {
                Uri uri2 = Uri.parse("content://sim/adn");
                phoneCursor = resolver.query(uri2, new String[] {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);//得到IC卡内所有联系人姓名和电话
            }

            if (phoneCursor != null) {
                String name;
                String num;
                boolean sort = false;
                while (phoneCursor.moveToNext()) {
                    name = phoneCursor.getString(0);
                    if (!TextUtils.isEmpty(phoneCursor.getString(1))) {
                        num = getCorrectMobileNum(phoneCursor.getString(1));
                        // SIM entries go only into the map, and only for numbers not already
                        // there, so phone-book names take precedence; sort records that at least
                        // one SIM entry was added.
                        if(numsAndNames != null && !numsAndNames.containsKey(num) && num.length()==11){
                            sort = true;
                            if (numsAndNames != null) {
                                numsAndNames.put(num, name);
                            }
                        }
                    }
                }
                // phoneNums is rebuilt only when SIM entries were added, so it then holds every
                // key of numsAndNames, including keys the caller put in before the call, ordered
                // by name, and phone-book duplicates disappear.
                if(sort && needSort && phoneNums != null){
                    List<String[]> allNums = new ArrayList<String[]>();
                    for (Map.Entry<String,String> stringStringEntry : numsAndNames.entrySet()) {
                        allNums.add(new String[]{stringStringEntry.getKey(),stringStringEntry.getValue()});
                    }
                    //创建一个比较器
                    Collections.sort(allNums, new Comparator<String[]>() {

                        @Override
                        public int compare(String[] lhs, String[] rhs) {
                            // Ordering is by contact name through the default-locale Collator, not
                            // by sort_key. A null name is compared as an empty string.
                            Comparator cmp = Collator.getInstance();
                            return cmp.compare(lhs[1] == null ? "" : lhs[1], rhs[1] == null ? "" : rhs[1]);
                        }
                    });

                    // Cleared before refilling so the phone-book order and duplicates are
                    // replaced, not appended to.
                    phoneNums.clear();
                    for (String[] s : allNums) {
                        Log.e("","s=="+s);
                        phoneNums.add(s[0]);
                    }
                }

                //关闭游标
                phoneCursor.close();
            }
        }
    }

    /**构建包含联系人的json串
     * @param phoneNums 手机号
     * @param numsAndNames 联系人
     * @return 构建的json串
     */
    public static String buildContactPhoneNumsJson(List<String> phoneNums, Map<String,String> numsAndNames){
        // Produces an array of objects, for example [{"mobileNum":"13800000000","name":"Li"}]; the
        // name field appears only when QyesApp.autoSyncContacts equals "1", and numsAndNames is
        // read only in that case.
        StringBuilder telephonesBuilder = new StringBuilder();

        String name = null;
        telephonesBuilder.append("[");
        boolean autoSyncContacts = "1".equals(QyesApp.autoSyncContacts);
        for(String mobile : phoneNums){
            telephonesBuilder.append("{\"mobileNum\":\"" + mobile + "\"");
            if(autoSyncContacts){
                // The name is escaped so quotes or backslashes in a contact name keep the string
                // valid.
                name = escapeJson(numsAndNames.get(mobile));
                telephonesBuilder.append(",\"name\":\"" + name + "\"");
            }
            telephonesBuilder.append("}" + ",");
        }

        // Length above 1 means at least one element was written, so the last character is a
        // trailing comma; an empty list yields "[]".
        if(telephonesBuilder.length()>1){
            telephonesBuilder.deleteCharAt(telephonesBuilder.length()-1);
        }

        telephonesBuilder.append("]");
        return telephonesBuilder.toString();
    }

    //转义json字符串中的反斜杠和引号
    private static String escapeJson(String value){
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; for example a"b\ becomes a\"b\\.
        if(value == null){
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    //去掉手机号码中的空格及前缀
    private static String getCorrectMobileNum(String num){
        // Only space characters are removed, so "138-0000-0000" stays 13 characters and the
        // callers' length check drops it. A number that is already 11 characters is left alone.
        // Otherwise "+86" is tested before "17591", so both can be stripped in one call.
        String[] limitStrs = {"+86","17591"};
        num = num.replaceAll(" ", "");
        if(num.length()!=11){
            for (String prefix : limitStrs) {
                if (num.startsWith(prefix)) {
                    num = num.substring(prefix.length());
                }
            }
        }
        return num;
    }
}
