/*
 * Creates either a top-level department or a child department, depending on an int extra. Company
 * id, enterprise code and login id are always required. A parent id is required only for the child
 * type; otherwise parentId stays null and is passed as null to CreateDepartmentAsyncTask. The
 * result arrives in setCreateDepartResult. A returned bean is tagged with this screen's enterprise
 * code, saved locally through DepartmentManager, and the screen closes.
 */
package com.daltavex.sns.department;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.CreateDepartmentAsyncTask;

public class CreateDepartmentActivity extends BaseActivity {
    /**
     *创建部门
     */
    public static final int DEPARTMENT=1;
    /**
     *创建子部门
     */
    public static final int CHILD_DEPARTMENT=2;
    /**
     * 创建部门类型
     */
    public static final String CREATE_DEPART_TYPE="createtype";
    /**
     * Intent extra keys. PARENTDE_ID is read only when the create type is CHILD_DEPARTMENT. The
     * enterprise code uses the key "qyescode", not "tqyescode" as in the other screens.
     */
    public static final String PARENTDE_ID="parentdeid";
    public static final String COMPANY_ID="companyid";
    public static final String QYESCODE="qyescode";

    public static final String TLOGINID="tloginid";
    private TextView txtDone;
    private TextView txtTitle;
    private EditText editDepartmentName;
    private String parentId=null;//父组织id
    private int createType=DEPARTMENT;//默认为创建部门
    private String companyId;
    private String tqyescode;
    private String tLoginId;//当前登录用户id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_createdepartment);
        // A missing type extra falls back to DEPARTMENT. Any value other than 1 or 2 is also
        // accepted: no parent is required, the title keeps its layout text, and a failed result
        // shows no toast.
        createType=getIntent().getIntExtra(CREATE_DEPART_TYPE, DEPARTMENT);
        companyId=getIntent().getStringExtra(COMPANY_ID);
        if(companyId==null){
            finish();
            return;
        }
        tqyescode=getIntent().getStringExtra(QYESCODE);
        if(tqyescode==null){
            finish();
            return;
        }
        // Only the child type demands a parent. For DEPARTMENT (1), the parent extra is ignored
        // even if present, so the new department is created with a null parent.
        if(createType==CHILD_DEPARTMENT){
            parentId=getIntent().getStringExtra(PARENTDE_ID);
            if(parentId==null){
                finish();
                return;
            }
        }
        tLoginId=getIntent().getStringExtra(TLOGINID);
        if(tLoginId==null){
            finish();
            return;
        }
        initView();
    }

    private void initView(){
        txtTitle=(TextView) this.findViewById(R.id.txtTitle);
        if(createType==DEPARTMENT){
            txtTitle.setText(getResources().getString(R.string.create_department));
        }else if(createType==CHILD_DEPARTMENT){
            txtTitle.setText(getResources().getString(R.string.create_child_department));
        }
        txtDone=(TextView) this.findViewById(R.id.txtOk);
        txtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editDepartmentName is assigned only after this listener is registered. A click
                // can only be handled after onCreate has returned on the UI thread, by which point
                // the field is set.
                String departmentName=editDepartmentName.getText().toString();
                if(departmentName==null || departmentName.trim().length()==0){
                    Toast.makeText(CreateDepartmentActivity.this, getResources().getString(R.string.please_input_department_name), Toast.LENGTH_SHORT).show();
                    return;
                }
                CreateDepartmentAsyncTask task=new CreateDepartmentAsyncTask(CreateDepartmentActivity.this,
                        tLoginId, companyId, parentId, departmentName, tqyescode);
                task.execute();
            }
        });
        editDepartmentName=(EditText) this.findViewById(R.id.editTextDepartmentName);
    }

    /**
     * 设置创建部门结果
     * @param org
     */
    public void setCreateDepartResult(DepartmentInfoBean org) {
        // A null bean means creation failed. The toast text depends on the type, and the screen
        // stays open for another attempt.
        if (org==null) {
            if(createType==DEPARTMENT){
                Toast.makeText(this, getResources().getString(R.string.create_dep_fail)
                        , Toast.LENGTH_SHORT).show();
            }else if(createType==CHILD_DEPARTMENT){
                Toast.makeText(this, getResources().getString(R.string.create_child_dep_fail)
                        , Toast.LENGTH_SHORT).show();
            }

        }else {
            // The bean's enterprise code is overwritten with the one this screen was opened with
            // before saving. The local record is therefore filed under that enterprise code,
            // whatever value it held before.
            org.setQyescode(tqyescode);
            DepartmentManager.getInstance().insertDepartment(org);
            finish();
        }
    }
}
