/*
 * Downloads an image from a URL off the main thread through BitmapHelp.downloadBitmapFromWeb;
 * onPostExecute only checks and logs the resulting File and does not pass it on.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class DownLoadAdTask extends AsyncTask<Void, Void, File>{

	private Context mContext;
	private String mUrl;
	
	public DownLoadAdTask(String imgUrl,Context context){
		mUrl=imgUrl;
		mContext=context;
	}
	
	@Override
	protected File doInBackground(Void... params) {
		// A task cancelled before it starts skips the download and returns null.
		if(isCancelled()){
			return null;
		};
		
		Log.e("doInBackground", "begin+---"+mUrl);
		
		File file = BitmapHelp.downloadBitmapFromWeb(mUrl, mContext);
		return file;
	}

	@Override
	protected void onPostExecute(File file){
		if(!isCancelled()){
			if(file!=null){
				Log.e("DOWN", "ok");
			}
		}
	}
	
	
}
