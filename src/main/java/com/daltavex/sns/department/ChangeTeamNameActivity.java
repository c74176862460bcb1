/*
 * Lets the user rename a work team. It requires three intent extras (enterprise code, team id and
 * current name) and finishes immediately without any of them. The current name is shown for
 * editing. On tap, the new name must be non-blank and differ from the original. Only then does
 * UpdateTeamAsyncTask run. Its result returns through setWebData, which either reports failure or
 * reports success and closes.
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
 * 修改工作组名称
 */
public class ChangeTeamNameActivity extends BaseActivity {
    /**
     * All three keys are required. Unlike the department rename screen, no company or login id is
     * passed.
     */
    public static final String TEAM_ID="teamid";
    public static final String TEAM_NAME="teamname";
    public static final String TQYESCODE="tqyescode";

    private EditText edDepName;
    private TextView txtDone;
    private String teamId=null;
    private String tqyescode=null;
    private String teamName=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changeteamname);
        tqyescode=getIntent().getStringExtra(TQYESCODE);
        if(tqyescode==null){
            finish();
            return;
        }
        teamId=getIntent().getStringExtra(TEAM_ID);
        if(teamId==null){
            finish();
            return;
        }
        teamName=getIntent().getStringExtra(TEAM_NAME);
        if(teamName==null){
            finish();
            return;
        }
        edDepName = (EditText) this.findViewById(R.id.editTextDepName);
        edDepName.setText(teamName);
        initView();
    }

    private void initView(){
        txtDone=(TextView) this.findViewById(R.id.txtOk);
        txtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName=edDepName.getText().toString();
                if(newName==null || newName.trim().length()==0){
                    Toast.makeText(ChangeTeamNameActivity.this, getResources().getString(R.string.please_input_team_name), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The comparison is exact and case-sensitive on the untrimmed text. For a team
                // named "Sales", "Sales" is rejected as unchanged, while "Sales " or "sales" is
                // sent as a new name.
                if(newName.equals(teamName)){
                    Toast.makeText(ChangeTeamNameActivity.this, getResources().getString(R.string.change_team_name_repeat), Toast.LENGTH_SHORT).show();
                    return;
                }
                UpdateTeamAsyncTask task=new UpdateTeamAsyncTask(ChangeTeamNameActivity.this,
                        teamId, newName, tqyescode);
                task.execute();
            }
        });
    }

    /**
     * Outcome callback for the rename request. It shows a failure toast and keeps the screen open
     * on false. On true it shows success and finishes.
     */
    public void setWebData(boolean b){
        if(!b){
            Toast.makeText(ChangeTeamNameActivity.this, getResources().getString(R.string.update_team_name_fail), Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(ChangeTeamNameActivity.this, getResources().getString(R.string.update_team_name_success), Toast.LENGTH_LONG).show();
            finish();
        }
    }

}
