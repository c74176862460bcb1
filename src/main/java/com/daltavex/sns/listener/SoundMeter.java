/*
 * Wraps a MediaRecorder that writes AMR to a path the caller gives. A once-a-second Handler tick
 * counts recorded seconds and reports them to an OnRecordListener, and amplitude readings feed a
 * level display. start(path, listener) must come first: it sets the listener and schedules the
 * first tick, and each tick schedules the next until 60, when onTimeUp fires instead. stop cancels
 * pending ticks before releasing the recorder.
 */
package com.daltavex.sns.listener;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

/**
 * 录音曲线监听
 */
public class SoundMeter {
    
    private OnRecordListener mListener;

    private MediaRecorder mRecorder = null;
    private static final double EMA_FILTER = 0.6;
    private double mEMA = 0.0;
    
    private int mSeconds = 0;
    private String mPath;
    public final int MAXIMUM = 60;
    
    public int getSeconds() {
		return mSeconds;
	}

	public void setSeconds(int mSeconds) {
		this.mSeconds = mSeconds;
	}

	public void setPath(String path){
    	this.mPath = path;
    }
    
    /**
     * Stays true until the first tick, that is, for under a second after start.
     */
    public boolean isTooShort(){
    	return mSeconds < 1;
    }
 
    /**
     * The no-argument constructor binds this to the looper of the thread that builds the
     * SoundMeter. Ticks do nothing once mRecorder is null.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if (mRecorder != null) {
				if (mSeconds < MAXIMUM) {
					mSeconds++;
					mListener.onProgress(mSeconds+"/"+MAXIMUM+"(S)", mPath, mSeconds);
					sendMessage4Seconds();
				} else {
					mListener.onTimeUp();
				}
			}
		}	
	};
    
    public void sendMessage4Seconds(){
    	Message msg = new Message();
    	msg.arg1 = mSeconds;
    	handler.sendMessageDelayed(msg, 1000L);
    }
    
    public void start(String path, OnRecordListener recorderListener) {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            
        }
        //设置音频采集方式   
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		//音频输出格式   
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		//音频编码方式   
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		//设置音频文件的保存位置   
		mPath = path;
		mRecorder.setOutputFile(path);  
        try {
            mRecorder.prepare();
            mRecorder.start();
            // The listener, level average and counter are set only after a successful start. On
            // failure the recorder is discarded and only the counter resets.
            mListener = recorderListener;
            mEMA = 0.0;
            mSeconds = 0;
            sendMessage4Seconds();
        } catch (IllegalStateException e) {
            System.out.print(e.getMessage());
            mRecorder.release();
            mRecorder = null;
            mSeconds = 0;
        } catch (IOException e) {
            System.out.print(e.getMessage());
            mRecorder.release();
            mRecorder = null;
            mSeconds = 0;
        }
    }

    public void stop() {
    	// Removing queued ticks first keeps onProgress and onTimeUp from firing after stop.
    	handler.removeCallbacksAndMessages(null);
    	try {
    		if (mRecorder != null) {
			
    			mRecorder.stop();
    			mRecorder.release();
    			mRecorder = null;
    		}
		} catch (IllegalStateException e) {
			mRecorder.release();
			mRecorder = null;
		}
    }

    public void pause() {
        if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
        }
    }

    public void start() {
    	if (mRecorder != null) {
    		mRecorder.start();
		}
    }

    /**
     * getMaxAmplitude gives the peak since the last call, up to 32767, so this yields about 0 to
     * 12.1; a peak of 13500 becomes 5.0.
     */
    public double getAmplitude() {
        if (mRecorder != null)
            return  (mRecorder.getMaxAmplitude() / 2700.0);
        else
            return 0;

    }

    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // Smooths with weight 0.6 on the new reading: starting from 0, two readings of 5 give 3.0
        // and then 4.2.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }

    
    public String getPath(){
    	return mPath;
    }
    
    public interface OnRecordListener{
    	
    	/**
    	 * 更新录制进度
    	 */
    	public void onProgress(String tip,String path,int mSeconds);
    	
    	/**
    	 * 录制时间达到最大限制
    	 */
    	public void onTimeUp();
    }
    
}
