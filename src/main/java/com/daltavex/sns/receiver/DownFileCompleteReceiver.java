/*
 * Starts the package installer when a download tracked by the app finishes. Only the download id
 * saved as "downFileFlagId" in the "demo" preferences is acted on. Its local URI is read from
 * DownloadManager and turned into a file path, then opened with the APK MIME type in a new task.
 */
package com.daltavex.sns.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * 文件下载完成接收器  
 *
 */
public class DownFileCompleteReceiver extends BroadcastReceiver {

	/**
	 * Filled in on each matching broadcast; it is only used inside that call.
	 */
	private DownloadManager downloadManager = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//如果下载完成了就去开启安装
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// Zero is the default here and in the preference read, so a broadcast without an id
			// matches only when no id was saved.
			long tempId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			SharedPreferences sharedPreferences = context.getSharedPreferences("demo",Context.MODE_PRIVATE);
			long flagId = sharedPreferences.getLong("downFileFlagId", 0);
			// Other apps' downloads and unrelated downloads of this app also send
			// ACTION_DOWNLOAD_COMPLETE, so those are skipped.
			if (tempId != flagId) {
				return;
			}
			try {
				DownloadManager.Query query = new DownloadManager.Query();
			    query.setFilterById(flagId);
			    downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			    Cursor cursor = downloadManager.query(query);
			    cursor.moveToFirst();
			    String contentPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			    cursor.close();
			    String filePath =  contentPath.substring(7);
				
				Intent i = new Intent();
				// A new task flag is needed to start an activity from a receiver context.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(
						filePath)), "application/vnd.android.package-archive");
				context.startActivity(i);
			} catch (Exception e) {
			}
		}
	}
}
