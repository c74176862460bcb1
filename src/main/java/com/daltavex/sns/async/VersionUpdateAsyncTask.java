/*
 * Asks the server whether a newer build exists, then either offers to download and install it or
 * moves the user on from LoadingActivity to LoginActivity. doInBackground reads the installed
 * versionCode, sends it, and fills resultCode, newApk, apkUrl, info and errinfo from the JSON
 * reply. It returns null whenever a reply was parsed, and an error string otherwise. onPostExecute
 * reads those fields on the UI thread: a non-null string is toasted, resultCode 1 opens an update
 * dialog, and any other code continues to login when the host is LoadingActivity. Accepting the
 * dialog downloads the APK with FinalHttp into the app directory after a path check, and launches
 * the package installer when the download succeeds.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.LoadingActivity;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本升级异步任务
 *
 */
public class VersionUpdateAsyncTask extends AsyncTask<Void, Integer, String> {

    private static final String TAG = "VersionUpdateAsyncTask";

    private Activity activity;                   // Activity对象
    /**
     * No code in this class assigns dialog, so the null check in onPostExecute is what keeps its
     * dismiss call from failing.
     */
    private ProgressDialog dialog;              // 进度条控件

    /**
     * Stays 0 until a reply is parsed. Code 1 fills newApk, apkUrl and info, code -1 fills
     * errinfo, and every code other than 1 leads to the same continue-to-login path.
     */
    private int resultCode;           // 查询结果代码
    private String newApk;
    private String apkUrl;
    private String info;              // 描述信息
    private String errinfo;           // 当检查版本异常信息info
    /**
     * 构造方法
     *
     * @param activity Activity对象
     */
    public VersionUpdateAsyncTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Resolves both paths canonically, which folds away ".." and follows symlinks, then requires
     * the target to start with the base plus a separator, so "/a/bc" is not taken as inside
     * "/a/b". For example, with base "/d/app", the path "/d/app/x.apk" passes, while
     * "/d/app/../x.apk" resolves to "/d/x.apk" and fails. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 异步任务第一个方法
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // 拉取数据
    @Override
    protected String doInBackground(Void... params) {
        // The network check comes first, so no package lookup or request is made while offline;
        // its message is returned whatever the debug flag.
        if (!Utils.networkAvailable(activity)) { // 检查网络是否可用
            return activity.getResources().getString(R.string.check_network);
        }
        PackageManager pm = activity.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The installed build's versionCode is the value sent to the server for comparison.
        int curVersionCode = pi.versionCode;
        String exInfo = "";
        try {
            HttpResponse httpResponse = WebsiteServiceInvoker.checkUpdate4Android_old(curVersionCode);      // 获取返回信息
            String result = null;
            if (HttpUtil.isAvaliable(httpResponse)) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }
            // Records the body, or null, for the debug exception file.
            exInfo = result;
            // A blank or unavailable body skips parsing and falls through to the final return.
            if (result != null && result != null && !"".equals(result.trim())) {
                JSONObject jsonObj = new JSONObject(result);
                resultCode = jsonObj.getInt("resultCode");
                if (resultCode == 1) {
                    String str = jsonObj.getString("info");
                    // The info text is split on "#" into three parts in a fixed order: file name,
                    // download URL, description. For example, "a#b#c" gives newApk "a", apkUrl "b"
                    // and info "c". Fewer than three parts throws ArrayIndexOutOfBoundsException,
                    // which the generic Exception handler catches.
                    String infos[] = new String(str.getBytes(), "UTF-8").split("#");
                    newApk = infos[0];
                    apkUrl = infos[1];
                    info = infos[2];
                }else if(resultCode == -1){
                    errinfo = jsonObj.getString("errinfo");
                }
                // null is returned for every parsed reply, including codes other than 1 and -1, so
                // onPostExecute must branch on resultCode rather than on the return value.
                return null;
            }
        } catch (KeyManagementException e) {
            // Security, URL and IO failures expose the raw message only in debug; release builds
            // show the generic data_wrong text.
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                return e.getMessage();
            }
            return activity.getResources().getString(R.string.data_wrong);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                return e.getMessage();
            }
            return activity.getResources().getString(R.string.data_wrong);
        }  catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                return e.getMessage();
            }
            return activity.getResources().getString(R.string.data_wrong);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                return e.getMessage();
            }
            return activity.getResources().getString(R.string.data_wrong);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                // JSON and generic failures additionally write the message and the raw body to the
                // exception file in debug.
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "checkUpdate4Android_old");
                return "服务端返回数据异常：" + e.getMessage();
            }
            return activity.getResources().getString(R.string.data_wrong);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "checkUpdate4Android_old");
                return "请求异常：" + e.getMessage();
            }
            return activity.getResources().getString(R.string.data_wrong);
        }
        // Reached only when no usable body came back: debug shows a short fixed text, release
        // shows data_wrong.
        return QyesApp.debug ? "失败" : activity.getResources().getString(R.string.data_wrong);
    }

    // 数据加载完毕之后
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (dialog != null) {
            dialog.dismiss();
        }
        // An error string takes priority, so resultCode is consulted only after a reply was
        // parsed.
        if (result != null) {
            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
        } else if (resultCode == 1) {   // 有新版本
            // The update prompt shows the new file name and the description taken from the split
            // info text.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.update_tips))
                    .setMessage(newApk + "\n" + info)
                    .setPositiveButton(activity.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    FinalHttp fh = new FinalHttp();
                                    // The server-supplied name becomes the file name; for example,
                                    // newApk "a" gives the app directory plus separator plus
                                    // "a.apk".
                                    final String apkpath = QyesApp.getAppDir() + File.separator
                                            + newApk + ".apk";
                                    // A name that climbs out of the app directory, such as "../x",
                                    // fails the check, and nothing is downloaded.
                                    if (!isInsideDir(String.valueOf(QyesApp.getAppDir()), apkpath)) {
                                        Toast.makeText(activity, activity.getResources().getString(R.string.data_wrong),
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // apkUrl is the middle part of the split info text; line
                                    // breaks are stripped so the download receives a single-line
                                    // URL.
                                    apkUrl = apkUrl.replace("\n", "");
                                    fh.download(apkUrl, apkpath,
                                            new AjaxCallBack() {
                                                // The progress dialog is built when the callback is
                                                // created inside onClick on the UI thread, then
                                                // shown in onStart.
                                                ProgressDialog pDialog = new ProgressDialog(activity);

                                                @Override
                                                public void onStart() {
                                                    super.onStart();
                                                    pDialog.setMessage(activity.getResources().getString(R.string.downloading));
                                                    pDialog.setCancelable(false);
                                                    pDialog.show();
                                                }

                                                @Override
                                                public void onFailure(
                                                        Throwable t,
                                                        int errorNo,
                                                        String strMsg) {
                                                    pDialog.dismiss();
                                                    Log.e(TAG, strMsg);
                                                    // The download's failure message is both logged and
                                                    // shown to the user.
                                                    Toast.makeText(activity, strMsg, Toast.LENGTH_LONG).show();
                                                    super.onFailure(t, errorNo, strMsg);
                                                }

                                                @Override
                                                public void onLoading(long count,
                                                                      long current) {
                                                    // Sizes are scaled to KiB so large byte counts fit
                                                    // an int; for example, 5,242,880 bytes gives a
                                                    // maximum of 5120.
                                                    pDialog.setMax((int) (count / 1024));
                                                    pDialog.setProgress((int) (current / 1024));
                                                }

                                                @Override
                                                public void onSuccess(Object t) {
                                                    // 下载成功
                                                    pDialog.dismiss();
                                                    Intent intent = new Intent(
                                                            Intent.ACTION_VIEW);
                                                    // A file URI to the saved path, typed as an Android
                                                    // package archive, hands the APK to the system
                                                    // installer.
                                                    intent.setDataAndType(
                                                            Uri.parse("file://"
                                                                    + apkpath),
                                                            "application/vnd.android.package-archive");
                                                    activity.startActivity(intent);
                                                }

                                            });
                                }
                            })
                    .setNegativeButton(activity.getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                    // Declining the update continues to login only from
                                    // LoadingActivity; from any other host, the dialog simply
                                    // closes.
                                    if (activity.getClass().equals(LoadingActivity.class)) {
                                        Intent intent = new Intent(activity, LoginActivity.class);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(
                                                R.anim.push_left_in,
                                                R.anim.push_left_out);
                                        activity.finish();
                                    }
                                }
                            }).create().show();
        } else if (resultCode == 2) {
            if (activity.getClass().equals(LoadingActivity.class)) {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(
                        R.anim.push_left_in,
                        R.anim.push_left_out);
                activity.finish();
            }
        } else {
            // Covers all remaining codes, including 0 and -1, so LoadingActivity always moves on
            // to login.
            if (activity.getClass().equals(LoadingActivity.class)) {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(
                        R.anim.push_left_in,
                        R.anim.push_left_out);
                activity.finish();
            }
        }
    }
}
