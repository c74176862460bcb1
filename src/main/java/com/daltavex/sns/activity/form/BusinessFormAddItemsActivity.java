/*
 * Lets the user edit the list of choices for a form field as rows of text boxes. The list is
 * restored from a "<=@=>"-separated string, or three placeholder hints are shown when that string
 * is empty. subConfigChildClick joins the non-empty entries back into that format and returns
 * them, with their count, through setResult.
 */
package com.daltavex.sns.activity.form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.FieldConfigureActivity;

public class BusinessFormAddItemsActivity extends DaltavexActivity {
  
  /**
   * Holds the incoming "<=@=>"-joined options and is rebuilt by subConfigChildClick.
   */
  private String options = "";
  private String type = "";
  private LinearLayout addLayout;
  private LinearLayout downlodLayout;
  private LinearLayout linearLayout;
  private Activity activity;
  /**
   * Incremented once per non-empty entry in subConfigChildClick and never reset.
   */
  private int count;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.business_form_add_items);
    
    Bundle bundle = this.getIntent().getExtras();
    options = bundle.getString("options");
    type = bundle.getString("type");
    activity = this;
    
    addLayout = (LinearLayout) super.findViewById(R.id.form_add_items_addLinearLayout_list);
    linearLayout = (LinearLayout) super.findViewById(R.id.form_add_items_addLinearLayout_list);
    
    String [] items;
    // Empty options show placeholder hints. Otherwise the saved values are shown as editable text.
    if("".equals(options)){
      items = new String[]{"选项1","选项2","选项3"};
      this.showItem(items,"HINT");
    }else{
      items = options.split("<=@=>");
      this.showItem(items,"TEXT");
    }
  }
  
  private void showItem(String[] items,String type){
    for (int i = 0; i < items.length; i++) {
      // Only a row added while the child count equals items.length gets a visible add button. For
      // example, with three items and a container starting with one child, only the third row gets
      // it.
      if(items.length == linearLayout.getChildCount()){
        this.addChildCount(items[i] ,true,type);
      }else{
        this.addChildCount(items[i] ,false,type);
      }
    }
  }
  
  
  /**
   * 按钮事件
   * @param v
   */
  public void addBtnClick(View v){
    // Hides the tapped button so that the add button stays only on the newest row.
    Button btn = (Button) v;
    btn.setVisibility(View.GONE);
    // The hint number is the current child count. For example, four children give "选项4".
    addChildCount("选项"+linearLayout.getChildCount(),true,"HINT");
  }
  

  /**
   * @param hintText 文本内容
   * @param bl   是否显示按钮
   * @param type 文本的Text或者Hint
   */
  public void addChildCount(String hintText,boolean bl,String type) {
    // A null or empty type falls back to "HINT".
    if(type == null || "".equals(type)){
      type = "HINT";
    }
    RelativeLayout temp = (RelativeLayout) super.getLayoutInflater().inflate(R.layout.business_form_add_items_item, null);
    EditText tv = (EditText) temp.findViewById(R.id.form_add_items_item_value);
    if("HINT".equals(type)){
      tv.setHint(hintText);
    }else{
      tv.setText(hintText);
    }

    Button btn = (Button) temp.findViewById(R.id.form_btn_add_items_item);
    if(bl){
      btn.setVisibility(View.VISIBLE);
    }else{
      btn.setVisibility(View.GONE);
    }
    
    // The row is inserted before the container's last child. With no children the index is -1,
    // which appends.
    linearLayout.addView(temp, linearLayout.getChildCount()-1);
  }
  
  
  /**
   * 收集填写的选项并返回
   * 
   * @param v
   */
  public void subConfigChildClick(View v) {
    // Hides the soft keyboard before finishing, but only when some view has focus.
    if (this.getCurrentFocus() != null) {
      InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));
      manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    LinearLayout tempLinearLayout = (LinearLayout) super.findViewById(R.id.form_add_items_addLinearLayout_list);
    options = "";
    for (int i = 0; i < tempLinearLayout.getChildCount(); i++) {
      View child = tempLinearLayout.getChildAt(i);
      if (child instanceof RelativeLayout) {
        RelativeLayout tempRelativeLayout = (RelativeLayout) child;
        EditText editText = (EditText) tempRelativeLayout.findViewById(R.id.form_add_items_item_value);
        String value = String.valueOf(editText.getText());
        if(!"".equals(value)){
          // A value from the second-to-last child gets no separator. Other values are followed by
          // "<=@=>". For example, "a" and "b" become "a<=@=>b".
          if(i == tempLinearLayout.getChildCount()-2){
            options += value;
          }else{
            options+= value + "<=@=>";
          }
          count++;
        }
      }
    }
    
    Intent intent = new Intent();
    intent.setClass(this,FieldConfigureActivity.class);
    Bundle bundle = new Bundle();
    bundle.putString("count", ""+count);
    // The options are returned under the key "opetins" together with "count" as a string.
    bundle.putString("opetins", options);
    intent.putExtras(bundle);
    activity.setResult(Activity.RESULT_OK, intent);
    this.finish();
  }

}
