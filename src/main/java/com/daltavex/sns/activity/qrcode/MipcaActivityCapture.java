package com.daltavex.sns.activity.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.gallery.PictureShowerActivity;
import com.daltavex.sns.util.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：从相册选一张含二维码的图片，用zxing识别。
 * 本应用的名片/组织二维码(thingtalk链接)交给EntranceFromWebSiteActivity，
 * 网址用TuwenWebViewActivity打开，其它内容提示出来。
 */
public class MipcaActivityCapture extends DaltavexActivity {
	private static final int PICK_PICTURE_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		Intent intent = new Intent(this, PictureShowerActivity.class);
		intent.putExtra(PictureShowerActivity.MAX, 1);
		intent.putExtra(PictureShowerActivity.PATH_COUNT, 0);
		startActivityForResult(intent, PICK_PICTURE_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PICTURE_REQUEST_CODE) {
			return;
		}
		ArrayList<String> pathes = data == null ? null : data.getStringArrayListExtra(PictureShowerActivity.PATH_LIST);
		if (resultCode != RESULT_OK || pathes == null || pathes.isEmpty()) {
			finish();
			return;
		}
		final String path = pathes.get(0);
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return decode(path);
			}

			@Override
			protected void onPostExecute(String result) {
				handleDecode(result);
			}
		}.execute();
	}

	/**
	 * 识别图片中的二维码，识别不出时返回null
	 */
	private static String decode(String path) {
		Bitmap bitmap = Utils.loadImageOptimize(path);
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
		} catch (Exception e) {
			return null;
		}
	}

	private void handleDecode(String result) {
		if (result == null || "".equals(result.trim())) {
			Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
		} else {
			Uri uri = Uri.parse(result.trim());
			if (ShowQrCodeActivity.SCHEME.equals(uri.getScheme())) {
				Intent intent = new Intent(this, EntranceFromWebSiteActivity.class);
				intent.putExtra("fromMipcaActivityCapture", true);
				intent.putExtra("type", uri.getQueryParameter("type"));
				intent.putExtra("loginId", uri.getQueryParameter("loginId"));
				intent.putExtra("qyescode", uri.getQueryParameter("qyescode"));
				startActivity(intent);
			} else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
				Intent intent = new Intent(this, TuwenWebViewActivity.class);
				intent.putExtra("from", MipcaActivityCapture.class.toString());
				intent.putExtra("url", result.trim());
				startActivity(intent);
			} else {
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}
}
