/*
 * Shows the workflow history of one record, identified by the topicdataid and serverCode extras of
 * the launching Intent. A background task fetches the history while a non-cancelable progress
 * dialog is shown. On success it stores the server's "content" array in the jsonArray field and
 * returns null; otherwise it returns an error message. onPostExecute then dismisses the dialog and
 * either shows the message as a toast or passes the array to createItem, which inflates one row
 * per step into detailLayout.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.IOException;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流程历史记录View
 */
public class ProcessHistoryActivity extends DaltavexActivity {
	public static final String TAG = "ProcessHistoryActivity";
	
	public LinearLayout detailLayout;
	private String topicdataid;
	private JSONArray jsonArray;
	
	public TextView locationTextView;
	private String serverCode;
	
	protected int currentFontStyle = 0;
	/**
	 * Returns the style resource id saved under "fontStyle", or normal_font_style if none was
	 * saved.
	 */
	protected int getFontStyle() {
		SharedPreferences datas = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);

		return datas.getInt("fontStyle", R.style.normal_font_style);
	}  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentFontStyle = getFontStyle();
		this.setTheme(currentFontStyle); // 在setContentView之前设置主题
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.process_history);
		
		detailLayout = (LinearLayout) findViewById(R.id.detailLayout);

		Intent intent = getIntent();
		topicdataid = intent.getStringExtra("topicdataid");
		locationTextView = new TextView(this);
		
		Intent intent2 = getIntent();
		String title2 = intent2.getStringExtra("title");
		serverCode = intent2.getStringExtra("serverCode");
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(title2);
		
		// A null result means success and leaves the parsed array in jsonArray; any non-null
		// string is an error text to show.
		new AsyncTask<Void, Integer, String>() {
			ProgressDialog dialog;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(ProcessHistoryActivity.this);
				dialog.setMessage(getResources().getString(
						R.string.help_text_waitting));
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				String exInfo = "";
				try {
					HttpResponse httpResponse = ApplicationServiceInvoker
							.getWorkflowHistoryView(topicdataid,serverCode);
					// A response that isn't available, or a "result" other than "true", falls
					// through to the generic failed message at the end.
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());

						JSONObject json = new JSONObject(result);
						
						
						String resultValue = json.getString("result");
						
						// getString turns a JSON boolean true into "true", so this accepts the
						// flag as either a boolean or a string.
						if("true".equals(resultValue)) {
							jsonArray = json.getJSONArray("content");
							
							return null;
						}
					}
					
				} catch (ClientProtocolException e) {
					
					Log.e(TAG, String.valueOf(e));
					
					// Falls back to the generic failed text when the exception has no message.
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					
					return e.getMessage();
				} catch(IOException e) {
					Log.e(TAG, e.getMessage());
					
					return e.getMessage();
				} catch(JSONException e){
					Log.e(TAG, e.getMessage());
					// The error is written to a file only in debug builds; exInfo is still "" at
					// this point.
					if(QyesApp.debug){
						ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo,"getHistoryOfProcess");	
					}
					
					return e.getMessage();
				} catch (Exception e) {
					Log.e(TAG, String.valueOf(e));
					if(QyesApp.debug){
						ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo,"getHistoryOfProcess");	
					}
					
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				}
				
				return getResources().getString(R.string.failed);
			}
			
			@Override
			protected void onPostExecute(String message) {
				super.onPostExecute(message);
				
				dialog.dismiss();
				
				// jsonArray was set on the background thread and is only read here, after
				// doInBackground has finished.
				if(message != null) {
					Toast.makeText(ProcessHistoryActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					createItem(jsonArray);
				}
				
			}
		}.execute();
	}
	
	private void createItem(JSONArray jsonArray) {
		// Each element becomes one numbered row. The row is added before its fields are filled, so
		// a JSONException leaves that row partly filled and the loop moves on to the next element.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				LinearLayout item_layout = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.process_history_item, null);
				detailLayout.addView(item_layout);
				
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				
				// "Y" marks the step that is still pending; every other value is treated as a
				// finished step.
				String iscurrent = jsonObj.getString("iscurrent");
				
				String nodename = jsonObj.getString("nodename");
				
				if(jsonObj.has("action")) {
					// For example, nodename "Approve" with action "agree" shows as
					// "Approve(agree)".
					nodename += "(" + jsonObj.getString("action") + ")";
				}
				
				((TextView)item_layout.findViewById(R.id.current_node_name)).setText(nodename);
				
				((TextView)item_layout.findViewById(R.id.number)).setText(String.valueOf(i+1));
				
				ImageView img = (ImageView) item_layout.findViewById(R.id.img);
				
				
				
				if("Y".equals(iscurrent)) {
					// The pending step hides its connecting line and gets a red border and a red
					// number badge.
					item_layout.findViewById(R.id.vertical_line).setVisibility(View.GONE);
					
					JSONArray people = jsonObj.getJSONArray("people");
					
					((TextView)item_layout.findViewById(R.id.current_node_name)).setBackgroundResource(R.drawable.red_round_border);
					((TextView)item_layout.findViewById(R.id.number)).setBackgroundResource(R.drawable.red_circle_bg);
					// More than one person: a group image is shown and the name is hidden.
					// Otherwise only the first person is used, and an empty people array makes
					// getJSONObject(0) throw, which the catch below handles.
					if(people.length() > 1) {//多人用多人形象,隐藏发起人.
						img.setImageResource(R.drawable.mycompany);
						item_layout.findViewById(R.id.name).setVisibility(View.GONE);
						
					}else {
						String login_id = jsonObj.getJSONArray("people").getJSONObject(0).getString("login_id");
						String qyes_code = jsonObj.getJSONArray("people").getJSONObject(0).getString("qyes_code");
						String name = jsonObj.getJSONArray("people").getJSONObject(0).getString("name");
						FinalBitmap fb = FinalBitmap.create(ProcessHistoryActivity.this);
						((TextView)item_layout.findViewById(R.id.name)).setText(name);
						
						// myhead is shown while the avatar loads and stays if loading fails.
						fb.configLoadfailImage(R.drawable.myhead);
						fb.configLoadingImage(R.drawable.myhead);
						fb.display(img, ApplicationFileServiceInvoker.getUserHeadIconSmall(qyes_code, login_id));
					}
					
				} else {
					// A finished step shows only the first entry in people, along with that
					// person's avatar, the form data and the time.
					String name = jsonObj.getJSONArray("people").getJSONObject(0).getString("name");
					((TextView)item_layout.findViewById(R.id.name)).setText(name);
					
					String login_id = jsonObj.getJSONArray("people").getJSONObject(0).getString("login_id");
					String qyes_code = jsonObj.getJSONArray("people").getJSONObject(0).getString("qyes_code");
					FinalBitmap fb = FinalBitmap.create(ProcessHistoryActivity.this);
					
					fb.configLoadfailImage(R.drawable.myhead);
					fb.configLoadingImage(R.drawable.myhead);
					fb.display(img, ApplicationFileServiceInvoker.getUserHeadIconSmall(qyes_code, login_id));
					
					// "data" may be an array or a string holding one
					JSONArray data;
					try {
						data = jsonObj.getJSONArray("data");
					}catch(Exception e) {
						
						// If the string doesn't parse as a JSON array, the JSONException from this
						// line goes to the outer catch for this row.
						data = new JSONArray(jsonObj.getString("data"));
					}
					
					LinearLayout linearLayout = (LinearLayout) item_layout.findViewById(R.id.componentLayout);
					
					// The form data goes to WidgetUtil as JSON text and is built into this row's
					// componentLayout.
					WidgetUtil.buildTextViewOfMsg4ProcessForm(data.toString(), null, "流程表单", QyesApp.curAccount, ProcessHistoryActivity.this, linearLayout,serverCode);
					
					String time = jsonObj.getString("time");
					
					// The time is converted by TimeUtils to the Asia/Shanghai zone, with
					// "yyyy-MM-dd HH:mm" as both the input and output pattern.
					time = TimeUtils.string2Timezone("yyyy-MM-dd HH:mm", time,
			                 "yyyy-MM-dd HH:mm", "Asia/Shanghai");
					TextView timeTextView = (TextView) item_layout.findViewById(
		                      R.id.time);
		              timeTextView.setText(time);
		              
				}

			} catch (JSONException e) {
				// A failure affects only one row: it is logged, saved to a file in debug builds,
				// and shown as a toast.
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", "","getHistoryOfProcess");	
				}
				Toast.makeText(ProcessHistoryActivity.this, e.getMessage(),
				      Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
