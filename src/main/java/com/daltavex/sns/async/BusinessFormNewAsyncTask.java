/*
 * Asks the server to add a form type for the code in params[0] with empty content, and reads the
 * reply as a JSON array of comma-separated strings. Each array entry is split into fid, name, type
 * and updateTime. Its definition is fetched, and the entry is written to the local database as a
 * form row plus a definition row. doInBackground returns a fixed success text or an exception
 * message. onPostExecute shows that text and always finishes the activity with RESULT_OK, whatever
 * the outcome.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFormNewAsyncTask extends AsyncTask<String, Integer, String> {
    private Activity activity;
    private ProgressDialog dialog;
    
    public BusinessFormNewAsyncTask(Activity actvt) {
        this.activity=actvt;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
      dialog = new ProgressDialog(activity);
      dialog.setMessage(activity.getResources().getString(R.string.waiting));
      dialog.setCancelable(false);
      dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        FormService service = new FormService(activity);
        // Holds the exception message, which is returned only when an exception ends the loop.
        String s="";
        try {
            // The reply is read without the availability check used further down; a bad reply
            // surfaces as an exception in the catches below.
            HttpResponse response = ApplicationServiceInvoker.addFormType(params[0],"");
            
                HttpEntity entity = response.getEntity();
                String returnJsonStr = EntityUtils.toString(entity);
                JSONArray arrayObj = new JSONArray(returnJsonStr);
                for(int i=0;i<arrayObj.length();i++){
                    Map<String, String> map = new HashMap<String, String>();
                    String str=arrayObj.getString(i);
                    // For example, "12,Leave,1,t" gives fid "12", name "Leave", type "1",
                    // updateTime "t". An entry with fewer than four pieces throws, which ends the
                    // loop, and entries saved before it are kept.
                    String[] ss=str.split(",");
                    String fid=ss[0];
                    String name=ss[1];
                    String type=ss[2];
                    String updateTime=ss[3];
                    map.put("fid",fid);
                    map.put("name",name);
                    map.put("flag", "0");
                    map.put("type",type);
                    map.put("updateTime", updateTime);
                    // The second argument passed here is the entry's type taken from the split
                    // string.
                    response = ApplicationServiceInvoker.getFormType(fid,type);
                    if (HttpUtil.isAvaliable(response)) {
                        returnJsonStr = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObj = new JSONObject(returnJsonStr);
                        
                        // Only entries whose definition has "components" are stored. Other entries
                        // are skipped completely, including their form row.
                        if (jsonObj.has("components")) {
                                Map<String, String> m = new HashMap<String, String>();
                                m.put("fid", fid);
                                m.put("components", jsonObj.getJSONArray("components")
                                        .toString());
                                m.put("type", type);
                                if (jsonObj.has("current_node")) {
                                    m.put("current_node",
                                            jsonObj.getString("current_node"));
                                }
                                if (jsonObj.has("buttons")) {
                                    m.put("buttons", jsonObj.getJSONArray("buttons")
                                            .toString());
                                }
                                if (jsonObj.has("typecode")) {
                                    // typecode goes into the form row map, not the definition map
                                    // m.
                                    map.put("typecode", jsonObj.getString("typecode"));
                                }
                                if (jsonObj.has("chooseEmpsStr")) {
                                    m.put("chooseEmpsStr", jsonObj.getString("chooseEmpsStr").toString());
                                }
                                // The form row is written before its definition. Both use the same
                                // fid, so the definition can be looked up by that id.
                                service.saveForm(map);
                                service.saveFormDefine(m);
                        }
                        
                    }
                }
            
            // Returned even if every entry was skipped or the array was empty.
            return "添加成功!";
        } catch (JSONException e) {
            s=e.getMessage();
        } catch (Exception e) {
            s=e.getMessage();
        }
        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dialog.dismiss();
        // Runs whatever the result, so errors are shown only as a short toast before the activity
        // closes.
        Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
