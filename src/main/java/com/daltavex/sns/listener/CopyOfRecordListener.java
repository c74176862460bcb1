/*
 * Turns a press-and-hold on a view into an AMR voice recording. A touch-down configures and starts
 * a MediaRecorder writing to a timestamped file under the current account's audio folder, and a
 * touch-up stops it and hands the path and whole-second length to the Callback. Each press starts
 * a TimeClickThread that shows the elapsed time as "n/60" every 60 ms and forces the same stop
 * path at 60 seconds. recordStartTime is the shared token: a new press overwrites it, which ends
 * the earlier thread's loop.
 */
package com.daltavex.sns.listener;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * 录音Toggle 点击按钮监听器
 */
public class CopyOfRecordListener implements View.OnTouchListener {

	private static final String TAG = "RecordListener";
	private String fileName = "";
	private String localPath = "";

	private boolean isUp = false;

	private boolean isRecording = false;

	private MediaRecorder mRecorder = new MediaRecorder();
	private Activity activity;
	private Callback callback;

	public CopyOfRecordListener(Activity activity,Callback callback){
		this.activity = activity;
		this.callback = callback;
	}

	

	/**
	 * Returning true for every event keeps the rest of the gesture coming to this listener, though
	 * only down and up are acted on.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mouseDown();
			break;
		case MotionEvent.ACTION_UP:
			mouseUp();
			break;
		}
		return true;
	}

	private void mouseDown(){
		Utils.stopPlayAudio();
		isUp = false;
		if (callback != null) {
			callback.setBtnText(activity.getResources().getString(R.string.release_to_stop));
		}
		// A MediaRecorder needs source, output format, encoder and output file set in that order
		// before prepare and start, or it throws IllegalStateException.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}

		//设置音频采集方式   
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		//音频输出格式   
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		//音频编码方式   
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		String audioPath = QyesApp.getAppDir() + File.separator + "audio" + File.separator + QyesApp.curAccount;
		if (!new File(audioPath).exists()) {
			new File(audioPath).mkdirs();
		}

		fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date()) + ".amr";
		localPath = audioPath +File.separator + fileName;
		//设置音频文件的保存位置   
		mRecorder.setOutputFile(localPath);
		try{
			//准备录音   
			mRecorder.prepare();
			//开始录音   
			mRecorder.start();


			isRecording = true;
		}catch(IllegalStateException e){
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
		}catch(IOException ee){
			Log.e(TAG, ee.getMessage());
		}
		// If prepare or start failed, the recorder is released and nulled here, so the later
		// mouseUp finds nothing to stop or report. The timer below still starts.
		if (!isRecording) {
			mRecorder.release();
			mRecorder = null;
			if (callback != null) {
				callback.setBtnText(activity.getResources().getString(R.string.press_to_record));
			}
		}

		long currentTime = System.currentTimeMillis();
		// A touch-down in the same millisecond as the last start is ended at once. Otherwise the
		// new start time makes any older TimeClickThread leave its loop.
		if (currentTime == recordStartTime) {
			mouseUp();
		} else {
			recordStartTime = currentTime;
			new TimeClickThread().start();
		}
	}

	long recordStartTime;

	/**
	 * Gives whole seconds since recordStartTime, truncated: 1999 ms gives 1 and 999 ms gives 0.
	 */
	private int getTime(){
		return (int)((System.currentTimeMillis() - recordStartTime)*1.0/1000);
	}

	/**
	 * Captures recordStartTime when built and loops while the button is held and no newer press
	 * has replaced that time. The 60 ms sleep sets how often the label refreshes.
	 */
	class TimeClickThread extends Thread{
		long thestarttime = recordStartTime;
		@Override
		public void run() {
			while ((!isUp) && recordStartTime == thestarttime){
				if (callback != null) {
					final int theSeconds = getTime();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.updateTime(theSeconds+"/60");
							if (theSeconds >= 60) {
								mouseUp();
							}
						}
					});
				}
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * A recording shorter than one second shows the limit toast and is stopped without any
	 * callback. Otherwise a live recorder is stopped, onRecordFinished gets the path and seconds,
	 * and old files are pruned.
	 */
	private void mouseUp(){
		isUp = true;

		final int theSeconds = getTime();
		// If start failed, the recorder was already released, so the else branch reports nothing.
		if (isRecording && theSeconds < 1) {
			Toast.makeText(activity, R.string.record_limit_desc, Toast.LENGTH_SHORT).show();
			if (callback != null) {
				callback.setBtnText(activity.getResources().getString(R.string.press_to_record));
			}
			stopRecorder();
		}else{
			if (mRecorder != null) {
				stopRecorder();
				if (callback != null) {
					callback.setBtnText(activity.getResources().getString(R.string.press_to_record));
					callback.onRecordFinished(localPath,theSeconds);
				}
				clearAmrFile();
				File f = new File(localPath);
				if (f.exists()) {
					System.out.println();
				}
			}
		}
	}


	/**
	 * stop throws a RuntimeException when no valid audio was received, so release still runs
	 * afterwards, and the null lets the next press build a fresh recorder.
	 */
	private void stopRecorder(){
		if (mRecorder != null && isRecording) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				Log.e(TAG, "stop failed", e);
			}
			mRecorder.release();
			mRecorder = null;

			isRecording = false;
		}
	}


	/**
	 * Sorts the account's audio folder newest first by lastModified and deletes from index 201 on,
	 * so 201 files are kept once more than 200 exist. With 250 files, the 49 at indices 201 to 249
	 * go.
	 */
	private void clearAmrFile(){
		String audioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "shangtan_cn" + File.separator + "audio" + File.separator + QyesApp.curAccount;
		File audioDir = new File(audioPath);
		File[] files = audioDir.listFiles();
		if (files.length > 200) {
			Arrays.sort(files, new Comparator() {
				public int compare(Object object1, Object object2) {
					File file1 = (File) object1;
					File file2 = (File) object2;
					long diff = file1.lastModified() - file2.lastModified();
					if (diff > 0)
						return -1;
					else if (diff < 0)
						return 1;
					return 0;
				}
			});
			for (int i = 201; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	public interface Callback{
		void setBtnText(String text);
		void onRecordFinished(String filePath,int seconds);
		void updateTime(String time);

	}
}
