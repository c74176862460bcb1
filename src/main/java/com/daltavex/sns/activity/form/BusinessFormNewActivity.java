/*
 * Builds a new form from a list of field rows and also shows a grid of forms that can be
 * downloaded. Each field row opens BusinessFormConfigActivity with request code 200.
 * onActivityResult stores the returned field map in options and writes its display name into the
 * tapped row, which is held in clickItem between the two calls. showWindow switches between the
 * field panel and the download grid. getDownloadListJson builds the grid from a JSON array, and
 * viewItemClick and submit hand their work to async tasks that use the app's company id, token and
 * account.
 */
package com.daltavex.sns.activity.form;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.async.BusinessDownloadAsyncTask;
import com.daltavex.sns.async.BusinessFormNewAsyncTask;
import com.daltavex.sns.async.GetBusinessFormListAsyncTask;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *新建表单主页面 
 * */
public class BusinessFormNewActivity extends DaltavexActivity{
	/**
	 * Filled only in submit() with the trimmed name and the options list, then serialized as one
	 * JSON string.
	 */
	private Map<String,Object> subMap = new HashMap<String, Object>();//新表单配置项Map
	private String qyes_server;
	/**
	 * Set when a row is tapped and cleared after its result arrives, so the reply is written into
	 * the row that was tapped.
	 */
	private TextView clickItem;
	private LinearLayout linearLayout;//自建表单配置页面
	private LinearLayout addLayout;
	private Activity activity;
	private LinearLayout downlodLayout;//下载当前表单布局
	private GridView gridview;//表单展示窗口
	/**
	 * Entries are found by their "display" value, so two fields with the same title map to the
	 * first match.
	 */
	private List<Map<String,String>> options = new ArrayList<Map<String,String>>();//表单配置项集合
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.business_form_new);
		qyes_server = super.getResources().getString(R.string.qyes_server);
		this.activity = this;
		addLayout = (LinearLayout) super.findViewById(R.id.form_addLinearLayout_list);
		downlodLayout = (LinearLayout) super.findViewById(R.id.form_downLoadLayout_list);
		gridview = (GridView) super.findViewById(R.id.form_downLoadGridView_list);

		// addLayout and linearLayout refer to the same view.
		linearLayout = (LinearLayout) super.findViewById(R.id.form_addLinearLayout_list);
		String[] arrstr = { "字段1", "字段2", "字段3" };
		for (int i = 0; i < arrstr.length; i++) {
			// Only the row inserted while the container holds exactly four children gets a visible
			// add button.
			if (4 == linearLayout.getChildCount()) {
				this.addChildCount(arrstr[i], true);
			} else {
				this.addChildCount(arrstr[i], false);
			}
		}
		this.initDownLoadWindow();
	}
	
	/**
	 * 获取新的表单项
	 * */
	public void addBtnClick(View v){
		Utils.hideKeyboard(this);
		Button btn = (Button)v;
		// Hiding the tapped button and showing one on the new row keeps a single add button, on
		// the last row.
		btn.setVisibility(View.GONE);
		// The number is read before the row is inserted; for example, with five children the hint
		// is the field text followed by "4".
		this.addChildCount(this.getResources().getString(R.string.field)+(linearLayout.getChildCount() - 1),true);
		final ScrollView svResult = (ScrollView) findViewById(R.id.form_add_scrollview);
		// Posting the scroll lets it run after layout, once the new row has been measured.
		svResult.post(new Runnable() {
			public void run() {
				svResult.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
		
	}
	
	/**
	 * 添加表单配置项
	 * */
	public void addChildCount(String hintText,boolean showAddButton) {
		RelativeLayout temp = (RelativeLayout) super.getLayoutInflater().inflate(R.layout.business_form_new_item, null);
		TextView tv = (TextView) temp.findViewById(R.id.form_new_name);
		tv.setHint(hintText);
		tv.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				clickItem = (TextView) v;
				Intent intent = new Intent(activity, BusinessFormConfigActivity.class);
				Bundle bundle = new Bundle();
				String value = String.valueOf(clickItem.getText());
				// A filled row sends the stored field map and its index so the config screen can
				// prefill it.
				if(!"".equals(value)){
					for (int i = 0; i < options.size(); i++) {
						Map<String,String> item = options.get(i);
						if(value.equals(item.get("display"))){
							bundle.putString("options", JSON.toJSONString(item));
							bundle.putInt("index_in_options", i);
							break;
						}
					}
				}else{
					// A blank row sends an empty string, which the config screen reads as having
					// nothing to restore.
					bundle.putString("options", "");
				}
				// A row with text is sent as "update"; a blank row is sent as "new".
				if (!"".equals(value)) {
					bundle.putString("type", "update");
				} else {
					bundle.putString("type", "new");
				}
				intent.putExtras(bundle);
				activity.startActivityForResult(intent, 200);
				
			}
		});
		Button btn = (Button) temp.findViewById(R.id.form_btn_add_item);
		if (showAddButton) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
		// 当前表单数据
		linearLayout.addView(temp, (linearLayout.getChildCount() - 1));
	}

	/**
	 * 按钮切换窗口
	 * */
	public void showWindow(View v) {
		Button btn = (Button) v;
		// A button tagged "1" shows the field panel; any other tag shows the download grid.
		if("1".equals(btn.getTag())){
			Button tempBtn = (Button) super.findViewById(R.id.form_button_download);
			tempBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.group_normal));
			tempBtn.setTextColor(Color.WHITE);
			
			btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dept_selected));
			btn.setTextColor(Color.BLACK);
			downlodLayout.setVisibility(View.GONE);
			addLayout.setVisibility(View.VISIBLE);
		}else{
			Utils.hideKeyboard(this);
			Button tempBtn = (Button) super.findViewById(R.id.form_button_new);
			tempBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.dept_normal));
			tempBtn.setTextColor(Color.WHITE);
			
			btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.group_selected));
			btn.setTextColor(Color.BLACK);
			addLayout.setVisibility(View.GONE);
			downlodLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 获取下载窗口展示类容
	 * */
	public void initDownLoadWindow(){
		// The list is fetched in the background; getDownloadListJson takes the resulting JSON
		// array.
		GetBusinessFormListAsyncTask asyncTask = new GetBusinessFormListAsyncTask(this);
		asyncTask.execute();
	}
	
	/**
	 * 创建下载窗口展示项
	 * */
	public void getDownloadListJson(String json){
		try {
			JSONArray jsonArray = new JSONArray(json);
			ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		    for(int i=0;i<jsonArray.length();i++){  
		        HashMap<String, Object> map = new HashMap<String, Object>();  
		        JSONObject tempJsonObj = (JSONObject) jsonArray.get(i);
		        // Each entry's picturePath is added to the server URL after "form_picpath/".
		        String imgUrl = qyes_server +"form_picpath/"+tempJsonObj.get("picturePath");
		        map.put("itemTag", tempJsonObj.get("id"));
		        map.put("itemImg", imgUrl);
		        map.put("itemText", tempJsonObj.get("typeName"));
		        lstImageItem.add(map);
		    }  
		    SimpleAdapter saImageItems = new SimpleAdapter(this,lstImageItem,R.layout.business_form_download,
		             new String[] {"itemTag","itemImg","itemText"},              
		             new int[] {R.id.form_download_item,R.id.form_download_image,R.id.form_download_text});
		    saImageItems.setViewBinder(new SimpleAdapter.ViewBinder(){   
		        // Image views load their URL through FinalBitmap. The frame gets the form id as
		        // its tag for viewItemClick. Returning false leaves other views, such as the text,
		        // to SimpleAdapter's default binding.
		        public boolean setViewValue(View view, Object data,String textRepresentation) {   
		            if(view instanceof ImageView){
		                ImageView iv = (ImageView)view;
		                // A new FinalBitmap using the app cache directory is created for each
		                // image bound.
		                FinalBitmap fb = FinalBitmap.create(activity, QyesApp.getCacheDir(), 2*1024*1024, 20*1024*1024, 2);
		                fb.display(iv,String.valueOf(data));
		            }else if(view instanceof FrameLayout){
		            	FrameLayout item = (FrameLayout) view;
		            	item.setTag(data);
		            }else
		               return false; 
		               return true; 
		        }      
		    });
		    gridview.setAdapter(saImageItems);
		} catch (JSONException e) {
			// Malformed JSON leaves the grid without an adapter and only shows a toast.
			Toast.makeText(this, R.string.form_info_add_error,Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 下载按钮单击事件
	 * */
	public void viewItemClick(View v){
		FrameLayout clickItem = (FrameLayout) v;
		BusinessDownloadAsyncTask downloadTask = new BusinessDownloadAsyncTask(this);
		// The frame's tag is the form id set by the view binder above.
		downloadTask.execute(clickItem.getTag(), QyesApp.daltavexCompanyId, QyesApp.token, QyesApp.curAccount);
	}
	
	/**
	 * 选择框值获取回调方法
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 200:
			if (resultCode == RESULT_OK) {
				Bundle b = data.getExtras();
				String type = b.getString("type");
				// For an update, the old entry is removed and the new map is appended, so an
				// edited field moves to the end of options.
				if("update".equals(type)){
					int deleteflag = b.getInt("index_in_options");
					if (deleteflag != -1)
						options.remove(deleteflag);
				}
				String item = b.getString("item");
				Map<String,String> itemMap = JSON.parseObject(item,new TypeReference<Map<String,String>>() {});
				this.options.add(itemMap);
		        // The row shows the returned name, which is the display value used for later
		        // lookups.
		        clickItem.setText(b.getString("name"));
		        
		        clickItem = null;
			}
			break;
		}
	}
	
	/**
	 * 提交表单
	 * */
	public void submit(View v) {
		Utils.hideKeyboard(this);
		// The form name is trimmed and must not be empty before anything is sent.
		EditText et = (EditText)this.findViewById(R.id.form_new_name);
		String name = String.valueOf(et.getText()).trim();
		if("".equals(name)){
			Toast.makeText(this, getResources().getString(R.string.input_notes_name), Toast.LENGTH_SHORT).show();
		}else{
			this.subMap.put("name", name);
			this.subMap.put("options", this.options);
			BusinessFormNewAsyncTask bf = new BusinessFormNewAsyncTask(this);
			// The company id, token, account and the JSON of subMap are passed in that order as
			// four strings.
			bf.execute(new String[]{String.valueOf(QyesApp.daltavexCompanyId),QyesApp.token,QyesApp.curAccount, JSON.toJSONString(subMap)});
		}
	}
	
}
