/*
 * Static helpers shared across screens for network checks, text and emotion markup for
 * Html.fromHtml, file-type tables, bitmap decoding and compression, one shared voice player,
 * attachment downloads and restoring the logged-in user. Emotion text is escaped first; then each
 * "[/name]" token that FileUtil.getDrawableId maps to 1..25 becomes an img tag named f01..f25,
 * which createImageGetter resolves by reflection on R.drawable. A download asks a server for the
 * file's real address, writes a ".tmp" file, renames it, then calls onDownloaded on the UI thread.
 * userDir builds its paths from QyesApp.curAccount, which initUserConfig sets.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.DBOpenHelper;
import com.daltavex.sns.db.MemoService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 常用工具：网络、尺寸、文字、文件类型、图片、语音播放、附件下载、用户配置。
 */
public class Utils {

	private static final String TAG = "Utils";

	// ---------------------------------------------------------------- 网络

	/**
	 * 当前是否有已连接的网络
	 */
	public static boolean networkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network; a network that exists but
		// is not connected also gives false.
		return info != null && info.isConnected();
	}

	// 等待网络时两次检查的间隔（毫秒）
	private static final long NETWORK_WAIT_INTERVAL = 5000;

	/**
	 * 阻塞当前（后台）线程，直到网络可用。
	 */
	public static void waitTailNetworkAvailable(Context context) {
		// Sleeps 5 seconds between checks and loops for as long as there is no network, so it must
		// run on a background thread. On interrupt it restores the flag and returns even if the
		// network is still down, so callers cannot assume a connection after it returns.
		while (!networkAvailable(context)) {
			try {
				Thread.sleep(NETWORK_WAIT_INTERVAL);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * 参数做URL编码（UTF-8），null 编码为空串
	 */
	public static String encodeURLParam(String param) {
		if (param == null) {
			return "";
		}
		try {
			// URLEncoder uses form encoding: a space becomes "+", and "a&b" becomes "a%26b".
			return URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- 文字

	/**
	 * null 或空串
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * null、空串或只有空白字符
	 */
	public static boolean isStrictlyEmpty(CharSequence s) {
		// trim removes every char up to U+0020, so text made only of spaces, tabs or newlines
		// counts as empty.
		return s == null || s.toString().trim().length() == 0;
	}

	/**
	 * toString，null 得到空串
	 */
	public static String getString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 转为 long，null 或不是数字时返回 defaultValue
	 */
	public static long getLong(String s, long defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			// Spaces are trimmed first, so " 42 " gives 42; "4.2", or a value outside the long
			// range, gives defaultValue.
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * 手机的系统语言
	 */
	public static Locale getMobileLanguage() {
		return Locale.getDefault();
	}

	/**
	 * 11位手机号显示为 3-4-4 分段（138 1234 5678），其他号码原样返回
	 */
	public static String formatPhoneNumber(String phone) {
		if (phone == null) {
			return null;
		}
		String p = phone.trim();
		// The check uses the trimmed text, but a number that does not match is returned exactly as
		// it was passed in, untrimmed.
		if (p.length() == 11 && TextUtils.isDigitsOnly(p) && p.startsWith("1")) {
			return p.substring(0, 3) + " " + p.substring(3, 7) + " " + p.substring(7);
		}
		return phone;
	}

	// 表单字段名每行的字数
	private static final int LABEL_LINE_LENGTH = 5;

	/**
	 * 表单字段名较长时每 LABEL_LINE_LENGTH 个字换一行，让它在固定宽度的名称栏里显示完整
	 */
	public static String plusTextViewWrap(String label) {
		if (label == null || label.length() <= LABEL_LINE_LENGTH) {
			return label;
		}
		StringBuilder sb = new StringBuilder();
		// A 12-char label becomes 5 chars, "\n", 5 chars, "\n", 2 chars; Math.min ends the last
		// piece at the end of the string.
		for (int i = 0; i < label.length(); i += LABEL_LINE_LENGTH) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(label.substring(i, Math.min(label.length(), i + LABEL_LINE_LENGTH)));
		}
		return sb.toString();
	}

	/**
	 * 把 &amp; &lt; &gt; &quot; 转为HTML实体，文字经 Html.fromHtml 显示时原样出现。null 返回 null。
	 */
	public static String replaceHTMLChars(String s) {
		if (s == null) {
			return null;
		}
		// "&" is replaced first; replacing it later would turn the "&" inside "&lt;" into
		// "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// 表情文字，第 i 个对应图片 R.drawable.f0i / fi（1..25），与 FileUtil.getDrawableId 的编号一致
	private static final String[] EMOTIONS = { "[/微笑]", "[/发愣]", "[/憨笑]", "[/伤心]", "[/调色]", "[/撇嘴]",
			"[/惊讶]", "[/羡慕]", "[/发怒]", "[/喜欢]", "[/酷]", "[/吐舌]", "[/呲牙]", "[/高兴]", "[/中枪]", "[/大哭]", "[/好奇]",
			"[/晕]", "[/希望]", "[/受伤]", "[/无语]", "[/同意]", "[/不同意]", "[/Yes]", "[/No]" };
	/**
	 * Matches "[/", then 1 to 6 chars that are not brackets or slashes, then "]". Every entry of
	 * EMOTIONS fits, including "[/不同意]".
	 */
	private static final Pattern EMOTION_PATTERN = Pattern.compile("\\[/[^\\[\\]/]{1,6}\\]");

	/**
	 * 第 index 个表情（从1开始）的文字，不存在时返回空串
	 */
	public static String getCharacter(int index) {
		// The index is 1-based: 1 gives the first entry, 25 the last, and 0, negatives or 26 give
		// "".
		if (index < 1 || index > EMOTIONS.length) {
			return "";
		}
		return EMOTIONS[index - 1];
	}

	/**
	 * 把文字转成可由 Html.fromHtml 显示的HTML：特殊字符转义，表情文字换成 &lt;img src="fNN"&gt;
	 * （图片由 createImageGetter 提供）。null 返回 null。
	 */
	public static String replaceEmotionalChars(String content) {
		if (content == null) {
			return null;
		}
		// Escaping before the match makes a "<" typed by the user show as text, while the img tags
		// added below stay markup.
		String s = replaceHTMLChars(content);
		Matcher m = EMOTION_PATTERN.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Tokens that match the pattern but have no id in 1..25 are put back unchanged.
			int id = FileUtil.getDrawableId(m.group());
			String replacement = m.group();
			if (id >= 1 && id <= EMOTIONS.length) {
				replacement = "<img src=\"" + emotionDrawableName(id) + "\"/>";
			}
			// quoteReplacement stops "$" or "\" in the replacement from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Html.fromHtml 的图片来源：src 为表情图片名（f01..f25），图片按表情面板一样缩小到60%
	 */
	public static Html.ImageGetter createImageGetter(final Activity activity) {
		return new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				try {
					// source names a field of R.drawable such as "f03", and the field's int value
					// is the resource id. Any failure, such as an unknown name, is logged and
					// returns null.
					Field field = R.drawable.class.getDeclaredField(source);
					Drawable d = activity.getResources().getDrawable(field.getInt(null));
					// A drawable with no bounds set has zero size, so bounds are set here at 60%
					// of the intrinsic size; a 40x40 image shows as 24x24.
					d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.6f), (int) (d.getIntrinsicHeight() * 0.6f));
					return d;
				} catch (Exception e) {
					Log.e(TAG, "no emotion image " + source);
					return null;
				}
			}
		};
	}

	private static String emotionDrawableName(int id) {
		// Ids below 10 get a leading zero: 3 gives "f03", 12 gives "f12".
		return id < 10 ? "f0" + id : "f" + id;
	}

	// 两次点击的最短间隔（毫秒）
	private static final long FAST_CLICK_INTERVAL = 800;
	/**
	 * One timestamp is shared by all callers, so a click on one view and a click on another within
	 * 800 ms also count as a fast click.
	 */
	private static long lastClickTime;

	/**
	 * 与上次点击间隔太短（连击）时返回 true
	 */
	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		// Only an accepted click updates lastClickTime. Taps at 0, 500 and 900 ms: 500 is fast,
		// and 900 is accepted because 900 - 0 is at least 800.
		if (now - lastClickTime < FAST_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	// ---------------------------------------------------------------- 界面

	public static int dip2px(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to nearest: 3 dp at density 1.5 is 4.5
		// + 0.5, which gives 5.
		return (int) (dp * density + 0.5f);
	}

	public static int px2dip(Context context, int px) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}

	/**
	 * 收起软键盘
	 */
	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// With no focused view there is no window token to pass, so nothing is hidden.
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// ---------------------------------------------------------------- 文件类型

	// 扩展名 -> MIME类型；表里有的文件类型才能打开
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	// 扩展名 -> 文件类型图标
	private static final Map<String, Integer> TYPE_IMAGES = new HashMap<String, Integer>();
	static {
		// Keys are lowercase extensions without the dot, the form getExtension returns.
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("bmp", "image/bmp");
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("amr", "audio/amr");
		MIME_TYPES.put("wav", "audio/x-wav");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("avi", "video/x-msvideo");
		MIME_TYPES.put("mov", "video/quicktime");
		MIME_TYPES.put("apk", "application/vnd.android.package-archive");
		MIME_TYPES.put("zip", "application/zip");
		MIME_TYPES.put("rar", "application/x-rar-compressed");

		// Some extensions here (ai, css, eps, fla, php, psd) have no MIME entry, so they get an
		// icon but canOpenFileType returns false for them.
		TYPE_IMAGES.put("doc", R.drawable.doc);
		TYPE_IMAGES.put("docx", R.drawable.doc);
		TYPE_IMAGES.put("xls", R.drawable.xls);
		TYPE_IMAGES.put("xlsx", R.drawable.xls);
		TYPE_IMAGES.put("ppt", R.drawable.ppt);
		TYPE_IMAGES.put("pptx", R.drawable.ppt);
		TYPE_IMAGES.put("pdf", R.drawable.pdf);
		TYPE_IMAGES.put("txt", R.drawable.txt);
		TYPE_IMAGES.put("htm", R.drawable.html);
		TYPE_IMAGES.put("html", R.drawable.html);
		TYPE_IMAGES.put("jpg", R.drawable.jpg);
		TYPE_IMAGES.put("jpeg", R.drawable.jpg);
		TYPE_IMAGES.put("gif", R.drawable.gif);
		TYPE_IMAGES.put("png", R.drawable.image);
		TYPE_IMAGES.put("bmp", R.drawable.image);
		TYPE_IMAGES.put("mp3", R.drawable.mp3);
		TYPE_IMAGES.put("wav", R.drawable.mp3);
		TYPE_IMAGES.put("amr", R.drawable.audio);
		TYPE_IMAGES.put("mp4", R.drawable.video);
		TYPE_IMAGES.put("3gp", R.drawable.video);
		TYPE_IMAGES.put("avi", R.drawable.video);
		TYPE_IMAGES.put("mov", R.drawable.mov);
		TYPE_IMAGES.put("apk", R.drawable.apk);
		TYPE_IMAGES.put("zip", R.drawable.rar);
		TYPE_IMAGES.put("rar", R.drawable.rar);
		TYPE_IMAGES.put("ai", R.drawable.ai);
		TYPE_IMAGES.put("css", R.drawable.css);
		TYPE_IMAGES.put("eps", R.drawable.eps);
		TYPE_IMAGES.put("fla", R.drawable.fla);
		TYPE_IMAGES.put("php", R.drawable.php);
		TYPE_IMAGES.put("psd", R.drawable.psd);
	}

	/**
	 * 小写的扩展名，没有扩展名时为空串
	 */
	private static String getExtension(String name) {
		if (name == null) {
			return "";
		}
		// Only the name part is examined, so a dot in a folder such as "/a.b/file" is not read as
		// an extension. "photo.JPG" gives "jpg" and "x.tar.gz" gives "gz"; Locale.ENGLISH avoids
		// locale-specific case rules such as the Turkish dotless i.
		String fileName = new File(name).getName();
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * 文件的MIME类型，未知类型返回通配的任意类型
	 */
	public static String getFileMime(String path) {
		String mime = MIME_TYPES.get(getExtension(path));
		return mime == null ? "*/*" : mime;
	}

	/**
	 * 是否是可以用其他应用打开的文件类型
	 */
	public static boolean canOpenFileType(String path) {
		return MIME_TYPES.containsKey(getExtension(path));
	}

	/**
	 * 按扩展名取文件类型图标
	 */
	public static int getFileTypeImg(String name) {
		Integer img = TYPE_IMAGES.get(getExtension(name));
		return img == null ? R.drawable.file : img;
	}

	/**
	 * 是否有应用能处理这个 Intent
	 */
	public static boolean isValidableIntent(Intent intent, Activity activity) {
		// An empty match list means startActivity would throw ActivityNotFoundException, which is
		// why viewFile checks this first.
		return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * 用能处理该类型的应用打开本地文件；没有这样的应用时提示。
	 */
	public static void openFile(String path, Activity activity) {
		viewFile(path, getFileMime(path), activity);
	}

	/**
	 * 播放本地视频
	 */
	public static void playVideo(String path, Activity activity) {
		viewFile(path, "video/*", activity);
	}

	private static void viewFile(String path, String mimeType, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
		if (isValidableIntent(intent, activity)) {
			activity.startActivity(intent);
		} else {
			Toast.makeText(activity, R.string.file_open_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 让图库（媒体库）收录新保存的图片
	 */
	public static void refreshGallery(Context context, String path) {
		// The null MIME types let the scanner infer the type from the extension, and no completion
		// callback is registered.
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	// ---------------------------------------------------------------- 图片

	// 压缩后图片长边的最大像素
	private static final int COMPRESS_MAX_SIDE = 1280;
	// 压缩的jpg质量
	private static final int COMPRESS_QUALITY = 80;
	// loadImageOptimize 解码后长边的最大像素
	private static final int OPTIMIZE_MAX_SIDE = 800;

	/**
	 * 缩略图：按需采样解码后居中裁成 size x size；读不了时返回 null
	 */
	public static Bitmap createThumbnail(String path, int size) {
		// Sampling keeps the decoded long side at least size, so the centre crop has enough
		// pixels; OPTIONS_RECYCLE_INPUT recycles the intermediate bitmap.
		Bitmap bm = decodeSampled(path, size, Bitmap.Config.ARGB_8888);
		if (bm == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bm, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 解码本地图片文件，读不了时返回 null
	 */
	public static Bitmap loadImage(String path) {
		// Decodes at full resolution with no sampling, so a large photo can take a lot of memory;
		// loadImageOptimize limits this.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 省内存地解码：长边缩到 OPTIMIZE_MAX_SIDE 左右，RGB_565
	 */
	public static Bitmap loadImageOptimize(String path) {
		return decodeSampled(path, OPTIMIZE_MAX_SIDE, Bitmap.Config.RGB_565);
	}

	/**
	 * 图片压缩并按拍照方向转正，写到 dst（可与 src 相同，即原地压缩）。
	 * 成功返回 dst；src 读不了或写失败时返回 src（原图不变）。
	 */
	public static String compressPicAndRotate(String src, String dst) {
		// The decoded long side ends up between 1280 and 2559 pixels, or smaller if the source is
		// smaller. A 4000x3000 photo decodes with sample 2 to 2000x1500; nothing scales it
		// further.
		Bitmap bm = decodeSampled(src, COMPRESS_MAX_SIDE, Bitmap.Config.ARGB_8888);
		if (bm == null) {
			return src;
		}
		// Orientation is read from the src file's EXIF, because a decoded bitmap carries no
		// orientation.
		int degree = readPictureDegree(src);
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			// createBitmap can return the same instance when nothing changes, so the old bitmap is
			// recycled only when a new one came back.
			if (rotated != bm) {
				bm.recycle();
				bm = rotated;
			}
		}
		// Only a ".png" dst is written as PNG, which ignores the quality value. Every other name,
		// including one with no extension, is written as JPEG at quality 80.
		Bitmap.CompressFormat format = "png".equals(getExtension(dst)) ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		File dstFile = new File(dst);
		if (dstFile.getParentFile() != null) {
			dstFile.getParentFile().mkdirs();
		}
		// 先写临时文件，成功后再替换 dst（dst 可能就是 src）
		File tmp = new File(dst + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			boolean ok = bm.compress(format, COMPRESS_QUALITY, out);
			// Closing before the rename makes sure every byte is written; setting out to null
			// keeps finally from closing it again.
			out.close();
			out = null;
			// The condition short-circuits: an existing dst is deleted only after compress
			// succeeded, and the rename runs only after that delete succeeded. Any false step
			// returns src, and finally removes the temp file.
			if (ok && (!dstFile.exists() || dstFile.delete()) && tmp.renameTo(dstFile)) {
				return dst;
			}
		} catch (Exception e) {
			Log.e(TAG, "compressPicAndRotate " + src, e);
		} finally {
			closeQuietly(out);
			// The bitmap is recycled on every path, including success; only the file path leaves
			// this method.
			bm.recycle();
			tmp.delete();
		}
		return src;
	}

	/**
	 * 释放 ImageView 显示的 bitmap
	 */
	public static void recycle(ImageView imageView) {
		if (imageView == null) {
			return;
		}
		Drawable d = imageView.getDrawable();
		// The drawable is detached before recycling so the view never draws a recycled bitmap.
		imageView.setImageDrawable(null);
		if (d instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) d).getBitmap();
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
	}

	/**
	 * 按采样率解码，使长边不小于 maxSide 的最小采样；读不了时返回 null
	 */
	private static Bitmap decodeSampled(String path, int maxSide, Bitmap.Config config) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass reads the size without allocating pixels. For an unreadable file
		// both sizes are -1, so sample stays 1 and the second decode returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		// Long side 3000 with maxSide 800: 3000/2 is 1500, which is at least 800, so sample
		// becomes 2; 3000/4 is 750, below 800, so the loop stops and the decoded long side is
		// 1500.
		while (longSide / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		options.inPreferredConfig = config;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 照片 EXIF 里记录的旋转角度
	 */
	private static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as ORIENTATION_NORMAL; mirror and transpose values fall to the
			// default case, and both give 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			// Any read error gives 0, so compressPicAndRotate goes on without rotating.
			return 0;
		}
	}

	/**
	 * Close errors are ignored; it runs in finally blocks, after the result is already decided.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	// ---------------------------------------------------------------- 语音

	/**
	 * 点击语音按钮播放 path（amr）；正在播放这条语音时再点则停止。
	 * 播放用 QyesApp.player（MyMediaPlayer），播放时按钮背景动画转动。
	 */
	public static void bindAudioPlayer(final ImageButton audioBtn, final String path, final Activity activity) {
		audioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared player is also stored in QyesApp.player so that stopPlayAudio and
				// replayAudio can reach it.
				MyMediaPlayer player = MyMediaPlayer.getInstance();
				QyesApp.player = player;
				if (player.isPlaying()) {
					// The same path on the same button means a second tap on the clip that is
					// playing, so it only stops. A tap on another clip stops the current one and
					// plays the new one.
					boolean same = path.equals(player.getPath()) && player.getAudioBtn() == audioBtn;
					player.stop();
					if (same) {
						return;
					}
				}
				try {
					// 记下音量，播放完后 MyMediaPlayer 恢复
					AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					QyesApp.currentMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					// reset returns a reused player to the idle state that MediaPlayer requires
					// before setDataSource. prepare is synchronous and blocks the UI thread until
					// the local file is ready.
					player.reset();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(path);
					player.prepare();
					// The path is recorded only after prepare succeeds, so a clip that failed to
					// load is never matched by the toggle check above.
					player.setPath(path);
					player.start(audioBtn);
				} catch (Exception e) {
					Log.e(TAG, "play audio " + path, e);
					// After a failure, reset leaves the player idle so the next tap can load a new
					// source.
					player.reset();
				}
			}
		});
	}

	/**
	 * 停止正在播放的语音
	 */
	public static void stopPlayAudio() {
		if (QyesApp.player != null && QyesApp.player.isPlaying()) {
			QyesApp.player.stop();
		}
	}

	/**
	 * 正在播放的语音从头再放（切到听筒时用）
	 */
	public static void replayAudio() {
		if (QyesApp.player != null && QyesApp.player.isPlaying()) {
			// seekTo(0) restarts the same clip without reloading it.
			QyesApp.player.seekTo(0);
		}
	}

	// ---------------------------------------------------------------- 附件下载

	/**
	 * 下载语音到 sdcard/shangtan_cn/audio/&lt;帐号&gt;/name，完成后绑定到语音按钮
	 */
	public static void downloadAmr(String fileNum, String name, final ImageButton audioBtn, final Activity activity,
			String qyescode) {
		// Voice files are stored by name alone, so two downloads with the same name share one
		// path.
		String path = userDir("audio") + File.separator + name;
		// With showProgress false there is no bar, no dialog and no failure toast; a failed voice
		// download is silent and leaves the button unbound.
		new DownloadTask(fileNum, qyescode, path, activity, null, null, false) {
			@Override
			protected void onDownloaded(String path) {
				bindAudioPlayer(audioBtn, path, activity);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 下载附件到 sdcard/shangtan_cn/downloads/&lt;帐号&gt;/&lt;fileNum&gt;_name，完成后打开（显示下载进度框）
	 */
	public static void downloadAttachment(String fileNum, String name, Activity activity, String qyescode) {
		downloadAttachment(fileNum, name, activity, null, qyescode);
	}

	/**
	 * 同上；progressBar 不为 null 时在它上面显示进度，否则显示进度框
	 */
	public static void downloadAttachment(String fileNum, String name, final Activity activity,
			ProgressBar progressBar, String qyescode) {
		// fileNum "123" with name "a.pdf" gives ".../downloads/<account>/123_a.pdf"; the prefix
		// keeps different files that share a name apart.
		String path = userDir("downloads") + File.separator + fileNum + "_" + name;
		new DownloadTask(fileNum, qyescode, path, activity, progressBar, null, true) {
			@Override
			protected void onDownloaded(String path) {
				openFile(path, activity);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 下载商圈（网站）附件到 downloads/&lt;帐号&gt;/&lt;fileNum&gt;_name，完成后打开
	 */
	public static void downloadShangquanAttachment(String fileNum, String name, Activity activity) {
		// A null qyescode makes DownloadTask ask the website service for the address.
		downloadAttachment(fileNum, name, activity, null, null);
	}

	/**
	 * 下载视频到 sdcard/shangtan_cn/video/&lt;帐号&gt;/name，完成后播放。
	 * progressBar、statusView 可为 null（为 null 时显示进度框）；statusView 下载完成后显示“已下载”。
	 */
	public static void downloadMp4(String fileNum, String name, ProgressBar progressBar, final TextView statusView,
			final Activity activity, String qyescode) {
		String path = userDir("video") + File.separator + name;
		new DownloadTask(fileNum, qyescode, path, activity, progressBar, statusView, true) {
			@Override
			protected void onDownloaded(String path) {
				playVideo(path, activity);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static String userDir(String kind) {
		// Paths include QyesApp.curAccount, so each account gets its own folder.
		return QyesApp.getAppDir() + File.separator + kind + File.separator + QyesApp.curAccount;
	}

	/**
	 * 附件下载：先按 fileNum 取文件的真实地址（qyescode 不为空时问应用服务器，否则问网站），
	 * 应答是 {"result":true,"content":"地址"} 或直接是地址；再把文件下载到 path。
	 */
	private static abstract class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
		private final String fileNum;
		private final String qyescode;
		private final String path;
		private final Activity activity;
		private final ProgressBar progressBar;
		private final TextView statusView;
		private final boolean showProgress;
		/**
		 * Created only when showProgress is true and no progressBar was given; it is only touched
		 * on the UI thread.
		 */
		private ProgressDialog dialog;

		DownloadTask(String fileNum, String qyescode, String path, Activity activity, ProgressBar progressBar,
				TextView statusView, boolean showProgress) {
			this.fileNum = fileNum;
			this.qyescode = qyescode;
			this.path = path;
			this.activity = activity;
			this.progressBar = progressBar;
			this.statusView = statusView;
			this.showProgress = showProgress;
		}

		/** 下载成功后在界面线程调用 */
		protected abstract void onDownloaded(String path);

		@Override
		protected void onPreExecute() {
			if (!showProgress) {
				return;
			}
			// A progressBar passed by the caller replaces the dialog.
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				progressBar.setProgress(0);
			} else {
				dialog = new ProgressDialog(activity);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMessage(activity.getResources().getString(R.string.downloading));
				dialog.setMax(100);
				// The dialog cannot be cancelled by the user; onPostExecute dismisses it on both
				// success and failure.
				dialog.setCancelable(false);
				dialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File file = new File(path);
			File tmp = new File(path + ".tmp");
			InputStream in = null;
			OutputStream out = null;
			try {
				// A qyescode made only of spaces counts as empty and sends the lookup to the
				// website service.
				String geturl = qyescode != null && qyescode.trim().length() > 0
						? ApplicationServiceInvoker.getFileDownloadURL(fileNum, qyescode)
						: WebsiteServiceInvoker.getFileDownloadUrl(fileNum);
				HttpResponse response = HttpUtil.postDataOfGet(geturl);
				if (!HttpUtil.isAvaliable(response)) {
					return false;
				}
				String fileUrl = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
				// A reply starting with "{" is read as JSON, and a false or missing "result" ends
				// the download with failure. Any other reply is taken as the file address itself.
				if (fileUrl.startsWith("{")) {
					JSONObject json = new JSONObject(fileUrl);
					if (!json.optBoolean("result")) {
						return false;
					}
					// getString throws JSONException when "content" is missing; the catch below
					// turns that into false.
					fileUrl = json.getString("content");
				}
				response = HttpUtil.postDataOfGet(fileUrl);
				if (!HttpUtil.isAvaliable(response)) {
					return false;
				}
				HttpEntity entity = response.getEntity();
				// getContentLength is -1 when the length is unknown; then no progress is published
				// and the bar stays at 0 until the end.
				long total = entity.getContentLength();
				file.getParentFile().mkdirs();
				in = entity.getContent();
				out = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				long count = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					count += n;
					if (total > 0) {
						// Multiplying as a long before dividing keeps precision: 4096 of 16384
						// bytes gives 4096 * 100 / 16384 = 25. Progress is published after every
						// buffer read.
						publishProgress((int) (count * 100 / total));
					}
				}
				out.close();
				out = null;
				// Because the rename happens only after a full copy, path never holds a partial
				// file; a failed rename returns false.
				return tmp.renameTo(file);
			} catch (Exception e) {
				Log.e(TAG, "download " + fileNum + " -> " + path, e);
				return false;
			} finally {
				closeQuietly(in);
				closeQuietly(out);
				// After a successful rename tmp no longer exists, so the delete does nothing;
				// after a failure it removes the partial data.
				tmp.delete();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (progressBar != null) {
				progressBar.setProgress(values[0]);
			} else if (dialog != null) {
				dialog.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (success) {
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				if (statusView != null) {
					statusView.setText(R.string.downloaded);
				}
				// Runs on the UI thread after the bar and the status text have been updated.
				onDownloaded(path);
			} else if (showProgress) {
				if (progressBar != null) {
					progressBar.setProgress(0);
				}
				Toast.makeText(activity, R.string.save_file_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// ---------------------------------------------------------------- 用户配置

	/**
	 * 从 shangtan_cn 配置恢复登录用户的信息（LoginAsyncTask 登录成功时写入）：帐号、令牌、企业编码、
	 * 公司id、姓名、通讯录设置，并按帐号设定数据库名。
	 * 没有保存的帐号，或已退出登录（密码已删除）时不改动当前值。
	 */
	public static void initUserConfig(Context context) {
		SharedPreferences pref = context.getSharedPreferences(QyesApp.APP_SHARES, Context.MODE_PRIVATE);
		String account = pref.getString("account", null);
		// A missing "password" marks a logged-out user; the static fields then keep whatever
		// values they held.
		if (account == null || account.length() == 0 || pref.getString("password", null) == null) {
			return;
		}
		QyesApp.curAccount = account;
		// The per-account database name is set before the memo cache is loaded at the end.
		DBOpenHelper.DBNAME = account + "_DaltavexSns.db";
		// Keys that are missing set the fields to null; previous values are not kept.
		QyesApp.token = pref.getString("token", null);
		QyesApp.qyescode = pref.getString("qyescode", null);
		QyesApp.daltavexCompanyId = pref.getString("daltavexCompanyId", null);
		QyesApp.employeeName = pref.getString("employeeName", null);
		QyesApp.autoMatchContact = pref.getString("autoMatchContact", null);
		QyesApp.allowSearchPhone = pref.getString("allowSearchPhone", null);
		QyesApp.memoCache = new MemoService().getAllMemo();
	}
}
