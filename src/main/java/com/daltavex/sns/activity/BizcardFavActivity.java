/*
 * Loads the user's favourite business cards from a web service and lists them, each row with a
 * head image, name, company, a click that opens the card and a delete button. onCreate shows a
 * progress dialog and fetches the list on a background thread, then posts the response body as
 * "responseText" in a Message to handler. handler parses the "contacter" JSON array on the main
 * thread and calls createFavItem once per entry. createFavItem inflates a row, loads its head
 * image on a separate thread and posts the bitmap back with runOnUiThread. Deletion goes through
 * an AsyncTask that removes the row only when the server answers "true"; onDestroy recycles
 * bgBitmap if one is set.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizcardFavActivity extends BaseActivity {
	private static final String TAG = "BizcardFavActivity";

	private LinearLayout linearLayout = null;
	private Bitmap bgBitmap;

	private ProgressDialog progressDialog = null;

	@Override
	protected void onDestroy() {
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bizcard_fav);

		linearLayout = (LinearLayout) findViewById(R.id.bizcardFavsLayout);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.help_text_waitting));
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = WebsiteServiceInvoker.listCardFavorites();
					// When the service returns null no message is sent and the list stays empty;
					// the dialog is dismissed in finally whether or not the call succeeds.
					if (response != null) {
						HttpEntity entity = response.getEntity();
						String temp = EntityUtils.toString(entity);

						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("responseText", temp);

						message.setData(bundle);

						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					progressDialog.dismiss();
				}
			}
		}).start();
	}

	/**
	 * Builds one favourite row and appends it to linearLayout; it must run on the main thread,
	 * which is why handler calls it.
	 */
	private void createFavItem(final String accountId, final String qyesCode, String name, final String companyName, final int index) {
		final RelativeLayout layout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.bizcard_fav_item, null);
		final ImageView headImage = (ImageView) layout.findViewById(R.id.bizcardFavHeadImage);
		TextView nameText = (TextView) layout.findViewById(R.id.bizcardFavNameText);
		TextView companyText = (TextView) layout.findViewById(R.id.bizcardFavCompanyText);
		// The default head image stays in place when the code is blank or the download fails.
		headImage.setImageResource(R.drawable.myhead);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Skips the download when qyesCode is empty or the literal string "null", which is
				// what a JSON null comes through as from getString.
				if (!qyesCode.equals("") && !qyesCode.equals("null")) {
					try {
						String headUrl = ApplicationFileServiceInvoker.getUserHeadIconSmall(qyesCode, accountId);
						URL picUrl = new URL(headUrl);
						// The stream is decoded off the main thread, and only the view update is
						// posted back with runOnUiThread.
						final Bitmap pngBM = BitmapFactory.decodeStream(picUrl.openStream());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								headImage.setImageBitmap(pngBM);
							}
						});

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		nameText.setText(name);
		// An empty or "null" company name leaves the text view at its layout default.
		if (!"".equals(companyName) && !"null".equals(companyName)) {
			companyText.setText(companyName);
		}

		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the card view with the friend's login id and company code under the
				// "fLoginId"/"fQyescode" extra keys, marked as a person card.
				Intent intent = new Intent();
				intent.putExtra("fLoginId", accountId);
				intent.putExtra("fQyescode", qyesCode);
				intent.putExtra("bizcard_type", "person_bizcard");
				intent.setClass(BizcardFavActivity.this, BizcardShowActivity.class);
				startActivity(intent);
			}

		});

		layout.findViewById(R.id.delBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// doInBackground returns null on success or a message to show; onPostExecute uses
				// that null to decide between removing the row and showing a toast.
				new AsyncTask<Void, Integer, String>() {

					private ProgressDialog dialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						dialog = new ProgressDialog(BizcardFavActivity.this);
						dialog.setMessage(getResources().getString(R.string.waiting));
						// The dialog cannot be cancelled, so it stays until onPostExecute
						// dismisses it.
						dialog.setCancelable(false);
						dialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {
						try {
							HttpResponse httpResponse = WebsiteServiceInvoker.cancelFriendRelation(QyesApp.curAccount, accountId);
							// An unavailable response falls through to the generic "failed"
							// message at the end.
							if (HttpUtil.isAvaliable(httpResponse)) {
								String result = EntityUtils.toString(httpResponse.getEntity());
								if (result == null) {
									return getResources().getString(R.string.failed);
								}

								// Maps the server's plain-text replies: "true" means success
								// (null), two known status codes get their own strings, and
								// "false" or anything else counts as failure.
								if ("true".equals(result)) {
									return null;
								} else if ("false".equals(result)) {
									return getResources().getString(R.string.failed);
								} else if ("st_result_is_friend_already".equals(result)) {
									return getResources().getString(R.string.st_result_is_friend_already);
								} else if ("st_result_is_not_follow".equals(result)) {
									return getResources().getString(R.string.st_result_is_not_follow);
								} else {
									return getResources().getString(R.string.failed);
								}
							}
						} catch (ClientProtocolException e) {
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
							if (e != null && e.getMessage() != null) {
								return e.getMessage();
							}
						}
						return getResources().getString(R.string.failed);
					};

					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						dialog.dismiss();
						if (result == null) {
							// Only this row is removed; the other rows stay as they are.
							linearLayout.removeView(layout);
						} else {
							Toast.makeText(BizcardFavActivity.this, result, Toast.LENGTH_SHORT).show();
						}
					};
				}.execute();
			}
		});

		linearLayout.addView(layout);
	}

	/**
	 * Created as a field while the activity is constructed, so it is bound to the main looper and
	 * handleMessage can build views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 取服务器返回来的JSON字串，转数据对象
			String responseText = msg.getData().getString("responseText");
			JSONObject responseObject;
			try {
				responseObject = new JSONObject(responseText);
				// A reply without "contacter" adds nothing; a missing key inside an entry throws
				// JSONException, which ends the loop while the rows already added stay.
				if (responseObject.has("contacter")) {
					JSONArray jsonArray = responseObject.getJSONArray("contacter");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String accountId = jsonObject.getString("loginId");
						String qyesCode = jsonObject.getString("cpcode");
						String name = jsonObject.getString("name");
						String companyName = jsonObject.getString("cpname");

						createFavItem(accountId, qyesCode, name, companyName, i);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};
}
