/*
 * Builds a link from the type, key and value extras, encodes it as a QR bitmap with ZXing and
 * shows it, together with an optional title, tip, name and gender icon taken from the launching
 * intent. onCreate fills the header views first, then calls buildPayload and encode in that order.
 * The plain bitmap is kept in qrBitmap so the asynchronous icon load can later draw over a copy of
 * it through addIcon. If encoding fails, the activity logs the error and stops before any icon is
 * requested.
 */
package com.daltavex.sns.activity.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.EnumMap;
import java.util.Map;

/**
 * 显示名片或组织的二维码。二维码内容是应用的链接
 * thingtalk://qrcode?type=card|company&loginId=…|qyescode=…，
 * 用本应用扫一扫(MipcaActivityCapture)或打开该链接都进入EntranceFromWebSiteActivity。
 * extras：titleId、tipId(字符串资源)，value、key(loginid或qyescode)、type(card或company)，
 * icon_url(头像或组织图标，画在二维码中间，可为空)，name、gender(1为女)。
 */
public class ShowQrCodeActivity extends DaltavexActivity {
	private static final String TAG = "ShowQrCodeActivity";
	public static final String SCHEME = "thingtalk";

	private ImageView qrcodeImg;
	/**
	 * Plain code from encode. addIcon copies it rather than drawing on it, so this bitmap stays
	 * free of the icon.
	 */
	private Bitmap qrBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_qrcode);
		qrcodeImg = (ImageView) findViewById(R.id.qrcodeImg);

		// Falls back to the generic QR title when the caller passes no titleId.
		int titleId = getIntent().getIntExtra("titleId", R.string.qrcode);
		((TextView) findViewById(R.id.txtTitle)).setText(titleId);
		// 0 means no tip resource was passed, and the tip line is then hidden rather than left
		// blank.
		int tipId = getIntent().getIntExtra("tipId", 0);
		TextView tipView = (TextView) findViewById(R.id.tipTextView);
		if (tipId != 0) {
			tipView.setText(tipId);
		} else {
			tipView.setVisibility(View.GONE);
		}
		String name = getIntent().getStringExtra("name");
		TextView nameView = (TextView) findViewById(R.id.name);
		ImageView sexImg = (ImageView) findViewById(R.id.sexImg);
		if (name != null && !"".equals(name)) {
			nameView.setText(name);
			// Any gender value other than the string 1, including null, shows the male icon.
			sexImg.setImageResource("1".equals(getIntent().getStringExtra("gender")) ? R.drawable.qr_female
					: R.drawable.qr_male);
		} else {
			nameView.setVisibility(View.GONE);
			sexImg.setVisibility(View.GONE);
		}

		String payload = buildPayload(getIntent().getStringExtra("type"), getIntent().getStringExtra("key"),
				getIntent().getStringExtra("value"));
		// 二维码内容也放在tag中，便于查看
		qrcodeImg.setTag(payload);
		// Also set as the content description, so accessibility services read out the link.
		qrcodeImg.setContentDescription(payload);
		// The width and height go straight to QRCodeWriter, which can return a larger matrix if
		// the code needs more modules than fit.
		int size = getResources().getDimensionPixelSize(R.dimen.qrcode_size);
		try {
			qrBitmap = encode(payload, size);
			qrcodeImg.setImageBitmap(qrBitmap);
		} catch (WriterException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			// Returning here also skips the icon load, because addIcon would have no qrBitmap to
			// draw on.
			return;
		}

		// 图标取到后画在二维码中间(纠错级别H，遮住中间不影响识别)
		String iconUrl = getIntent().getStringExtra("icon_url");
		if (iconUrl != null && !"".equals(iconUrl)) {
			ImageLoader.getInstance().loadImage(iconUrl, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap icon) {
					// The load finishes asynchronously. A null icon or a finishing activity leaves
					// the plain code on screen.
					if (icon != null && !isFinishing()) {
						qrcodeImg.setImageBitmap(addIcon(qrBitmap, icon));
					}
				}
			});
		}
	}

	/**
	 * 二维码的内容：key为loginid时对应链接参数loginId
	 */
	private static String buildPayload(String type, String key, String value) {
		String param = "loginid".equalsIgnoreCase(key) ? "loginId" : key;
		return SCHEME + "://qrcode?type=" + Uri.encode(type) + "&" + param + "=" + Uri.encode(value);
	}

	private static Bitmap encode(String text, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 lets non-ASCII values encode correctly. Level H keeps the code readable when the
		// icon covers its centre, and margin 1 keeps the quiet zone to one module.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		// Row-major ARGB buffer: pixel (x, y) sits at y*w+x and is black for a dark module, white
		// otherwise.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// 图标边长为二维码的1/5
	private static Bitmap addIcon(Bitmap qr, Bitmap icon) {
		// half is a tenth of the code width. For a 300px code, half is 30 and the icon's top-left
		// corner lands at (150-30, 150-30) = (120, 120), which centres an icon 60px across.
		int half = qr.getWidth() / 10;
		Bitmap zoomed = Untilly.zoomBitmap(icon, half);
		// Draws on a mutable copy so qrBitmap keeps the plain code.
		Bitmap result = qr.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(zoomed, qr.getWidth() / 2 - half, qr.getHeight() / 2 - half, null);
		return result;
	}
}
