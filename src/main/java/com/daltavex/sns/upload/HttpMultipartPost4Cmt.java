/*
 * Uploads one file attached to a comment in NewsDetailActivity, with no progress dialog, and
 * reports the outcome back to that screen. doInBackground posts the file and checks the
 * three-field reply. It then saves the attachment and copies the file into downloads/<account>
 * when external storage is mounted, returning the attachment id. onPostExecute passes that id, the
 * comment layout and cmtId to onUploadedFile, or marks the comment as failed through setCmtError.
 * Every null return counts as failure, including when storage is not mounted or the copy fails.
 */
package com.daltavex.sns.upload;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpMultipartPost4Cmt extends AsyncTask<HttpResponse, Integer, String> {
	private static final String TAG = "HttpMultipartPost";
	/** 上下文环境 */
	private NewsDetailActivity context = null;
	private String filepath;
	private TextView timeTextView;
	private String type;
	private String cloudFileNum;
	private String cloudPath;
	private String cloudType;
	private ImageView statusImg;
	private LinearLayout cmtLayout;
	private int timeLong;
	private String cmtId;
	private String fQyescode;
	private long totalSize;

	/**
	 * lin is the comment's layout. It is handed back to the screen on both success and failure,
	 * together with cmtId.
	 */
	public HttpMultipartPost4Cmt(NewsDetailActivity context, String type, String filepath,
			LinearLayout lin, int timeLong, String cmtId, String fQyescode) {
		this.context = context;
		this.type = type;
		this.filepath = filepath;
		this.cmtLayout = lin;
		this.timeLong = timeLong;
		this.cmtId = cmtId;
		this.fQyescode = fQyescode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(HttpResponse... args) {
		try {
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Percent values are published from the byte count, with totalSize as
							// the divisor.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
			File file = new File(filepath);
			// Adding file data to http body
			multipartContent.addPart("uploaded_file", new FileBody(file));
			totalSize = multipartContent.getContentLength();
			HttpResponse result;
			// The website upload, which takes no code, is used only when the runtime class is
			// exactly CreateShangquanActivity. Otherwise the application upload with fQyescode is
			// used.
			if (context.getClass().equals(CreateShangquanActivity.class)) {
				result = WebsiteFileServiceInvoker.uploadFile(type,multipartContent);
			} else {
				result = ApplicationFileServiceInvoker.uploadFile(type,multipartContent,fQyescode);
			}

			if ((HttpUtil.isAvaliable(result))) {
				String cmts = EntityUtils.toString(result.getEntity());
				// A reply of exactly "1" is rejected as a token error and ends in the catch below
				// with a toast.
				if (cmts.equals("1")) {
					// token is wrong
					throw new Exception("token is wrong");
				}
				String[] array = cmts.split(",");
				// The reply must split into exactly three fields: cloudFileNum, cloudPath and
				// cloudType.
				if (array.length != 3) {
					if (QyesApp.debug) {
						ExceptionHandler.saveExceptionInfo2File(
								"上传文件失败（cloudFileNum，cloudPath，cloudType）result is "
										+ cmts, "Server", "", "");
					}
					throw new Exception("result is " + cmts);
				}
				cloudFileNum = cmts.split(",")[0]; // 0:cloudFileNum
				cloudPath = cmts.split(",")[1]; // 1:cloudPath
				cloudType = cmts.split(",")[2]; // 2:cloudType

				HttpResponse result2 = ApplicationServiceInvoker
						.saveAttachment(cmts, "message", file.getName(),
								file.length(), timeLong, fQyescode);

				if ((HttpUtil.isAvaliable(result2))) {
					// Only the reply's content field is read as the attachment id; its result
					// field is not checked.
					String fileId = new JSONObject(EntityUtils.toString(result2.getEntity())).getString("content");
					try {
						// The saved attachment's id (the reply's content) must parse as an integer.
						// Otherwise the catch rethrows it as "fileId is wrong".
						Integer.parseInt(fileId);
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							String newPath = QyesApp.getAppDir()
									+ File.separator + "downloads"
									+ File.separator + QyesApp.curAccount;
							// The copy goes to downloads/<account>/<cloudFileNum>_<name>, and a
							// missing directory is created first. The id is returned only when the
							// copy succeeds.
							if (!new File(newPath).exists()) {
								if (new File(newPath).mkdirs()) {
									newPath += File.separator + cloudFileNum
											+ "_" + file.getName();
									boolean success = FileUtil.copyFile(
											filepath, newPath);
									if (success) {
										filepath = newPath;
										return fileId;
									}
								}
							} else {
								newPath += File.separator + cloudFileNum + "_"
										+ file.getName();
								boolean success = FileUtil.copyFile(filepath,
										newPath);
								if (success) {
									filepath = newPath;
									return fileId;
								}
							}
						}
					} catch (Exception ex) {
						throw new Exception("fileId is wrong:" + fileId);
					}
				}
			}
		} catch (Exception e) {
			// Messages are shown as a toast posted to the UI thread; the task then returns null.
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// A successful result is delivered only while the network is available. Otherwise
			// nothing further is done with the comment.
			if (Utils.networkAvailable(context)) {
				context.onUploadedFile(result, cmtLayout, cmtId);
			}
		} else {
			// statusImg and timeTextView are never assigned in this class, so they are checked
			// before use on this failure path.
			if (statusImg != null) {
				AnimationDrawable draw = (AnimationDrawable) statusImg
						.getBackground();
				draw.stop();
				statusImg.setBackgroundDrawable(null);
				statusImg.setImageResource(R.drawable.error);
			}
			// The duration is passed as text, and the comment is marked with the "file" kind.
			context.setCmtError(cmtLayout,filepath,String.valueOf(timeLong),cmtId,"","","file");
			if (timeTextView != null) {
				timeTextView.setVisibility(TextView.GONE);// 不输出信息
			}
		}
	}
}
