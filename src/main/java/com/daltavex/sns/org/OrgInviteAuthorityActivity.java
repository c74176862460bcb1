/*
 * Lets the user choose one of two invite-permission values and returns it to the calling screen.
 * The starting value comes from the AUTHORITY extra and defaults to open. It is shown by giving
 * one image the "selected" background and the other the "select" background. Each row's click
 * handler updates the authority field and swaps the two backgrounds. The done button puts the
 * current value back under the same AUTHORITY key with RESULT_OK and finishes.
 */
package com.daltavex.sns.org;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;

/**
 * 设置组织邀请权限
 *
 */

public class OrgInviteAuthorityActivity extends BaseActivity
{
    private TextView txtDone;
    //权限条件
    public static final String AUTHORITY = "authority";
	/** 权限标识：1 开放；2 仅管理员 */
	public static final int AUTHORITY_OPEN = 1;
	public static final int AUTHORITY_ONLY_MANAGER = 2;

	private long qyescode;
    /**
     * The current choice, shared by both row listeners and read by the done button when it builds
     * the result.
     */
    private int authority;
    private LinearLayout llOrgAuOpen;
    private LinearLayout llOrgAuOnlyManager;
    private ImageView imgAuOpen;
    private ImageView imgAuOnlyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orginviteauthority);

        // A value other than 1 or 2 leaves both images with their layout backgrounds, and the done
        // button returns that value unchanged unless a row is tapped.
        authority = getIntent().getIntExtra(AUTHORITY,AUTHORITY_OPEN);
        initView();
    }
    /**
     * 初始化界面
     */
    private void initView()
    {
    	//完成按钮
        txtDone= (TextView)findViewById(R.id.txtOk) ;
        txtDone.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
			    // This is the only place a result is set; leaving by back gives the caller
			    // Android's default canceled result, so the caller should read the extra only on
			    // RESULT_OK.
			    Intent intent = new Intent();
			    intent.putExtra(AUTHORITY, authority);
			    setResult(RESULT_OK, intent);
				finish();
			}
		});
        //根据权限条件选中单选按钮
        imgAuOpen = (ImageView)findViewById(R.id.imgAuOpen);
        imgAuOnlyManager = (ImageView)findViewById(R.id.imgAuOnlyManager);
        if(authority == AUTHORITY_OPEN)
        {
            imgAuOpen.setBackgroundResource(R.drawable.selected);
            imgAuOnlyManager.setBackgroundResource(R.drawable.select);
        }
        else if(authority == AUTHORITY_ONLY_MANAGER)
        {
            imgAuOpen.setBackgroundResource(R.drawable.select);
            imgAuOnlyManager.setBackgroundResource(R.drawable.selected);
        }
        llOrgAuOpen = (LinearLayout)findViewById(R.id.llOrgAuOpen);
        llOrgAuOpen.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// The guard skips the redraw when this row is already chosen; after any tap
				// exactly one image shows the selected background.
				if(authority!=AUTHORITY_OPEN)
				{
					authority = AUTHORITY_OPEN;
					imgAuOpen.setBackgroundResource(R.drawable.selected);
		            imgAuOnlyManager.setBackgroundResource(R.drawable.select);
				}
			}
		});
        llOrgAuOnlyManager = (LinearLayout)findViewById(R.id.llOrgAuOnlyManager);
        llOrgAuOnlyManager.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
			    if(authority!=AUTHORITY_ONLY_MANAGER)
	            {
                    authority = AUTHORITY_ONLY_MANAGER;
                    imgAuOpen.setBackgroundResource(R.drawable.select);
                    imgAuOnlyManager.setBackgroundResource(R.drawable.selected);
	            }
			}
		});
    }
}
