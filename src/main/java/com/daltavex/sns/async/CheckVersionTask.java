/*
 * Checks the server for a newer app build and, when the check is part of the startup flow, moves
 * on to the login screen. The background step reads the installed versionCode and the saved
 * "account" from the "shangtan_cn" preferences and sends both to checkUpdate4Android. An empty or
 * null reply means the app is up to date. A non-empty reply is JSON with isMust, filename,
 * upcontent and an optional version, shown in a dialog whose OK button starts the download. The
 * download id is kept in the "demo" preferences.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionTask extends AsyncTask<Integer, Integer, String> {
    private Activity context = null;
    /**
     * "Y" marks a check the user asked for, which ends with a toast. Any other value, "N" by
     * default, continues to LoginActivity when there is nothing to install.
     */
    private String isShowTip = "N";
    /**
     * Set from the reply before a dialog appears, so downAPKFile passes the version that belongs
     * to the filename.
     */
    private String version = "";
    
    public CheckVersionTask(Activity context) {
      this.context=context;
    }
    public CheckVersionTask(Activity context, String isShowTip) {
        this.context=context;
        this.isShowTip=isShowTip;
      }
    
    /**
     * No progress dialog is shown; the check runs without blocking the screen.
     */
    @Override
    protected void onPreExecute() {
        
      
    }

    @Override
    protected String doInBackground(Integer... arg0) {
        String result = null;
        PackageManager manager = context.getPackageManager();
        try {
            // The second argument, 0, asks for no extra package details; only versionCode is used.
            int versionCode = manager.getPackageInfo(context.getPackageName(), 0).versionCode;
            String loginId = context.getSharedPreferences("shangtan_cn", 
                Context.MODE_PRIVATE).getString("account", null);
            result = WebsiteServiceInvoker.checkUpdate4Android(versionCode, loginId);
        } catch (Exception e) {
          // Any failure leaves result null, which onPostExecute treats the same as "no update".
          e.printStackTrace();
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // Null is normalized, and a reply of only whitespace also counts as no update.
      if(result == null) result = "";
      if("".equals(result.trim())) {
        if("Y".equals(isShowTip)) {
            Toast.makeText(context, context.getResources().getString(R.string.update_lastversion_tip), Toast.LENGTH_SHORT).show();
        } else {
            launchNewActivity();
        }
        
      } else {
          try {
              JSONObject jsonObject = new JSONObject(result);
              // A missing key throws JSONException, and the catch below then continues to login
              // when isShowTip is not "Y".
              String isMust = jsonObject.getString("isMust");
              final String fileName = jsonObject.getString("filename");
              String updateContent = jsonObject.getString("upcontent");
              
              // The isNull check keeps a JSON null from being stored as the text "null".
              if (jsonObject.has("version") && !jsonObject.isNull("version")){
                version = jsonObject.getString("version");
              }
              
              
              // An isMust value other than "true" or "false" shows no dialog and does not continue
              // to login.
              if(isMust.equals("true")) {
                  new AlertDialog.Builder(context)
                      .setTitle(context.getResources().getString(R.string.update_tips))
                      .setMessage(fileName + "\n" + updateContent)
                      .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int paramInt) {
                              // The mandatory dialog's only button starts the download and does
                              // not open the login screen.
                              downAPKFile(fileName);
                          }
                      })
                      .show();
              } else if(isMust.equals("false")) {
                  new AlertDialog.Builder(context)
                      .setTitle(context.getResources().getString(R.string.update_tips))
                      .setMessage(fileName + "\n" + updateContent)
                      .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int paramInt) {
                              downAPKFile(fileName);
                          }
                      })
                      .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int paramInt) {
                              // Declining an optional update continues to login only in the
                              // startup flow; a manual check just closes the dialog.
                              if(!"Y".equals(isShowTip)) launchNewActivity();
                          }
                      })
                      .show();
              }
          } catch (JSONException e) {
            e.printStackTrace();
            if(!"Y".equals(isShowTip)) launchNewActivity();
          }
      }
    }
    
    private void downAPKFile(String fileName) {
        long downFileFlagId = WebsiteServiceInvoker.downloadApk(context, fileName, version);
        // -1L is treated as a failed start, and the stored id is then left as it was.
        if(downFileFlagId != -1L){
          SharedPreferences datas = context.getSharedPreferences("demo", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = datas.edit();
          editor.putLong("downFileFlagId", downFileFlagId);
          // commit writes synchronously, so the id is saved before this method returns.
          editor.commit();
        }
      }
    
    private void launchNewActivity() {
      Intent intent = new Intent();
      intent.setClass(context, LoginActivity.class);
      context.startActivity(intent);
      // Called right after startActivity so that the slide animation applies to this transition.
      context.overridePendingTransition(R.anim.push_left_in,
              R.anim.push_left_out);
      context.finish();
    }
}
