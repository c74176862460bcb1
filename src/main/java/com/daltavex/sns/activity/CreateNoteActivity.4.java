package com.daltavex.sns.activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.util.PingYinUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener,SensorEventListener{
	private String TAG="CreateNoteActivity";
	private String title;
	public String formName;
	public String formType;
	public String fid;
	public String qyescode;
	public TextView locationTextView;
	private LinearLayout inputLayout;
	public LinearLayout attachImgLayout;
	public LinearLayout attachmentLayout;
	public RelativeLayout audioLayout;
	/** 发送给谁 */
	public JSONArray receiverInfo=new JSONArray();
	private int locate_status = 0;
	private ImageView volumeImageView;
	private View tooShortRecordOfLayout;
	private View recoding_animation_layout;
	private View progressBarForRecordLayout;
	private TextView recordingTipTextView;
	private View cancelRecordOfLayout;
	private TextView secondsOfRecordsOfTextView;
	public ImageButton audioBtn;
	private RelativeLayout recordLayout;
	private Button talkBtn;
	private SoundMeter mSensor;
	private Map<String, String> assignedEmps=new HashMap<String, String>();
	private List<TextView> locationTextViewListOfWorkflow;
	
	private Handler handler4Record=new Handler();
	
	private boolean isTooShort = false;
	
	private void buildTaskForm(Map<String, String>formMap){
			try {
				// The form is built only when buttons, type, current_node, islocation and
				// isrequired are all present; a missing, empty or literal "null" value for any of
				// them leaves the layout empty with no message.
				if(formMap.get("buttons") == null || "null".equals(formMap.get("buttons")) || "".equals(formMap.get("buttons"))){
					return;
				}
				if(formMap.get("type") == null || "null".equals(formMap.get("type")) || "".equals(formMap.get("type"))){
					return;
				}
				if(formMap.get("current_node") == null || "null".equals(formMap.get("current_node")) || "".equals(formMap.get("current_node"))){
					return;
				}
				if(formMap.get("islocation") == null || "null".equals(formMap.get("islocation")) || "".equals(formMap.get("islocation"))){
					return;
				}
				
				if(formMap.get("isrequired") == null || "null".equals(formMap.get("isrequired")) || "".equals(formMap.get("isrequired"))){
							return;
				}
							
				final String current_node=formMap.get("current_node");
				
				JSONArray input_items = new JSONArray(formMap.get("components"));
				locationTextViewListOfWorkflow = WidgetUtil.createComponent(input_items, inputLayout, this, qyescode);
				// Location is requested as soon as the form is built, so that by the time a button
				// that needs an address is pressed, locate_status may already be 1 (in progress).
				if(formMap.get("islocation").equals("true")){
					locate(1);
				}
				final String chooseEmpsStr = formMap.get("chooseEmpsStr");
				if(chooseEmpsStr != null && !"null".equals(chooseEmpsStr) && !"".equals(chooseEmpsStr.trim())){
					LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.spinner, null);
					// The "skip" tag marks this row as a control, not an input field, so it is not
					// read as form data.
					linearLayout.setTag("skip");
					TextView 	textView = (TextView)linearLayout.findViewById(R.id.display);
					textView.setText(R.string.assign_to);
					
					linearLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CreateNoteActivity.this, SelectEmployeeActivity.class);
							intent.putExtra("assignMap", (Serializable)assignedEmps); 
							intent.putExtra("TYPE", 3);
							// split always returns at least one element, so the length check never
							// blocks; an input such as "a,b" passes the list ["a","b"].
							String[] spannerArr = chooseEmpsStr.split(",");
							if(spannerArr.length>0){
								List<String> spannelList = new ArrayList<String>();
								for(String spannerItem : spannerArr){
									spannelList.add(spannerItem);
								}
								intent.putExtra("spannerList", (Serializable)spannelList); 
								startActivityForResult(intent, 2103);
							}
						}
					});
					inputLayout.addView(linearLayout);
				}
				
				JSONArray buttons = new JSONArray(formMap.get("buttons"));
				for(int i=0;i<buttons.length();i++){
					JSONObject btnJson = buttons.getJSONObject(i);
					Button btn = (Button) getLayoutInflater().inflate(R.layout.process_btn_submit, null);
					final String key =btnJson.getString("key");
					btn.setText(btnJson.getString("display"));
					btn.setPadding(0, 5, 0, 5);
					inputLayout.addView(btn);
					((LinearLayout.LayoutParams) btn.getLayoutParams()).topMargin = 20;
					// isrequired is read once here and fixed per button; it controls whether that
					// button insists on a located address.
					setClickOnBtnOfTaskForm(btn, key, current_node, (formMap.get("isrequired").equals("true")));
				}
		 
				setRecentUsedForm();
			} catch (JSONException e) {
				// In debug builds the failing node, components and buttons are written to a file
				// to help reproduce the bad JSON; users only see a toast.
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Client", formMap.get("current_node")+"\n"+formMap.get("components")+"\n"+formMap.get("buttons"), null);
				}
				Toast.makeText(CreateNoteActivity.this, R.string.create_from_failed, Toast.LENGTH_SHORT).show();
			}
	}
	/**
	 * 工作流表单按钮事件
	 * @param btn 按钮view
	 * @param key 动作key值
	 * @param current_node 当前节点
	 * @param isrequired 地址是否必填
	 */
	private void setClickOnBtnOfTaskForm(Button btn, final String key, final String current_node, final boolean isrequired){
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//不为空的地址才能添加
				if(isrequired){
					// Sending is blocked while the address text is blank. If locate_status is 1
					// the location is still being fetched, so the user is told to wait rather than
					// that it failed.
					if(locationTextView.getText() == null || locationTextView.getText().toString().trim().equals("")){
						if(locate_status == 1){
							Toast.makeText(CreateNoteActivity.this, R.string.locating, Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
				
				setRecentUsedForm();
				save(key, current_node, true, false);
			}
			
		});
	
	}

	/**
	 * 录制完毕
	 */
	private void stopRecord() {
		// The poll task must be removed first, or it would keep refreshing the volume image after
		// the meter stops.
		handler4Record.removeCallbacks(mPollTask);
		mSensor.stop();
		volumeImageView.setImageResource(R.drawable.amp1);
		talkBtn.setText(R.string.press_to_record);
		recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
		secondsOfRecordsOfTextView.setText("");
		recordLayout.setVisibility(View.GONE);
		switchRecordView(null);
	}
	
	/**
	 * 开始录音
	 */
	private void startRecord() {
		talkBtn.setText(R.string.release_to_stop);
		switchRecordView(progressBarForRecordLayout);
		// The progress view shows for 300 ms before the recording animation replaces it; the
		// volume poll starts at the same delay.
		Handler mHandler=new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				switchRecordView(recoding_animation_layout);	
			}
		}, 300);
		//存储结构
		String audioPath = QyesApp.getAppDir() + File.separator + "audio"+ File.separator + QyesApp.curAccount;
		if (!new File(audioPath).exists()) {
			new File(audioPath).mkdirs();
		}
		// The file name is a timestamp down to milliseconds, e.g. 2024-01-02-03-04-05-6.amr, so
		// quick repeat recordings do not overwrite one another.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S");
		String fileName=sdf.format(new Date());
		
		String localPath = audioPath + File.separator
				+ fileName + ".amr";
		mSensor.start(localPath,new SoundMeter.OnRecordListener() {
			
			@Override
			public void onProgress(String str,String path,int second) {
				// If the recorder reports a path that no longer exists, recording is stopped with
				// an error instead of showing a running time.
				if(path!=null){
					File f=new File(path);
					if(!f.exists()){
						Toast.makeText(CreateNoteActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
						stopRecord();
						return;
					}	
				}
				
				secondsOfRecordsOfTextView.setText(str);
			}

			@Override
			public void onTimeUp() {
				stopRecord();
			}
		});
		

		mHandler.postDelayed(mPollTask, 300);
	}
	/**
	 * Maps the smoothed signal level to one of seven volume images; for example 0.25 shows amp2
	 * and 1.2 or more shows amp7.
	 */
	private void updateDisplay(double signalEMA) {
		if(mSensor!=null){
		if (signalEMA < 0.2) { 
			volumeImageView.setImageResource(R.drawable.amp1);
		} else if (signalEMA < 0.3) {
			volumeImageView.setImageResource(R.drawable.amp2);
		} else if (signalEMA < 0.5) {
			volumeImageView.setImageResource(R.drawable.amp3);
		} else if (signalEMA < 0.8) {
			volumeImageView.setImageResource(R.drawable.amp4);
		} else if (signalEMA < 1.0) {
			volumeImageView.setImageResource(R.drawable.amp5);
		} else if (signalEMA < 1.2) {
			volumeImageView.setImageResource(R.drawable.amp6);
		} else {
			volumeImageView.setImageResource(R.drawable.amp7);
		}
		}
	}
	private void tooShort4Recording(){
		isTooShort = true;
		switchRecordView(tooShortRecordOfLayout);
		talkBtn.setVisibility(View.GONE);
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				stopRecord();
			}}, 1000);
		
	}
	/**
	 * Hides all four recording overlays and then shows at most one, so exactly one state is
	 * visible at a time; passing null hides them all.
	 */
	private void switchRecordView(View v){
		progressBarForRecordLayout.setVisibility(View.GONE);
		recoding_animation_layout.setVisibility(View.GONE);
		cancelRecordOfLayout.setVisibility(View.GONE);
		tooShortRecordOfLayout.setVisibility(View.GONE);
		if(v!=null){
			v.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 录音
	 * @param v
	 */
	public void record(View v) {
		Utils.stopPlayAudio();
		isTooShort = false;
		recordLayout.setVisibility(View.VISIBLE);
		recordLayout.setBackgroundColor(Color.parseColor("#33122211"));
		talkBtn.setVisibility(View.VISIBLE);

		
		talkBtn.setText(R.string.press_to_record);
		talkBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// isTooShort blocks a new recording while the too-short hint is still on screen;
				// record() clears it when the panel is reopened. Returning false lets the touch
				// listener still receive the later ACTION_UP.
				if(!isTooShort){
					if (!Environment.getExternalStorageDirectory().exists()) {
						Toast.makeText(CreateNoteActivity.this, "No SDCard", Toast.LENGTH_SHORT).show();
					} else {
						startRecord();
					}
				}
				return false;
			}

		});
		talkBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x=event.getX();
				float y=event.getY();
				int w=v.getWidth();
				int h=v.getHeight()+50;
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					// A too-short take is discarded before stopRecord runs, and tooShort4Recording
					// delays the stop by 1000 ms so the hint stays visible; returning true
					// consumes the release.
					if(mSensor!=null&&mSensor.isTooShort()){
						if(mSensor.getPath()!=null){
							new File(mSensor.getPath()).delete();
						}
						tooShort4Recording();
						return true;
					}
					
					stopRecord();
					// A release outside the button widened by 50 px below and 100 px above cancels
					// the take: the file is deleted and nothing is attached. The same bounds are
					// used on ACTION_MOVE to show the cancel hint, so both checks must stay in
					// step.
					if(x<0||x>w||y<-100||y>h){
						new File(mSensor.getPath()).delete();
						stopRecord();
						break;
					}
					
					createAudio();
					break;
				case MotionEvent.ACTION_MOVE:
					if(x<0||x>w||y<-100||y>h){
						switchRecordView(cancelRecordOfLayout);
						talkBtn.setText(R.string.release_to_cancel_sending);
						recordingTipTextView.setText(R.string.release_to_cancel_sending);
					}else{
						talkBtn.setText(R.string.glide_up_to_cancel_sending);
						recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
						switchRecordView(recoding_animation_layout);
					}
					return true;
				default:
					break;
				}
				
				return false;
			}
			
			private void createAudio(){
				File f=new File(mSensor.getPath());
				// An empty or missing file is deleted and reported instead of being attached,
				// which keeps zero-length audio out of the note.
				if(!f.exists()||f.length()==0){
					f.delete();
					Toast.makeText(CreateNoteActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
					return;
				}
				
				audioLayout.setVisibility(View.VISIBLE);
				audioBtn.setVisibility(View.VISIBLE);
				// The tag stores "path,seconds"; clearing it to null, as the delete button does,
				// is how a removed recording is marked.
				audioBtn.setTag(mSensor.getPath()+","+mSensor.getSeconds());
				Utils.bindAudioPlayer(audioBtn,mSensor.getPath(), CreateNoteActivity.this);		
				
				audioLayout.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						audioBtn.setTag(null);
						audioLayout.setVisibility(View.GONE);
						Utils.stopPlayAudio();
					}
				});
			}

		});
	}

	

	/**
	 * 保存
	 * 
	 * 
	 */
	public void save(View v) throws JSONException {
		if(!Utils.isFastClick()){
			// Image-text notes are addressed to the current account alone: receiverInfo is
			// replaced with a single entry for the user, then sent.
			if(formName!=null&&QyesApp.TUWEN.equals(formName)){
				String ret = checkTuwen();
				if(ret!=null){
					Toast.makeText(CreateNoteActivity.this, ret, Toast.LENGTH_SHORT).show();
				}else{
				
					receiverInfo = new JSONArray();
					JSONObject j = new JSONObject();
					
					j.put("tLoginId", QyesApp.curAccount);//接收人 ID
					j.put("tQyescode", "");//接收人 公司 code
					j.put("loginId", QyesApp.curAccount);
					j.put("qyescode", QyesApp.qyescode);//用户
					j.put("name", QyesApp.employeeName);//姓名
					j.put("deptId", "");//部门code
					j.put("type", "");
					j.put("pyszm", PingYinUtil.getPingYin(QyesApp.employeeName));//拼音
					j.put("position", "");
					receiverInfo.put(j);
					this.send(new View(CreateNoteActivity.this));
				}
			}else{
				// The button is disabled while saving so that a second tap cannot start a
				// duplicate save.
				v.setEnabled(false);
				new MsgService(this);
				setRecentUsedForm();
				CreateNodeActivityHelper.maintainDefaultNoteValue(CreateNoteActivity.this, inputLayout, attachImgLayout, attachmentLayout, audioBtn, locationTextView);
				save(null, null, true, true);
				v.setEnabled(true);
			}
			
		}
	}
	
	/**
	 * 检查图文数据
	 * @return 错误提示，数据完整时为null
	 */
	public String checkTuwen(){
		String message = null;
		//标题
		boolean title = true;
		//文章简介
		boolean summary = true;
		//封面
		boolean cover = true;
		//商品
		boolean product = true;
		//文章链接
		boolean article = true;
		//图片列表
		boolean piclist = true;	
		 
		View tuwen_title_component = inputLayout.findViewById(R.id.tuwen_title_component_id);
		View tuwen_summary_component = inputLayout.findViewById(R.id.tuwen_summary_component_id);
		View tuwen_cover_component = inputLayout.findViewById(R.id.tuwen_cover_component_id);
		View tuwen_product_component = inputLayout.findViewById(R.id.tuwen_product_component_id);
		View tuwen_article_link_component = inputLayout.findViewById(R.id.tuwen_article_link_component_id);
		View tuwen_piclist_component = inputLayout.findViewById(R.id.tuwen_piclist_component_id);
		// The picture list component is not part of this null check, so a layout without it passes
		// here and fails later when its value is read.
		if(tuwen_title_component==null||tuwen_summary_component==null||tuwen_cover_component==null||tuwen_product_component==null||tuwen_article_link_component==null){
			message = getResources().getString(R.string.data_wrong);
		}else{
			//标题检测
			EditText tuwen_title = (EditText) tuwen_title_component.findViewById(R.id.value);
			String tuwen_title_str = tuwen_title.getText().toString();
			if(!StringUtil.isNull(tuwen_title_str)){
				title = false;
			}
			//文章简介
			EditText tuwen_summary = (EditText) tuwen_summary_component.findViewById(R.id.value);
			String tuwen_summary_str = tuwen_summary.getText().toString();
			if(!StringUtil.isNull(tuwen_summary_str)){
				summary = false;
			}
			//封面
			LinearLayout tuwen_cover = (LinearLayout) tuwen_cover_component.findViewById(R.id.value);
			int tuwen_cover_size = tuwen_cover.getChildCount();
			if(tuwen_cover_size>0){
				cover = false;
			}
			// Title, summary and cover are checked as a group: the error fires only when all three
			// are empty, so any one of them is enough. Product, link and picture list follow the
			// same rule as a second group.
			if(title&&summary&&cover){
				message = getResources().getString(R.string.tuwen_title_summary_cover_must_be_filled_out);
			}else{
				//商品
				View tuwen_product = tuwen_product_component.findViewById(R.id.value);
				Object tuwen_product_str = tuwen_product.getTag();
				// The product tag counts as filled only if it holds more than empty "<=@=>"
				// separators; a tag of one, two or three bare separators is treated as no product.
				if(tuwen_product_str!=null&&!tuwen_product_str.equals("")&&!tuwen_product_str.equals("<=@=>")&&!tuwen_product_str.equals("<=@=><=@=>")&&!tuwen_product_str.equals("<=@=><=@=><=@=>")){
					product = false;
				}
				//文章链接
				EditText tuwen_article_link = (EditText) tuwen_article_link_component.findViewById(R.id.value);
				String tuwen_article_link_str = tuwen_article_link.getText().toString();
				if(!StringUtil.isNull(tuwen_article_link_str)){
					article = false;
				}
				//图片列表
				LinearLayout tuwen_piclist = (LinearLayout) tuwen_piclist_component.findViewById(R.id.value);
				int tuwen_piclist_size = tuwen_piclist.getChildCount();
				if(tuwen_piclist_size>0){
					piclist = false;
				}
				if(article&&product&&piclist){
					message = getResources().getString(R.string.choose_product_or_article_link);
				}
			}
		}
		return message;
	}
	
	/**
	 * 保存草稿并发送
	 */
	public void send(View v) throws JSONException {
		// Every form except image-text needs at least one receiver. When formName is null this
		// check is skipped and sending goes ahead.
		if((formName!=null&&!QyesApp.TUWEN.equals(formName))&&receiverInfo.length() == 0){
			Toast.makeText(this, getResources().getString(R.string.people_not_empty), Toast.LENGTH_SHORT).show();
		}else{
			if(formName!=null&&QyesApp.TUWEN.equals(formName)){
				String ret = checkTuwen();
				if(ret!=null){
					Toast.makeText(CreateNoteActivity.this, ret, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			CreateNodeActivityHelper.maintainDefaultNoteValue(CreateNoteActivity.this, inputLayout, attachImgLayout, attachmentLayout, audioBtn, locationTextView);
			setRecentUsedForm();
			save(null, null, true,false);
		}
	}
	/**
	 * 更新表单最近使用
	 */
	private void setRecentUsedForm() {
		FormService fs = new FormService(this);
		Map<String, String> formmap = fs.getFormByIdAndQyescode(this.fid, this.qyescode);
		// The "recent" timestamp is set in milliseconds so the most recently used forms can be
		// ordered first.
		formmap.put("recent", String.valueOf(System.currentTimeMillis()));
		fs.updateForm(this.fid, formmap, this.qyescode);
	}
	/**
	 * 发送、保存
	 * @param key 动作key
	 * @param current_node 工作流当前节点
	 * @param recentContact 是否保存最近联系人
	 * @param fromSaveBtn 是否从保存按钮发出的保存请求
	 */
	
	private void save(String key, String current_node, boolean recentContact, boolean fromSaveBtn){
		//位置
		String location = locationTextView.getTag()==null? "":locationTextView.getTag().toString();
		//获得表单输入项值
		
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		try{
			map = WidgetUtil.getValueFromInputLayout4CreateNote(inputLayout);
		}catch(JSONException e){
			if(QyesApp.debug){
				Log.e(TAG, e.getMessage());
				Toast.makeText(CreateNoteActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// If the input values cannot be read, the save is dropped quietly; the reason is shown
			// only in debug builds.
			return;
		}
		
		if(map.get("errors")!=null){
			Toast.makeText(CreateNoteActivity.this, map.get("errors").toString(), Toast.LENGTH_SHORT).show();
			//出错停止保存
			return;
		}
		// Without a form type nothing is saved and no message is shown.
		if(formType==null){
			return;
		}
		
		// Only formType "0" rejects an all-empty form; other types may be saved with every field
		// blank. The cast assumes the input map always carries a Boolean under "empty", or this
		// throws.
		if((Boolean)map.get("empty")&&formType.equals("0")){
			Toast.makeText(CreateNoteActivity.this, getResources().getString(R.string.field_not_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		// Assumes the input map always holds "title"; a missing entry throws here.
		title = map.get("title").toString();
		JSONArray contentValue = (JSONArray)map.get("contentValue");
		if(contentValue == null || contentValue.equals("")){
			Toast.makeText(CreateNoteActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
		}else{
			saveDataToDatabase(contentValue, location, fromSaveBtn, recentContact, key, current_node);
		}
	}
}
