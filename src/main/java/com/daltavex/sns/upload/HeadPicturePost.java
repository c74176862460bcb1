/*
 * Uploads one head picture as a multipart body on a background thread, while a horizontal progress
 * dialog shows the percent of bytes sent. onPreExecute shows the dialog. doInBackground builds the
 * body, picks the organisation or the user upload call from the calling screen's class, and
 * returns null when the server answers "true" or a message otherwise. onPostExecute dismisses the
 * dialog and then either passes the local file path to the screen's resetHeadImg or shows the
 * message in a toast. The totalSize field is written on the worker thread and read by the progress
 * callback.
 */
package com.daltavex.sns.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardEditActivity;
import com.daltavex.sns.activity.WanSZLActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

/**
 * The String result follows one rule: null means the upload succeeded, and any other value is the
 * text to show as failure.
 */
public class HeadPicturePost extends AsyncTask<HttpResponse, Integer, String> {
	private static final String tag = "uploadHeadPicture";
	/** 显示正在上传的对话框 */
	private ProgressDialog dialog = null;
	private Activity activity = null;
	private String filepath;
	private String fileName;
	/**
	 * Body length in bytes, used as the divisor when the progress listener turns bytes sent into a
	 * percent.
	 */
	private long totalSize;

	/**
	 * fileName is used twice: as the part name under which the file is sent, and as the value of
	 * the "fileName" text field.
	 */
	public HeadPicturePost(Activity activity, String fileName, String filepath) {
		this.activity = activity;
		this.fileName = fileName;
		this.filepath = filepath;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// creating new dialog object
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources()
				.getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum of 100 matches the percent values published by the progress listener.
		dialog.setMax(100);

		// Display the dialog
		dialog.show();
	}

	@Override
	protected String doInBackground(HttpResponse... args) {

		try {
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Float division keeps fractions. For example, 25000 of 100000 bytes
							// gives 0.25 * 100 = 25, where integer division would give 0.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});

			File file = new File(filepath);

			// Adding file data to http body
			multipartContent.addPart(fileName, new FileBody(file));
			multipartContent.addPart("fileName",
					new StringBody(fileName));
			totalSize = multipartContent.getContentLength();

			HttpResponse result;
			// Comparing class names means only an exact OrgInfoActivity takes the organisation
			// path, which sends the login id and that screen's own code. Every other screen sends
			// the account as pictureName together with the app-wide code.
			if (activity.getClass().toString().equals(OrgInfoActivity.class.toString())) {// 组织信息头像
				multipartContent.addPart("loginId",
						new StringBody(QyesApp.curAccount));
				String qyescode = ((OrgInfoActivity)activity).getQyescode();
				multipartContent.addPart("companyCode",
						new StringBody(qyescode));
				
				result = ApplicationFileServiceInvoker.uploadOrgHeadIcon(multipartContent, qyescode);
			} else {
				multipartContent.addPart("pictureName",
						new StringBody(QyesApp.curAccount));
				multipartContent.addPart("companyCode",
						new StringBody(QyesApp.qyescode));
				
				result = ApplicationFileServiceInvoker.uploadUserHeadIcon(multipartContent, QyesApp.qyescode);
			}
			if (HttpUtil.isAvaliable(result)) {
				String value = (EntityUtils.toString(result.getEntity()));
				if (value != null) {
						// Only a body of exactly "true" counts as success. Any other body, or an
						// unavailable response, falls through to the generic failed text.
						if ("true".equals(value)) {
							return null;
						}
				}
			}

		} catch (Exception e) {
			if (e != null) {
				// Log.e rejects a null message, so the text goes through String.valueOf.
				Log.e(tag, String.valueOf(e.getMessage()), e);
				// In debug builds a non-null exception message replaces the generic failed text in
				// the toast.
				if(QyesApp.debug && e.getMessage() != null){
					return e.getMessage();
				}
			}
		}
		return activity.getResources().getString(R.string.failed);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// On success the screen is picked by cast. BizcardEditActivity is matched by exact class
		// name, WanSZLActivity also matches its subclasses, and any other screen is cast to
		// OrgInfoActivity.
		if (result == null) {
			if (activity.getClass().toString().equals(BizcardEditActivity.class.toString())) {
				((BizcardEditActivity) activity).resetHeadImg(filepath);
			} else if (activity instanceof WanSZLActivity) {
				((WanSZLActivity) activity).resetHeadImg(filepath);
			} else {
				((OrgInfoActivity) activity).resetHeadImg(filepath);
			}
		} else {
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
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
