/*
 * Loads an existing form by its id, given in params[0], for BusinessFormUpdateActivity. The HTTP
 * call runs in the background, and all parsing happens in onPostExecute on the UI thread. The
 * "options" array is turned into returnLsit, a list of maps, and the form's "name" is written into
 * the title view and the name field. A failed request yields a null result, which is raised as a
 * JSONException so that one catch block handles every error with a toast.
 */
package com.daltavex.sns.async;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessGetUpdateFormAsyncTask extends AsyncTask<String, Integer, String> {
    /**
     * Filled in onPostExecute. Each map has "component" and "display", plus "options" only when
     * the entry carries it.
     */
    List<Map<String, String>> returnLsit = new ArrayList<Map<String, String>>();
    BusinessFormUpdateActivity activity;
    private ProgressDialog dialog;
    LinearLayout linearLayout;

    public BusinessGetUpdateFormAsyncTask(BusinessFormUpdateActivity actvt,LinearLayout ll) {
        this.activity = actvt;
        this.linearLayout = ll;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(activity);
        dialog.setMessage("正在加载...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // 在新线程中获取表单数据

        String s = null;
        try {
            // The qyescode comes from a field of the activity and is read on the background
            // thread.
            HttpResponse hr = ApplicationServiceInvoker.getBusinessFormToJson(params[0],activity.tQyescode);

            HttpEntity entity = hr.getEntity();
            s = EntityUtils.toString(entity);
        } catch (Exception e) {
            // String.valueOf keeps a null message from failing the log call. s stays null, and
            // onPostExecute treats that as an error.
            Log.e("", String.valueOf(e.getMessage()));
        }
        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // 填充数据
        JSONObject jsonObj;
        try {
            // A null result means the request failed; raising it here sends it to the same toast
            // path as bad JSON.
            if (result == null)
                throw new JSONException("no response");
            jsonObj = new JSONObject(result);
            // The value is read as a string and parsed again, so this works whether the server
            // sends a JSON array or a string containing one.
            JSONArray jsonArr = new JSONArray(jsonObj.getString("options"));
            if (jsonArr.length() > 0) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject tempObj = (JSONObject) jsonArr.get(i);
                    Map<String, String> tempMap = new HashMap<String, String>();
                    tempMap.put("component", tempObj.getString("component"));
                    tempMap.put("display", tempObj.getString("display"));
                    if (tempObj.has("options"))
                        tempMap.put("options", tempObj.getString("options"));
                    returnLsit.add(tempMap);
                }
            }
            // Runs only after every option parsed; a parse error above leaves the title and name
            // fields unchanged.
            setFormTitle(jsonObj.getString("name"));

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("", Log.getStackTraceString(e));
            Toast.makeText(activity, "ERROR" + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs in the finally block, so the dialog closes on both success and error.
            dialog.dismiss();
        }
    }

    /**
     * Both views must exist in the activity's current layout, because the lookups are used without
     * a null check.
     */
    public void setFormTitle(String name) {
        TextView tv = (TextView) activity.findViewById(R.id.form_title_new);
        tv.setText(name);
        EditText et = (EditText) activity.findViewById(R.id.form_new_name);
        et.setText(name);
    }
}
