/*
 * Lets the user build a new form template or edit an existing one as a vertical list of field
 * rows, each row's tag holding either a placeholder key or the field's JSON configuration. In
 * update mode, onCreate loads the form from the server in the background and fills the rows with
 * initData4Update. Tapping a row opens FieldConfigureActivity, and onActivityResult finds that row
 * again by its tag and replaces the tag with the returned JSON. A context menu deletes a row or
 * enters a cover mode for moving it, and the back key leaves that mode. submit checks every row
 * and the name, then hands the collected JSON to BusinessFormAddOrUpdateAsyncTask.
 */
package com.daltavex.sns.activity.form;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.FieldConfigureActivity;
import com.daltavex.sns.async.BusinessFormAddOrUpdateAsyncTask;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.CompatUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFormUpdateActivity extends DaltavexActivity {

	/**
	 * Intent extra keys shared with FieldConfigureActivity in both directions; the value strings
	 * must match on both sides.
	 */
	public static final String FIELD_NAME = "fieldName";
	public static final String COMPOENET_ID = "component_id";
	
	public static final String FORM_ID = "form_id";
	public static final String FORM_NAME = "formName";
	public static final String OPERATE_TYPE = "operate_type";
	public static final String OPERATE_TYPE_ADD = "operate_type_add";
	public static final String OPERATE_TYPE_UPDATE = "operate_type_update";
	
	public static final String FIELD_TYPE = "field_type";
	public static final String FIELD_DEFAULT_VALUE = "field_default_value";
	public static final String FIELD_NOT_NULL = "field_not_null";
	public static final String FIELD_OPTIONS = "options";
	public static final String YES = "yes";
	public static final String NO = "no";
	public static final String T_QYESCODE="tQyescode";
	public static final String FIELD_ID="id";
	
	/**
	 * Request code checked in onActivityResult so that only results from FieldConfigureActivity
	 * update a row.
	 */
	protected static final int TO_FIELD_CONFIG_REQUEST_CODE = 1001;
	/**
	 * Holds the field rows followed by one trailing child that is not a field; every loop stops at
	 * count - 1 and new rows are inserted before that child so it stays last.
	 */
	private LinearLayout fieldsLayout;
	private String operate_type = OPERATE_TYPE_ADD;
	/**
	 * Counter appended to the default name of each new field, so successive adds are named with
	 * suffixes 1, 2, 3 and so on.
	 */
	private int newFieldIndex = 1;
	/**
	 * True while the reordering cover is shown; onKeyDown reads it so the back key closes the
	 * cover instead of the screen.
	 */
	private boolean showCover = false;
	private String formId;
	private String formName;
	private String id;
	public String tQyescode;
	
	/**
	 * Returning true for the back key while the cover is up consumes the event, so only the cover
	 * closes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && showCover) {
			setShowCover(false, null);
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.business_form_update);

		this.fieldsLayout = (LinearLayout) this.findViewById(R.id.fieldsLayout);

		// Starts with the cover hidden so the name box shows and the cover buttons are gone.
		this.setShowCover(false, null);

		operate_type = this.getIntent().getStringExtra(OPERATE_TYPE);
		tQyescode = getIntent().getStringExtra(T_QYESCODE);
		// Any value other than OPERATE_TYPE_ADD, including a missing extra, takes the update path
		// below.
		if (OPERATE_TYPE_ADD.equals(operate_type)) {
			TextView textView = (TextView) this.findViewById(R.id.title);
			textView.setText(R.string.custome_note_type);
		} else {  //修改
			// Update mode needs the server copy of the form, so without a network the screen
			// closes at once.
			if (!Utils.networkAvailable(this)) {
				Toast.makeText(this, R.string.check_network,
						Toast.LENGTH_SHORT).show();
				this.finish();
				return;
			}
			formId = this.getIntent().getStringExtra(FORM_ID);
			new AsyncTask<Void, Void, String>() {

				private ProgressDialog progressDialog;
				private JSONArray options;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					this.progressDialog = new ProgressDialog(
							BusinessFormUpdateActivity.this);
					this.progressDialog.setMessage(getResources().getString(
							R.string.waiting));
					this.progressDialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						HttpResponse hr = ApplicationServiceInvoker
								.getFormTypeBeforeUpdate(formId,tQyescode);
						if (HttpUtil.isAvaliable(hr)) {
							String jsonStr = EntityUtils
									.toString(hr.getEntity());
							JSONObject jsonObj = new JSONObject(jsonStr);
							if (jsonObj.has("result")) {
								if ("true".equals(jsonObj.getString("result"))) {
									JSONObject jo = jsonObj
											.getJSONObject("content");
									formName = jo.getString("name");
									options = jo.getJSONArray("options");
									return null;
								}
							}
						}
					} catch (Exception e) {
						Log.e(BusinessFormUpdateActivity.this.getClass().toString(), e.getMessage());
					}
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					this.progressDialog.dismiss();
					super.onPostExecute(result);
					// On success the name goes into both the title and the form_type_name box,
					// which submit later reads back as the name to save.
					if (result == null) {
						TextView titleTextView = (TextView) BusinessFormUpdateActivity.this
								.findViewById(R.id.title);
						titleTextView.setText(formName);
						titleTextView = (TextView) BusinessFormUpdateActivity.this
								.findViewById(R.id.form_type_name);
						titleTextView.setText(formName);
						initData4Update(options);
						setShowCover(false, null);
					} else {
						Toast.makeText(BusinessFormUpdateActivity.this, result,
								Toast.LENGTH_SHORT).show();
						BusinessFormUpdateActivity.this.finish();
					}
				}

			}.execute();

		}
	}

	/**
	 * Builds one row per element of the server's options array and inserts each before the
	 * trailing child, so rows keep the server's order. The row tag is the whole JSON object as a
	 * string, which later serves both as the configuration and as the lookup key sent with the
	 * request. A JSONException stops the loop, so rows already added stay.
	 */
	public void initData4Update(JSONArray options) {
		JSONObject jsonObj = null;
		
		try {
			for (int i = 0; i < options.length(); i++) {
				final FrameLayout fieldLayout;
				jsonObj = options.getJSONObject(i);
				String defaultValue = "";
				// A default counts only when present, not JSON null, and not the literal string
				// "null".
				if(jsonObj.has("default") && !jsonObj.isNull("default")&&!"null".equals((jsonObj.get("default"))))
				{
					// For component "9" only the text after the first comma is shown: "12,Alice"
					// shows "Alice"; with no comma, indexOf gives -1, so the whole value shows.
					if(jsonObj.getString("component").equals("9"))
					{
						String userdefaultValue=jsonObj.getString("default");
						defaultValue=userdefaultValue.substring(userdefaultValue.indexOf(",")+1);
					}else{
						defaultValue=jsonObj.getString("default");
					}
				}
				
				fieldLayout = (FrameLayout) this.getLayoutInflater().inflate(
						R.layout.form_custom_field_item, null);
				
				TextView fieldValueView = (TextView) fieldLayout
						.findViewById(R.id.fieldValue);
				if(defaultValue.equals("null"))
				{
					defaultValue="";
				}
				fieldValueView.setText(defaultValue);
				
				String display = jsonObj.getString("display");
				TextView fieldNameView = (TextView) fieldLayout
						.findViewById(R.id.fieldName);
				fieldNameView.setText(display);
			
				String notnull =  "false";  
				if(jsonObj.has("notnull") && !jsonObj.isNull("notnull") )
				{
				  notnull = jsonObj.getString("notnull");
				}
				// Compared case-insensitively, so "YES" or "Yes" also shows the required marker; a
				// missing or null notnull is treated as "false".
				if("yes".equals(notnull.toLowerCase()))
				{
					fieldLayout.findViewById(R.id.notnull).setVisibility(View.VISIBLE);
					TextView notnullView = (TextView) fieldLayout
							.findViewById(R.id.notnull);
					notnullView.setText("必填");
				}
				
				fieldLayout.setTag(jsonObj.toString());
				fieldLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							updateToFieldConfigureActivity(fieldLayout);
						} catch (JSONException e) {
							Toast.makeText(BusinessFormUpdateActivity.this,
									e.getMessage(), Toast.LENGTH_SHORT).show();
						}

					}
				});

				int viewLayout = fieldsLayout.getChildCount();
				// Inserting at childCount - 1 keeps the trailing non-field child last.
				this.fieldsLayout.addView(fieldLayout, viewLayout - 1);
				registerForContextMenu(fieldLayout);
			}
		} catch (JSONException e) {
			Toast.makeText(BusinessFormUpdateActivity.this, e.getMessage(),
					Toast.LENGTH_SHORT).show();
			Log.e("BusinessFormUpdateActivity", e.getMessage());
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.operate);
		// Item ids 0 and 1 are the cases switched on in onContextItemSelected.
		MenuItem menuItem1 = menu.add(0, 0, Menu.NONE, R.string.delete_field);
		MenuItem menuItem2 = menu.add(0, 1, 1, R.string.exchange_position_for);
		// Stores the pressed row on each item so onContextItemSelected can get back the view the
		// menu was opened for.
		CompatUtil.setActionView(menuItem1, v);
		CompatUtil.setActionView(menuItem2, v);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		View v = CompatUtil.getActionView(item);

		switch (item.getItemId()) {
		case 0: // 删除字段
			// Deletion is skipped when the container holds a single child.
			if (this.fieldsLayout.getChildCount() == 1) {
				Toast.makeText(BusinessFormUpdateActivity.this,
						R.string.need_one_field, Toast.LENGTH_SHORT).show();
			} else {
				if (v != null) {
					this.fieldsLayout.removeView(v);
				}
			}
			break;
		case 1:// 调整位置
			// Enters cover mode with the pressed row as the row to move.
			setShowCover(true, v);
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Shows or hides the reordering cover on every field row and swaps the name box for the
	 * cover's add and save views. While shown, tapping row i's move indicator removes v and
	 * reinserts it at i, then closes the cover. Example with rows A, B, C and v = A: tapping C's
	 * indicator (i = 2) removes A, giving B, C, and adds it at 2, giving B, C, A.
	 */
	private void setShowCover(boolean isShow, final View v) {
		this.showCover = isShow;
		if (isShow) {
			this.findViewById(R.id.form_type_name).setVisibility(View.GONE); // 模板名称文本框
			this.findViewById(R.id.cover_add_field_view).setVisibility(
					View.VISIBLE); // 添加字段按钮所在的View
			this.findViewById(R.id.cover_save_btn_view).setVisibility(
					View.VISIBLE); // 保存按钮所在的View

			int count = this.fieldsLayout.getChildCount();
			for (int i = 0; i < count - 1; i++) {
				// Copied into a final local so each listener keeps its own target position.
				final int index = i;
				FrameLayout frameLayout = (FrameLayout) this.fieldsLayout
						.getChildAt(i);
				frameLayout.findViewById(R.id.cover_layout).setVisibility(
						View.VISIBLE);
				frameLayout.findViewById(R.id.moveIndicator).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// v is null only when the cover was opened without a row, and then
								// tapping does nothing.
								if (v != null) {
									fieldsLayout.removeView(v);
									fieldsLayout.addView(v, index);
									setShowCover(false, null);
								}
							}
						});
			}

		} else {
			this.findViewById(R.id.form_type_name).setVisibility(View.VISIBLE); // 模板名称文本框
			this.findViewById(R.id.cover_add_field_view).setVisibility(
					View.GONE); // 添加字段按钮所在的View
			this.findViewById(R.id.cover_save_btn_view).setVisibility(View.GONE); // 保存按钮所在的View

			// Hiding only resets visibility; the move listeners stay attached but sit under the
			// hidden cover.
			int count = this.fieldsLayout.getChildCount();
			for (int i = 0; i < count - 1; i++) {
				FrameLayout frameLayout = (FrameLayout) this.fieldsLayout
						.getChildAt(i);
				frameLayout.findViewById(R.id.cover_layout).setVisibility(
						View.GONE);
			}
		}
	}

	/**
	 * Adds an unconfigured row named from newFieldIndex. Its tag is the current time in
	 * milliseconds as a string, which never starts with "{", so the first tap opens the add flow
	 * with that tag as the key used to find the row again.
	 */
	public void addField(View v) {
		final FrameLayout frameLayout = (FrameLayout) this.getLayoutInflater()
				.inflate(R.layout.form_custom_field_item, null);
		final String fieldName = getResources().getString(R.string.field)
				+ newFieldIndex++;
		TextView textView = (TextView) frameLayout
				.findViewById(R.id.fieldName);
		textView.setText(fieldName);
		int count = this.fieldsLayout.getChildCount();
		this.fieldsLayout.addView(frameLayout, count - 1);
		frameLayout.setTag(String.valueOf(System.currentTimeMillis()));
		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Once onActivityResult has stored JSON in the tag, it starts with "{" and later
				// taps open the update flow instead.
				if (!frameLayout.getTag().toString().startsWith("{")) {
					addToFieldConfigureActivity(frameLayout, fieldName);
				} else {
					try {
						updateToFieldConfigureActivity(frameLayout);
					} catch (JSONException e) {
						Toast.makeText(BusinessFormUpdateActivity.this,
								e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		registerForContextMenu(frameLayout);
	}

	/**
	 * Sends the row's placeholder tag as COMPOENET_ID; the result must return it unchanged so
	 * findViewWithTag can locate the row.
	 */
	public void addToFieldConfigureActivity(FrameLayout frameLayout,
			String fieldName) {
		Intent intent = new Intent(this, FieldConfigureActivity.class);
		intent.putExtra(OPERATE_TYPE, OPERATE_TYPE_ADD);
		intent.putExtra(FIELD_NAME, fieldName);
		intent.putExtra(COMPOENET_ID, frameLayout.getTag().toString());
		intent.putExtra(T_QYESCODE, tQyescode);
		startActivityForResult(intent, TO_FIELD_CONFIG_REQUEST_CODE);
	}

	/**
	 * Reads the current configuration from the row's JSON tag and passes each value as a string
	 * extra, with the same null and "null" rules for notnull and default as initData4Update. The
	 * full JSON tag goes out as COMPOENET_ID and is how the row is found when the result returns.
	 * Throws JSONException if the tag does not parse or lacks display or component.
	 */
	public void updateToFieldConfigureActivity(FrameLayout frameLayout)
			throws JSONException {
		JSONObject jsonObj = new JSONObject(frameLayout.getTag().toString());
		Intent intent = new Intent(this, FieldConfigureActivity.class);
		intent.putExtra(OPERATE_TYPE, OPERATE_TYPE_UPDATE);
		String fieldDisplay = jsonObj.getString("display");
		intent.putExtra(FIELD_NAME, fieldDisplay);
		String notnull =  "false";
		if(jsonObj.has("notnull") && !jsonObj.isNull("notnull"))
		{
			notnull = jsonObj.getString("notnull");
		}
		String defaultValue = "";
		if(jsonObj.has("default") && !jsonObj.isNull("default")&&!"null".equals((jsonObj.getString("default"))))
		{
			defaultValue = jsonObj.getString("default");
		}
		intent.putExtra(FIELD_NOT_NULL, notnull);
		intent.putExtra(FIELD_DEFAULT_VALUE, defaultValue);

		String field_type = jsonObj.getString("component");
		intent.putExtra(FIELD_TYPE, field_type);
		intent.putExtra(T_QYESCODE, tQyescode);
		// options stays null when the key is absent, and onActivityResult adds it to the rebuilt
		// JSON only when non-null.
		String options =null;
		if(jsonObj.has("options"))
		{
			options = jsonObj.getString("options");
		}
		intent.putExtra(FIELD_OPTIONS, options);
		if(jsonObj.has("id"))
		{
			String id=jsonObj.getString("id");
			intent.putExtra("id",id);
		}
		intent.putExtra(COMPOENET_ID, frameLayout.getTag().toString());
		startActivityForResult(intent, TO_FIELD_CONFIG_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK
				&& requestCode == TO_FIELD_CONFIG_REQUEST_CODE && data != null) {
			String componentId = data.getStringExtra(COMPOENET_ID);
			String fieldName = data.getStringExtra(FIELD_NAME);
			String fieldDefaultValue = data.getStringExtra(FIELD_DEFAULT_VALUE);
			String fieldNotNull = data.getStringExtra(FIELD_NOT_NULL);
			String type = data.getStringExtra(FIELD_TYPE);
			String options = data.getStringExtra(FIELD_OPTIONS);
			String id=null;
			if(data.hasExtra("id"))
			{
				id=data.getStringExtra("id");
			}
			// The returned COMPOENET_ID is the row's current tag, either the timestamp or the
			// earlier JSON string, so this lookup finds the row that started the request.
			FrameLayout fieldLayout = (FrameLayout) this.fieldsLayout
					.findViewWithTag(componentId);

			// The tag is rebuilt from the returned extras alone, so only default, component,
			// display, notnull, and, when given, id and options remain in it.
			JSONObject josnObj = new JSONObject();
			try {
				josnObj.put("default", fieldDefaultValue);
				josnObj.put("component", type);
				josnObj.put("display", fieldName);
				josnObj.put("notnull", fieldNotNull);
				if(id!=null)
				{
					josnObj.put("id", id);
				}
				if (options != null) {
					josnObj.put(FIELD_OPTIONS, options);
				}
				
				// The full default is stored in the JSON above; only the text shown is cut after
				// the first comma for component "9", as in initData4Update.
				if(type.equals("9")&&fieldDefaultValue!=null)
				{
					fieldDefaultValue=fieldDefaultValue.substring(fieldDefaultValue.indexOf(",")+1);
				}
				TextView fieldValue = (TextView) fieldLayout
						.findViewById(R.id.fieldValue);
				fieldValue.setText(fieldDefaultValue);
				TextView fieldNameView = (TextView) fieldLayout
						.findViewById(R.id.fieldName);
				fieldNameView.setText(fieldName);
				if("yes".equals(fieldNotNull.toLowerCase()))
				{
					fieldLayout.findViewById(R.id.notnull).setVisibility(View.VISIBLE);
					TextView notnull = (TextView) fieldLayout
							.findViewById(R.id.notnull);
					notnull.setText("必填");
				}
				else
				{
					TextView notnull = (TextView) fieldLayout
							.findViewById(R.id.notnull);
					notnull.setText("");
				}

				// Set last so the row keeps its old tag, and therefore its lookup key, if building
				// the JSON failed earlier.
				fieldLayout.setTag(josnObj.toString());

			} catch (JSONException e) {

			}
		}
	}

	/**
	 * Validates in order before any work: at least one field row, every row configured, a
	 * non-empty name, and no clashing name in FormService for this tQyescode. It then builds
	 * {"name": ..., "options": [row JSON, ...]} in display order and passes it to the async task.
	 */
	public void submit(View v) {
		Utils.hideKeyboard(this);
		int count = this.fieldsLayout.getChildCount();
		// A count of 1 means only the trailing non-field child is present, so there are no fields.
		if(count==1)
		{
			Toast.makeText(BusinessFormUpdateActivity.this, "至少需要一个字段",
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			for (int i = 0; i < count - 1; i++) {
				FrameLayout frameLayout = (FrameLayout) this.fieldsLayout.getChildAt(i);
				// A row is configured only when its tag is JSON; the first unconfigured row is
				// named in the message and nothing is sent.
				if (frameLayout.getTag() == null
						|| !frameLayout.getTag().toString().startsWith("{")) {
					TextView textView = (TextView) frameLayout.findViewById(R.id.fieldName); 
					final String fd_name = textView.getText().toString();
					Toast.makeText(BusinessFormUpdateActivity.this, fd_name + " 未指定类型",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			EditText et=(EditText) this.findViewById(R.id.form_type_name);
			
			
			formName=String.valueOf(et.getText());			
			if("".equals(formName))
			{
				Toast.makeText(BusinessFormUpdateActivity.this, getResources().getString(R.string.input_notes_name),
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			FormService fs = new FormService(this);
			// Adding rejects any existing form with this name; updating allows one match, taken to
			// be the form itself, and rejects two or more.
			if (OPERATE_TYPE_ADD.equals(this.operate_type)) {
				// 添加表单操作
				if (fs.getCountByName(formName,tQyescode) >= 1) {
					Toast.makeText(BusinessFormUpdateActivity.this, getResources().getString(R.string.notes_existed),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}else{
				// 更新表单操作
				if (fs.getCountByName(formName,tQyescode) >= 2) {
					Toast.makeText(BusinessFormUpdateActivity.this, getResources().getString(R.string.notes_existed),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			JSONObject formContent = new JSONObject();

			try {
				formContent.put("name", formName);
				JSONObject tagObj = null;
				JSONArray options = new JSONArray();
				for (int i = 0; i < count - 1; i++) {
					FrameLayout frameLayout = (FrameLayout) this.fieldsLayout
							.getChildAt(i);
					tagObj = new JSONObject(frameLayout.getTag().toString());
					options.put(tagObj);
				}
				formContent.put("options", options);
				BusinessFormAddOrUpdateAsyncTask bf=new BusinessFormAddOrUpdateAsyncTask(this,formContent.toString(),tQyescode);
				if (OPERATE_TYPE_ADD.equals(operate_type))// 添加操作
				{
					bf.execute(OPERATE_TYPE_ADD);
				} else
				{
					// Update also passes formId and the edited name; add passes only the operation
					// type.
					bf.execute(OPERATE_TYPE_UPDATE, formId,formName);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
}
