/*
 * Fetches OCR results for the messageId and imageType extras and lists each as a label and value
 * row. An inline AsyncTask shows a progress dialog, calls AppApiService off the main thread, keeps
 * a non-empty result array in jsonAry and returns null on success or an error string otherwise.
 * onPostExecute then inflates one textview1 row per object, or shows a toast.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OcrActivity extends BaseActivity {
	private LinearLayout container;
	private Activity mActivity;
	private String imageType;
	private String messageId;
	private JSONArray jsonAry;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr_ll);
		this.mActivity=this;
		container = (LinearLayout) findViewById(R.id.container);
		messageId = getIntent().getStringExtra("messageId");
		imageType = getIntent().getStringExtra("imageType");
		if(null==messageId||null==imageType){
			finish();
			// The return keeps the task from starting after finish when either extra is missing.
			return;
		}

		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(mActivity);
				dialog.setMessage(mActivity.getResources().getString(
						R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				String errMsg = null;
				ApiMsg msg = AppApiService.getOcrImageInfoByMsgId(messageId,imageType);
				if (ApiUtil.checkErr(msg)) {
					errMsg = msg.getErrMsg();
				} else {
					JSONArray objList = ApiUtil.initJsonArray(msg
							.getOrContent());
					if (null != objList && objList.length() > 0) {
						// jsonAry is set only on this path, the only one where onPostExecute reads
						// it.
						jsonAry = objList;
					}else{
						// An empty or unparsable array counts as an error with this message.
						errMsg = "未获取到数据";
					}
				}
				return errMsg;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				if (result == null) {
					// Each object needs "prop" and "value"; a missing key throws JSONException
					// before addView, so that row is skipped and the rest still appear.
					for (int i = 0; i < jsonAry.length(); i++) {
						try {
							JSONObject obj = jsonAry.getJSONObject(i);
							LinearLayout rl = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.textview1, null);
							TextView display = (TextView)rl.findViewById(R.id.display);
							TextView value = (TextView)rl.findViewById(R.id.value);
							display.setText(obj.get("prop").toString());
							value.setText(obj.get("value").toString());
							container.addView(rl);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else{
					// Both server messages and the local no-data text go through
					// ErrorCode.getErrorDetails before display.
					Toast.makeText(OcrActivity.this, ErrorCode.getErrorDetails(result),Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
