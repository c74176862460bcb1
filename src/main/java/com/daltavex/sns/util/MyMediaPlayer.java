/*
 * Singleton MediaPlayer that links playback to an ImageButton whose background may be an
 * AnimationDrawable. start(ImageButton) plays and starts the animation; stop() halts playback and
 * resets the animation to its first frame; stopAudio() halts playback but leaves the animation
 * running. When playback ends, the animation is reset and the music stream volume is set back to
 * QyesApp.currentMusicVolume.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageButton;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;

public class MyMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener{
	private static MyMediaPlayer instance;
	private String path;
	private ImageButton audioBtn;
	
	private MyMediaPlayer(){
		// Registering itself makes onCompletion run at the end of every playback on this player.
		this.setOnCompletionListener(this);
	}
	public static MyMediaPlayer getInstance(){
		
		if(instance==null)
			instance = new MyMediaPlayer();
		
		return instance;
	}

	public void setPath(String path){
		this.path = path;
	}
	
	public String getPath(){
		return path;
	}
	
	
	/**
	 * The plain start leaves audioBtn as set by the last start(ImageButton) call, so later stop or
	 * completion still acts on that button.
	 */
	@Override
	public void start() throws IllegalStateException {
		super.start();
	}
	
	public void start(ImageButton audioBtn) throws IllegalStateException {
		super.start();
		// Replaced on every call; stop() and onCompletion only animate the most recent button.
		this.audioBtn = audioBtn;
			
		if(audioBtn!=null){
			Drawable drawble =audioBtn.getBackground();
			if(drawble!=null && drawble instanceof AnimationDrawable)
				((AnimationDrawable)drawble).start();
		}
	}
	
	public ImageButton getAudioBtn(){
		return this.audioBtn;
	}
	
	@Override
	public void stop() throws IllegalStateException {
		super.stop();
		stopAnimation();
	}
	
	/**
	 * Unlike stop(), this does not touch the button animation.
	 */
	public void stopAudio(){
		super.stop();
	}
	
	private void stopAnimation(){
		if(audioBtn!=null){
			Drawable drawble =audioBtn.getBackground();
			// After stopping, selectDrawable(0) shows frame 0, so the button displays its first
			// frame instead of the frame where it stopped.
			if(drawble!=null && drawble instanceof AnimationDrawable){
				((AnimationDrawable)drawble).stop();
				((AnimationDrawable)drawble).selectDrawable(0);
			}
		}
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopAnimation();
		AudioManager mAudioManager = (AudioManager) QYESApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 set the volume without showing any system volume UI.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, QyesApp.currentMusicVolume, 0);
	}
}
