/*
 * Fetches one article by its message identity behind a progress dialog and gives the reply's
 * content string to whichever of two activities started the task. doInBackground only stores the
 * raw response body in resultStr and returns null. Every failure path returns a message instead,
 * and onPostExecute parses resultStr only when the result is null.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.ArticleAiringActivity;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

public class GetArticleInfoAsyncTask extends AsyncTask<Void, Integer, String> {

    private static final String TAG = "GetArticleInfoAsyncTask";

    private Activity mActivity;

    private ProgressDialog dialog;

    private String msgIdentity;
    /**
     * Written on the worker thread and read in onPostExecute, which runs after doInBackground
     * returns.
     */
    private String resultStr;

    public GetArticleInfoAsyncTask(Activity activity, String msgIdentity) {
        this.mActivity = activity;
        this.msgIdentity = msgIdentity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here and dismissed first thing in onPostExecute, whatever the result.
        dialog = new ProgressDialog(this.mActivity);
        dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
        dialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        // A failure message is not shown anywhere. onPostExecute only dismisses the dialog and
        // does nothing else for a non-null result.
        if (!Utils.networkAvailable(mActivity)) {
            return mActivity.getResources().getString(R.string.check_network);
        }
        try {

            HttpResponse response = WebsiteServiceInvoker.getArticleInfo(msgIdentity);

            if (HttpUtil.isAvaliable(response)) {
                resultStr = EntityUtils.toString(response.getEntity());
                return null;
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage());
            return e.getMessage();
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            return e.getMessage();
        } catch (IOException e) {
            // A null message is replaced by the failed string. The result must stay non-null, or
            // onPostExecute would treat the failure as success.
            if (e.getMessage() == null) {
                return mActivity.getResources().getString(R.string.failed);
            }
            Log.e(TAG, e.getMessage());
            return e.getMessage();
        } catch (Exception e) {
            if (e == null || e.getMessage() == null) {
                return mActivity.getResources().getString(R.string.failed);
            } else {
                Log.e(TAG, e.getMessage());
                return e.getMessage();
            }
        }
        // Reached when the response is unavailable; it is reported as the failed string.
        return mActivity.getResources().getString(R.string.failed);
    }

    @Override
    protected void onPostExecute(String result) {
        dialog.dismiss();

        super.onPostExecute(result);

        if (result == null) {
            if (mActivity instanceof ArticleAiringActivity) {
                ArticleAiringActivity ac = (ArticleAiringActivity) mActivity;
                JSONObject obj = JSON.parseObject(resultStr);
                // Only a true result is used. ArticleAiringActivity keeps the content and shows
                // its title, while NewsList4TuwenActivity only keeps the content string.
                if (obj.getBoolean("result")) {
                    ac.article = obj.getString("content");
                    // The content is itself a JSON string and is parsed again to read the title.
                    JSONObject arJson = JSON.parseObject(ac.article);
                    TextView articleView = (TextView) ac.findViewById(R.id.article_name);
                    articleView.setText(arJson.getString("title"));
                }
            } else if (mActivity instanceof NewsList4TuwenActivity) {
                NewsList4TuwenActivity nac = (NewsList4TuwenActivity) mActivity;
                JSONObject obj = JSON.parseObject(resultStr);
                if (obj.getBoolean("result")) {
                    nac.articleStr = obj.getString("content");
                }
            }
        }
    }
}
