/*
 * Fetches one user's card from the website service for the patient-info screen and flattens its
 * JSON content into a field map, without touching the local database. The login id and qyescode
 * come from the constructor, so params are ignored. doInBackground fills map on the worker thread
 * and returns null on success or a message otherwise. onPostExecute then either shows the message
 * and finishes the activity, or passes map to PatientInfoActivity.sendmsg.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.PatientInfoActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAccoutInfoforchantAsyncTask extends AsyncTask<String, Integer, String> {
    private String fLoginId;
    private String fQyescode;

    private Activity activity;

    /**
     * Filled on the worker thread and read in onPostExecute. It stays empty when the response is
     * unavailable.
     */
    Map<String, String> map = new HashMap<String, String>();

    public GetAccoutInfoforchantAsyncTask(Activity activity, String fLoginId, String fQyescode) {
        this.fLoginId = fLoginId;
        this.fQyescode = fQyescode;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Any exception from the request or the JSON parsing ends in the catch below, which
            // returns one fixed message.
            HttpResponse response = WebsiteServiceInvoker.getUserCardInfo(fLoginId, fQyescode);
            if (HttpUtil.isAvaliable(response)) {
                String addResult = EntityUtils.toString(response.getEntity());
                JSONObject jsonObject = new JSONObject(addResult);

                // A non-"true" result returns the server's msg; an unavailable response still
                // returns null, and the activity then receives an empty map.
                if (jsonObject.getString("result").equals("true")) {
                    JSONObject content = jsonObject.getJSONObject("content");
                    // qyescode is read with getString, so a card without it throws and is reported
                    // with the fixed connection-failure text.
                    map.put("qyescode", content.getString("qyescode"));
                    map.put("loginId", fLoginId);
                    map.put("name", content.isNull("name") ? "" : content.getString("name"));
                    // The defaults match the new-card task: gender "1", inSameCompany "0", status
                    // "3", album "{}", mainCompany "3".
                    map.put("gender", content.isNull("gender") ? "1" : content.getString("gender"));
                    map.put("address", content.isNull("address") ? "" : content.getString("address"));
                    map.put("mobile_phone", content.isNull("bindPhone") ? "" : content.getString("bindPhone"));
                    map.put("tel_phone", content.isNull("phone") ? "" : content.getString("phone"));
                    map.put("mail", content.isNull("email") ? "" : content.getString("email"));
                    map.put("qq", content.isNull("qq") ? "" : content.getString("qq"));
                    map.put("inSameCompany", content.isNull("inSameCompany") ? "0" : content.getString("inSameCompany"));
                    map.put("website", content.isNull("website") ? "" : content.getString("website"));
                    map.put("status", content.isNull("status") ? "3" : content.getString("status"));
                    map.put("album", content.isNull("album") ? "{}" : content.getString("album"));

                    map.put("mainCompany", content.isNull("mainCompany") ? "3" : content.getString("mainCompany"));
                    map.put("signature", content.isNull("signature") ? "" : content.getString("signature"));
                    map.put("birthday", content.isNull("birthday") ? "" : content.getString("birthday"));
                    map.put("age", content.isNull("age") ? "" : content.getString("age"));


                    if (content.has("company"))
                        map.put("company", content.isNull("company") ? "" : content.getString("company"));
                    else
                        map.put("company", "");

                    if (content.has("canSeePhone") && !content.isNull("canSeePhone")) {
                        map.put("canSeePhone", content.getString("canSeePhone"));
                    } else {
                        map.put("canSeePhone", "0");
                    }

                    // Both versions must be present. If only one arrives, both become "0".
                    if (content.has("name_ver") && content.has("avatar_ver")) {
                        map.put("name_ver", content.getString("name_ver"));
                        map.put("avatar_ver", content.getString("avatar_ver"));
                    } else {
                        map.put("name_ver", "0");
                        map.put("avatar_ver", "0");
                    }


                    JSONObject json = null;
                    if (content.has("extraInfo")) {
                        json = content.getJSONObject("extraInfo");
                        Log.i("tag", json.toString());
                        // isDoctor is set only when extraInfo exists. No mainCompanyRole value
                        // replaces it here.
                        map.put("isDoctor", json.isNull("companyRole") ? "0" : json.getString("companyRole"));
                        if (json.has("infos")) {
                            JSONArray diseaseArray = json.getJSONArray("infos");
                            String diseaseInfos = diseaseArray.toString();
                            map.put("diseaseInfos", diseaseInfos);
                        }
                    }
                    if (content.has("mainCompanyInfo")) {
                        json = content.getJSONObject("mainCompanyInfo");
                        map.put("companyName", json.isNull("name") ? "" : json.getString("name"));
                    }


                } else {
                    return jsonObject.getString("msg");
                }

            }

        } catch (Exception e) {

            Log.e("tag", String.valueOf(e.getMessage()));
            // Every caught exception, including a JSON one, returns the same fixed text, which
            // onPostExecute shows before closing the activity.
            return "无法连接到服务器";
        }

        return null;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);


        if (result != null) {

            // "10.106" is shown as the user_not_exist string; any other message is shown as it
            // came.
            if (result.equals("10.106")) {
                Toast.makeText(activity, R.string.user_not_exist, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();

            // Any non-null result closes the activity, whatever the message was.
            activity.finish();

        } else {
            ((PatientInfoActivity) activity).sendmsg(map);

        }


    }
}
