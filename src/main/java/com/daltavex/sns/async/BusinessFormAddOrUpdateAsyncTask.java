/*
 * Runs an add or update of a form type against the server on a background thread, then mirrors the
 * result into the local FormService database and closes the calling activity on success. params[0]
 * picks the mode: "operate_type_add" creates a new form type, and any other value updates the type
 * whose id is params[1], using the name in params[2]. Once the first call succeeds, a second
 * request fetches the form's definition, which replaces the stored definition for that id and
 * qyescode. doInBackground returns null only when the whole chain succeeds. Any other return is a
 * message that onPostExecute shows as a toast, and the activity stays open.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFormAddOrUpdateAsyncTask extends AsyncTask<String, Integer, String> {
    private Activity activity;
    private ProgressDialog dialog;
    /**
     * Scope key sent with every server call here and written into each local row, so rows for
     * different qyescode values stay apart.
     */
    private String tQyescode;
    /**
     * Request body sent unchanged for both the add and the update call.
     */
    private String formContent;
    
    public BusinessFormAddOrUpdateAsyncTask(Activity actvtity, String formContent, String qyescode) {
        this.activity=actvtity;
        this.formContent = formContent;
        this.tQyescode = qyescode;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
      // Not cancelable, so the user stays on the activity until onPostExecute dismisses the dialog
      // on both the success path and the error path.
      dialog = new ProgressDialog(activity);
      dialog.setMessage(activity.getResources().getString(R.string.waiting));
      dialog.setCancelable(false);
      dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        FormService service = new FormService(activity);
        try {
            HttpResponse response = null;
			// Update mode also needs params[1] and params[2]; if they are missing, the array
			// access throws, the generic catch takes it, and the exception text becomes the toast.
			String operate_type = params[0];
			if (operate_type.equals("operate_type_add")) {
				response  = ApplicationServiceInvoker.addFormType(
							tQyescode, formContent);
			} else {
				String formTypeId= params[1];
				 response = ApplicationServiceInvoker.updateFormType(
							tQyescode, formTypeId,formContent);
			}
			
            // An unavailable response skips everything below and ends at the generic failure
            // string at the bottom.
            if (HttpUtil.isAvaliable(response)) {
                String resultStr = EntityUtils.toString(response.getEntity());
                JSONObject jsonObj = new JSONObject(resultStr);
                // The flag is compared as a string, so a JSON boolean true and the text "true"
                // both pass.
                if ("true".equals(jsonObj.getString("result"))) {
					String formTypeId;
						if (operate_type.equals("operate_type_add")) {
							JSONObject contentJson = jsonObj.getJSONObject("content");
							Map<String, String> map = new HashMap<String, String>();
							formTypeId = contentJson.getString("id");
							map.put("fid",formTypeId);
							map.put("name",contentJson.getString("name"));
							map.put("flag", "0");
							// Only an isFlow of exactly "0" stores type "0"; any other value, such
							// as "2", stores "1".
							map.put("type","0".equals(contentJson.getString("isFlow"))?"0":"1");
							map.put("qyescode", tQyescode);
							map.put("updateTime", contentJson.getString("lastTime"));
							// Wall-clock milliseconds, kept as the form's last-touched time.
							map.put("recent", String.valueOf(System.currentTimeMillis()));
							if(contentJson.has("typecode")){
								map.put("typecode", contentJson.getString("typecode"));
							}
							service.saveForm(map);
						} else {
							Map<String, String> map = new HashMap<String, String>();
							// In the update branch only name and recent change locally; the id
							// comes from the caller and not from the server reply.
							formTypeId = params[1];
							String name = params[2];
							map.put("name",name);
							map.put("recent", String.valueOf(System.currentTimeMillis()));
							service.updateForm(formTypeId, map,tQyescode);
						}
                        // Runs in both modes and uses formTypeId, which is the server-assigned id
                        // after an add or params[1] after an update.
                        response = ApplicationServiceInvoker.getFormType(formTypeId,tQyescode);
                    if (HttpUtil.isAvaliable(response)) {
                        resultStr = EntityUtils.toString(response.getEntity());
                        jsonObj = new JSONObject(resultStr);
                        
                        if ("true".equals(jsonObj.getString("result"))) {
                         // 更新数据库
                            Map<String, String> map;
                                map = new HashMap<String, String>();
                                map.put("fid", formTypeId);
                                JSONObject contentJson = jsonObj.getJSONObject("content");
                                map.put("components", contentJson.getJSONArray("components")
                                        .toString());
                                // The definition row is stored with type "0" whatever type the
                                // form row received above.
                                map.put("type", "0");
                                map.put("qyescode",tQyescode);
                                if (jsonObj.has("chooseEmpsStr")) {
                                    map.put("chooseEmpsStr", jsonObj.getString("chooseEmpsStr").toString());
                                }
                                // The delete comes first so that the id and qyescode pair holds
                                // one definition row after the save, not an old copy and a new
                                // one.
                                service.deleteFormDefineByIdAndQyescode(formTypeId,tQyescode);
                                service.saveFormDefine(map);
                                // Null is the success signal that onPostExecute turns into
                                // RESULT_OK.
                                return null;
                        }
                        
                    }
                }
            }
            
        } catch (JSONException e) {
            // Covers a malformed body and missing keys such as "result", "content" or
            // "components"; the parser's message is shown to the user.
            return e.getMessage();
        } catch (Exception e) {
            // An exception with no message falls through to the generic failure string.
            if(e!=null && e.getMessage()!=null){
                return e.getMessage();
            }
        }
        // Also reached when the definition fetch fails or does not answer "true". In that case the
        // form row saved or updated above stays in the database.
        return activity.getResources().getString(R.string.failed);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dialog.dismiss();
        // A non-null value is an error text; the activity stays open so the user can retry.
        if(result!=null){
            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
        }else{
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
