/*
 * Lets the user configure one form field, a title and a field type picked from a list of rows, and
 * returns the result to the calling activity. onCreate reads the caller's extras, restores any
 * earlier choice through selected(), and fills itemList. Tapping a row clears every check mark and
 * selects that row. Choosing the row form_item_no2 opens BusinessFormAddItemsActivity; its reply
 * updates options and the count label. submit() checks the title and the type tag stored on the
 * save button, then returns the field as JSON along with type and index_in_options.
 */
package com.daltavex.sns.activity.form;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单配置页面
 * */
public class BusinessFormConfigActivity extends DaltavexActivity {
	/**
	 * Filled once by getItemList; clearSelected and getSelectedItem only look at rows in this
	 * list.
	 */
	private List<RelativeLayout> itemList = new ArrayList<RelativeLayout>();// 选择列表项容器
	private Button subBtn;// 保存按钮
	/**
	 * Option values joined with the separator "<=@=>"; emptied whenever any row other than
	 * form_item_no2 is selected.
	 */
	private String options = "";//选择框列表项
	private String component = "";//表单项类型
	private String display = "";//表单项别名
	private String type = "";//表单项操作类型
	/**
	 * Passed through unchanged, so the caller knows which entry of its own list to replace.
	 */
	private int index_in_options = 0;//当前操作的表单项在选择框列表中的位置索引

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_form_config);
		subBtn = (Button) super.findViewById(R.id.form_config_btn_save);
		Bundle bundle = this.getIntent().getExtras();
		type = bundle.getString("type");
		index_in_options = bundle.getInt("index_in_options");
		String json = bundle.getString("options");
		// The caller sends an empty string for a new field, which skips restoring any earlier
		// values.
		if(!"".equals(json)){//存在则初始化已选表单项
			Map<String,String> itemMap = JSON.parseObject(json,new TypeReference<Map<String,String>>() {});
			this.options = itemMap.get("options");
			this.component = itemMap.get("component");
			this.display = itemMap.get("display");
			// The saved component goes on the save button's tag, so an existing field can be saved
			// again without picking a row.
			subBtn.setTag(this.component);
			if("2".equals(this.component)){//单选或多选的话，设置编辑框
				// The count is the number of separator-split pieces; for example "a<=@=>b<=@=>c"
				// gives 3.
				this.setCount(""+this.options.split("<=@=>").length);
			}
		}
		// Runs after the fields above are restored, because it compares each row's tag with
		// component.
		this.getItemList();
	}
	
	/**
	 * 获取选择列表集合
	 * */
	public void getItemList(){
		//所有表单项id集合
		final int[] id = {R.id.form_item_no1,R.id.form_item_no2,R.id.form_item_no3,R.id.form_item_no4,
				R.id.form_item_no6,R.id.form_item_no7,R.id.form_item_no9,
				R.id.form_item_no10,R.id.form_item_no12,R.id.form_item_no13,
				R.id.form_item_no14,R.id.form_item_no15,R.id.form_item_no16,R.id.form_item_no17};
		// The check mark is restored through selected(), so restoring the form_item_no2 row also
		// starts the option editor.
		for (int item : id) {
			RelativeLayout rtempLayout = (RelativeLayout) findViewById(item);
			if(!"".equals(this.display)){//设置表单别名
				EditText et = (EditText) super.findViewById(R.id.form_title_config);
				et.setText(this.display);
			}
			if(this.component.equals(rtempLayout.getTag())){//选中之前已选项
				this.selected(rtempLayout);
			}
			itemList.add(rtempLayout);
		}

	}

	/**
	 * 表单项点击事件
	 * */
	public void itemCilck(View v) {
		// Clearing first ensures only the tapped row shows a check mark.
		this.clearSelected();
		selected(v);
	}
	
	/**
	 * 清除选择列表中已选项
	 * */
	public void clearSelected() {
		for (RelativeLayout layout : itemList) {
			ImageView imgGx = (ImageView) layout
					.findViewById(R.id.form_gx_img);
			imgGx.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 选中某个列表项
	 * */
	public void selected(View v) {
		RelativeLayout rl = (RelativeLayout) v;
		ImageView imgGx = (ImageView) rl.findViewById(R.id.form_gx_img);
		imgGx.setVisibility(View.VISIBLE);
		// The save button's tag is what submit() later sends as the component.
		subBtn.setTag(v.getTag());//设置按钮对应表单项类型
		switch (rl.getId()) {//多选或单选的话，显示下拉列表框
			case R.id.form_item_no2:
				Intent intent = new Intent(this, BusinessFormAddItemsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("options", options);
				bundle.putString("type", this.type);
				intent.putExtras(bundle);
				// Request code 200 is matched in onActivityResult below.
				super.startActivityForResult(intent, 200);
				break;
			default:
				this.options = "";
				break;
		}
	}
	
	/**
	 * 获取已选项值
	 * */
	public RelativeLayout getSelectedItem() {
		for (RelativeLayout layout : itemList) {
			// This tests the row's own visibility, not the visibility of its check mark.
			if (layout.getVisibility() == View.VISIBLE) {
				return layout;
			}
		}
		return null;
	}
	
	/**
	 * 选择框值获取回调方法
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 200:
			if (resultCode == RESULT_OK) {
				Bundle b = data.getExtras(); // data为B中回传的Intent
				String count = b.getString("count");
				// The reply's extras are read under the keys "count" and "opetins".
				this.options = b.getString("opetins");
				this.setCount(count);
			}
			break;
		}
	}
	
	/**
	 * 设置选择框编辑项数量
	 * */
	public void setCount(String count) {
		RelativeLayout rtempLayout = (RelativeLayout) findViewById(R.id.form_item_no2);
		TextView tv = (TextView) rtempLayout.findViewById(R.id.form_config_add_options);
		// For example, a count of "3" gives the select_insert text followed by "(3)".
		tv.setText(getResources().getString(R.string.select_insert) + "("+ count + ")");
	}

	/**
	 * 表单项设置完毕，所有设置回传
	 * */
	public void submit(View v) {
		Utils.hideKeyboard(this);
		EditText et = (EditText) super.findViewById(R.id.form_title_config);
		// The title is checked before the type, so the user is prompted for the title first.
		if("".equals(String.valueOf(et.getText()))){
			Toast.makeText(this, getResources().getString(R.string.input_title), Toast.LENGTH_SHORT).show();
		}else if("".equals(String.valueOf(v.getTag())) || v.getTag() == null){
			Toast.makeText(this, getResources().getString(R.string.select_type), Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent();
			intent.setClass(this, BusinessFormNewActivity.class);
			Bundle bundle = new Bundle();
			
			Map<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("display", String.valueOf(et.getText()));
			jsonMap.put("component", String.valueOf(v.getTag()));
			// options is empty for any type other than the option-list row, because selected()
			// clears it.
			jsonMap.put("options", this.options);

			bundle.putString("name", jsonMap.get("display"));
			bundle.putString("type", this.type);
			bundle.putString("item", JSON.toJSONString(jsonMap));
			bundle.putInt("index_in_options", this.index_in_options);
	
			intent.putExtras(bundle);
			// The result goes back through setResult to the activity that called
			// startActivityForResult, which reads name, type, item and index_in_options.
			setResult(RESULT_OK, intent);
			BusinessFormConfigActivity.this.finish();
		}
		
	}

}
