/*
 * Deletes a department on the server off the UI thread while a non-cancelable progress dialog
 * covers the screen. doInBackground returns null for success, or a message for the user otherwise.
 * onPostExecute dismisses the dialog and either toasts that message or, on success, passes the
 * enterprise code and department id to the launching OrganizationActivity or
 * DepartmentInfoActivity. The request itself sends only the department id and enterprise code.
 */
package com.daltavex.sns.department;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 删除组织异步任务
 *
 */
public class DeleteDepartmentAsyncTask extends AsyncTask<Void,Integer,String> {
    private static final String TAG="DeleteDepartmentAsyncTask";
    private ProgressDialog dialog;
    private Activity mActivity;
    private String tCompanyId;//当前登录用户的当前企业id
    private String depId;//要删除的组织id
    private String tqyescode=null;
    private String tLoginId=null;

    /**
     * The activity supplies the dialog, the strings and, on success, the callback target. Only the
     * two activity classes checked in onPostExecute receive a success result.
     */
    public DeleteDepartmentAsyncTask(Activity activity, String tCompanyId, String depId, String tqyescode, String tLoginId){
        this.mActivity = activity;
        this.tCompanyId = tCompanyId;
        this.depId=depId;
        this.tqyescode=tqyescode;
        this.tLoginId=tLoginId;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the request. setCancelable(false) stops the back key from
        // closing the dialog, so it stays up until onPostExecute dismisses it.
        dialog = new ProgressDialog(mActivity);
        dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        // Holds the raw response body so the catch blocks can save it in debug mode. It remains ""
        // if the failure happens before the body is read.
        String exInfo="";
        try {
            HttpResponse httpResponse=ApplicationServiceInvoker.deleteDepartment(depId, tqyescode);
            if (HttpUtil.isAvaliable(httpResponse)) {
                exInfo= EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObject = new JSONObject(exInfo);
                // The body must be JSON with a boolean "result". On false, the "msg" code is
                // mapped: "10.101" to the no-authority text and "21.102" to the department-missing
                // text. Any other code returns the whole raw body, which is then shown as the
                // toast.
                if (jsonObject.getBoolean("result")){//成功
                    return null;
                }else{//失败
                    if(jsonObject.getString("msg").equals("10.101")){
                        return mActivity.getResources().getString(R.string.not_authority);
                    }
                    if(jsonObject.getString("msg").equals("21.102")){
                        return mActivity.getResources().getString(R.string.dep_not_exist);
                    }
                    return exInfo;
                }
            }else{
                return "无法连接到服务器";
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException and ParseException return their message only in debug mode.
            // Otherwise execution falls through to the connection-failure text at the end.
            Log.e(TAG,String.valueOf(e.getMessage()));
            if(QyesApp.debug){
                return e.getMessage();
            }
        } catch (ParseException e) {
            Log.e(TAG,e.getMessage());
            if(QyesApp.debug){
                return e.getMessage();
            }
        } catch (IOException e) {
            // Every other IOException returns a prefixed message in all modes. Debug builds also
            // save the error and the raw body to a file.
            Log.e(TAG,String.valueOf(e.getMessage()));
            if(QyesApp.debug){
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
            }
            return "服务端返回数据异常："+e.getMessage();
        } catch (Exception e) {
            // Reached, for example, when the body is not JSON or lacks "result" or "msg", since
            // the org.json getters then throw. A null message yields the bare prefix.
            if(e==null || e.getMessage()==null)  return "请求异常：";
            Log.e(TAG,e.getMessage());
            if(QyesApp.debug){
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
            }
            return "请求异常："+e.getMessage();
        }
        // Reached only from the two catch blocks that return nothing outside debug mode.
        return "无法连接到服务器";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dialog.dismiss();
        // Any non-null string is a failure text shown as a long toast. Null means the server
        // confirmed the deletion.
        if(result!=null){
            Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
        }else{
            // The checks use exact class equality, so a subclass of either activity, or any other
            // launcher, gets no success callback.
            if(mActivity.getClass().equals(OrganizationActivity.class)){
                OrganizationActivity organizationActivity=(OrganizationActivity)mActivity;
                organizationActivity.setDeleteDepResult(true,tqyescode,depId);
            }else if(mActivity.getClass().equals(DepartmentInfoActivity.class)){
                DepartmentInfoActivity departmentInfoActivity=(DepartmentInfoActivity)mActivity;
                departmentInfoActivity.setDeleteDepResult(true,tqyescode,depId);
            }
        }
    }

}
