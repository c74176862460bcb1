/*
 * Offers two buttons, each behind a confirmation dialog. The first only rebuilds the FinalBitmap
 * image cache. The second also deletes the locally stored form types, business cards, friends,
 * recent contacts, comments and the news, my-news and inbox records the services delete, plus the
 * stored timestamps for the related lists. Both then restart the app's launch activity with
 * FLAG_ACTIVITY_CLEAR_TOP, and all of this work runs on the main thread inside the dialog
 * handlers.
 */
package com.daltavex.sns.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.util.TimeStampUtil;

import net.tsz.afinal.FinalBitmap;

/**
 * 清除缓存
 */
public class ClearCacheActivity extends BaseActivity {

	private Button clearImageCache = null;
	private Button clearAllCache = null;

	private Bitmap bgBitmap;

	/**
	 * Recycles bgBitmap only when it is set and not yet recycled, so a second call does no harm.
	 */
	@Override
	protected void onDestroy() {
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clear_cache);

		clearImageCache = (Button) findViewById(R.id.clearImageChacheBtn);
		clearImageCache.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(ClearCacheActivity.this)
				.setTitle(getResources().getString(R.string.config_dialog_tittle))
				.setMessage(getResources().getString(R.string.config_dialog_clearimage_content))
				.setPositiveButton(getResources().getString(R.string.config_dialog_yes_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								FinalBitmap.rebuildCache();// 删除fb出缓存的图片

								// Gets this package's own launch intent; CLEAR_TOP removes the
								// activities stacked above an existing instance of it, so the user
								// comes back to the start screen.
								Intent i = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(getBaseContext().getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								ClearCacheActivity.this.startActivity(i);

							}

						}).setNegativeButton(getResources().getString(R.string.config_dialog_cancel_btn), new DialogInterface.OnClickListener() {
							// Cancel only closes the dialog and clears nothing.
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
		clearAllCache = (Button) findViewById(R.id.clearAllCachaBtn);
		clearAllCache.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(ClearCacheActivity.this)
				.setTitle(getResources().getString(R.string.config_dialog_tittle))
				.setMessage(getResources().getString(R.string.config_dialog_clearall_content))
				.setPositiveButton(getResources().getString(R.string.config_dialog_yes_btn), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {

						// All services are built on this activity's context before any deletion
						// starts.
						NewsService newsService = new NewsService(ClearCacheActivity.this);
						MsgService msgService = new MsgService(ClearCacheActivity.this);
						FormService formService = new FormService(ClearCacheActivity.this);
						FriendService friendService = new FriendService(ClearCacheActivity.this);
						CmtService cmtService = new CmtService(ClearCacheActivity.this);

						// 电子表单种类清除
						formService.deleteAllFormType();
						// Timestamps are removed with the matching tables and keyed by
						// QyesApp.curAccount, so only the current account's entries are cleared.
						new TimeStampUtil().removeTimeStamp(ClearCacheActivity.this, QyesApp.curAccount, "listFormType");

						// 个人信息清除
						friendService.deleteAllBisCard();
						friendService.deleteAllFriend();
						// Both friend-list timestamps go along with the friend and business-card
						// tables they relate to.
						new TimeStampUtil().removeTimeStamp(ClearCacheActivity.this, QyesApp.curAccount, "listFriend4Choose");
						new TimeStampUtil().removeTimeStamp(ClearCacheActivity.this, QyesApp.curAccount, "listFriendOfCompany4Choose");
						friendService.deleteAllRecentContacts();
						// 评论信息清除
						cmtService.delAllCmt();

						// The news, my-news and inbox deletions are the services' "UnLock"
						// variants, so which rows survive depends on those service methods.
						newsService.delUnLockNews();// 新闻流信息

						newsService.delUnLockMyNews();// 我的新闻流信息

						msgService.delUnLockMsg();// 收件箱信息

						// The image cache is rebuilt last, after the database deletions, just
						// before the restart.
						FinalBitmap.rebuildCache();// 删除fb出缓存的图片

						Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ClearCacheActivity.this.startActivity(i);
					}

				}).setNegativeButton(getResources().getString(R.string.config_dialog_cancel_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		});

	}

}
