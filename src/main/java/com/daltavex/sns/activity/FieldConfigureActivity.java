/*
 * Lets the user define or edit one form field: its name, a required flag, one of fifteen content
 * types and an optional default value, returned to the caller as result extras. The "operate_type"
 * extra picks add or update mode; update mode preloads every value from extras and only allows
 * switching to a type in the same group. Picking a type in the list dialog runs logic(), which
 * moves the single selected flag in fieldTypeInfos, updates the header and default-value views,
 * and stores fieldType as a 1-based string. The select and card types also start the option editor
 * or an async member fetch, whose results land in optionArray, options and memberInfos for the
 * default-value dialogs.
 */
package com.daltavex.sns.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormAddItemsActivity;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.async.GetAllMemberForSelectAsyncTask;
import com.daltavex.sns.org.MemberInfo;
import com.daltavex.sns.util.Checker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FieldConfigureActivity extends BaseActivity{
	/**
	 * Holds the "operate_type" extra. Null finishes the activity at once; "operate_type_update"
	 * and "operate_type_add" are the two values the branches below act on.
	 */
	private String status = null;
	/**
	 * Built by initField with fifteen entries, where the list index equals the content type
	 * constant and the row position in the type dialog. Listeners find the current type by
	 * scanning for the entry whose selected flag is set, so logic() keeps at most one flag on.
	 */
	private List<FieldTypeInfo> fieldTypeInfos = new ArrayList<FieldTypeInfo>(); //所有的字段的信息
	private RelativeLayout rlFieldFeature; //选择字段类型的框布局
	private ListView lvFieldType;
	private LinearLayout llFieldFeature; //字段已选布局
	private ImageView imgFeatureIcon; //字段类型图标
	private TextView txtFeatureN; //字段类型名称
	private LinearLayout llDefault; //默认值选择布局
	private CheckBox chFieldDefault; //默认值选择框
	private LinearLayout llDefaultValue; //默认值框布局
	private TextView txtFeatureDeValue; //需要选择的默认值（选择、日期、时间、名片）
	private EditText edFeatureDeValue; //可直接编辑的默认值
	private CheckBox chFieldMustFull;  //是否必填项
	private EditText editTextFieldName; //字段名称
	private Button btnSave; //保存
	/**
	 * Built lazily on the first click and set back to null whenever a selection dismisses it, so
	 * the next click inflates a new dialog and adapter.
	 */
	private Dialog fieldTypeDialog = null;
	private Dialog dateTimeDialog = null; 
	private Dialog selectTypeDialog = null; 
	private Dialog cardDialog = null; 
	
	
	
	/*
	 * 字段选择有：文本字母、下拉选择、整数、金额、百分比、日期、时间、文本说明、
	 * 名片、链接、图片、文件、视频、位置、电话
	 */
	//下标对应上面的字段
	private int[] fieldNames = {
			R.string.zd_text,
			R.string.zd_options,
			R.string.zd_int,
			R.string.zd_money,
			R.string.zd_bfb,
			R.string.zd_date,
			R.string.zd_time,
			R.string.zd_longtext,
			R.string.zd_card,
			R.string.zd_url,
			R.string.zd_img,
			R.string.zd_file,
			R.string.zd_vidio,
			R.string.zd_location,
			R.string.zd_tel
	};
	
	/**
	 * Runs parallel to fieldNames: index i is content type i in both arrays, and getWebFieldType
	 * turns it into the stored type string i + 1 (index 3 gives "4"). The same drawable may appear
	 * at more than one index.
	 */
	private int[] icons = {
			R.drawable.u57,
			R.drawable.u18,
			R.drawable.u107,
			R.drawable.u89,
			R.drawable.u105,
			R.drawable.u50,
			R.drawable.u48,
			R.drawable.u57,
			R.drawable.u81,
			R.drawable.u101,
			R.drawable.u40,
			R.drawable.u44,
			R.drawable.u38,
			R.drawable.u42,
			R.drawable.u109
	};
	
	/**
	 * Read only when the date picker's callback fires; it is set just before
	 * onCreateDateTimeDialog builds a new dialog.
	 */
	private boolean date;  //标记是选择日期还是选择时间  true表示为日期
	private String fieldName = "";   //字段名称
	/**
	 * Holds "no" or "yes", written by the required checkbox listener and returned unchanged on
	 * save; initView treats any value other than "no" as checked.
	 */
	private String notnull = "no"; //是否为空
	private String defaultValue = ""; // 默认值
	private String fieldType = ""; //字段类型
	/**
	 * For the card type (index 8), options holds instead comma-separated "id-name" pairs, built by
	 * setMemberForSelectResult and parsed back in onCreate.
	 */
	private String options = ""; //如果是下拉选择的话要需要，保存所有选择的项,用<=@=>隔开
	private String compoenetId; //所属组件的id
	private String tQyescode = "";
	/**
	 * Put back into the result only when it is not null, so a field added without an id returns no
	 * "id" key.
	 */
	private String fieldId = null; //字段id，修改时才有
	/**
	 * Assigned when the type dialog is built; logic() calls notifyDataSetChanged on it, which is
	 * reached only from that dialog's item clicks, so it is set by then.
	 */
	private FieldTypeAdapter adapter = null;
	/**
	 * Reads the mode and, in update mode, every field value from the intent. It fills optionArray
	 * or memberInfos from options, then builds the type list and the views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fieldconfigure);
		
		status = getIntent().getStringExtra("operate_type");
		
		if(status == null)
		{
			finish();
		}
		else 
		{
			if(status.equals("operate_type_update"))
			{
				// The extra keys read here match the keys the save button writes into its result,
				// so a returned field can be reopened for editing with the same bundle.
				fieldName = getIntent().getStringExtra("fieldName");
				notnull = getIntent().getStringExtra("field_not_null");
				defaultValue = getIntent().getStringExtra("field_default_value");
				fieldType = getIntent().getStringExtra("field_type");
				options = getIntent().getStringExtra("options");
				if(getIntent().hasExtra("id"))
				{
					fieldId = getIntent().getStringExtra("id");
				}
				compoenetId = getIntent().getStringExtra("component_id");
				tQyescode = getIntent().getStringExtra("tQyescode");
				
				// How options is parsed depends on the stored type: index 1 (select) splits on the
				// "<=@=>" separator, and index 8 (card) splits on commas into "id-name" entries.
				if(options != null || !"".equals(options))
				{
					if(getFieldType(fieldType) == 1)
					{
						optionArray = options.split("<=@=>");
					}
					else if(getFieldType(fieldType) == 8)
					{
						optionArray = options.split(",");
						for(int i = 0; i < optionArray.length; i++)
						{
							// A name may itself contain hyphens, so every part after the first is
							// joined back with "-" and the trailing one removed. For "12-Li-Na"
							// this gives values ["12","Li","Na"], id "12" and name "Li-Na". An
							// entry with no hyphen gives an empty name.
							String[] values = optionArray[i].split("-");
							String id = values[0];
							String name = "";
							for(int j = 1; j < values.length; j++)
							{
								name+=values[j];
								name+="-";
							}
							if(!"".equals(name))
							{
								name = name.substring(0, name.length()-1);
							}
							
							MemberInfo member = new MemberInfo();
							member.setId(id);
							member.setName(name);
							
							// memberInfos is the same list CardAdapter shows, so in update mode
							// the card dialog has entries before any fetch runs.
							memberInfos.add(member);
						}
					}
					
					
				}
			}
			else if(status.equals("operate_type_add"))
			{
				compoenetId = getIntent().getStringExtra("component_id");
				tQyescode = getIntent().getStringExtra("tQyescode");
			}
			
			// initField must run first because initView reads fieldTypeInfos by index to show the
			// stored type and its default value.
			initField();
			initView();
		}
	}

	//初始化字段
	private void initField() {
		// The loop bound of 15 matches the lengths of fieldNames and icons, and each i becomes the
		// entry's content type.
		for(int i = 0; i < 15; i++)
		{
			FieldTypeInfo fieldtypeinfo = new FieldTypeInfo();
			fieldtypeinfo.setFieldtypeName(getResources().getString(fieldNames[i]));
			fieldtypeinfo.setResourceId(icons[i]);
			fieldtypeinfo.setSelected(false);
			fieldtypeinfo.setContentType(i);
			// Image, file, video and location get no default value, so logic() hides the default
			// section for them.
			if(i == FieldTypeInfo.CONTENT_TYPE_IMG || i == FieldTypeInfo.CONTENT_TYPE_FILE
					 || i == FieldTypeInfo.CONTENT_TYPE_VIDEO || i == FieldTypeInfo.CONTENT_TYPE_LOCATION)
			{
				fieldtypeinfo.setHasDefaultValue(false);
			}
			else 
			{
				fieldtypeinfo.setHasDefaultValue(true);
			}
			// TYPE_EDIT types take a typed default in edFeatureDeValue. TYPE_TEXT types (select,
			// date, time, card) take a default picked from a dialog into txtFeatureDeValue. The
			// remaining four get TYPE_NULL.
			if(i == FieldTypeInfo.CONTENT_TYPE_CHARACTER
					|| i == FieldTypeInfo.CONTENT_TYPE_INT
					|| i == FieldTypeInfo.CONTENT_TYPE_MONEY
					|| i == FieldTypeInfo.CONTENT_TYPE_BFB
					|| i == FieldTypeInfo.CONTENT_TYPE_LONGTEXT
					|| i == FieldTypeInfo.CONTENT_TYPE_URL
					|| i == FieldTypeInfo.CONTENT_TYPE_TEL)
			{
				fieldtypeinfo.setFieldType(FieldTypeInfo.TYPE_EDIT);
			}
			else if(i == FieldTypeInfo.CONTENT_TYPE_SELECT
					|| i == FieldTypeInfo.CONTENT_TYPE_DATE
					|| i == FieldTypeInfo.CONTENT_TYPE_TIME
					|| i == FieldTypeInfo.CONTENT_TYPE_CARD)
			{
				fieldtypeinfo.setFieldType(FieldTypeInfo.TYPE_TEXT);
			}
			else 
			{
				fieldtypeinfo.setFieldType(FieldTypeInfo.TYPE_NULL);
			}
			
			fieldTypeInfos.add(fieldtypeinfo);
		}
		
		// Marking the stored type selected gives the list its check mark and lets the
		// default-value listeners find the current type.
		if(status.equals("operate_type_update"))
		{
			int fieldtype = getFieldType(fieldType);
			if(fieldtype != -1)
			{
				fieldTypeInfos.get(fieldtype).setSelected(true);
			}
		}
	}
	
	//将字面值字段类型转化为本地下标，为空时返回-1
	private int getFieldType(String fieldType)
	{
		// Converts the stored 1-based type string to the local 0-based index, for example "9" to 8
		// (card); an empty string gives -1. A non-numeric string makes Integer.valueOf throw
		// NumberFormatException.
		int fieldtype = -1;
		if(!fieldType.equals("")  && fieldType != null)
		{
			fieldtype = Integer.valueOf(fieldType);
			fieldtype = fieldtype - 1;
		}
		
		return fieldtype;
	}
	
	//将本地字段类型转化为字面值，1 表示文本
	private String getWebFieldType(int fieldtype)
	{
		// Inverse of getFieldType: index 8 becomes "9". Every path that changes the type writes
		// fieldType through this method.
		return (fieldtype + 1) + "";
	}

	/**
	 * Looks up the views and fills them from the loaded state. It then wires the listeners for the
	 * required flag, type selection, the default checkbox, default picking and saving.
	 */
	private void initView() {
		editTextFieldName = (EditText) findViewById(R.id.editTextFieldName);
		editTextFieldName.setText(fieldName);
		
		chFieldMustFull = (CheckBox) findViewById(R.id.checkBoxFeature);
		chFieldMustFull.setChecked(notnull.equals("no") ? false : true);
		chFieldMustFull.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Keeps notnull in step with the checkbox so the save handler can copy it
				// directly.
				notnull = isChecked ? "yes" : "no";
			}
		});
		
		
		rlFieldFeature = (RelativeLayout) findViewById(R.id.rlFieldFeature);
		rlFieldFeature.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(fieldTypeDialog == null)
				{
					fieldTypeDialog = buildDepOpationDialog();
				}
				fieldTypeDialog.show();
			}
		});
		
		llFieldFeature = (LinearLayout) findViewById(R.id.llFieldFeature);
		imgFeatureIcon = (ImageView) findViewById(R.id.imgFeatureIcon);
		txtFeatureN = (TextView) findViewById(R.id.txtFeatureN);
		// In update mode the header row shows the stored type's icon and name at once; in add mode
		// it stays hidden until logic() reveals it after a pick.
		if(status.equals("operate_type_update"))
		{
			llFieldFeature.setVisibility(View.VISIBLE);
			int fieldtype = getFieldType(fieldType);
			if(fieldtype != -1)
			{
				txtFeatureN.setText(fieldTypeInfos.get(fieldtype).getFieldtypeName());
				imgFeatureIcon.setBackgroundResource(fieldTypeInfos.get(fieldtype).getResourceId());
			}
		}
		else if(status.equals("operate_type_add"))
		{
			llFieldFeature.setVisibility(View.GONE);
		}
		
		llDefault = (LinearLayout) findViewById(R.id.llDefault);
		chFieldDefault = (CheckBox)findViewById(R.id.checkBoxDefault);
		llDefaultValue = (LinearLayout) findViewById(R.id.llDefaultValue); 
		edFeatureDeValue = (EditText) findViewById(R.id.edFeatureDeValue);
		System.out.println(" edFeatureDeValue visibleable is : " + edFeatureDeValue.getVisibility());
		txtFeatureDeValue = (TextView) findViewById(R.id.txtFeatureDeValue);
		
		if(status.equals("operate_type_update"))
		{
			int fieldtype = getFieldType(fieldType);
			// Only types flagged with a default value show the default section; the edit box or
			// the text view is chosen by the type's edit kind.
			if(fieldTypeInfos.get(fieldtype).isHasDefaultValue())
			{
				llDefault.setVisibility(View.VISIBLE);
				if(defaultValue != null && ! defaultValue.equals(""))
				{
					chFieldDefault.setChecked(true);
					llDefaultValue.setVisibility(View.VISIBLE);
					
					if(fieldTypeInfos.get(fieldtype).getFieldType() == FieldTypeInfo.TYPE_EDIT)
					{
						edFeatureDeValue.setVisibility(View.VISIBLE);
						edFeatureDeValue.setText(defaultValue);
						
						txtFeatureDeValue.setVisibility(View.GONE);
					}
					else if(fieldTypeInfos.get(fieldtype).getFieldType() == FieldTypeInfo.TYPE_TEXT)
					{
						edFeatureDeValue.setVisibility(View.GONE);
						txtFeatureDeValue.setVisibility(View.VISIBLE);
						
						// A card default is stored as "id,name", so only the part after the comma
						// is shown: "12,Li" displays "Li".
						if(fieldtype == 8)
						{
							if(defaultValue != null &&  defaultValue.contains(","))
							{
								String def = defaultValue.split(",")[1];
								txtFeatureDeValue.setText(def);
							}
						}
						else 
						{
							txtFeatureDeValue.setText(defaultValue);
						}
					}
				}
				else 
				{
					chFieldDefault.setChecked(false);
					llDefaultValue.setVisibility(View.GONE);
				}
			}
		}
		
		// On check, the listener shows the input that matches the selected type and sets the edit
		// box's input class for that content type. On uncheck it hides all three default views.
		// logic() calling setChecked(false) on a checked box also runs this listener.
		chFieldDefault.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					llDefaultValue.setVisibility(View.VISIBLE);
					for(int i = 0; i < 15; i++) //遍历找到已经被选中的字段类型
					{
						if(fieldTypeInfos.get(i).isSelected())
						{
							if(fieldTypeInfos.get(i).getFieldType() == FieldTypeInfo.TYPE_EDIT)
							{
								//设置为可见并且准备好
								edFeatureDeValue.setVisibility(View.VISIBLE);
								switch(fieldTypeInfos.get(i).getContentType())
								{
								case FieldTypeInfo.CONTENT_TYPE_TEL: // tel
									edFeatureDeValue.setInputType(InputType.TYPE_CLASS_NUMBER);
									break;
								case FieldTypeInfo.CONTENT_TYPE_CHARACTER: //文本字母
								case FieldTypeInfo.CONTENT_TYPE_LONGTEXT: //文本说明
								case FieldTypeInfo.CONTENT_TYPE_URL: //链接
									edFeatureDeValue.setInputType(InputType.TYPE_CLASS_TEXT);
									break;
								case FieldTypeInfo.CONTENT_TYPE_INT: //整数
								case FieldTypeInfo.CONTENT_TYPE_MONEY: //金额
								case FieldTypeInfo.CONTENT_TYPE_BFB: //百分比
									edFeatureDeValue.setInputType(InputType.TYPE_CLASS_PHONE);
									break;
								}
								
								txtFeatureDeValue.setVisibility(View.GONE);
							}
							else if(fieldTypeInfos.get(i).getFieldType() == FieldTypeInfo.TYPE_TEXT)
							{
								edFeatureDeValue.setVisibility(View.GONE);
								txtFeatureDeValue.setVisibility(View.VISIBLE);
								
								
							}
						}
					}
				}
				else 
				{
					llDefaultValue.setVisibility(View.GONE);
					edFeatureDeValue.setVisibility(View.GONE);
					txtFeatureDeValue.setVisibility(View.GONE);
				}
			}
		});
		
		//选择默认值：选择项、名片、日期或者时间
		txtFeatureDeValue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scans for the selected type and opens the picker for its content type. Types not
				// listed in the switch do nothing.
				for(int i = 0; i < fieldTypeInfos.size(); i++)
				{
					if(fieldTypeInfos.get(i).isSelected())
					{
						switch(fieldTypeInfos.get(i).getContentType())
						{
						case FieldTypeInfo.CONTENT_TYPE_SELECT:
							// optionArray is set only from the update extras or from the option
							// editor's result; the toast is shown when it is null or empty.
							if(optionArray != null && optionArray.length > 0)
							{
								if(selectTypeDialog == null)
								{
									selectTypeDialog = buildSelectDialog();
								}
								selectTypeDialog.show();
							}
							else 
							{
								Toast.makeText(FieldConfigureActivity.this, "没有默认数据可选", Toast.LENGTH_SHORT).show();
							}
							break;
						case FieldTypeInfo.CONTENT_TYPE_CARD: //名片
							// The card dialog is built from memberInfos at the time of building
							// and cleared after a pick, so a later click shows members fetched in
							// between.
							if(cardDialog == null)
							{
								cardDialog = buildCardDialog();
							}
							cardDialog.show();
							break;
						
						case FieldTypeInfo.CONTENT_TYPE_DATE: //日期
							// The dismiss listener nulls the dialog, so the next click builds a
							// new one and sets the date flag again for date or time.
							if(dateTimeDialog == null)
							{
								date = true;
								dateTimeDialog = onCreateDateTimeDialog();
								dateTimeDialog.setOnDismissListener(new OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										if(dateTimeDialog != null)
										{
											dateTimeDialog = null;
										}
									}
								});
							}
							dateTimeDialog.show();
							break;
						case FieldTypeInfo.CONTENT_TYPE_TIME: //时间
							if(dateTimeDialog == null)
							{
								date = false;
								dateTimeDialog = onCreateDateTimeDialog();
								dateTimeDialog.setOnDismissListener(new OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										if(dateTimeDialog != null)
										{
											dateTimeDialog = null;
										}
									}
								});
							}
							dateTimeDialog.show();
							break;
						}
					}
				}
			}
		});
		
		btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fieldName = editTextFieldName.getText().toString(); //字段名称
				// Removes every space, not only the outer ones: "Due Date" becomes "DueDate".
				fieldName = fieldName.replaceAll(" ", "");
				
				if(fieldName != null && !fieldName.equals("")) //字段不能为空
				{
					// fieldType stays empty in add mode until a type is picked, so saving is
					// blocked until then.
					if(fieldType.equals("")) //字段类型不能为空
					{
						Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.field_type_not_null), Toast.LENGTH_SHORT).show();
					}
					else 
					{
						//默认值不能为空
						if(chFieldDefault.isChecked() && edFeatureDeValue.getVisibility() == View.VISIBLE) //默认值
						{
							defaultValue = edFeatureDeValue.getText().toString();
							if(defaultValue == null || defaultValue.equals(""))
							{
								Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.input_default), Toast.LENGTH_SHORT).show();
								return;
							}
							//如果是链接的话则先验证是否为合法的url
							int fieldtype = getFieldType(fieldType);
							if(fieldtype != -1)
							{
								// Index 9 is the URL type, whose typed default must pass
								// Checker.isURL before the result is built.
								if(fieldtype == 9) //url 连接
								{
									//验证
									if(! Checker.isURL(defaultValue))
									{
										Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.input_correct_url), Toast.LENGTH_SHORT).show();
										return;
									}
								}
							}
						}
						else if(chFieldDefault.isChecked() && txtFeatureDeValue.getVisibility() == View.VISIBLE)
						{
							// For the card type (index 8), defaultValue already holds "id,name"
							// from the card dialog or the extras, so the displayed name alone is
							// not copied over it.
							if(getFieldType(fieldType) != 8)
							{
								defaultValue = txtFeatureDeValue.getText().toString();
							}
							//判断默认值是否为空
							if(defaultValue == null || defaultValue.equals(""))
							{
								Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.input_default), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						Intent intent = new Intent();
						intent.setClass(FieldConfigureActivity.this, BusinessFormUpdateActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("component_id", compoenetId);
						bundle.putString("fieldName", fieldName);
						// The default is added only while its checkbox is checked; otherwise the
						// key is left out even if defaultValue still holds an earlier value.
						if(chFieldDefault.isChecked())
						{
							bundle.putString("field_default_value", defaultValue);
						}
						bundle.putString("field_not_null", notnull);
						bundle.putString("field_type", fieldType);
						bundle.putString("options", options);
						if(fieldId != null)
						{
							bundle.putString("id", fieldId);
						}
						intent.putExtras(bundle);
						
						// The bundle goes back to the caller through setResult with RESULT_OK, and
						// the activity then closes.
						setResult(RESULT_OK, intent);
						
						finish();
						
					}
				}
				else 
				{
					Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.field_not_null), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
	}

	//字段类型选择框
	private Dialog buildDepOpationDialog() {
		// The inflated layout is shared with the select and card dialogs; here its list shows the
		// fifteen types through the adapter kept in the field.
		View view = LayoutInflater.from(FieldConfigureActivity.this).inflate(R.layout.dialog_fieldconfigure, null);
		
		adapter = new FieldTypeAdapter(this);
		
		lvFieldType = (ListView)view.findViewById(R.id.lvFieldType);
		lvFieldType.setAdapter(adapter);
		lvFieldType.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position >= 0 && position <= fieldTypeInfos.size())
				{
					//修改操作只能在同类字段类型之间切换：整数、金额、百分比之间；文本字母、选择、文本说明、链接、电话之间；日期和时间之间；名片和媒体文件只能保持原类型
					if(status.equals("operate_type_update"))
					{
						// In update mode a type may change only within its group: int, money and
						// BFB; character, select, long text, URL and tel; date and time. Card and
						// the media types can only be clicked again as themselves. For example,
						// stored "4" (money, index 3) accepts position 2 (int) but rejects
						// position 5 (date) with a toast.
						int fieldtype = getFieldType(fieldType);
						if(fieldtype != -1)
						{
							if(fieldtype == FieldTypeInfo.CONTENT_TYPE_CARD //名片
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_IMG //图片
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_FILE //文件
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_VIDEO //视频
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_LOCATION) //位置
							{
								if(fieldtype == 8 && position == 8 || fieldtype == 10 && position == 10 
										|| fieldtype == 11 && position == 11 || fieldtype == 12 && position == 12
										|| fieldtype == 13 && position == 13)
								{
									logic(position);
								}
								else 
								{
									Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.cannot_change_field_type), Toast.LENGTH_SHORT).show();
								}
							}
							else if(fieldtype == FieldTypeInfo.CONTENT_TYPE_INT  //整数
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_MONEY // 钱
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_BFB) //百分比
							{
								if(position == FieldTypeInfo.CONTENT_TYPE_INT
										|| position == FieldTypeInfo.CONTENT_TYPE_MONEY
										|| position == FieldTypeInfo.CONTENT_TYPE_BFB)
								{
									logic(position);
								}
								else 
								{
									Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.cannot_change_field_type), Toast.LENGTH_SHORT).show();
								}
							}
							else if(fieldtype == FieldTypeInfo.CONTENT_TYPE_CHARACTER  //文本字母
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_SELECT //选择
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_LONGTEXT // 文本说明、
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_URL  //链接
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_TEL) //电话
							{
								if(position == FieldTypeInfo.CONTENT_TYPE_CHARACTER
										|| position == FieldTypeInfo.CONTENT_TYPE_SELECT
										|| position == FieldTypeInfo.CONTENT_TYPE_LONGTEXT
										|| position == FieldTypeInfo.CONTENT_TYPE_URL
										|| position == FieldTypeInfo.CONTENT_TYPE_TEL)
								{
									logic(position);
								}
								else 
								{
									Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.cannot_change_field_type), Toast.LENGTH_SHORT).show();
								}
							}
							else if(fieldtype == FieldTypeInfo.CONTENT_TYPE_DATE  //日期
									|| fieldtype == FieldTypeInfo.CONTENT_TYPE_TIME) //时间
							{
								if(position == FieldTypeInfo.CONTENT_TYPE_DATE
										|| position == FieldTypeInfo.CONTENT_TYPE_TIME )
								{
									logic(position);
								}
								else 
								{
									Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.cannot_change_field_type), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
					//如果操作方式是添加
					else if(status.equals("operate_type_add"))
					{
						logic(position);
					}
				}
			}
		});
		
		return new AlertDialog.Builder(this).setView(view).create();
	}
	
	/**
	 * Applies a type picked at the given list position. Position 1 (select) and position 8 (card)
	 * reset the default views and then start loading their choices. Any other position either
	 * re-confirms the current selection or moves the selection to it. Each path stores fieldType
	 * and closes the type dialog.
	 */
	private void logic(int position)
	{

		if(position == 1)
		{
			fieldTypeInfos.get(position).setSelected(true); //设置为选中
			for(int i = 0; i < fieldTypeInfos.size(); i++)
			{
				// Clearing the other flags keeps at most one type selected, which the default
				// listeners and the type list's check marks depend on.
				if(i != position && fieldTypeInfos.get(i).isSelected())
				{
					fieldTypeInfos.get(i).setSelected(false);
				}
			}
			adapter.notifyDataSetChanged();
			if(fieldTypeDialog != null)
			{
				fieldTypeDialog.dismiss();
				fieldTypeDialog = null;
			}
			
			llFieldFeature.setVisibility(View.VISIBLE);
			imgFeatureIcon.setBackgroundResource(fieldTypeInfos.get(position).getResourceId());
			txtFeatureN.setText(fieldTypeInfos.get(position).getFieldtypeName());
			
			
			if(fieldTypeInfos.get(position).isHasDefaultValue())
			{
				llDefault.setVisibility(View.VISIBLE);
				chFieldDefault.setChecked(false);
				if(fieldTypeInfos.get(position).getFieldType() == FieldTypeInfo.TYPE_EDIT)
				{
					//设置为可见并且准备好
					edFeatureDeValue.setVisibility(View.VISIBLE);
					// Switching type clears any earlier default text so a value from the old type
					// is not saved under the new one.
					edFeatureDeValue.setText("");
					txtFeatureDeValue.setVisibility(View.GONE);
				}
				else if(fieldTypeInfos.get(position).getFieldType() == FieldTypeInfo.TYPE_TEXT)
				{
					edFeatureDeValue.setVisibility(View.GONE);
					txtFeatureDeValue.setVisibility(View.VISIBLE);
					txtFeatureDeValue.setText("");
				}
			}
			else 
			{
				llDefault.setVisibility(View.GONE);
			}
			
			fieldType = getWebFieldType(position);
			
			//跳转到选择项编辑页面
			Intent intent = new Intent(FieldConfigureActivity.this, BusinessFormAddItemsActivity.class);
			
			//并且要带已经增加的选择项到另外一个Activity中去，这里是编辑的话会有默认值，当添加的时候是没有默认值的
			Bundle b = new Bundle();
			// The current options go to the option editor so existing choices can be edited; its
			// result returns through onActivityResult with REQUEST_CODE_SELECT.
			b.putString("options", options);
			intent.putExtras(b);
			
			startActivityForResult(intent, REQUEST_CODE_SELECT);
		}
		else if(position == 8) //名片
		{
			fieldTypeInfos.get(position).setSelected(true); //设置为选中
			for(int i = 0; i < fieldTypeInfos.size(); i++)
			{
				if(i != position && fieldTypeInfos.get(i).isSelected())
				{
					fieldTypeInfos.get(i).setSelected(false);
				}
			}
			adapter.notifyDataSetChanged();
			if(fieldTypeDialog != null)
			{
				fieldTypeDialog.dismiss();
				fieldTypeDialog = null;
			}
			
			llFieldFeature.setVisibility(View.VISIBLE);
			imgFeatureIcon.setBackgroundResource(fieldTypeInfos.get(position).getResourceId());
			txtFeatureN.setText(fieldTypeInfos.get(position).getFieldtypeName());
			
			
			if(fieldTypeInfos.get(position).isHasDefaultValue())
			{
				llDefault.setVisibility(View.VISIBLE);
				chFieldDefault.setChecked(false);
				if(fieldTypeInfos.get(position).getFieldType() == FieldTypeInfo.TYPE_EDIT)
				{
					//设置为可见并且准备好
					edFeatureDeValue.setVisibility(View.VISIBLE);
					edFeatureDeValue.setText("");
					txtFeatureDeValue.setVisibility(View.GONE);
				}
				else if(fieldTypeInfos.get(position).getFieldType() == FieldTypeInfo.TYPE_TEXT)
				{
					edFeatureDeValue.setVisibility(View.GONE);
					txtFeatureDeValue.setVisibility(View.VISIBLE);
					txtFeatureDeValue.setText("");
				}
			}
			else 
			{
				llDefault.setVisibility(View.GONE);
			}
			
			fieldType = getWebFieldType(position);
			
			//获得所有的名片
			GetAllMemberForSelectAsyncTask asyncTask = new GetAllMemberForSelectAsyncTask(this, tQyescode);
			asyncTask.execute();
		}
		else
		{
			// Clicking the type that is already selected keeps the current default and views and
			// only re-stores fieldType and closes the dialog.
			if(fieldTypeInfos.get(position).isSelected) //如果选中
			{	
				fieldType = getWebFieldType(position);
				
				if(fieldTypeDialog != null)
				{
					fieldTypeDialog.dismiss();
					fieldTypeDialog = null;
				}
			}
			else  
			{
				fieldTypeInfos.get(position).setSelected(true); //设置为选中
				for(int i = 0; i < fieldTypeInfos.size(); i++)
				{
					if(i != position && fieldTypeInfos.get(i).isSelected())
					{
						fieldTypeInfos.get(i).setSelected(false);
					}
				}
				adapter.notifyDataSetChanged();
				if(fieldTypeDialog != null)
				{
					fieldTypeDialog.dismiss();
					fieldTypeDialog = null;
				}
				
				llFieldFeature.setVisibility(View.VISIBLE);
				imgFeatureIcon.setBackgroundResource(fieldTypeInfos.get(position).getResourceId());
				txtFeatureN.setText(fieldTypeInfos.get(position).getFieldtypeName());
				
				
				if(fieldTypeInfos.get(position).isHasDefaultValue())
				{
					llDefault.setVisibility(View.VISIBLE);
					// The default checkbox is cleared for both outcomes; if it was checked, its
					// listener hides the default views.
					chFieldDefault.setChecked(false);
				}
				else 
				{
					llDefault.setVisibility(View.GONE);
					chFieldDefault.setChecked(false);
				}
				
				fieldType = getWebFieldType(position);
			}
			
		}
	}
	
	/**
	 * Builds a date picker that opens on today's date. For a date type it writes "year-month-day";
	 * for a time type it then opens a 24-hour time picker and writes "year-month-day
	 * hour:minute:00". Months are shifted by one because DatePicker counts from 0, and fields are
	 * not zero-padded, so minute 5 appears as ":5:00".
	 */
	private Dialog onCreateDateTimeDialog() {
		Calendar c = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(FieldConfigureActivity.this, new OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker dp, int year, int month,int dayOfMonth) {
				// The text is written only while the picker is visible on screen.
				if (dp.isShown()) {
					if(!date) //如果是时间的话，还要选择时间
					{
						TimePickerDialog timeDialog = new TimePickerDialog(FieldConfigureActivity.this, new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
								c.set(1, 2, 5, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
									txtFeatureDeValue.setText(year + "-" + (month + 1) + "-" + dayOfMonth + " " + hourOfDay + ":" + minute + ":00" );
							}
						}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
						timeDialog.show();
					}
					else 
					{
						txtFeatureDeValue.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
					}
				}
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		return dialog;

	}
	//选择框添加item的id号
	private static final int REQUEST_CODE_SELECT = 200;
	/**
	 * Takes the options string the option editor returns under the "opetins" key and splits it on
	 * "<=@=>" into optionArray, which the select default dialog lists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_SELECT && resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			bundle.getString("count");
			
			options = bundle.getString("opetins");
			
			if(options != null || "".equals(options))
			{
				optionArray = options.split("<=@=>");
			}
		}
	}

	//选择框
	private String[] optionArray;
	//选择框dialog
	private Dialog buildSelectDialog()
	{
		// Reuses the type dialog layout with a new title; the list shows optionArray through
		// SelectAdapter.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_fieldconfigure, null);
		TextView txtDialogTitle = (TextView) view.findViewById(R.id.txtDialogTitle);
		txtDialogTitle.setText("选择");
		
		SelectAdapter adapter = new SelectAdapter(this);
		lvFieldType = (ListView)view.findViewById(R.id.lvFieldType);
		lvFieldType.setAdapter(adapter);
		lvFieldType.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Nulling the dialog after a pick means the next open rebuilds it from the current
				// optionArray.
				if(selectTypeDialog != null)
				{
					selectTypeDialog.dismiss();
					selectTypeDialog = null;
				}
				txtFeatureDeValue.setText(optionArray[position]);
				
				defaultValue = optionArray[position];
			}
		});
		
		return new AlertDialog.Builder(this).setView(view).create();
	}
	
	//选择项列表(selectAdapter)
	private class SelectAdapter extends BaseAdapter
	{
		/**
		 * Row count and text come straight from optionArray, so the adapter reflects whatever that
		 * array holds when the dialog is built.
		 */
		private Context context;
		public SelectAdapter(Context context)
		{
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return optionArray.length;
		}

		@Override
		public Object getItem(int position) {
			return optionArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and reused through the holder tag, so only the text changes
			// for recycled rows.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_field_selecttype, null);
				
				holder = new ViewHolder();
				holder.txtName = (TextView)convertView.findViewById(R.id.txtSelectTypeName);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.txtName.setText(optionArray[position]);
			
			return convertView;
		}
		
		private class ViewHolder
		{
			TextView txtName;
		}
	}

	//名片选择Dialog
	private List<MemberInfo> memberInfos = new ArrayList<MemberInfo>();
	/**
	 * Lists memberInfos by name; picking one shows the name and stores "id,name" as the default.
	 */
	private Dialog buildCardDialog()
	{
		
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_fieldconfigure, null);
		
		TextView txtDialogTitle = (TextView)view.findViewById(R.id.txtDialogTitle);
		txtDialogTitle.setText(getResources().getString(R.string.select));
		
		CardAdapter adapter = new CardAdapter(this, memberInfos);
		lvFieldType = (ListView)view.findViewById(R.id.lvFieldType);
		lvFieldType.setAdapter(adapter);
		lvFieldType.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(cardDialog != null)
				{
					cardDialog.dismiss();
					cardDialog = null;
				}
				txtFeatureDeValue.setText(memberInfos.get(position).getName());
				
				// This "id,name" form is what initView splits on the comma and what the save
				// handler keeps unchanged for the card type.
				defaultValue = memberInfos.get(position).getId() + "," + memberInfos.get(position).getName();
			}
		});
		
		return new AlertDialog.Builder(this).setView(view).create();
	}
	
	private class CardAdapter extends BaseAdapter
	{
		private Context context;
		private List<MemberInfo> members;
		public CardAdapter(Context context, List<MemberInfo> members)
		{
			this.context = context;
			// The adapter keeps a reference to memberInfos itself, so clearing and refilling that
			// list changes what the next built dialog shows.
			this.members = members;
		}
		
		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_field_selecttype, null);
				
				holder = new ViewHolder();
				holder.txtName = (TextView)convertView.findViewById(R.id.txtSelectTypeName);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.txtName.setText(members.get(position).getName());
			
			return convertView;
		}
		
		private class ViewHolder
		{
			TextView txtName;
		}
	}	
	
	//异步获得所有选择人员返回结果
	public void setMemberForSelectResult(List<MemberInfo> members)
	{
		// Replaces memberInfos with copies of the given members and rebuilds options as "id-name"
		// pairs joined by commas. For members (12, Li) and (15, Wu) options becomes "12-Li,15-Wu"
		// after the trailing comma is cut. A null list shows the failure toast instead.
		if(! (members == null || members.size() < 0))
		{
			memberInfos.clear();
			options = "";
			for(int i = 0; i < members.size(); i++)
			{
				MemberInfo member = new MemberInfo();
				member.setId(members.get(i).getId());
				member.setName(members.get(i).getName());
				memberInfos.add(member);
				
				options += members.get(i).getId() + "-" + members.get(i).getName();
				options+=",";
			}
			
			if(!"".equals(options))
			{
				options = options.substring(0, options.length() - 1);
			}
		}
		else 
		{
			Toast.makeText(FieldConfigureActivity.this, getResources().getString(R.string.card_selected_list_fail), Toast.LENGTH_SHORT).show();
		}
	}
	//字段类型名和图片资源(fieldTypeAdapter)
	private class FieldTypeAdapter extends BaseAdapter
	{
		/**
		 * Rows are drawn from fieldTypeInfos, with the check image visible only on the selected
		 * entry; logic() refreshes it through notifyDataSetChanged.
		 */
		private Context context;
		
		public FieldTypeAdapter(Context context)
		{
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return fieldTypeInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return fieldTypeInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_field_fieldtype, null);
				
				holder = new ViewHolder();
				holder.imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
				holder.txtName = (TextView)convertView.findViewById(R.id.txtFieldTypeName);
				holder.imgSelected = (ImageView)convertView.findViewById(R.id.imgSelect);
				
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.imgIcon.setBackgroundResource(fieldTypeInfos.get(position).getResourceId());
			holder.txtName.setText(fieldTypeInfos.get(position).getFieldtypeName());
			holder.imgSelected.setVisibility(fieldTypeInfos.get(position).isSelected() ? View.VISIBLE : View.GONE);
			
			return convertView;
		}
		
		private class ViewHolder
		{
			ImageView imgIcon;
			TextView txtName;
			ImageView imgSelected;
		}
	}
	
	/*
	 * 字段信息
	 */
	private class FieldTypeInfo
	{
		//字段编辑类型
		public static final int TYPE_EDIT = 0;
		/**
		 * Edit kinds: TYPE_EDIT uses the typed default box, TYPE_TEXT uses the picked default
		 * text, and TYPE_NULL is set for the four types without a default.
		 */
		public static final int TYPE_TEXT = 1;
		public static final int TYPE_NULL = 2;
		
		//字段类型
		public static final int CONTENT_TYPE_CHARACTER = 0;  //文本字母
		/**
		 * Each content type constant equals the type's index in fieldTypeInfos, fieldNames and
		 * icons; the stored type string is the constant plus one.
		 */
		public static final int CONTENT_TYPE_SELECT = 1;  //选择
		public static final int CONTENT_TYPE_INT = 2;  //整数
		public static final int CONTENT_TYPE_MONEY = 3;  //金额
		public static final int CONTENT_TYPE_BFB = 4;  //百分比
		public static final int CONTENT_TYPE_DATE = 5; //日期
		public static final int CONTENT_TYPE_TIME = 6; //时间
		public static final int CONTENT_TYPE_LONGTEXT = 7; //文本说明
		public static final int CONTENT_TYPE_CARD = 8; //名片
		public static final int CONTENT_TYPE_URL = 9; //链接
		public static final int CONTENT_TYPE_IMG = 10; //照片
		public static final int CONTENT_TYPE_FILE = 11; //文档
		public static final int CONTENT_TYPE_VIDEO = 12; //视频
		public static final int CONTENT_TYPE_LOCATION = 13; //位置
		public static final int CONTENT_TYPE_TEL = 14;  //电话
		
		private String fieldtypeName; //名称
		private int resourceId; //图片id
		/**
		 * Read directly by logic() as well as through isSelected(); setSelected is the only
		 * writer.
		 */
		private boolean isSelected; //是否选中
		private int fieldType; //字段编辑类型
		private int contentType; //字段类型
		private boolean hasDefaultValue; //是否有默认值
		
		public int getContentType() {
			return contentType;
		}
		public void setContentType(int contentType) {
			this.contentType = contentType;
		}
		public int getFieldType() {
			return fieldType;
		}
		public void setFieldType(int fieldType) {
			this.fieldType = fieldType;
		}
		public boolean isHasDefaultValue() {
			return hasDefaultValue;
		}
		public void setHasDefaultValue(boolean hasDefaultValue) {
			this.hasDefaultValue = hasDefaultValue;
		}
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		public String getFieldtypeName() {
			return fieldtypeName;
		}
		public void setFieldtypeName(String fieldtypeName) {
			this.fieldtypeName = fieldtypeName;
		}
		public int getResourceId() {
			return resourceId;
		}
		public void setResourceId(int resourceId) {
			this.resourceId = resourceId;
		}
	}
}
