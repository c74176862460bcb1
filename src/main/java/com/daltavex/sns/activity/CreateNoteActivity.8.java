package com.daltavex.sns.activity;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.adapter.PeopleGridViewAdapter;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.FormSpinner;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for composing a note: it collects receivers, pictures, files, alarms and form field
 * values, mostly through results returned by other screens in onActivityResult.
 */
public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener, SensorEventListener {
	public View valueview;
	public PopupWindow selectPopupWindow = null;
	public String qyescode;
	public String msgId;
	public boolean flag = false;
	public boolean showFormListOnWindowFocusChanged = true;
	public PeopleGridViewAdapter peopleGridViewAdapter;
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();
	
	public TextView locationTextView;
	private LinearLayout locationLayout;
	public String picPath;
	
	public LinearLayout alarmLayout;
	public LinearLayout attachmentLayout;
	private Dialog builder;
	private LinearLayout inputLayout;
	private Map<String, String> m;
	private Map<String, String> assignedEmps = new HashMap<String, String>();
	private String assignedEmpsStr = "";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only successful results are handled. Cancelled or failed requests leave the screen as it
		// was.
		if (resultCode == RESULT_OK) {
			// 参与者选取完毕之后返回
			if (requestCode == 1200) {
				@SuppressWarnings("unchecked")
				List<Map<String, String>> peopleSet = (List<Map<String, String>>) intent.getSerializableExtra("set");
				
				// Every returned person is marked selected before the list is replaced, so the
				// grid shows them all as chosen.
				for (Map<String, String> m : peopleSet) {
					m.put("selected", "true");
				}
				peopleList.clear();
				peopleList.addAll(peopleSet);
				// One empty map is appended after the selected people. It has no "selected" key,
				// so the adapter and setReceivers always see the chosen people followed by this
				// one extra entry.
				peopleList.add(new HashMap<String, String>());
				
				peopleGridViewAdapter.setList(peopleList);
				peopleGridViewAdapter.notifyDataSetChanged();
				
				// 设置选择人标
				setReceivers(peopleList);
			}
			// 选择附件照片
			else if (requestCode == 200) {
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) intent.getSerializableExtra("pathes");
				for (String path : pathes) {
					createImgItem(path);
				}
			}
			// 从"相册"中选择照片之后返回
			else if (requestCode == 400) {
				
				 if(intent != null){
					 @SuppressWarnings("unchecked")
					 ArrayList<String> pathList = (ArrayList<String>)intent.getSerializableExtra("path_list");
					 if(pathList != null){
						for(int i = 0; i< pathList.size(); i++) {
							String path = pathList.get(i);
							// The extension includes the dot, so "a/b.jpg" gives ".jpg". A path
							// without a dot makes lastIndexOf return -1, and substring then
							// throws.
							String ext = path.substring(path.lastIndexOf("."));
							// The copy is named from the current time plus the loop index, for
							// example "yyyyMMdd_hhmmss-2.jpg" for the third picture. Pictures
							// handled within the same second would otherwise get the same name.
							// The pattern uses "hh", a 12-hour clock.
							String compressPicedPath = QyesApp.getImagesDir() + File.separator + (new DateFormat()).format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "-" + i + ext;
							// The path the compressor returns is used instead of the planned one.
							// The existence check below drops any picture whose compressed file
							// was not written.
							compressPicedPath = Utils.compressPicAndRotate(path, compressPicedPath);
							File im = new File(compressPicedPath);
							if (im != null && im.exists()) {
								this.createImgItem(compressPicedPath);
							}
						 }
					 }
				}
			}
			// 拍摄照片之后返回
			else if (requestCode == 1000) {
				if (picPath != null) {
					if (new File(picPath).exists()) {
						// A camera picture is compressed in place, so the file at picPath is
						// overwritten. The gallery is then refreshed for that same path.
						Utils.compressPicAndRotate(picPath, picPath);
						Utils.refreshGallery(this, picPath);
						this.createImgItem(picPath);
					}
				}
			}
			// 重新加载类型并显示类型选择
			else if (requestCode == 1800) {
				// The reload steps run in order: the open popup is closed, the types are reloaded,
				// the popup is rebuilt, and the type list is shown again. Setting
				// showFormListOnWindowFocusChanged to false keeps the focus change from opening
				// the list a second time.
				flag = false;
				if (selectPopupWindow.isShowing()) {
					selectPopupWindow.dismiss();
				}
				showFormListOnWindowFocusChanged = false;
				this.initTypes(null);
				this.initPopuWindow();
				this.typeClick(new View(this));
			}
			// 按返回的类型重新加载
			else if (requestCode == 900) {
				if (intent != null) {
					String qyescode = intent.getStringExtra("tQyescode");
					if (qyescode != null) {
						this.initTypes(qyescode);
						this.initPopuWindow();
						this.typeClick(new View(this));
					}
				}
			}
			// 返回消息ID并关闭页面
			else if (requestCode == 300) {
				// The msgId held by this screen is passed back to the caller before this screen
				// closes.
				Intent data = new Intent();
				data.putExtra("msgId", msgId);
				setResult(RESULT_OK, data);
				finish();
			}
			// 表单选择照片
			else if (requestCode == 600) {
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) intent.getSerializableExtra("pathes");
				for (String path : pathes) {
					this.createImgItemOfField(path);
				}
			}
			// 表单从"相册"中选择照片之后返回
			else if (requestCode == 700) {
				if(intent != null){
					 @SuppressWarnings("unchecked")
					 ArrayList<String> pathList = (ArrayList<String>)intent.getSerializableExtra("path_list");
					 if(pathList != null){
						for(int i = 0; i< pathList.size(); i++) {
							String path = pathList.get(i);
							String ext = path.substring(path.lastIndexOf("."));
							String compressPicedPath = QyesApp.getImagesDir() + File.separator + (new DateFormat()).format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "-" + i + ext;
							 
							compressPicedPath = Utils.compressPicAndRotate(path, compressPicedPath);
							File im = new File(compressPicedPath);
							if (im != null && im.exists()) {
								this.createImgItemOfField(compressPicedPath);
							}
						 }
					 }
				}
				
			}
			// 编辑表单从"相册"中选择照片之后返回
			else if (requestCode == 1300) {
				if(intent != null){
					 @SuppressWarnings("unchecked")
					 ArrayList<String> pathList = (ArrayList<String>)intent.getSerializableExtra("path_list");
					 if(pathList != null){
						for(int i = 0; i< pathList.size(); i++) {
							String path = pathList.get(i);
							String ext = path.substring(path.lastIndexOf("."));
							String compressPicedPath = QyesApp.getImagesDir() + File.separator + (new DateFormat()).format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "-" + i + ext;
							 
							compressPicedPath = Utils.compressPicAndRotate(path, compressPicedPath);
							File im = new File(compressPicedPath);
							if (im != null && im.exists()) {
								this.createImgItemOfField4Edit(compressPicedPath);
							}
						 }
					 }
				}
			}
			// 编辑表单选择照片
			else if (requestCode == 800) {
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) intent.getSerializableExtra("pathes");
				for (String path : pathes) {
					this.createImgItemOfField4Edit(path);
				}
			}
			// 手机拍摄照片之后返回
			else if (requestCode == 1600) {
				if (picPath != null) {
					if (new File(picPath).exists()) {
						Utils.compressPicAndRotate(picPath, picPath);
						Utils.refreshGallery(this, picPath);
						this.createImgItemOfField(picPath);
					}
				}
			}
			// 编辑表单手机拍摄照片之后返回
			else if (requestCode == 1700) {
				if (picPath != null) {
					if (new File(picPath).exists()) {
						Utils.compressPicAndRotate(picPath, picPath);
						Utils.refreshGallery(this, picPath);
						this.createImgItemOfField4Edit(picPath);
					}
				}
			}
			else if (requestCode == 100) {
				// 用户选择了文件，将文件拷贝到App指定的临时文件夹，并添加到附件列表中
				String srcPath = intent.getStringExtra("filePath");
				// Each chosen file is copied into a per-account temp folder named by the current
				// second. The copy keeps the source file name, so a file with the same name chosen
				// within the same second replaces the earlier copy.
				String tmpDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				File file = new File(tmpDir);
				if(!file.exists()){
					// If the folder cannot be created, the file is silently skipped and no item is
					// added.
					if(file.mkdirs()){
						String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
						boolean result = FileUtil.copyFile(srcPath, targetPath);
						if(result){
							// The item shows the source name but opens the copied file at
							// targetPath.
							createFileItem(srcPath, targetPath);
						}
					}
				}else{
					String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
					boolean result = FileUtil.copyFile(srcPath, targetPath);
					if(result){
						createFileItem(srcPath, targetPath);
					}
				}
			}
			else if (requestCode == 500) {
				// 用户选择了文件，将文件拷贝到App指定的临时文件夹，并添加到相应的容器中
				String srcPath = intent.getStringExtra("filePath");
				String tmpDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				File file = new File(tmpDir);
				if(!file.exists()){
					if(file.mkdirs()){
						String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
						boolean result = FileUtil.copyFile(srcPath, targetPath);
						if(result){
							createFileItemOfField(srcPath, targetPath);
						}
					}
				}else{
					String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
					boolean result = FileUtil.copyFile(srcPath, targetPath);
					if(result){
						createFileItemOfField(srcPath, targetPath);
					}
				}
				
			}
			else if (requestCode == 1400) {
				// 用户选择了文件，将文件拷贝到App指定的临时文件夹，并添加到相应的容器中
				String srcPath = intent.getStringExtra("filePath");
				String tmpDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				File file = new File(tmpDir);
				if(!file.exists()){
					if(file.mkdirs()){
						String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
						boolean result = FileUtil.copyFile(srcPath, targetPath);
						if(result){
							createFileItemOfField4Edit(srcPath, targetPath);
						}
					}
				}else{
					String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
					boolean result = FileUtil.copyFile(srcPath, targetPath);
					if(result){
						createFileItemOfField4Edit(srcPath, targetPath);
					}
				}
			}
			// 表单选择位置之后返回
			else if(requestCode == 2501){
				if (intent != null) {
					String str = intent.getStringExtra("address");
					// The calling field passed a View array through the application object: index
					// 0 is the layout to reveal and index 1 is the TextView that receives the
					// address.
					if(str != null && ((QYESApplication)getApplication()).getParameter4transferActivity() != null && ((QYESApplication)getApplication()).getParameter4transferActivity() instanceof View[]){
						View[] views = (View[])((QYESApplication)getApplication()).getParameter4transferActivity();
						View locationLayout = views[0];
						TextView locationTextView = (TextView)views[1];
						locationLayout.setVisibility(View.VISIBLE);
						locationTextView.setVisibility(View.VISIBLE);
						// Only the text before the first colon is shown, while the full returned
						// string is kept as the tag. A string without a colon makes indexOf return
						// -1, and substring then throws.
						int n = str.indexOf(":");
						String address = str.substring(0, n);
						locationTextView.setText(address);
						locationTextView.setTag(str);
					}
				}
			}
			else if(requestCode == 50000){
				
				if(intent != null){
					String str = intent.getStringExtra("address");
					if(str != null && ((QYESApplication)getApplication()).getParameter4transferActivity() != null 
							&& ((QYESApplication)getApplication()).getParameter4transferActivity() instanceof View){
						TextView locationTextView = (TextView)((QYESApplication)getApplication()).getParameter4transferActivity();
						int n = str.indexOf(":");
						String address = str.substring(0, n);
						locationTextView.setText(address);
						locationTextView.setTag(str);
					}
				}
			}
			else if(requestCode == 2100){
				// 选择单个人
				if (intent != null) {
					// A componentId of -1 means the extra was absent, and nothing is changed.
					int componentId = intent.getIntExtra("componentId", -1);
					if(componentId != -1){
						FormSpinner spinner = null;
						if(inputLayout.findViewById(componentId) != null 
								&& inputLayout.findViewById(componentId) instanceof FormSpinner){
							spinner = (FormSpinner) inputLayout
									.findViewById(componentId);
							String current = intent.getStringExtra("current");
							// "@@@", or no value at all, means the selection was cleared. The
							// spinner value and its "options" entry are then emptied.
							if ((current != null) && !current.equals("@@@")) {
								String selectedName = intent.getStringExtra("selectedName");
								spinner.setEmployeeValue(current + "-" + selectedName);
								@SuppressWarnings("unchecked")
								Map<String, String> tag = (Map<String, String>)spinner.getTag();
								// "options" holds a JSON array with a single "id-name" entry, for
								// example ["42-Name"].
								tag.put("options", "[\"" + current + "-" + selectedName + "\"]");
								spinner.setTag(tag);
								
							} else {
								spinner.setEmployeeValue(null);
								@SuppressWarnings("unchecked")
								Map<String, String> tag = (Map<String, String>)spinner.getTag();
								tag.put("options", "[]");
								spinner.setTag(tag);
							}
						}
					}
				}
			}
			else if(requestCode == 2101){
				if(intent != null){
					int componentId = intent.getIntExtra("componentId", -1);
					if(componentId != -1){
						FormSpinner spinner = null;
						if(inputLayout.findViewById(componentId) != null 
								&& inputLayout.findViewById(componentId) instanceof FormSpinner){
							spinner = (FormSpinner) inputLayout
									.findViewById(componentId);
							String current = intent.getStringExtra("current");
							if ((current != null) && !current.equals("@@@")) {
								String selectedName = intent.getStringExtra("selectedName");
								@SuppressWarnings("unchecked")
								Map<String, String> tag = (Map<String, String>)spinner.getTag();
								spinner.setSpannerValue(selectedName);
								
							} else {
								spinner.setSpannerValue("");
							}
						}
					}
				}
			}
			else if(requestCode == 2103){
				if (intent != null) {
					LinearLayout skipLinearLayout = (LinearLayout) inputLayout.findViewWithTag("skip");
					// The returned map replaces any earlier assignment completely.
					assignedEmps = (Map<String, String>) intent.getSerializableExtra("assignMap");
					
					StringBuilder sb = new StringBuilder();
					StringBuilder sb2 = new StringBuilder();
					// Keys and values are joined in one pass, so their positions match. Each part
					// starts with a comma, and substring(1) strips the leading one: keys {a,b}
					// give "a,b".
					Iterator<?> it = assignedEmps.entrySet().iterator();
					while(it.hasNext()){
						@SuppressWarnings("rawtypes")
						Map.Entry entry = (Map.Entry)it.next();
						String key = (String)entry.getKey();
						String val = (String)entry.getValue();
					
						sb.append(",").append(key);
						sb2.append(",").append(val);
					}
					// An empty map leaves both the stored ids and the shown text empty.
					if(sb.length() > 0){
						assignedEmpsStr = sb.substring(1);
						((TextView)skipLinearLayout.findViewById(R.id.value)).setText(sb2.substring(1));	
					}else{
						assignedEmpsStr = "";
						((TextView)skipLinearLayout.findViewById(R.id.value)).setText("");	
					}
				}
			}
			// 获取一个提醒项
			else if (requestCode == 2200) {
				if (intent != null) {
					String time = intent.getStringExtra("time");
					String content = intent.getStringExtra("content");
					// Each new alarm gets a random uuid. This keeps two alarms with the same time
					// and content apart once their JSON is used as a view tag.
					String uuid = UUID.randomUUID().toString();
					
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("content", content);
						jsonObj.put("time", time);
						jsonObj.put("uuid", uuid);
						
						this.createAlarmItem(jsonObj);
					} catch (JSONException e) {
					}
				}
			}
			// 编辑提醒时间之后返回
			else if(requestCode == 2300){
				if (intent != null) {
					String time = intent.getStringExtra("time");
					String content = intent.getStringExtra("content");
					String tag = intent.getStringExtra("tag");
					try {
						// The returned tag is both the alarm's JSON and the key used to find its
						// view. Once the view is found, its tag is replaced by the updated JSON,
						// so later edits must send back that new string.
						JSONObject jsonObj = new JSONObject(tag);
						jsonObj.put("content", content);
						jsonObj.put("time", time);
						
						if(alarmLayout.findViewWithTag(tag) != null 
								&& alarmLayout.findViewWithTag(tag) instanceof LinearLayout){
							TextView textView = (TextView) alarmLayout.findViewWithTag(tag)
									.findViewById(R.id.name);
							textView.setText(time);
							
							alarmLayout.findViewWithTag(tag).setTag(jsonObj.toString());
						}
					} catch (JSONException e) {
					}
				}
			}
			// 返回要求关闭时结束页面
			else if (requestCode == 2400) {
				if (intent != null && intent.getBooleanExtra("close", false)) {
					this.finish();
				}
			}
			// 选择链接项之后返回
			else if (requestCode == 2500) {
				if (intent != null) {
					String pname = intent.getStringExtra("pname");
					String plink = intent.getStringExtra("plink");
					// valueview is the field that started the link picker. The value TextView is
					// looked up in its parent layout.
					if(pname != null && plink != null && valueview != null && valueview instanceof TextView){
						LinearLayout supLinearLayout = (LinearLayout)valueview.getParent();
	    				TextView textView = (TextView)supLinearLayout.findViewById(R.id.value);
	    				textView.setText(pname);
	    				textView.setTag(plink);
					}
				}
			}
		}
	}
	/**
	 * Adds a file row to the field in valueview for form editing. The row's tag is the copied
	 * path, which is what opens when tapped.
	 */
	private void createFileItemOfField4Edit(String srcPath, String targetPath) {
		final LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		
		l.setTag(targetPath);
		TextView textView = (TextView) l.findViewById(R.id.name);
		textView.setText(srcPath.substring(srcPath.lastIndexOf(File.separator) + 1));
		textView.setTag(targetPath);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				}else{
					Toast.makeText(CreateNoteActivity.this,
						getResources().getString(R.string.cannot_open_file)
					+ v.getTag().toString(), Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
		ImageView delBtn = (ImageView)l.findViewById(R.id.del);
		delBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delete climbs three parents from the button to the containing layout and removes
				// this row from it. This depends on the nesting inside item_attachment.
				LinearLayout segment = (LinearLayout) v.getParent().getParent().getParent();
				segment.removeView(l);
			}
		});
		LinearLayout vl = (LinearLayout) valueview;
		vl.addView(l);
		
		// Focus is moved to the field so that it gets the newly added row into view.
		valueview.setFocusable(true);
		valueview.requestFocus();
	}
	
	/**
	 * Same as the editing variant, but used when a form is first filled in.
	 */
	private void createFileItemOfField(String srcPath, String targetPath) {
		final LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		
		l.setTag(targetPath);
		TextView textView = (TextView) l.findViewById(R.id.name);
		textView.setText(srcPath.substring(srcPath.lastIndexOf(File.separator) + 1));
		textView.setTag(targetPath);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				}else{
					Toast.makeText(CreateNoteActivity.this,
						getResources().getString(R.string.cannot_open_file)
					+ v.getTag().toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageView delBtn = (ImageView)l.findViewById(R.id.del);
		delBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinearLayout segment = (LinearLayout) v.getParent().getParent().getParent();
				segment.removeView(l);
			}
		});
		LinearLayout vl = (LinearLayout) valueview;
		vl.addView(l);
		
		valueview.setFocusable(true);
		valueview.requestFocus();
	}
	
	/**
	 * Adds a row to the note's attachments. The layout's tag holds destPath, and the delete
	 * button's tag holds its own row so that it can remove it.
	 */
	private void createFileItem(String srcPath, String destPath){
		final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		
		ImageView delBtn = (ImageView) layout.findViewById(R.id.del);
		delBtn.setTag(layout);
		layout.setTag(destPath);
		delBtn.setVisibility(View.VISIBLE);
		delBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentLayout.removeView((View) v.getTag());
			}
		});
		TextView tv = (TextView) layout.findViewById(R.id.name);
		tv.setText(srcPath.substring(srcPath.lastIndexOf(File.separator) + 1));
		tv.setTag(destPath);
		tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				} else {
					Toast.makeText(CreateNoteActivity.this,
							getResources().getString(R.string.cannot_open_file)
									+ v.getTag().toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Index 0 puts the newest attachment at the top.
		attachmentLayout.addView(layout, 0);
	}
}
