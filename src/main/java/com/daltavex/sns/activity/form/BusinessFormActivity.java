/*
 * Lists the form types offered for one qyescode, shows them in a grid, and lets the user download
 * or unsubscribe a form package. onCreate fetches the types on a background task and fills the
 * grid. A tap calls downloadOrUnSubscribeFormTypes, which calls the server and stores form rows
 * and definitions through FormService. On success it returns RESULT_OK with the qyescode and
 * finishes. tQyescode, read once from the launching intent, is sent with every request and saved
 * into every stored row.
 */
package com.daltavex.sns.activity.form;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.async.BusinessDelAsyncTask;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFormActivity extends DaltavexActivity {

  /**
   * Extra key used both to read the incoming qyescode and to send it back in the result intent.
   */
  public static final String T_QYESCODE = "tQyescode";
  private String tQyescode;
  /**
   * onActivityResult does not compare request codes, so this value and the 200 used by
   * showUpdateForm are handled the same way.
   */
  private static final int TO_ADD_OR_UPDATE_REQUEST_CODE = 100;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.business_form);
    tQyescode = getIntent().getStringExtra(T_QYESCODE);
    // The task returns null on success and a message to toast otherwise. onPreExecute and
    // onPostExecute run on the UI thread, so the dialog is shown before the request and dismissed
    // after it.
    new AsyncTask<Void, Void, String>() {
      private ProgressDialog progressDialog;
      // Starts empty and is replaced only by a successful response, so onPostExecute reads it only
      // after doInBackground has set it.
      private JSONArray jsonArray = new JSONArray();

      @Override protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(BusinessFormActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.waiting));
        progressDialog.show();
      }

      @Override protected String doInBackground(Void... params) {
        try {
          HttpResponse httpResponse = ApplicationServiceInvoker.getFormTypes(QyesApp.daltavexCompanyId, tQyescode);
          if (HttpUtil.isAvaliable(httpResponse)) {
            String result = EntityUtils.toString(httpResponse.getEntity());
            JSONObject jsonObj = new JSONObject(result);
            // Success requires the "result" field to be the string "true". A missing field or any
            // other value falls through to the failure message.
            if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
              jsonArray = jsonObj.getJSONArray("content");
              return null;
            }
          }
        } catch (Exception e) {
          // String.valueOf turns a null exception message into "null" before it is logged.
          Log.e(BusinessFormActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
        }
        // Reached both after an exception and after a response that is unavailable or not "true".
        return getResources().getString(R.string.failed);
      }

      protected void onPostExecute(String result) {
        progressDialog.dismiss();
        super.onPostExecute(result);
        if (result == null) {
          List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
          for (int i = 0; i < jsonArray.length(); i++) {
            // The try is per entry, so a malformed entry is logged and skipped while the other
            // entries are still listed.
            try {
              HashMap<String, String> map = new HashMap<String, String>();
              JSONObject tempJsonObj = jsonArray.getJSONObject(i);
              // get throws when "picturePath" is missing, which skips the entry. For example,
              // picturePath "a.png" gives the server URL followed by "/form_picpath/a.png".
              String imgUrl = WebsiteServiceInvoker.getWebsiteServerURL() + "/form_picpath/" + tempJsonObj.get("picturePath");
              map.put("id", tempJsonObj.getString("id"));
              map.put("imgUrl", imgUrl);
              map.put("typeName", tempJsonObj.getString("typeName"));
              map.put("isDownload", tempJsonObj.getString("isDownload"));
              list.add(map);
            } catch (JSONException e) {
              Log.e("BusinessFormActivity", e.getMessage());
            }
          }
          FormTypesGridViewAdapter adapter = new FormTypesGridViewAdapter(list);
          GridView gridView = (GridView) findViewById(R.id.form_downLoadGridView_list);
          gridView.setAdapter(adapter);
          gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
              // The tag is the item map that getView sets on each cell.
              @SuppressWarnings("unchecked") Map<String, String> tag = (Map<String, String>) view.getTag();
              String formPackageId = tag.get("id");
              String isDownload = tag.get("isDownload");
              String text = ((TextView) view.findViewById(R.id.form_download_text)).getText().toString();
              // A cell is ignored when its label ends with the localized "downloaded" text in
              // parentheses.
              if (!text.endsWith("(" + getResources().getString(R.string.downloaded) + ")")) {
                // isDownload "true" marks a package already taken, so a tap unsubscribes (download
                // false). Any other value, or none, downloads it. This matches the status label
                // chosen in getView.
                if (isDownload != null && "true".equals(isDownload)) {
                  downloadOrUnSubscribeFormTypes(formPackageId, view, false);
                } else {
                  downloadOrUnSubscribeFormTypes(formPackageId, view, true);
                }
              }
            }
          });
        } else {
          Toast.makeText(BusinessFormActivity.this, result, Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  /**
   * Runs initFormXml when download is true and unSubscribeFormXml otherwise, then refreshes local
   * form storage. The view is only used to read its label after success.
   */
  private void downloadOrUnSubscribeFormTypes(final String formPackageId, final View view, final boolean download) {
    new AsyncTask<Void, Void, String>() {
      // Set only on the download path, where it holds the number of forms received.
      private String count;
      private ProgressDialog progressDialog;

      @Override protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(BusinessFormActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.waiting));
        progressDialog.show();
      }

      @Override protected String doInBackground(Void... params) {
        try {
          HttpResponse httpResponse;
          if (download) {
            httpResponse = ApplicationServiceInvoker.initFormXml(formPackageId, tQyescode);
          } else {
            httpResponse = ApplicationServiceInvoker.unSubscribeFormXml(formPackageId, tQyescode);
          }
          if (HttpUtil.isAvaliable(httpResponse)) {
            String result = EntityUtils.toString(httpResponse.getEntity());
            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
              // Used only on the unsubscribe path. The download path saves through
              // saveFormTypeAndDefine, which makes its own FormService.
              FormService service = new FormService(BusinessFormActivity.this);
              if (download) {
                JSONArray formArray = jsonObj.getJSONArray("content");
                count = String.valueOf(formArray.length());
                // Each form triggers a further blocking request inside saveFormTypeAndDefine. An
                // exception stops the loop, and forms saved before it stay stored.
                for (int i = 0; i < formArray.length(); i++) {
                  JSONObject formJson = formArray.getJSONObject(i);
                  saveFormTypeAndDefine(formJson);
                }
                return null;
              } else {
                // After unsubscribing, the form type list for tQyescode is fetched again so local
                // storage can be rebuilt from it.
                httpResponse = ApplicationServiceInvoker
                    .listFormType(tQyescode, null, "1", "0");
                if (HttpUtil.isAvaliable(httpResponse)) {
                  String resultStr = EntityUtils.toString(httpResponse.getEntity());
                  JSONObject listJsonObj = new JSONObject(resultStr);
                  if ("true".equals(listJsonObj.getString("result"))) {
                    String hasNewData = listJsonObj.getJSONObject("extra").getString("hasNewData");
                    String lastTime = listJsonObj.getJSONObject("extra").getString("lastTime");
                    // Local forms are replaced only when hasNewData is "true". Otherwise execution
                    // falls through and the failure message is returned.
                    if ("true".equals(hasNewData)) {
                      // Clearing first keeps only the forms that appear in the fresh list.
                      service.deleteAllFormTypeIncludingHuaTi(tQyescode);
                      JSONArray formArray = listJsonObj.getJSONArray("content");
                      for (int i = 0; i < formArray.length(); i++) {
                        // Reuses listJsonObj. The outer object is no longer needed once hasNewData
                        // and lastTime have been read.
                        listJsonObj = formArray.getJSONObject(i);
                        saveFormTypeAndDefine(listJsonObj);
                      }
                      // The timestamp is written only after every form has been saved, keyed by
                      // account, "listFormType" and qyescode.
                      new TimeStampUtil().saveTimeStamp(BusinessFormActivity.this, QyesApp.curAccount, "listFormType",
                          tQyescode, "", lastTime);
                      return null;
                    }
                  }
                }
              }
            }
          }
        } catch (Exception e) {
          // Logs only when there is a message, and the failure text is returned either way.
          if (e != null && e.getMessage() != null) {
            Log.e(BusinessFormActivity.this.getClass().toString(), e.getMessage());
          }
        }
        return getResources().getString(R.string.failed);
      }

      // Builds a form row and a definition row for one form and fetches the definition with
      // getFormType. Both rows are saved only when the response is available and its content has
      // "components". Otherwise nothing is stored and no error is raised.
      public void saveFormTypeAndDefine(JSONObject formJson) throws JSONException, Exception, IOException {
        Map<String, String> map = new HashMap<String, String>();
        String fid = formJson.getString("id");
        map.put("fid", fid);
        map.put("name", formJson.getString("name"));
        map.put("flag", "0");
        String formType;
        // isFlow "0" gives type "0", and any other value gives "1". For example, isFlow "2" gives
        // "1".
        if ("0".equals(formJson.getString("isFlow"))) {
          formType = "0";
        } else {
          formType = "1";
        }
        map.put("type", formType);
        map.put("orgId", "");
        map.put("qyescode", tQyescode);
        map.put("updateTime", formJson.getString("lastTime"));

        HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(fid, tQyescode);
        if (HttpUtil.isAvaliable(httpResponse)) {
          String result = EntityUtils.toString(httpResponse.getEntity());
          // getJSONObject throws when "content" is missing. The exception reaches doInBackground's
          // catch and ends the whole batch.
          JSONObject jsonObj = new JSONObject(result).getJSONObject("content");
          if (jsonObj.has("components")) {
            FormService service = new FormService(BusinessFormActivity.this);
            Map<String, String> defineMap = new HashMap<String, String>();
            defineMap.put("fid", fid);
            defineMap.put("components", jsonObj.getJSONArray("components").toString());
            defineMap.put("type", formType);
            if (jsonObj.has("current_node")) {
              defineMap.put("current_node", jsonObj.getString("current_node"));
            }
            if (jsonObj.has("buttons")) {
              defineMap.put("buttons", jsonObj.getJSONArray("buttons").toString());
            }
            if (jsonObj.has("isrequired")) {
              defineMap.put("isrequired", jsonObj.getString("isrequired").toString());
            }
            if (jsonObj.has("islocation")) {
              defineMap.put("islocation", jsonObj.getString("islocation").toString());
            }
            if (jsonObj.has("chooseEmpsStr")) {
              defineMap.put("chooseEmpsStr", jsonObj.getString("chooseEmpsStr").toString());
            }
            defineMap.put("qyescode", tQyescode);
            // Records the save moment in epoch milliseconds.
            map.put("recent", String.valueOf(System.currentTimeMillis()));
            if (jsonObj.has("typecode")) {
              map.put("typecode", jsonObj.getString("typecode"));
            }
            // The form row is saved before its definition, and both use the same fid and type.
            service.saveForm(map);
            service.saveFormDefine(defineMap);
          }
        }
      }

      protected void onPostExecute(String result) {
        progressDialog.dismiss();
        super.onPostExecute(result);
        // Both branches return RESULT_OK with the qyescode so the caller can refresh.
        if (result == null) {
          if (download) {
            @SuppressWarnings("unused")
            String currentText = ((TextView) view.findViewById(R.id.form_download_text)).getText().toString();
            // count is formatted into the localized "form package downloaded" tip.
            Toast.makeText(BusinessFormActivity.this, getResources().getString(R.string.download_form_package_tip, count),
                Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra(T_QYESCODE, tQyescode);
            setResult(Activity.RESULT_OK, intent);
            finish();
          } else {
            Toast.makeText(BusinessFormActivity.this, getResources().getString(R.string.unscribe_form_successfully, count),
                Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra(T_QYESCODE, tQyescode);
            setResult(Activity.RESULT_OK, intent);
            finish();
          }
        } else {
          Toast.makeText(BusinessFormActivity.this, result, Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  /**
   * Opens BusinessFormUpdateActivity in add mode for the same qyescode. A RESULT_OK from it closes
   * this screen through onActivityResult.
   */
  public void toBusinessFormUpdateActivity(View v) {
    Intent intent = new Intent(this, BusinessFormUpdateActivity.class);
    intent.putExtra("operate_type", "operate_type_add");// 表单操作类型，新增
    intent.putExtra(T_QYESCODE, tQyescode);
    startActivityForResult(intent, TO_ADD_OR_UPDATE_REQUEST_CODE);
  }

  /**
   * Any RESULT_OK from a child screen closes this one with RESULT_OK and no data, whatever the
   * request code.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      setResult(Activity.RESULT_OK);
      finish();
    }
  }

  /**
   * Back always reports RESULT_OK, even when nothing changed, and consumes the key event. Other
   * keys go to the default handling.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean flag;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      setResult(Activity.RESULT_OK);
      finish();
      flag = true;
    } else {
      flag = super.onKeyDown(keyCode, event);
    }
    return flag;
  }

  public void delClick(View v) {
    Button btn = (Button) v;
    BusinessDelAsyncTask tempTask = new BusinessDelAsyncTask(this);
    // The button's tag is passed as the fourth argument after account, company id and token.
    tempTask.execute(QyesApp.curAccount, QyesApp.daltavexCompanyId, QyesApp.token, btn.getTag());
  }

  public void showUpdateForm(View v) {
    Button subBtn = (Button) v;
    Intent intent = new Intent(this, BusinessFormUpdateActivity.class);
    Bundle budle = new Bundle();
    // The button tag, converted to a string, becomes the "id" extra. The screen opens with request
    // code 200.
    budle.putString("id", String.valueOf(subBtn.getTag()));
    intent.putExtras(budle);
    super.startActivityForResult(intent, 200);
  }

  class FormTypesGridViewAdapter extends BaseAdapter {

    private List<HashMap<String, String>> list;

    public FormTypesGridViewAdapter(List<HashMap<String, String>> list) {
      this.list = list;
    }

    @Override public int getCount() {
      return list.size();
    }

    @Override public Object getItem(int position) {
      return list.get(position);
    }

    @Override public long getItemId(int position) {
      // The position doubles as the item id.
      return position;
    }

    @SuppressLint("UseValueOf")
    @Override public View getView(int position, View convertView, ViewGroup parentView) {
      View view = convertView;
      // A recycled cell is reused and only inflated when none is given.
      if (view == null) {
        view = getLayoutInflater().inflate(R.layout.business_form_download, null);
      }
      ImageView imgView = ((ImageView) view.findViewById(R.id.form_download_image));
      String imgUrl = list.get(position).get("imgUrl");
      // A FinalBitmap is created on every getView call. The sizes 1024*1024*2 and 1024*1024*20 are
      // 2 MiB and 20 MiB.
      FinalBitmap fb = FinalBitmap.create(BusinessFormActivity.this, QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20,
          2);
      // The same u2 drawable is shown while loading and when loading fails.
      fb.configLoadfailImage(R.drawable.u2);
      fb.configLoadingImage(R.drawable.u2);
      // The dimension comes in pixels and is truncated to an int for both width and height, so
      // 96.7 becomes 96.
      int size = new Float(BusinessFormActivity.this.getResources().getDimension(R.dimen.item_form_height)).intValue();
      fb.display(imgView, imgUrl, size, size);
      TextView form_download_text = ((TextView) view.findViewById(R.id.form_download_text));
      String typeName = list.get(position).get("typeName");
      form_download_text.setText(typeName);
      // Stores the item map so the click listener can read id and isDownload.
      view.setTag(list.get(position));

      TextView statusTextView = (TextView) view.findViewById(R.id.statusTextView);
      String isDownload = list.get(position).get("isDownload");
      if (isDownload != null && "true".equals(isDownload)) {
        statusTextView.setText(R.string.unsubscribe);
      } else {
        statusTextView.setText(R.string.form_tag_download);
      }
      return view;
    }
  };
}
