/*
 * Lets the user rename a department. onCreate reads five required string extras and closes the
 * screen at once if any is missing. It then pre-fills the edit box with the current name. Tapping
 * the done view sends the new name, together with the company, department, login and enterprise
 * values, to UpdateDepartmentAsyncTask. The outcome comes back through setWebData, which keeps the
 * screen open on failure and closes it on success.
 */
package com.daltavex.sns.department;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;

/**
 * 修改组织名称
 */
public class ChangeDepNameActivity extends BaseActivity {
    /**
     * Intent extra keys. Callers must pass all five as strings, because onCreate finishes the
     * activity when any one of them reads as null.
     */
    public static final String DEPARTMENT_ID="departmentid";
    public static final String DEPARTMENT_NAME="departmentname";
    public static final String COMPANY_ID="companyid";
    public static final String TLOGINID="tloginid";
    public static final String TQYESCODE="tqyescode";

    private String departmentid=null;
    private String departmentName=null;
    private EditText edDepName;
    private TextView txtDone;
    private String tqyescode=null;
    private String companyId=null;
    private String tLoginId=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changedepname);
        // Each extra is checked right after it is read, and the return after finish() stops
        // onCreate before any later view lookup runs on a closing activity.
        departmentid=getIntent().getStringExtra(DEPARTMENT_ID);
        if(departmentid==null){
            finish();
            return;
        }
        departmentName=getIntent().getStringExtra(DEPARTMENT_NAME);
        if(departmentName==null){
            finish();
            return;
        }
        companyId=getIntent().getStringExtra(COMPANY_ID);
        if(companyId==null){
            finish();
            return;
        }
        tLoginId=getIntent().getStringExtra(TLOGINID);
        if(tLoginId==null){
            finish();
            return;
        }
        tqyescode=getIntent().getStringExtra(TQYESCODE);
        if(tqyescode==null){
            finish();
            return;
        }
        edDepName = (EditText) this.findViewById(R.id.editTextDepName);
        edDepName.setText(departmentName);
        initView();
    }

    private void initView(){
        txtDone=(TextView) this.findViewById(R.id.txtOk);
        txtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName=edDepName.getText().toString();
                // getText().toString() gives a string, so the trim test is what rejects blank
                // input such as "   ". A name that passes is sent as typed, with any surrounding
                // spaces kept.
                if(newName==null || newName.trim().length()==0){
                    Toast.makeText(ChangeDepNameActivity.this, getResources().getString(R.string.please_input_org_name), Toast.LENGTH_SHORT).show();
                    return;
                }
                UpdateDepartmentAsyncTask task=new UpdateDepartmentAsyncTask(ChangeDepNameActivity.this,
                        companyId, departmentid, newName, tLoginId, tqyescode);
                task.execute();
            }
        });
    }

    /**
     * Receives the rename outcome. On false it shows a long failure toast and stays open so the
     * user can edit and tap again. On true it shows success and closes.
     */
    public void setWebData(boolean b){
        if(!b){
            Toast.makeText(ChangeDepNameActivity.this, getResources().getString(R.string.update_dep_name_fail), Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(ChangeDepNameActivity.this, getResources().getString(R.string.update_dep_name_success), Toast.LENGTH_LONG).show();
            finish();
        }
    }

}
