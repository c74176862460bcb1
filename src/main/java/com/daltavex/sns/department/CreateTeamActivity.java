/*
 * Creates a work team. It needs company id, login id and enterprise code extras and closes without
 * them. A non-blank name typed by the user is passed with those values to CreateTeamAsyncTask.
 * setCreateTeamResult then saves a returned team through TeamManager and finishes; a null team
 * leaves the screen open.
 */
package com.daltavex.sns.department;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.CreateTeamAsyncTask;
import com.daltavex.sns.team.TeamInfoBean;
import com.daltavex.sns.team.TeamManager;

public class CreateTeamActivity extends BaseActivity {
    /**
     * All three extras are required; onCreate finishes when any one of them is null.
     */
    public static final String COMPANY_ID="companyid";
    public static final String TLOGINID="tloginid";
    public static final String TQYESCODE="tqyescode";

    private TextView txtDone;
    private EditText editTeamName;
    private String companyId;
    private String tQyescode;
    private String tLoginId;//当前登录用户id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_createteam);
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
        tQyescode=getIntent().getStringExtra(TQYESCODE);
        if(tQyescode==null){
            finish();
            return;
        }
        initView();
    }

    private void initView(){
        txtDone=(TextView) this.findViewById(R.id.txtOk);
        txtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trim test rejects empty or all-space names, but the name is sent untrimmed.
                String teamName=editTeamName.getText().toString();
                if(teamName==null || teamName.trim().length()==0){
                    Toast.makeText(CreateTeamActivity.this, getResources().getString(R.string.please_input_team_name), Toast.LENGTH_SHORT).show();
                    return;
                }
                CreateTeamAsyncTask task=new CreateTeamAsyncTask(CreateTeamActivity.this,
                        tLoginId, companyId, teamName, tQyescode);
                task.execute();
            }
        });
        // Assigned after the listener is set. This is fine, because clicks are handled only after
        // onCreate has finished.
        editTeamName=(EditText) this.findViewById(R.id.editTextTeamName);
    }

    /**
     * 创建工作组返回结果
     * @param team
     */
    public void setCreateTeamResult(TeamInfoBean team) {
        // On a null team nothing is shown here, and the activity stays open. On success the team
        // is stored locally before the screen closes.
        if (team!=null) {
            TeamManager.getInstance().saveTeamInfo(team);
            finish();
        }
    }
}
