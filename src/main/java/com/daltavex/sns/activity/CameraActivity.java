/*
 * Runs a camera preview on a SurfaceView and writes each captured JPEG to the images directory.
 * The camera is opened in surfaceCreated and released in surfaceDestroyed, so the other methods
 * first check for a null camera. The taking flag blocks focusing and new shots while a capture is
 * in progress. In multi-shot mode saved paths collect in pathes beside a thumbnail strip and ok
 * returns them; in single mode the first saved shot is returned at once. take, ok and cancel have
 * click-handler signatures and are not called from this class.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 自定义相机。extra only为true时拍一张即返回，结果为path；
 * 否则可连拍，连同调用方已有的count张不超过WidgetUtil.PICTURES_LIMI张，点确定返回pathes(路径列表)。
 * 照片存放在QyesApp.getImagesDir()。
 */
public class CameraActivity extends DaltavexActivity implements SurfaceHolder.Callback {
	private static final String TAG = "CameraActivity";

	private Camera camera;
	private SurfaceView surfaceView;
	private ImageView fouse;
	private LinearLayout imgLayout;
	private boolean only;
	private int count;
	/**
	 * True from takePicture until its callback runs; it keeps focus and take from overlapping
	 * camera calls.
	 */
	private boolean taking = false;
	/**
	 * Paths saved in this session; its size also numbers the file names in save.
	 */
	private ArrayList<String> pathes = new ArrayList<String>();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera);
		only = getIntent().getBooleanExtra("only", false);
		// Pictures the caller already holds; they count toward the limit in take.
		count = getIntent().getIntExtra("count", 0);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		fouse = (ImageView) findViewById(R.id.fouse);
		imgLayout = (LinearLayout) findViewById(R.id.imgLayout);
		surfaceView.getHolder().addCallback(this);
		// Older platform versions need this surface type for a camera preview; newer ones ignore
		// it.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// 点取景框对焦
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focus();
			}
		});
		// 单张模式拍完即返回，不需要确定按钮
		if (only) {
			findViewById(R.id.ok).setVisibility(View.GONE);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() returns null when there is no back-facing camera, so setPreviewDisplay
			// then throws and the catch handles it.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (camera != null) {
				camera.release();
				camera = null;
			}
			// Failing finishes without setting a result, so the caller receives RESULT_CANCELED.
			Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// When the surface goes away the camera is released; surfaceCreated opens it again when
		// the surface returns.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void focus() {
		// Skipped while no camera is open or a capture is running.
		if (camera == null || taking) {
			return;
		}
		// The focus indicator stays visible until the callback hides it, whether focusing
		// succeeded or not.
		fouse.setVisibility(View.VISIBLE);
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera c) {
				fouse.setVisibility(View.GONE);
				if (!success) {
					Toast.makeText(CameraActivity.this, R.string.focusing_again, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 拍照按钮
	 */
	public void take(View v) {
		if (camera == null || taking) {
			return;
		}
		// Single mode ignores the limit; otherwise earlier pictures plus this session's must stay
		// below it, so with count already at the limit no shot is allowed.
		if (!only && count + pathes.size() >= WidgetUtil.PICTURES_LIMI) {
			Toast.makeText(this, I18NUtil.getMessage(R.string.picture_limit_desc, new Object[] { WidgetUtil.PICTURES_LIMI }),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Set before takePicture so a second tap during the capture returns early.
		taking = true;
		// MediaPlayer.create returns null on failure, in which case the shot is taken without a
		// sound.
		MediaPlayer player = MediaPlayer.create(this, R.raw.camera);
		if (player != null) {
			player.start();
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				// Cleared first so another shot is possible even when saving fails.
				taking = false;
				String path = save(data);
				if (path == null) {
					Toast.makeText(CameraActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
				} else if (only) {
					Intent intent = new Intent();
					intent.putExtra("path", path);
					setResult(RESULT_OK, intent);
					finish();
					// Returns before restarting the preview, because the activity is finishing.
					return;
				} else {
					pathes.add(path);
					addThumbnail(path);
					Toast.makeText(CameraActivity.this, R.string.take_successfully, Toast.LENGTH_SHORT).show();
				}
				// 拍照后预览会停止，继续拍下一张
				if (camera != null) {
					camera.startPreview();
				}
			}
		});
	}

	/**
	 * 确定：返回拍好的照片
	 */
	public void ok(View v) {
		Intent intent = new Intent();
		// Single mode hides this button; the list may be empty if ok is tapped before any shot.
		intent.putExtra("pathes", pathes);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	private String save(byte[] data) {
		// The name is a timestamp plus the number of shots already kept this session, so the first
		// gets suffix _0 and the second _1; in single mode nothing is kept, so the suffix is
		// always _0.
		String path = QyesApp.getImagesDir() + File.separator
				+ DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "_" + pathes.size() + ".jpg";
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			fos.write(data);
			// Returning from inside try still runs finally, so the stream is closed before the
			// path reaches the caller.
			return path;
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			// null makes the picture callback show a failure toast and keep the session going.
			return null;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
		}
	}

	private void addThumbnail(String path) {
		// A missing thumbnail only skips the strip entry; the path is already recorded in pathes.
		Bitmap bm = Utils.createThumbnail(path, 90);
		if (bm == null) {
			return;
		}
		ImageView img = new ImageView(this);
		img.setImageBitmap(bm);
		// Each thumbnail is a 60 dp square with a 5 dp right margin, converted to pixels for the
		// screen density.
		int size = Utils.dip2px(this, 60);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.rightMargin = Utils.dip2px(this, 5);
		imgLayout.addView(img, params);
	}
}
