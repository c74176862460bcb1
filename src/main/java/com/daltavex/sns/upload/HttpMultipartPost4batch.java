/*
 * Uploads a list of files one after another, each described by a map holding "filePath" and
 * "flag". Each upload is registered as an attachment, and its result is passed to the calling
 * screen on the UI thread as soon as it is saved. A progress dialog exists only for
 * CreateNoteActivity, CreateShangquanActivity and NewsDetailActivity. Its title shows the index of
 * the current file and its bar shows the percent sent. The first failure stops the loop, and its
 * message becomes the task's result; a null result, including for a null list, shows nothing.
 */
package com.daltavex.sns.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpMultipartPost4batch extends AsyncTask<HttpResponse, Integer, String> {
	private static final String TAG = "HttpMultipartPost4batch";
	/** 上下文环境 */
	private Activity context = null;

	/**
	 * Each map must hold "filePath" and a "flag" that parses as an int. The flag reaches only
	 * NewsDetailActivity.addResult.
	 */
	private List<Map<String, String>> list;
	private long totalSize;
    private ProgressDialog dialog=null;//显示正在上传的对话框

	public HttpMultipartPost4batch(Activity context, List<Map<String, String>> list, String fQyescode) {
		this.context = context;
		this.list = list;
		this.fQyescode = fQyescode;
	}

	/**
	 * Company code passed to both the file upload and the attachment save.
	 */
	private String fQyescode;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Screens are matched by exact class. For any other screen dialog stays null, and every
		// dialog update below is skipped.
		if (context.getClass().equals(CreateNoteActivity.class) || 
				context.getClass().equals(CreateShangquanActivity.class)||
				context.getClass().equals(NewsDetailActivity.class)) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getString(R.string.uploading));
			dialog.setCancelable(false);
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
	        //Display the dialog
	        dialog.show();
		}
	}

	@Override
	protected String doInBackground(HttpResponse... args) {

		if (list != null) {
			for (int n=0;n<list.size();n++) {

				final Map<String, String> m = list.get(n);
				// k is a final copy of n for the runnable. The title is zero-based, so the first
				// file shows "0".
				final int k=n;
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(dialog!=null){
							dialog.setTitle(String.valueOf(k));
						}
					}
				});
				final String filePath = m.get("filePath");
				// Text after the last separator, for example "b.jpg" from "/sdcard/a/b.jpg".
				final String filename = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
				final int flag = Integer.parseInt(m.get("flag"));

		    	String type = "unknow";
		    	if(filePath.contains(".")){
		    		// The type is the text after the last dot. A path with no dot keeps "unknow".
		    		type = filePath.substring(filePath.lastIndexOf(".")+1);
		    	}
		    
				try {
			
					CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
					    @Override
					    public void transferred(long num) {
					        publishProgress((int) ((num / (float) totalSize) * 100));
					    }
					});
					
				    File file = new File(filePath);
		
				    // Adding file data to http body
				    multipartContent.addPart("uploaded_file", new FileBody(file));
		
				    // totalSize is reset for each file, so the bar restarts from 0 for every
				    // upload.
				    totalSize = multipartContent.getContentLength();
				    
				    HttpResponse result = ApplicationFileServiceInvoker.uploadFile(type,multipartContent,fQyescode);
				    if (!HttpUtil.isAvaliable(result)) {
				    	throw new Exception("upload file failed");
				    }
				    
					if ((HttpUtil.isAvaliable(result))) {
						String value=EntityUtils.toString(result.getEntity());
						if(value.equals("1")){
							//token is wrong
							throw new Exception("token is wrong");
						}
						String[] array=value.split(",");
						// The reply must have exactly three comma-separated fields: cloudFileNum,
						// cloudPath and cloudType.
						if(array.length!=3){
							if(QyesApp.debug){
								ExceptionHandler.saveExceptionInfo2File("上传文件失败（cloudFileNum，cloudPath，cloudType）result is " +value, "Server", "", "");
							}
							throw new Exception("result is " +value);
						}
						final String cloudFileNum=value.split(",")[0]; // 0:cloudFileNum
						final String cloudPath=value.split(",")[1]; // 1:cloudPath
						final String cloudType=value.split(",")[2]; // 2:cloudType
						// The duration argument is null here, unlike the single-file uploads,
						// which pass a time length.
						HttpResponse result2 = ApplicationServiceInvoker.saveAttachment(value,"message",file.getName(),file.length(),null,fQyescode);
						if (!HttpUtil.isAvaliable(result2)) {
							throw new Exception("save attachment failed");
						}
						if ((HttpUtil.isAvaliable(result2))) {
							final String fileId=new JSONObject(EntityUtils.toString(result2.getEntity())).getString("content");
							// Each result is delivered on the UI thread. CreateShangquanActivity
							// receives "-1" as the duration text and NewsDetailActivity receives
							// -1, with the body size as the size.
							context.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (context.getClass().equals(CreateNoteActivity.class)) {
										throw new RuntimeException("not impl");
									}
									if (context.getClass().equals(CreateShangquanActivity.class)) {
										((CreateShangquanActivity) context).addResult(filePath,cloudPath,cloudFileNum,
												fileId,String.valueOf(totalSize),"-1",filename);
									}
									if (context.getClass().equals(NewsDetailActivity.class)) {
										((NewsDetailActivity) context).addResult(fileId,filePath,cloudPath,cloudFileNum,cloudType,
												flag,-1);
									}
								}
							});
							
						}
						
					}
				} catch (Exception e) {
					// Returning ends the whole batch. Files before the failing one were already
					// delivered, and later files are not attempted.
					if (e != null) {
						// A null exception message is replaced by the exception's own text.
						String msg = e.getMessage() != null ? e.getMessage() : e.toString();
						Log.e(TAG, msg);
						return msg;
					}
				}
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
		if(context.getClass().equals(NewsDetailActivity.class)){
		}
		// Only a non-null result is reported; a response that HttpUtil.isAvaliable rejects
		// ends the batch with a failure text.
		if (result != null) {
			if(QyesApp.debug){
				// Debug builds show the raw failure text; other builds show the generic
				// upload-failed string.
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(context, R.string.upload_failed,	Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	    if(dialog!=null){
	     	// Sets the bar from the published percent of the current file, when a dialog exists.
	     	dialog.setProgress(progress[0]);
	    }
	}
}
