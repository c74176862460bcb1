/*
 * Android activity that shows a child form built from a stored form definition, fills it through
 * picker screens and saves what the user entered as a local message record. onCreate checks
 * FormService for the definition; if it is missing, buildFormFromNet downloads and stores it and
 * then calls buildForm, otherwise buildForm runs at once and WidgetUtil fills inputLayout with one
 * tagged row per component. saveChildForm runs save, which reads every row through
 * getValueFromInputLayout4CreateNote and its helpers, turns the rows into a JSONArray and hands it
 * to saveDataToDatabase, which writes the record, returns the creation time to the caller and
 * finishes. onActivityResult writes picker results back into rows, using the public fields
 * valueview and picPath, which this class reads but never assigns.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.Checker;
import com.daltavex.sns.util.FormSpinner;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildFormActivity extends Activity {

	private LinearLayout inputLayout;
	private TextView done_tv;
	private Activity mActivity;
	private Intent intent;
	
	public String formTypeId;
	public String qyescode;
	
	public View valueview;
	/**
	 * 用于存放Thing标签的JsonArray
	 */
	public static JSONArray ttJsonAry = new JSONArray();
	private FormService formService;
	/**
	 * Null or "-1" means no record has been written yet; saveDataToDatabase inserts in that case
	 * and stores the new row id here, so later saves update that row.
	 */
	private String msgId;
	public String picPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.childform_activity);
		
		inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
		done_tv = (TextView) this.findViewById(R.id.done);
		
		this.mActivity = this;
		intent = getIntent();
		formTypeId = intent.getStringExtra("formTypeId");
		qyescode = intent.getStringExtra("qyescode");
		if(formTypeId == null || qyescode == null){
			Toast.makeText(mActivity, "未获得表单的formTypeId和组织的qyescode", Toast.LENGTH_SHORT).show();
			this.finish();
		}
		
		formService = new FormService(this);
		//如果不存在该表单定义，则从服务器获取。
		if(!formService.formDefineExists(formTypeId, qyescode)){
			buildFormFromNet(formTypeId, qyescode, true);
		}else{
			buildForm();
		}
	}
	
	/**
	 * 从网上下载表单定义
	 * @param formTypeId 表单定义的ID
	 * @param showDialog 是否在下载过程中显示progressDialog
	 */
	private void buildFormFromNet(final String formTypeId,final String tQyescode,final boolean showDialog){
		// Runs before the network check, so it happens even when the download is skipped.
		formService.getFormByIdAndQyescode(formTypeId,tQyescode);
		if (Utils.networkAvailable(this)) {
			// doInBackground returns null on success and an error text otherwise; onPostExecute
			// builds the form only on null, so a failed download leaves inputLayout empty and
			// shows only a toast.
			new AsyncTask<Void, Void, String>() {
				private ProgressDialog dialog;
				private Map<String, String> m;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(mActivity);
					dialog.setMessage(getResources().getString(R.string.waiting));
					// Not cancelable, so the user cannot leave the dialog while the download runs;
					// it is created even when showDialog is false, and dismissing a dialog that
					// was never shown does nothing.
					dialog.setCancelable(false);
					if (showDialog) {
						dialog.show();
					}
				}

				@Override
				protected String doInBackground(Void... params) {
					String errorMsg = null;
		  			try {
		  				HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(formTypeId,tQyescode);
		  				if (HttpUtil.isAvaliable(httpResponse)) {
	  						String resultStr = EntityUtils.toString(httpResponse.getEntity());
	  						JSONObject jsonObj = new JSONObject(resultStr);
		  					// The server signals success with a "result" field equal to true; any
		  					// other value is reported as a failure.
		  					if("true".equals(jsonObj.getString("result"))){
				  				m = new HashMap<String, String>();
				  				jsonObj = jsonObj.getJSONObject("content");
				  				if(jsonObj.has("topictype")){
				  					m.put("topictype", jsonObj.getJSONObject("topictype").toString());
				  				}
				  				// Without a "components" array nothing is saved, yet errorMsg
				  				// stays null, so onPostExecute still calls buildForm against
				  				// whatever the store holds.
				  				if(jsonObj.has("components")){
				  					//表单定义ID
				  					m.put("fid", formTypeId);
				  					//表单定义
				  					m.put("components", jsonObj.getJSONArray("components").toString());
				  					m.put("type","0");
				  					//当前处理节点
				  					if(jsonObj.has("current_node")){
				  						m.put("current_node", jsonObj.getString("current_node"));
				  					}
				  					//按钮数组
				  					if(jsonObj.has("buttons")){
				  						m.put("buttons", jsonObj.getJSONArray("buttons").toString());
				  					}
				  					//thingTag数组
				  					if(jsonObj.has("thingTag")){
				  						m.put("thingTag",jsonObj.getJSONArray("thingTag").toString());
				  					}
				  					
				  					if(jsonObj.has("isrequired")){
				  						m.put("isrequired",jsonObj.getString("isrequired").toString());
				  					}
				  					if(jsonObj.has("islocation")){
				  						m.put("islocation",jsonObj.getString("islocation").toString());
				  					}
				  					
				  					if(jsonObj.has("chooseEmpsStr")){
				  						m.put("chooseEmpsStr",jsonObj.getString("chooseEmpsStr").toString());
				  					}
				  					
				  					// The organisation code is stored with the definition so that
				  					// formDefineExists and getFormDefine can later find it by both
				  					// keys.
				  					m.put("qyescode", tQyescode);
				  					
				  					if(jsonObj.has("formPermission")){
				  						m.put("formPermission",jsonObj.getString("formPermission"));
				  					}
				  					
				  					formService.saveFormDefine(m);
				  					
				  				}	
		  					}else{
		  						errorMsg = getResources().getString(R.string.failed);
		  					}
		  				}else{
		  					errorMsg = getResources().getString(R.string.failed);
		  				}
		  				
		  			} catch (ParseException e) {
		  				// In debug builds the raw exception message is shown to the user;
		  				// otherwise the generic failure string is shown.
		  				errorMsg = QyesApp.debug?e.getMessage():getResources().getString(R.string.failed);
		  			} catch (Resources.NotFoundException e) {
		  				errorMsg = QyesApp.debug?e.getMessage():getResources().getString(R.string.failed);
		  			} catch (IOException e) {
		  				errorMsg = QyesApp.debug?e.getMessage():getResources().getString(R.string.failed);
		  			} catch (JSONException e) {
		  				errorMsg = QyesApp.debug?e.getMessage():getResources().getString(R.string.failed);
		  			} catch (Exception e) {
		  				errorMsg = QyesApp.debug?e.getMessage():getResources().getString(R.string.failed);
		  			}
		  			return errorMsg;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if(result==null){
						buildForm();
					}else{
						Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 开始建立表单
	 */
	private void buildForm(){
		FormService formService = new FormService(this);
		//formService 可以根据formId和cpcode获取唯一的FormDefine
		Map<String, String> map = formService.getFormDefine(formTypeId, qyescode);
		// A null map, meaning no stored definition, leaves the form blank and shows nothing.
		if(map != null){
			JSONArray components = null;
			try {
				if (map.containsKey("thingTag")) {
					JSONArray tTag = new JSONArray(map.get("thingTag"));
					if (tTag.length() > 0) {
						// 创建一个父容器
						LinearLayout thingtag_container = (LinearLayout) findViewById(R.id.thingtag_container);
						thingtag_container.setVisibility(View.VISIBLE);
						int width;
						// 少于5个标签时按屏幕宽度的1/5计算宽度，否则按标签个数平分
						if (tTag.length() < 5) {
							width = this.getWindowManager().getDefaultDisplay()
									.getWidth()/5;
							thingtag_container.setWeightSum(width);
						} else {
							width = this.getWindowManager().getDefaultDisplay()
									.getWidth()/tTag.length();
							thingtag_container.setWeightSum(width);
						}
						
						// The button height comes from a padding dimension, and each button also
						// gets 5 px margins on both sides.
						int height = (int) this.getResources().getDimension(
								R.dimen.header_footer_left_right_padding);
						for (int i = 0;i < tTag.length(); i++) {
							final JSONObject tTagObj = tTag.getJSONObject(i);
							final Button btn = (Button) getLayoutInflater().inflate(
									R.layout.thingtag_btn, null);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									width, height);
							params.leftMargin = 5;
							params.rightMargin = 5;
							btn.setLayoutParams(params);
							btn.setText(tTagObj.getString("tag"));
							thingtag_container.addView(btn);
							// 设置button的监听方法
							btn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The button's focusable flag is used as its selected state:
									// each click flips the flag and swaps the background between
									// white and the orange selected colour.
									if (btn.isFocusable()) {
										btn.setFocusable(false);
										btn.setBackgroundColor(getResources()
												.getColor(R.color.white));
									} else {
										btn.setFocusable(true);
										btn.setBackgroundColor(getResources()
												.getColor(
														R.color.btn_bg_orange_color_selected));
									}
								}
							});
						}
					}
				}
				
				// WidgetUtil.createComponent adds rows to inputLayout;
				// getValueFromInputLayout4CreateNote later expects each non-button row to be a
				// LinearLayout whose tag is a Map describing the field.
				components = new JSONArray(map.get("components"));
				// 具体生成表单的地方
				WidgetUtil.createComponent(components, inputLayout , this,qyescode);

			} catch (JSONException e) {
				if(QyesApp.debug){
					//保存错误日志到客户端
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Client", components!=null?components.toString():"null", null);
				}
				Toast.makeText(this, R.string.create_from_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * 校验并保存表单数据
	 * @param key 按钮标识, 可为null
	 * @param current_node 当前处理节点
	 */
	private void save(final String key, final String current_node,boolean recentContact,boolean fromSaveBtn) {
		// 跟表单控件交互生成的数据结构 
		Map<String, Object> msgMap = new LinkedHashMap<String, Object>();
		try {
			// A JSONException here comes from building the attachment, image or recording JSON;
			// the save is abandoned and the message is shown only in debug builds.
			msgMap = getValueFromInputLayout4CreateNote(this, this.inputLayout);
		} catch (JSONException e1) {
			if(QyesApp.debug){
				Toast.makeText(mActivity, e1.getMessage(), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Any validation error stops the save, and all messages are shown together in one toast,
		// one per line.
		if(msgMap.get("errors")!=null){
			Toast.makeText(this, msgMap.get("errors").toString(), Toast.LENGTH_SHORT).show();
			return ;
		}else{
			JSONArray contentValue = (JSONArray) msgMap.get("contentValue"); 
			if (contentValue == null || contentValue.equals("")) {
				Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// key不为空时，将按钮信息放入
			if (key != null) {
				try {
					JSONObject jsonObj = new JSONObject();
					// 表单定义创建的时候点击按钮, 要做一些特殊处理
					String[] ary = key.split("###");
					if (ary.length == 3) {
						String buttonCode = ary[0];
						String optype = ary[1];
						String display = ary[2];
						jsonObj.put("buttonCode", buttonCode);
						jsonObj.put("optype", optype);
						jsonObj.put("display", display);
					}else{
						jsonObj.put("buttonCode", key);
					}

					// The button object is added as the last element, after all field objects.
					contentValue.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//保存数据到数据库
			saveDataToDatabase(contentValue,null,fromSaveBtn,recentContact,key,current_node);
		}
	}
	
	/**
	 * 遍历 inputLayout, 根据 每一个View 的 Tag 来取得相应的值
	 * 
	 * @return
	 */
	public static Map<String, Object> getValueFromInputLayout4CreateNote(
			ChildFormActivity activity, LinearLayout inputLayout) throws JSONException {
		// Walks the rows of inputLayout in order and collects one Map per field that passes
		// validation. "empty" stays true only if every accepted field is empty, "title" comes only
		// from the first child, and "errors" is present only when at least one field failed.
		List<Map<String, String>> intentlist = new ArrayList<Map<String, String>>();
		Boolean empty = true;
		String title = "";
		List<String> errors = new ArrayList<String>(); // 错误信息集合
		for (int j = 0; j < inputLayout.getChildCount(); j++) {
			// Button children, such as form action buttons, are not fields; rows tagged with the
			// string "skip" are also ignored.
			if(inputLayout.getChildAt(j).getClass().equals(Button.class)){
				continue;
			}
			LinearLayout layout = (LinearLayout) inputLayout.getChildAt(j);
			if(layout.getTag()!=null && "skip".equals(layout.getTag().toString())){
				continue;
			}
			View valueView = layout.findViewById(R.id.value);
			@SuppressWarnings("unchecked")
			Map<String, String> intentMap = (Map<String, String>) layout.getTag();
			String component = intentMap.get("component");
			String value = getValueFromLayoutComponent(valueView, component);
			
			boolean currentFieldEmpty = isFieldEmpty(intentMap, value);
			
			if(validateField(errors, intentMap, value, currentFieldEmpty)){
				if(!currentFieldEmpty){
					empty = false;
				}
				
				if(intentMap.containsKey("options")){
					String options = intentMap.get("options");
					// Fields whose options contain "Service#" keep the value already in their tag,
					// for example one set by a picker, instead of the text read from the widget.
					if(!options.contains("Service#")){
						intentMap.put("value", value);
					}
				}else{
					intentMap.put("value", value);
				}
				
				// 给showValue赋值, 用于在界面显示
				intentMap.put("showValue", value);
				intentlist.add(intentMap);
				
				// The title is taken only when the first child is a field that passes validation;
				// otherwise it stays an empty string.
				if(j==0){
					title = getTitleFromField(component, valueView, value);
				}
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("empty", empty);
		if(errors.size()>0){
			StringBuilder errs = new StringBuilder();
			for (String err : errors) {
				// Every message, including the last, is followed by a newline.
				errs.append( err + "\n");
			}
			map.put("errors", errs.toString());
		}
		JSONArray jsonArr = transFormIntentListToJsonArray(intentlist);
		map.put("contentValue", jsonArr);
		
		return map;
	}
	
	/**
	 * 从表单域中获取值
	 * @return
	 * @throws JSONException 
	 */
	private static String getValueFromLayoutComponent(View valueView,
			String component) throws JSONException {
		// Any component name not matched below returns this empty string.
		String value = "";
		if (component.equals("EditText")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Spinner")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("Employee")) {
			// For Employee the value is the tag on the view, not its shown text; the view has no
			// tag until a selection is made.
			if(valueView.getTag()!=null){
				value = valueView.getTag().toString();
			}
		} else if (component.equals("Date")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("DateTime")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("LongText")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Location")) {
			if(valueView.getTag()!=null){
				value = ((TextView) valueView).getTag().toString();
			}else{
				value = "";
			}
		}  else if (component.equals("Telephone")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Attachment")) {
			LinearLayout parent = (LinearLayout) valueView;
			int n = parent.getChildCount();
			JSONArray paramArray = new JSONArray();
			for (int i = 0; i < n; i++) {
				// A String tag marks a file picked locally and not yet uploaded; a Map tag marks a
				// file already stored on the server when an existing form is edited; children with
				// no tag, or with any other tag type, are skipped.
				Object obj = parent.getChildAt(i).getTag();
				if(obj==null){
					continue;
				}
				if(obj instanceof String){
					//非修改表单需要传递的值
					JSONObject json = new JSONObject();
					json.put("un_upload", true);
					json.put("path", obj.toString());
					json.put("type", "file");
					paramArray.put(json);
				}else if(obj instanceof Map){
					//修改表单需要传递的值
					@SuppressWarnings("unchecked")
					Map<String,String> m = (Map<String, String>) obj;
					JSONObject json = new JSONObject();
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
					paramArray.put(json);
				}
			}
			// With no files this gives "[]", which isFieldEmpty treats as empty.
			value = paramArray.toString();
		} else if (component.equals("Images")) {
			LinearLayout parent = (LinearLayout) valueView;
			int n = parent.getChildCount();
			JSONArray paramArray = new JSONArray();
			for (int i = 0; i < n; i++) {
				Object obj = parent.getChildAt(i).getTag();
				if(obj==null){
					continue;
				}
				
				if(obj instanceof String){
					// 非修改表单需要传递的值
					JSONObject json = new JSONObject();
					json.put("un_upload", true);
					json.put("type", "image");
					json.put("path", obj.toString());
					paramArray.put(json);
				}else if (obj instanceof Map) {
					//修改表单需要传递的值
					@SuppressWarnings("unchecked")
					Map<String,String> m =(Map<String, String>) obj;
					JSONObject json = new JSONObject();
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
					paramArray.put(json);
				} 
			}
			value = paramArray.toString();
		} 
		else if (component.equals("Record")) {
			JSONObject json = new JSONObject();
			Object obj = valueView.getTag();
			// With no recording the value is "{}", which isFieldEmpty treats as empty.
			if(obj ==null){
				//没有录音时返回空的json
				value = json.toString();
				return value;
			}
			
			if(obj instanceof String){
				json.put("un_upload", true);
				json.put("type", "audio");
				json.put("path", obj.toString());
			}else if (obj instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String,String> m = (Map<String, String>) obj;
				json.put("fileNum", m.get("fileNum"));
				json.put("cloudPath", m.get("cloudPath"));
				json.put("cloudType", m.get("cloudType"));
				json.put("localPath", m.get("localPath"));
				json.put("_local_uuid", m.get("_local_uuid"));
			}
			value = json.toString();
		} else if (component.equals("Url")) {
			value = ((EditText) valueView).getText().toString();
		}else if(component.equals("Percent")){
			value = ((EditText) valueView).getText().toString();
		}else if(component.equals("Product")){
			if(valueView.getTag() != null){
				// Joins the shown product name and the tag with a fixed separator, for example
				// name "Pen" and tag "p1" give "Pen<=@=>p1"; with no tag the value stays empty.
				value = ((TextView) valueView).getText()+"<=@=>"+valueView.getTag().toString();
			}
		}else if(component.equals("Switch")){
			if(valueView.getTag() != null){
			    value = valueView.getTag().toString();
			}
		}
		return value;
	}

	/**
	 * 将表单控件交互生成的数据，变为json格式
	 * @param intentlist
	 * @return
	 */
	private static JSONArray transFormIntentListToJsonArray(
			List<Map<String, String>> intentlist) {
		JSONArray jArray = new JSONArray();
		for (Map<String, String> m : intentlist) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("display", m.get("display"));
				// Rows without a "value" entry fall back to their "selectedKey" entry.
				jsonObj.put("value", m.containsKey("value") ? m.get("value") : m.get("selectedKey")); // 要根据需要在组织化多选中指定属性
				jsonObj.put("showValue", m.get("showValue"));
				jsonObj.put("id", m.get("id"));
				jsonObj.put("notnull", m.get("notnull"));
				jsonObj.put("component", m.get("component"));
				if(m.get("parentKey")!=null){
					jsonObj.put("parentKey", m.get("parentKey"));
				}
				if(m.get("parentValue")!=null){
					jsonObj.put("parentValue", m.get("parentValue"));
				}
				if(m.get("mappingfield")!=null){
					jsonObj.put("mappingfield", m.get("mappingfield"));
				}
				
				if(m.get("dealType")!=null){
					jsonObj.put("dealType", m.get("dealType"));
				}
				if(m.get("type")!=null){
					jsonObj.put("type", m.get("type"));
				}
				
				// 只有Spinner和Employee组件才放入options
				if("Spinner".equals(m.get("component")) || "Employee".equals(m.get("component"))){
					jsonObj.put("options", m.get("options"));
				}


				jsonObj.put("multiselect", m.get("multiselect"));
				jArray.put(jsonObj);
			} catch (JSONException e) {
				Log.e("CreateNoteActivity", e.getMessage());
				jArray = null;
				break;
			}
		}
		return jArray;
	}
	
	private void saveDataToDatabase(JSONArray contentValue, String location, boolean fromSaveBtn,boolean recentContact,String key,String current_node){
		Map<String, String> msgMap = new HashMap<String,String>();
		msgMap.put("cpcode", qyescode);
		//1 代表数据来源于客户端
		msgMap.put("fromType", "1");
		msgMap.put("fid", formTypeId);
		msgMap.put("location", location);
		
		formService.getFormByIdAndQyescode(formTypeId, qyescode);
		
		// A submit marks the record as sent. A save marks it unsent only when it has no record
		// yet, so saving an existing record leaves out sendStatus. saveChildForm always passes
		// false, so that path always submits.
		if(!fromSaveBtn){
			//点击提交按钮的情况
			msgMap.put("sendStatus", "true");
		}else {
			//点击保存按钮的情况
			if(msgId == null || "-1".equals(msgId)){
				//表明保存后还未提交的状态
				msgMap.put("sendStatus", "false");
			}
		}
		
		String createTime = String.valueOf(System.currentTimeMillis());
		msgMap.put("createTime", createTime);
		msgMap.put("username", QyesApp.employeeName);
		msgMap.put("content", contentValue.toString());
		msgMap.put("createUser", QyesApp.curAccount);
		//设置修改标志位
		msgMap.put("favorite", "false");
		msgMap.put("lock", "true");
		
		MsgService msgService = new MsgService(this);
		new NewsService(this);
		if(msgId == null || "-1".equals(msgId)){
			long temp = msgService.saveMsg(msgMap);
			// saveMsg returns -1 on failure; the activity then stays open, and msgId stays unset
			// so the next try inserts again.
			if(temp==-1){
				Toast.makeText(this, getResources().getString(R.string.baocun_shibai), Toast.LENGTH_SHORT).show();
				return;
			}
			msgId = String.valueOf(temp);
		}else{
			msgService.getMsgById(msgId);
			msgService.updateMsg(msgId, msgMap);
		}
		
		Intent intent = new Intent();
		// The caller gets the same creation time that was stored with the record, so it can find
		// the new entry.
		intent.putExtra("createTime",
				createTime);
		this.setResult(Activity.RESULT_OK, intent);

		finish();
	}
	
	/**
	 * 取得标题
	 * @param component
	 * @param valueView
	 * @param value
	 * @return
	 */
	private static String getTitleFromField(String component, View valueView,
			String value) {
		String title = "";
		// Employee titles use the shown name rather than the tag value; file, image, video and
		// voice fields give a fixed label when they have a value, and any other component uses its
		// value.
		if (component.equals("Employee")) {
			title = ((TextView) valueView).getText().toString();
		} else if (component.equals("Attachment")) {
			if( !"".equals(value)){
				title = "[file]";
			}
		} else if (component.equals("Images")) {
			if(!"".equals(value)){
				title = "[picture]";
			}
		} else if (component.equals("Video")) {
			if(!"".equals(value)){
				title = "[video]";
			}
		} else if (component.equals("Record")) {
			if(!"[]".equals(value)){
				title = "[voice]";
			}
		} else {
			title = value;
		}
		return title;
	}
	
	/**
	 * 判断给定的field的值是否为空
	 * @param intentMap
	 * @param value
	 * @return
	 */
	private static boolean isFieldEmpty(Map<String, String> intentMap, String value) {
		boolean empty = false;	//空标记
		
		String component = intentMap.get("component");
		// The empty markers match what getValueFromLayoutComponent builds: "[]" for an attachment
		// or image list with no items and "{}" for a missing recording; every other component is
		// empty only when Utils.isStrictlyEmpty says so.
		if("Attachment".equals(component)){
			if(Utils.isStrictlyEmpty(value) || "[]".equals(value)){
				empty = true;
			}
		}else if("Images".equals(component)){
			if(Utils.isStrictlyEmpty(value) || "[]".equals(value)){
				empty = true;
			}
		}else if("Record".equals(component)){
			if(Utils.isStrictlyEmpty(value) || "{}".equals(value)){
				empty = true;
			}
		}else{
			empty = Utils.isStrictlyEmpty(value);
		}
		
		return empty;
	}
	
	/**
	 * 验证字段数据是否可通过
	 * @param errors
	 * @param intentMap
	 * @param value
	 * @param currentFieldEmpty
	 * @return
	 */
	private static boolean validateField(List<String> errors, Map<String, String> intentMap, String value, boolean currentFieldEmpty) {
		boolean passed = true;	//验证是否通过
		// Only the exact string "yes" makes a field required.
		boolean required = "yes".equals(intentMap.get("notnull")); 	//是否为必填字段
		
		// An empty required field gets only the blank message; format checks run only when that
		// check passes, and an empty optional field still passes them.
		if(required && currentFieldEmpty){
			//字段值为空，不允许为空
			errors.add(I18NUtil.getMessage(R.string.value_no_allow_blank, intentMap.get("display")));
			passed = false;
		}else{
			//文本框组件校验
			if("EditText".equals(intentMap.get("component"))){
				if(intentMap.containsKey("type")){
					String type = intentMap.get("type");
					// A lone "." is the one Int or Money input rejected here; other number formats
					// are not checked.
					if((type.equals("Int") || type.equals("Money"))&& value.equals(".")){
						errors.add(I18NUtil.getMessage(R.string.field_format_wrong, intentMap.get("display")));
						return false;
					}
				}
				
				// EditText values longer than 255 characters are rejected, and the method returns
				// at once, so later checks add no second message.
				if(value.length()>255){
					errors.add(I18NUtil.getMessage(R.string.value_no_exceed_count, intentMap.get("display"), 255));
					return false;
				}
			}
			//百分比组件
			if(intentMap.get("component").equals("Percent")&&value.equals(".")){
				errors.add(I18NUtil.getMessage(R.string.field_format_wrong, intentMap.get("display")));
				passed = false;
			}
			//Url组件
			else if("Url".equals(intentMap.get("component"))&&!value.trim().equals("")){
				if(!Checker.isURL(value)){
					errors.add(intentMap.get("display") +",请输入正确的网址");
					passed = false;
				}
			}
		}
		
		return passed;
	}
	
	public void saveChildForm(View v) {
		// No button key and no current node; both flags are false, so this always submits rather
		// than saves as a draft.
		save(null, null, false, false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode==CreateNoteActivity.TO_SELECT_EMPLOYEE_REQUEST_CODE){	//返回联系人组件选择结果
				if(intent!=null){
					int componentId = intent.getIntExtra("componentId", -1);
					// -1 means the picker returned no component id, and then nothing changes.
					if(componentId != -1){
						
						View tempCimponent = inputLayout.findViewById(componentId);
						if(tempCimponent!=null&&tempCimponent instanceof FormSpinner){
							FormSpinner spinner = (FormSpinner)inputLayout.findViewById(componentId);
							String current = intent.getStringExtra("current");
							//选择好的联系人
							if(current != null && !current.equals("@@@")){
								String selectedName = intent.getStringExtra("selectedName");
								String selectedKey = intent.getStringExtra("selectedKey");
								
								spinner.setEmployeeValue(current+"-"+selectedName);
								@SuppressWarnings("unchecked")
								Map<String, String> tag = (Map<String, String>)spinner.getTag();
								// Builds a one-item JSON array by plain joining, for example
								// current "A1", name "Name" and key "K9" give ["A1-NameK9"]; the
								// same Map is written back as the tag and read later when the form
								// is saved.
								tag.put("options", "[\""+current+"-"+selectedName+selectedKey+"\"]");
								tag.put("showValue", selectedName);
								tag.put("selectedKey", selectedKey);
								tag.put("value", current);
								spinner.setTag(tag);
							}else{
								spinner.setEmployeeValue(null);
								@SuppressWarnings("unchecked")
								Map<String, String> tag = (Map<String, String>)spinner.getTag();
								tag.put("options", "[]");
								spinner.setTag(tag);
							}
							
						}
					}
				}
			}else if(requestCode == 2500){	//商品选择结果
				if(intent!=null){
					String pname = intent.getStringExtra("pname");
					String plink = intent.getStringExtra("plink");
					
					// Needs valueview to be the TextView of the product row that started the
					// picker; the name goes into the shown text and the link into the tag that
					// getValueFromLayoutComponent joins for Product.
					if(pname != null && plink != null && valueview!=null && valueview instanceof TextView){
						LinearLayout parentView = (LinearLayout)valueview.getParent();
						TextView tv = (TextView)parentView.findViewById(R.id.value);
						tv.setText(pname);
						tv.setTag(plink);
					}
				}
				
			}else if(requestCode == 1600){	//拍照
				// The photo is written to picPath, then compressed and rotated in place before a
				// thumbnail is added to the current image field.
				if(picPath!=null&&new File(picPath).exists()){
					Utils.compressPicAndRotate(picPath,picPath);
					
					Utils.refreshGallery(this, picPath);
					createImgItemOfField(picPath);
				}
			}else if(requestCode == 700){	//添加圖片, 選擇圖片
				if(intent!=null){
					@SuppressWarnings("unchecked")
					ArrayList<String> pathList = (ArrayList<String>)intent.getSerializableExtra("path_list");
					
					if(pathList!=null){
						for(int i=0;i<pathList.size();i++){
							String path = pathList.get(i);
							
							// The suffix keeps the dot, for example ".jpg". A file name without
							// an extension gives an empty suffix.
							int dot = path.lastIndexOf(".");
							// A dot inside a folder name is ignored because only a dot after the
							// last separator counts.
							String suffix = dot > path.lastIndexOf(File.separator) ? path.substring(dot) : "";
							
							// Each picked image is copied under a new name made of a timestamp and
							// its index in the list, so names stay distinct within one batch; hh
							// is the 12-hour hour, so morning and evening pictures can share a
							// timestamp.
							path = QyesApp.getImagesDir()+File.separator+DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))+"-"+i
									+ suffix;
											
							// The path returned by compressPicAndRotate is used, and the thumbnail
							// is added only if that file exists, so a failed copy adds nothing.
							path = Utils.compressPicAndRotate(pathList.get(i), path);
							
							File file = new File(path);
							if(file.exists()){
								createImgItemOfField(path);
							}
						}
						
					}
				}
			}
		
		}
		
	}
	
	/**
	 * Adds a thumbnail item to the image field held in valueview, which must be a LinearLayout.
	 */
	private void createImgItemOfField(final String path) {
		
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(
				R.layout.item_img, null);
		
		// The thumbnail is built from the file at path with a size argument of 100.
		Bitmap bm = Utils.createThumbnail(path, 100);

		ImageView imgView = (ImageView) itemLayouyt.findViewById(R.id.img);
		
		imgView.setImageBitmap(bm);
		
		// The path is stored as a String tag, so getValueFromLayoutComponent sends this image as a
		// new, not yet uploaded file.
		itemLayouyt.setTag(path);
				
		itemLayouyt.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout parent = (LinearLayout) itemLayouyt.getParent();
				// Removing the item also removes its path from the next save, since values are
				// read from the items still in the field.
				parent.removeView(itemLayouyt);
			}
		});
		
		((LinearLayout)valueview).addView(itemLayouyt);
		// Moves focus to the field so it is in view after the image is added.
		valueview.setFocusable(true);
		valueview.requestFocus();
		
		
	}
}
