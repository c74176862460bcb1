package com.daltavex.sns.util;

import android.app.Activity;

import com.daltavex.sns.upload.HttpMultipartPost;

/**
 * 上传一个文件：交给 HttpMultipartPost（进度对话框、上传、保存附件，结果回调到 activity）。
 */
public class Uploader {

	/**
	 * @param path      本地文件路径
	 * @param flag      附件类别（原样带回 activity 的 addResult）
	 * @param activity  发起上传的界面
	 * @param timeLong  语音时长（秒），不是语音时为 -1
	 * @param fQyescode 上传到的组织 code
	 */
	@SuppressWarnings("unchecked")
	public static void upload(String path, int flag, Activity activity, int timeLong, String fQyescode) {
		// type 由 HttpMultipartPost 按文件扩展名确定
		new HttpMultipartPost(activity, null, path, flag, timeLong, fQyescode).execute();
	}
}
