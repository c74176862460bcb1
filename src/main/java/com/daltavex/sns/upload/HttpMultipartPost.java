/*
 * Uploads one or more files in sequence, registers each as an attachment, and hands the results
 * back to the screen that started the task. For each path, doInBackground posts the file and
 * splits the "cloudFileNum,cloudPath,cloudType" reply. It then saves the attachment and, when
 * external storage is mounted, copies the file to downloads/<account>/<cloudFileNum>_<name>. The
 * fields filepath, cloudFileNum, cloudPath, cloudType and strList carry the last or the collected
 * results from the worker thread to onPostExecute. That method dispatches to addResult on one of
 * four activity types, or shows an upload-failed toast.
 */
package com.daltavex.sns.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The String result is the saved attachment id, the "商圈" marker, or null on failure.
 */
public class HttpMultipartPost extends AsyncTask<List<String>, Integer, String> {
	private static final String TAG = "HttpMultipartPost";
	/** 显示正在上传的对话框 */
	private ProgressDialog dialog = null;
	/** 上下文环境 */
	private Activity context = null;
	private String filepath;
	private String type;
	private int flag;
	private int timeLong;
	private String cloudFileNum;
	private String cloudPath;
	private String cloudType;
	private long totalSize;

	/**
	 * The type argument is replaced for each file by that file's extension in doInBackground. flag
	 * and timeLong are only passed through to addResult.
	 */
	public HttpMultipartPost(Activity context, String type, String filepath,
			int flag, int timeLong, String fQyescode) {
		this.context = context;
		this.type = type;
		this.filepath = filepath;
		this.flag = flag;
		this.timeLong = timeLong;
		this.fQyescode = fQyescode;
	}

	private String fQyescode;
	/**
	 * Holds one comma-joined record per file whose local copy succeeded. Each record lists the
	 * local path, cloudPath, cloudFileNum, attachment id, totalSize, timeLong and original name,
	 * in the order CreateShangquanActivity.addResult takes them.
	 */
	private List<String> strList = new ArrayList<String>();

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// creating new dialog object
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);

		// Display the dialog
		dialog.show();
	}

	@Override
	protected String doInBackground(List<String>... args) {

		String rs = null;
		boolean saved = false;
		try {
			List<String> llist;

			// With no argument list, the single path given to the constructor is uploaded.
			if (args != null && args.length != 0) {
				// 上传多个文件
				llist = args[0];
			} else {
				llist = new ArrayList<String>();
				llist.add(filepath);
			}

			for (String str : llist) {
				// filepath follows the current file, so onPostExecute sees the last path handled.
				filepath = str;
				// Keeps the text after the last separator. For example, "/sdcard/a/b.jpg" gives
				// "b.jpg".
				final String filename = filepath.substring(filepath
						.lastIndexOf(File.separator) + 1);
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Percent of the current file's body, computed from the totalSize
								// set for that file.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});

				File file = new File(filepath);

				// Adding file data to http body
				multipartContent.addPart("uploaded_file", new FileBody(file));
				totalSize = multipartContent.getContentLength();

				// The type is the text after the last dot, so "b.jpg" gives "jpg". A path with no
				// dot keeps "unknow".
				type = "unknow";
				if (filepath.contains(".")) {
					type = filepath
							.substring(filepath.lastIndexOf(".") + 1);
				}
				HttpResponse result = ApplicationFileServiceInvoker.uploadFile(
						type, multipartContent, fQyescode);

				if ((HttpUtil.isAvaliable(result))) {
					String value = EntityUtils.toString(result.getEntity());
					// Throwing here jumps to the outer catch, so the remaining files in the list
					// are not tried.
					if (value.equals("1")) {
						// token is wrong
						throw new Exception("token is wrong");
					}
					String[] array = value.split(",");
					// The reply must have exactly three comma-separated fields. For example,
					// "12,/a/b,jpg" gives cloudFileNum "12", cloudPath "/a/b" and cloudType "jpg".
					if (array.length != 3) {
						if (QyesApp.debug) {
							ExceptionHandler.saveExceptionInfo2File(
									"上传文件失败（cloudFileNum，cloudPath，cloudType）result is "
											+ value, "Server", "", "");
						}
						throw new Exception("result is " + value);
					}
					cloudFileNum = value.split(",")[0]; // 0:cloudFileNum
					cloudPath = value.split(",")[1]; // 1:cloudPath
					cloudType = value.split(",")[2]; // 2:cloudType

					// The whole three-field reply is forwarded together with the local file's name
					// and size.
					HttpResponse result2 = ApplicationServiceInvoker
							.saveAttachment(value, "message", file.getName(),
									file.length(), timeLong, fQyescode);

					if ((HttpUtil.isAvaliable(result2))) {
						rs = EntityUtils.toString(result2.getEntity());
						JSONObject jo = new JSONObject(rs);
						String symbol = jo.getString("result");
						// Only when the JSON result field is "true" is the content read as the
						// attachment id.
						if ("true".equals(symbol)) {
							try {
								rs = jo.getString("content");
								// The id must parse as an integer. If it does not, or if anything
								// later in this block throws, the inner catch turns it into
								// "fileId is wrong". saved is set only after the parse succeeds.
								Integer.parseInt(rs);
								saved = true;
								// The local copy and the strList record happen only with mounted
								// external storage. Without it the file still counts as saved, but
								// nothing is recorded and the loop moves on.
								if (Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									String newPath = QyesApp.getAppDir()
											+ File.separator + "downloads"
											+ File.separator + QyesApp.curAccount;
									// A missing directory is created first. If mkdirs fails, this
									// file is neither copied nor recorded.
									if (!new File(newPath).exists()) {
										if (new File(newPath).mkdirs()) {
											newPath += File.separator
													+ cloudFileNum + "_"
													+ file.getName();
											if (FileUtil.copyFile(filepath,
													newPath)) {
												filepath = newPath;
												strList.add(filepath + ","
														+ cloudPath + ","
														+ cloudFileNum + ","
														+ rs + ","
														+ totalSize + ","
														+ timeLong
														+ "," + filename);
												// For any screen other than CreateShangquanActivity,
												// the first file that copies successfully ends the
												// task with its attachment id, and later paths in
												// the list are not tried.
												if (!context.getClass()
														.toString()
														.equals(CreateShangquanActivity.class
																.toString())) {
													return rs;
												}
											}
										}
									} else {
										newPath += File.separator + cloudFileNum
												+ "_" + file.getName();
										if (FileUtil.copyFile(filepath, newPath)) {
											filepath = newPath;
											strList.add(filepath + ","
													+ cloudPath + ","
													+ cloudFileNum + "," + rs
													+ "," + totalSize + ","
													+ timeLong
													+ "," + filename);
											if (!context.getClass()
													.toString()
													.equals(CreateShangquanActivity.class
															.toString())) {
												return rs;
											}
										}
									}
								}
							} catch (Exception ex) {
								throw new Exception("fileId is wrong:" + rs);
							}
						}
					}

				}
			}
			// These two screens get the fixed "商圈" marker once at least one file was registered;
			// otherwise null is returned and treated as failure.
			if (saved && (context.getClass().equals(CreateShangquanActivity.class)
					|| context.getClass().equals(ShangquanCmtActivity.class))) { // 评论或者发起商圈
				return "商圈";
			}
		} catch (Exception e) {
			// A message-bearing exception is shown in a toast posted to the UI thread, and the
			// task then returns null.
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog != null) {
			dialog.dismiss();
		}

		if (result != null) {
			// Screens are matched by exact class. CreateNoteActivity and NewsDetailActivity
			// receive the id and the last file's cloud fields.
			if (context.getClass().equals(CreateNoteActivity.class)) {
				((CreateNoteActivity) context).addResult(result, filepath,
						cloudPath, cloudFileNum, cloudType, flag, timeLong);
			}
			if (context.getClass().equals(NewsDetailActivity.class)) {
				((NewsDetailActivity) context).addResult(result, filepath,
						cloudPath, cloudFileNum, cloudType, flag, timeLong);
			}
			if (context.getClass().equals(CreateShangquanActivity.class)) {
				// Each record is split on commas back into its seven positional fields for
				// CreateShangquanActivity.
				for (String str : strList) {
					((CreateShangquanActivity) context).addResult(str.split(",")[0],
							str.split(",")[1], str.split(",")[2],
							str.split(",")[3], str.split(",")[4],
							str.split(",")[5], str.split(",")[6]);
				}
			}
			if (context.getClass().equals(ShangquanCmtActivity.class)) {
				((ShangquanCmtActivity) context).addResult(filepath,
						cloudPath, cloudFileNum, timeLong);
			}

		} else {
			Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT)
			.show();
			// On failure, a voice recording ending in ".amr" is deleted at filepath, which is the
			// last path tried.
			if (filepath != null && filepath.endsWith(".amr")) {// 删除上传失败的语音
				File file = new File(filepath);
				file.delete();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (dialog != null) {
			dialog.setProgress(progress[0]);
		}
	}
}
