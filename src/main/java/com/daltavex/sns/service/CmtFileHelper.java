/*
 * Uploads one local file for a comment and registers it as an attachment, returning the attachment
 * id or null. execute posts the file as multipart to a file server and reads back a three-field
 * comma line. It passes that line to saveAttachment and takes the numeric "content" of the JSON
 * reply as the id. Before returning the id it copies the file into the account's downloads
 * directory as cloudFileNum_originalName and points filepath at that copy. Any failure along the
 * way is logged and ends in null.
 */
package com.daltavex.sns.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.upload.CustomMultiPartEntity;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CmtFileHelper {
	
	Context context;
	String type;
	String filepath;
	int timeLong;
	String cmtId;
	private String fQyescode;

	private static final String TAG = "CmtHelper";
	
	public CmtFileHelper(Context aContext, String aType, String aFilepath, int aTimeLong, String aCmtId, String fQyescode) {
		this.context = aContext;
		this.type = aType;
		this.filepath = aFilepath;
		this.timeLong = aTimeLong;
		this.cmtId = aCmtId;
		this.fQyescode = fQyescode;
	}

	/**
	 * Returns non-null only if the upload, the attachment save, the integer check and the local
	 * copy all succeed. For example, with no mounted external storage or a failed copy, null comes
	 * back after the server has already accepted both calls.
	 */
	public String execute () {
		String uploadResult = null;
		
		try {
			String cloudFileNum = null;
			
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
				new CustomMultiPartEntity.ProgressListener() {
					public void transferred(long num) {
					}
				});
			// Add File Part
			File file = new File(this.filepath);
			multipartContent.addPart("uploaded_file",new FileBody(file));
			multipartContent.getContentLength();
			
			HttpResponse httpResponse = null;
			
			// Website uploads go to the website file server, others to the application file server
			if(context.getClass().equals(CreateShangquanActivity.class)) {
				httpResponse = WebsiteFileServiceInvoker.uploadFile(type, multipartContent);
			} else {
				httpResponse = ApplicationFileServiceInvoker.uploadFile(type, multipartContent, fQyescode);
			}
			
			if (HttpUtil.isAvaliable(httpResponse)) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				
				// A body of exactly "1" is read as a token rejection and aborts before the
				// field-count check.
				if(result.equals("1")) {
					throw new Exception("token is wrong");
				}
				
				// Expected result: cloudFileNum,cloudPath,cloudType
				if(result.split(",").length != 3) {
					if (QyesApp.debug) {
						ExceptionHandler.saveExceptionInfo2File("上传文件失败（cloudFileNum，cloudPath，cloudType）" + "result is " + result, "Server", "", "");
					}
					throw new Exception("result is " + result);
				}
				// The first field prefixes the local copy's file name below; the whole three-field
				// line is forwarded unchanged to saveAttachment.
				cloudFileNum = result.split(",")[0];

				httpResponse = ApplicationServiceInvoker.saveAttachment(result, "message", file.getName(), file.length(), this.timeLong, fQyescode);

				if (HttpUtil.isAvaliable(httpResponse)) {
					result = EntityUtils.toString(httpResponse.getEntity());
					
					/****************************************解析json***************************************/
					JSONObject jsonObj = new JSONObject(result);
					if ("true".equals(jsonObj.getString("result"))) {
						result = jsonObj.getString("content");
						try{
							// Only checks that content parses as an int. A NumberFormatException,
							// or any exception from the copy below, is rewrapped as "fileId is
							// wrong".
							Integer.valueOf(result);
							
							//保存文件到下载目录
							// 获取SD卡状态（是否有SD卡及SD卡是否被占用）
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								String path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount;
								if(new File(path).exists()) {
									String newPath = path + File.separator + cloudFileNum + "_" + file.getName();
									// cloudFileNum comes from the server reply, so the target must
									// resolve inside path before copying; if it does not, or the
									// copy fails, uploadResult stays null.
									if(isInsideDir(new File(path), new File(newPath)) && FileUtil.copyFile(filepath, newPath)) {
										this.filepath = newPath;
										uploadResult = result;
									}
								} else {
									// mkdirs also creates missing parents; if it returns false
									// nothing is copied and null is returned.
									if(new File(path).mkdirs()) {
										String newPath = path + File.separator + cloudFileNum + "_" + file.getName();
										if(isInsideDir(new File(path), new File(newPath)) && FileUtil.copyFile(filepath, newPath)) {
											this.filepath = newPath;
											uploadResult = result;
										}
									}
								}
							}
							
						}catch(Exception e2){
							throw new Exception("fileId is wrong:" + result);
						}
					} else {
						throw new Exception("result is " + result);
					}
				}
			}
		} catch (Exception e) {
			// Every failure ends here, including the token and format checks above; only the
			// message is logged, and the method falls through to return null.
			if(e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
		}
		if(uploadResult == null) {
			return null;
		}
		return uploadResult;
	}

	/**
	 * Compares canonical paths with a trailing separator, so /data/dl2/x does not count as inside
	 * /data/dl. An IOException while resolving counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
