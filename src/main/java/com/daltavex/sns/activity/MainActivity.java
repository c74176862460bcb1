/*
 * Defines the main tabbed screen on top of AbsActivityGroup. It supplies the layout, four tab
 * classes, and their button ids, icons, selected icons and labels, and it takes over the back key.
 * Back always asks for confirmation, and on confirm moves the whole task to the background instead
 * of finishing it. reload restarts the app's launch activity.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.daltavex.sns.R;

public class MainActivity extends AbsActivityGroup
{
	public static final String BACK_ID = "BACK_ID";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed, because both of its branches fall through to return true; any
		// other key goes to the superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Activity curActivity = this.getCurrentActivity();
			// Classes are compared by their toString text. The literal comparison inside is false,
			// so this branch shows the same exit dialog as the else branch.
			if (curActivity.getClass().toString().equals(NewsActivity.class.toString()))
			{
				if("shangtan".equals("doulaikan")){
					radioBtnChecked(radioGroup, R.id.activity_group_radioButton0, false);
				}else{
					new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.notice))
			 		.setMessage(this.getResources().getString(R.string.notice_tip_out))
			 		.setPositiveButton(this.getResources().getString(R.string.determine_btn), new DialogInterface.OnClickListener() 
			 		{
			 			public void onClick(DialogInterface dialog, int whichButton) 
			 			{
			 				// moveTaskToBack(true) sends the task behind other apps and leaves its
			 				// activities alive.
			 				MainActivity.this.moveTaskToBack(true);
			 			}
			 		})
			 		.setNegativeButton(this.getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
						}
					}).create().show();
				}

			}
			else
			{
				new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.notice))
				 		.setMessage(this.getResources().getString(R.string.notice_tip_out))
				 		.setPositiveButton(this.getResources().getString(R.string.determine_btn), new DialogInterface.OnClickListener() 
				 		{
				 			public void onClick(DialogInterface dialog, int whichButton) 
				 			{
				 				MainActivity.this.moveTaskToBack(true);
				 			}
				 		})
				 		.setNegativeButton(this.getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.cancel();
							}
						}).create().show();
			}
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * Looks up this package's launch intent and starts it with FLAG_ACTIVITY_CLEAR_TOP. When that
	 * activity already exists in the task, the activities above it are cleared.
	 */
	public void  reload() {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());  
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.main;
	}

	@Override
	protected int[] getRadioButtonIds()
	{
		// Four ids, one for each class returned by getClasses; the image, selected-image and text
		// arrays below also have four entries.
		return new int[]{R.id.activity_group_radioButton0, R.id.activity_group_radioButton2,
				R.id.activity_group_radioButton1, R.id.activity_group_radioButton3};
	}

	@Override
	protected int[] getRadioButtonImageIds()
	{
		return new int[] {
				R.drawable.shangtan_icon,
				R.drawable.shangquan_icon,
				R.drawable.biscard_icon,
				R.drawable.setting_icon };
	}

	@Override
	protected String[] getRadioButtonTexts()
	{
		return new String[] {
				this.getResources().getString(R.string.shangtan),
				this.getResources().getString(R.string.shangquan),
				this.getResources().getString(R.string.biscard),
				this.getResources().getString(R.string.settings) };
	}

	@Override
	public Class<? extends Activity>[] getClasses()
	{
		Class<? extends Activity>[] classes;
		// The two literals differ, so the else order is returned: NewsActivity first, then
		// ShangquanActivity, BusinessCardActivity and ConfigActivity.
		if("shangtan".equals("doulaikan")){
			classes = new Class[]{
					ShangquanActivity.class,
					NewsActivity.class,
					BusinessCardActivity.class,
					ConfigActivity.class };
		}else{
			classes = new Class[]{
					NewsActivity.class,
					ShangquanActivity.class,
					BusinessCardActivity.class,
					ConfigActivity.class };
		}
		return classes;
	}

	@Override
	protected int[] getRadioButtonImageSelectedIds()
	{
		return new int[]{
                R.drawable.shangtan_icon_selected2,
				R.drawable.shangquan_icon_selected,
				R.drawable.biscard_icon_selected,
				R.drawable.setting_icon_selected};
	}
}
