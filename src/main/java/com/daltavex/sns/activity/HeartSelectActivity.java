/*
 * Collects a disease, a diagnosis date, a doctor and, when its row is shown, a birthday, then
 * hands them to SavePatientInfoAsyncTask. onCreate seeds ids and texts from intent extras; the
 * picker methods open BingZhongActivity, a doctor list or date dialogs, and onActivityResult
 * stores the returned ids in the fields that savePatientInfo later copies into its map. When
 * launched from ChangeDiseaseActivity the birthday row is hidden, the form is prefilled and the
 * save also sends the code extra. The static flag is only ever set to "1" here, never reset.
 */
package com.daltavex.sns.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.subscription.SubscriptionListActivity;
import com.daltavex.sns.async.SavePatientInfoAsyncTask;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HeartSelectActivity extends BaseActivity{
	/**
	 * Static, so one value is shared by every instance and outlives this screen.
	 */
	public static String flag = "0";

	private String qzsj;
	public static final int YISHENGCODE = 124;
	private static final int BINGZHONGCODE = 123;
	/**
	 * Sent as "mainDoctor"; starts from the mainDoctor extra and is replaced by the loginId a
	 * doctor picker returns.
	 */
	private String loginId;
	/**
	 * Sent as "diseaseId"; starts from the diseaseId extra, is passed to BingZhongActivity as bgId
	 * and is replaced by the id it returns.
	 */
	private String bgId;
	private String hospitalCode;
	private String docName;
	private String code;
	private String fromClass;
	private TextView docNameTv;
	
	
	/*
	 * 电子病历信息
	 */
	private String diseaseName = "";
	private String diagnoseDate = "";
	private String mainDoctorName = "";

	private String value;
	private TextView timeTv;
	
	private String bgName;
	private TextView bgNameTv;
	private RelativeLayout birthday_rl;
	private TextView birthdayTv;
	/**
	 * Sent in the map as it stands: the birthday extra, a date picked in birthdaydateSelect, or
	 * null when neither happened.
	 */
	private String birthday;
	
	private Map<String, String> saveInfoMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heart_select);
		
		bgId = getIntent().getStringExtra("diseaseId");
		loginId = getIntent().getStringExtra("mainDoctor");
		// fromClass and value together decide both flag and which doctor picker doctorSelect
		// opens.
		fromClass = getIntent().getStringExtra("fromClass");
		value = getIntent().getStringExtra("value");
		code = getIntent().getStringExtra("code");
		
		// True unless both extras are null, e.g. fromClass null with value "x" still sets flag to
		// "1".
		if(!(fromClass == null && value == null)){
			flag = "1";
		}

		
		diseaseName = getIntent().getStringExtra("diseaseName");
		diagnoseDate = getIntent().getStringExtra("diagnoseDate");
		mainDoctorName = getIntent().getStringExtra("mainDoctorName");
		birthday = getIntent().getStringExtra("birthday");

		bgNameTv = (TextView) findViewById(R.id.bingzhong_name);
		hospitalCode = getIntent().getStringExtra("hospitalCode");
		timeTv = (TextView) findViewById(R.id.confirm_time_tv);
		docNameTv = (TextView) findViewById(R.id.confirm_doc_tv);
		birthdayTv = (TextView) findViewById(R.id.birthday_name);
		birthday_rl = (RelativeLayout) findViewById(R.id.birthday_rl);
		// The caller must pass the Class.toString() form, "class " plus the full class name.
		// Hiding the birthday row here also turns off the birthday check in savePatientInfo.
		if(fromClass != null && fromClass.equals(ChangeDiseaseActivity.class.toString())){
			birthday_rl.setVisibility(View.GONE);
			bgNameTv.setText(diseaseName);
			timeTv.setText(diagnoseDate);
			docNameTv.setText(mainDoctorName);
		}
		
	}
	
	/**
	 * Does nothing at all when hospitalCode is null. Each check stops an empty field from being
	 * sent.
	 */
	public void savePatientInfo(View v) {
		if (hospitalCode != null) {
			if (bgNameTv.getText().toString().isEmpty()) {
				Toast.makeText(HeartSelectActivity.this, "请选择病种名称",
						Toast.LENGTH_SHORT).show();
			}else if(docNameTv.getText().toString().isEmpty()){
				Toast.makeText(HeartSelectActivity.this, "请选择医生姓名",
						Toast.LENGTH_SHORT).show();
			}else if(timeTv.getText().toString().isEmpty()){
				Toast.makeText(HeartSelectActivity.this, "请选择确诊时间", Toast.LENGTH_SHORT).show();				
			}else if(birthday_rl.getVisibility() == View.VISIBLE && birthdayTv.getText().toString().isEmpty()){
				Toast.makeText(HeartSelectActivity.this, "请选择出生日期", Toast.LENGTH_SHORT).show();				
			}else {
			// Only the date is read from a text view; the disease and doctor text views were
			// merely checked for non-empty, and their ids come from bgId and loginId.
			saveInfoMap = new HashMap<String, String>();
			saveInfoMap.put("diseaseId", bgId);
			saveInfoMap.put("diagnoseDate", timeTv.getText().toString());
			saveInfoMap.put("mainDoctor", loginId);
			saveInfoMap.put("hospitalCode", hospitalCode);
			saveInfoMap.put("birthday", birthday);
			// code goes in only on the ChangeDiseaseActivity path, the same test onCreate uses.
			if(fromClass != null && fromClass.equals(ChangeDiseaseActivity.class.toString())){
				saveInfoMap.put("code", code);
			}
			SavePatientInfoAsyncTask task = new SavePatientInfoAsyncTask(this,
					saveInfoMap);
			task.execute();
			}
		}
	}
		
	
	/**
	 * Starts MainActivity with fromlogin true; this screen is not finished.
	 */
	public void TurnToMainActivity(){
		Intent intent =new Intent(this, MainActivity.class);
		intent.putExtra("fromlogin", true);
		startActivity(intent);
	}

	// 选择病种名称
	public void bingzhongselect(View v) {
		Intent intent = new Intent(this, BingZhongActivity.class);
		intent.putExtra("bgId", bgId);
		startActivityForResult(intent, BINGZHONGCODE);
	}
	
	/**
	 * Opens on today's date; Calendar.MONTH and the dialog's month are both zero-based, so no
	 * shift is needed going in, but the stored text adds 1 and has no zero padding, e.g. 5 March
	 * 2001 becomes "2001-3-5".
	 */
	public void birthdaydateSelect(View v) {
		Calendar c = Calendar.getInstance(Locale.CHINA);
		Date mydate = new Date(); // 获取当前日期Date对象
		c.setTime(mydate); // 为Calendar对象c设置时间为当前日期

		int year = c.get(Calendar.YEAR);
		int mouth = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dd = new DatePickerDialog(HeartSelectActivity.this,AlertDialog.THEME_HOLO_LIGHT, 
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear 从 0 开始
						birthday = year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth;
						birthdayTv.setText(birthday);

					}
				}, year, mouth, day);
		dd.show();

	}

	
	//选择确诊时间
	public void dateSelect(View v) {
		Calendar c = Calendar.getInstance(Locale.CHINA);
		Date mydate = new Date(); // 获取当前日期Date对象
		c.setTime(mydate); // 为Calendar对象c设置时间为当前日期

		int year = c.get(Calendar.YEAR);
		int mouth = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Same dialog and format as birthdaydateSelect, but the result lands in qzsj and timeTv,
		// which savePatientInfo sends as diagnoseDate.
		DatePickerDialog dd = new DatePickerDialog(HeartSelectActivity.this,AlertDialog.THEME_HOLO_LIGHT, 
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear 从 0 开始
						qzsj = year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth;
						timeTv.setText(qzsj);

					}
				}, year, mouth, day);
		dd.show();

	}
	//选择医生
	public void doctorSelect(View v){
		// Both non-null cases open SubscriptionListActivity tagged with this class; only when
		// fromClass and value are both null does ChooseDocActivity open with the current docName
		// and hospitalCode. All three share YISHENGCODE, so onActivityResult treats them alike.
		if(fromClass != null){
			Intent intent = new Intent(this, SubscriptionListActivity.class);
			intent.putExtra("fromClass", HeartSelectActivity.class.toString());
			startActivityForResult(intent, YISHENGCODE);
		}else if(value != null){
			Intent intent = new Intent(this, SubscriptionListActivity.class);
			intent.putExtra("fromClass", HeartSelectActivity.class.toString());
			startActivityForResult(intent, YISHENGCODE);
		}else{
			Intent intent = new Intent(this, ChooseDocActivity.class);
			intent.putExtra("docName", docName);
			intent.putExtra("hospitalCode", hospitalCode);
			startActivityForResult(intent, YISHENGCODE);
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent intent) {
		super.onActivityResult(req, res, intent);
		
		// Any result other than RESULT_OK leaves the fields unchanged, and the intent is only read
		// after RESULT_OK.
		switch (req) {
		case BINGZHONGCODE:
			if (res == RESULT_OK)
			{
				bgId=intent.getStringExtra("id");
				bgName=intent.getStringExtra("name");
				bgNameTv.setText(bgName);
			}
			break;
		case YISHENGCODE:
			if(res == RESULT_OK)
			{
				docName=intent.getStringExtra("docName");
				loginId = intent.getStringExtra("loginId");
				// hospitalCode is replaced by the picker's value; if that is null, savePatientInfo
				// then does nothing.
				hospitalCode = intent.getStringExtra("hospitalCode");
				docNameTv.setText(docName);

			}
			break;

		}
	}

}
