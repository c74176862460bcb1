/*
 * Turns a press-and-hold into an AMR voice recording, all within onTouch. A touch-down starts a
 * MediaRecorder on a timestamped file and a background timer thread, and a touch-up stops it and
 * reports the path and seconds through Callback. The timer counts whole seconds into the shared
 * seconds field and posts "n/60" to the UI thread. After 60 ticks it stops the recorder itself and
 * delivers onRecordFinished. pressCount works as a generation number, so a thread from an earlier
 * press quits once a newer press begins.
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
public class RecordListener implements View.OnTouchListener {

	private static final String TAG = "RecordListener";
	private String fileName = "";
	private String localPath = "";
	private int seconds = 0;

	private boolean isUp = false;

	/**
	 * Each touch-down bumps this; a timer thread compares it with the value it captured and quits
	 * once they differ. volatile makes the bump visible to that thread.
	 */
	private volatile int pressCount = 0;

	private boolean isRecording = false;

	private MediaRecorder mRecorder = new MediaRecorder();
	private Activity activity;
	private Callback callback;

	public RecordListener(Activity activity,Callback callback){
		this.activity = activity;
		this.callback = callback;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Utils.stopPlayAudio();
			// Resetting to 0 makes a release before the first tick count as too short.
			seconds = 0;
			isUp = false;
			pressCount++;
			if (callback != null) {
				callback.setBtnText(activity.getResources().getString(R.string.release_to_stop));
			}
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
			if (!isRecording) {
				mRecorder.release();
				mRecorder = null;
				if (callback != null) {
					callback.setBtnText(activity.getResources().getString(R.string.press_to_record));
				}
				// This break skips the timer thread. With seconds at 0 and mRecorder null, the
				// matching touch-up reports nothing.
				break;
			}

			final int press = pressCount;
			new Thread(new Runnable() {

				public void run() {
					try {
						for(int i = 0;i < 60;i++){
							// isUp and pressCount are checked both before and after each
							// one-second sleep, so a release or a new press during the wait ends
							// the count without another tick.
							if (isUp || press != pressCount) {
								return;
							}
							final int k = i;
							Thread.sleep(1000);
							if (isUp || press != pressCount) {
								return;
							}
							// After the 60th sleep this reads 60 and the loop ends.
							seconds = i + 1;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (callback != null) {
										callback.updateTime((k+1)+"/60");
									}
								}
							});
						}

						//超出指定时间，自动中断录音，并发送语音消息
						stopRecorder();
						// Reaching here means 60 seconds passed while held. The recorder is
						// already stopped and nulled, so the later touch-up finds mRecorder null
						// and reports nothing a second time.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onRecordFinished(localPath,seconds);
								}
							}
						});
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}).start();
			break;
		case MotionEvent.ACTION_UP:
			isUp = true;
			// Only a recording that started and ran less than one full tick is refused: the toast
			// shows, the recorder stops, and no callback gets the file.
			if (isRecording && seconds < 1) {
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
						callback.onRecordFinished(localPath,seconds);
					}
					clearAmrFile();
					File f = new File(localPath);
					if (f.exists()) {
						System.out.println();
					}
				}

			}
			break;
		}

		return true;
	}
	
	/**
	 * The isRecording guard makes a repeat call after an auto-stop do nothing. A failed stop is
	 * logged and the recorder is still released.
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
	 * Once the account's audio folder holds more than 200 files, they are sorted newest first by
	 * lastModified and everything from index 201 on is deleted, keeping 201. A null listing skips
	 * the cleanup.
	 */
	private void clearAmrFile(){
		String audioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "shangtan_cn" + File.separator + "audio" + File.separator + QyesApp.curAccount;
		File audioDir = new File(audioPath);
		File[] files = audioDir.listFiles();
		if (files != null && files.length > 200) {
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
