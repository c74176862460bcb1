/*
 * Turns caught exceptions into user-facing text and, in debug mode, writes exception details to
 * files on external storage. handle logs the full stack trace and returns a display message, while
 * saveExceptionInfo2File, also called directly by the async tasks, appends a report to a file
 * named by type and time under a per-account folder.
 */
package com.daltavex.sns.exception;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * description：异常处理类
 */
public class ExceptionHandler {

	private static final String TAG = "ExceptionHandler";
	public static final String FLAG_SYSTEM_ERROR = "SystemError";
	
	/**
	 * Shared by every call; the pattern names files to the second.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	
	public static String handle(Context context, String flag, Throwable ex, String info) {
		String result = null;
		
		try {
			String errorTraceInfo = android.util.Log.getStackTraceString(ex);
			Log.e(flag, errorTraceInfo);
			
			if(QyesApp.debug){
				saveExceptionInfo2File(errorTraceInfo, "Server", info, "");
			}
			
			// JSONException gets the generic data_wrong resource text; other exceptions return
			// their message, or toString when the message is null. Any failure here, such as a
			// null context, returns FLAG_SYSTEM_ERROR instead.
			if(ex instanceof JSONException){
				result = context.getResources().getString(R.string.data_wrong);
			}else if (ex.getMessage() == null) {
				result = ex.toString();
			} else {
				result = ex.getMessage();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(flag, e.getMessage());
			result = FLAG_SYSTEM_ERROR;
		}
		
		return result;
	}
	
	/**
	 * 保存异常日志
	 * 
	 * @param ex
	 *            异常内容
	 * @param type
	 *            异常类型
	 * @param info
	 *            附加信息
	 * @param url
	 *            请求地址
	 */
	public static void saveExceptionInfo2File(String ex, String type, String info, String url) {
		String time = format.format(new Date());
		String fileName = type + "-" + "Exception" + time + ".txt";

		// When external storage is not mounted, nothing is written and no error is reported.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "shangtan_cn" + File.separator + "exceptions" + File.separator + QyesApp.curAccount);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				StringBuilder sb = new StringBuilder();
				sb.append(type + "异常" + "\n\n");
				if(url != null){
					sb.append("url" + "----" + url + "\n\n");
				}
				sb.append(info + "\n\n");
				sb.append(ex + "\n\n");
				
				// The stream opens in append mode, so a second report of the same type within the
				// same second is added to the existing file rather than replacing it.
				FileOutputStream fos = new FileOutputStream(
						new File(dir, fileName), true);
				fos.write(sb.toString().getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
		}
	}

}
