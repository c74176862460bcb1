/*
 * Forwards an article to the square under a chosen subscription account. onCreate starts
 * GetArticleInfoAsyncTask with this activity and the msgIdentity extra. showPteam opens
 * SubscriptionListActivity, and its result fills pteamNo, scope and the name label; article is
 * public and is not assigned within this class. sendShare reads the typed text and calls
 * shareDlkThing, which posts a saveMessage request off the main thread. On success it opens
 * MainActivity on its second radio tab; on failure it shows a toast.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.subscription.SubscriptionListActivity;
import com.daltavex.sns.async.GetArticleInfoAsyncTask;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAiringActivity extends BaseActivity {
	private String fQyescode;
	private String msgIdentity;
	private String messageContent;
	public String pteamNo;// 所选中的订阅号编号
	public String scope;// 所选中的订阅号所属企业编号
	public String article;

	private String TAG = "ArticleAiringActivity";
	/**
	 * Request code for the subscription picker; onActivityResult matches on it.
	 */
	public int TO_SUBSCRIPTION_SHOW = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_to_square);
		msgIdentity = getIntent().getStringExtra("msgIdentity");
		new GetArticleInfoAsyncTask(this,msgIdentity).execute();
	}

	// 转发到广场
	public void sendShare(View v) {
		EditText editText = (EditText) findViewById(R.id.title_id);
		messageContent = editText.getText().toString();
		shareDlkThing();
	}

	// 显示订阅号列表
	public void showPteam(View v) {
		Intent intent = new Intent(ArticleAiringActivity.this,SubscriptionListActivity.class);
		intent.putExtra(SubscriptionListActivity.IS_ARTICLE_SHARE, true);
		startActivityForResult(intent, TO_SUBSCRIPTION_SHOW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选中订阅号返回
		if (resultCode == RESULT_OK && requestCode == TO_SUBSCRIPTION_SHOW) {
			// pteamNo is overwritten even when the picker returns no value; scope and the label
			// change only when a value is present.
			pteamNo = data.getStringExtra("pteamNo");
			if (pteamNo != null) {
				String pteamName = data.getStringExtra("pteamName");
				scope = data.getStringExtra("scope");
				TextView snView = (TextView) findViewById(R.id.subscription_name);
				snView.setText(pteamName);
			}
		}
	}

	public void shareDlkThing() {
		// doInBackground returns null for success and a message string for any failure;
		// onPostExecute branches on exactly that.
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(ArticleAiringActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.waiting));
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					Map<String, Object> datas = new HashMap<String, Object>();
					datas.put("messageContent", messageContent);
						datas.put("sendType", "new");
						// tQyescode is the picked subscription's scope, so it is null until a
						// subscription has been chosen.
						datas.put("tQyescode", scope);
					datas.put("location", "");
					datas.put("alarm", new JSONArray().toString());
					datas.put("fromQyescode", QyesApp.qyescode);
					datas.put("messageType", "2");
					datas.put("user", QyesApp.employeeName);
					datas.put("receiverInfo", new JSONArray().toString());
					datas.put("fromType", "1");
					datas.put("formContent", "[]");
					datas.put("modifyTimestamp", "0");
					datas.put("formModifyTime", "0");
					datas.put("scene", "forwardToSquare");
					datas.put("pteamNo", pteamNo);
					datas.put("article", article);
					// The saveMessage request goes through the retrying invoker, keyed by the
					// sender's qyescode taken back out of the same map.
					HttpResponse httpResponse = ApplicationServiceInvoker.requestSnsWithRetry("saveMessage",
							datas, datas.get("fromQyescode").toString());
					if (!HttpUtil.isAvaliable(httpResponse)) {
						return getResources().getString(R.string.failed);
					}
					String result = EntityUtils.toString(httpResponse.getEntity());
					JSONObject jobj = new JSONObject(result);
					// "true" means success. The msg codes "10.105" and "85.101" map to the
					// no-authority and choose-subscription messages; any other failure falls
					// through to the generic failed string after the try.
					if ("true".equals(jobj.getString("result"))) {
						return null;
					} else if ("10.105".equals(jobj.get("msg"))) {
						return getResources().getString(R.string.not_authority);
					} else if ("85.101".equals(jobj.get("msg"))) {
						return getResources().getString(R.string.please_choose_subscription);
					}
				} catch (ClientProtocolException e) {
					// Each catch logs the exception and returns its message as the error text.
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				}
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				// The dialog shown in onPreExecute is dismissed first, on both success and
				// failure.
				progressDialog.dismiss();
				if (result != null) {
					// In debug builds the specific error text is shown; otherwise only the generic
					// publish_failed message appears.
					if (QyesApp.debug) {
						Toast.makeText(ArticleAiringActivity.this, result, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ArticleAiringActivity.this, R.string.publish_failed, Toast.LENGTH_SHORT).show();
					}
				} else {
					Intent intent = new Intent(ArticleAiringActivity.this,MainActivity.class);
					// The static radioBtnId is set before starting MainActivity so it opens on the
					// second radio button.
					QyesApp.radioBtnId = R.id.activity_group_radioButton2;
					startActivity(intent);
				}
			}
		}.execute();
	}
}
