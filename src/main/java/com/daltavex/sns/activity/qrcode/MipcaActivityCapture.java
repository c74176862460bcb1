/*
 * QR scanner: opens the camera when the preview surface exists and decodes one preview frame at a
 * time with ZXing on a background task. A one-shot callback means one frame arrives per request,
 * and the next request is made only after a frame yields nothing. So at most one decode runs at a
 * time. The result is routed by URI scheme: this app's scheme goes to EntranceFromWebSiteActivity
 * with its query fields, http or https goes to TuwenWebViewActivity, and anything else is shown in
 * a toast. The scanner finishes after any decoded result. camera is null whenever no camera is
 * held.
 */
package com.daltavex.sns.activity.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：相机取景，每次取一帧预览画面(YUV)用zxing识别，识别不出时再取下一帧。
 * 本应用的名片/组织二维码(thingtalk链接)交给EntranceFromWebSiteActivity，
 * 网址用TuwenWebViewActivity打开，其它内容提示出来。
 */
public class MipcaActivityCapture extends DaltavexActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "MipcaActivityCapture";

	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		preview.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() with no argument opens the first back-facing camera.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Asks for a single frame; onPreviewFrame asks again only after a failed decode.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			// String.valueOf guards against a null exception message.
			Log.e(TAG, String.valueOf(e.getMessage()));
			// Releases a camera that was opened before a later step failed, so the device is not
			// left locked.
			if (camera != null) {
				camera.release();
				camera = null;
			}
			Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// Clears any callback before stopping and releasing; camera is then set to null, so
			// late decode results do not ask for another frame.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 一帧预览画面：后台识别
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera c) {
		// The size is read on the calling thread, so the background task gets fixed dimensions for
		// this frame.
		final Camera.Size size = c.getParameters().getPreviewSize();
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return decode(data, size.width, size.height);
			}

			@Override
			protected void onPostExecute(String result) {
				// Ignores results that arrive after the screen has started finishing.
				if (isFinishing()) {
					return;
				}
				if (result == null || "".equals(result.trim())) {
					// 这一帧没有二维码，取下一帧
					if (camera != null) {
						camera.setOneShotPreviewCallback(MipcaActivityCapture.this);
					}
				} else {
					handleDecode(result.trim());
				}
			}
		}.execute();
	}

	/**
	 * 识别一帧(NV21，亮度在前width*height字节)中的二维码，识别不出时返回null
	 */
	private static String decode(byte[] data, int width, int height) {
		// The NV21 luminance plane is width*height bytes; a 640x480 frame needs at least 307200
		// bytes.
		if (data == null || data.length < width * height) {
			return null;
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER spends more time per frame for better detection, and CHARACTER_SET reads the
		// content as UTF-8.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			// Uses the whole frame (offset 0,0, full size) with no horizontal flip.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (Exception e) {
			return null;
		}
	}

	private void handleDecode(String result) {
		Uri uri = Uri.parse(result);
		// Compared case-sensitively with this app's scheme, while http and https are matched
		// ignoring case.
		if (ShowQrCodeActivity.SCHEME.equals(uri.getScheme())) {
			Intent intent = new Intent(this, EntranceFromWebSiteActivity.class);
			intent.putExtra("fromMipcaActivityCapture", true);
			// Query values missing from the link are passed as null extras.
			intent.putExtra("type", uri.getQueryParameter("type"));
			intent.putExtra("loginId", uri.getQueryParameter("loginId"));
			intent.putExtra("qyescode", uri.getQueryParameter("qyescode"));
			startActivity(intent);
		} else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
			Intent intent = new Intent(this, TuwenWebViewActivity.class);
			intent.putExtra("from", MipcaActivityCapture.class.toString());
			intent.putExtra("url", result);
			startActivity(intent);
		} else {
			// 不是本应用的二维码，也不是网址：只提示内容
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		}
		// Runs in all three branches, so even a content-only toast closes the scanner.
		finish();
	}
}
