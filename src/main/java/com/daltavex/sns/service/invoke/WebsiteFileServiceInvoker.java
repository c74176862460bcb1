/*
 * Builds website file server URLs and posts multipart uploads after getting a file server token
 * from WebsiteServiceInvoker. Addresses come from the current environment, and an invalid token
 * yields null instead of a request.
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.HttpUtil;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 官网文件服务调用相关
 * 
 */
public class WebsiteFileServiceInvoker {

    public static String getWebsiteFileServerURL() {
        return EnvironmentManager.getInstance().getCurrentEnvironment().getWebsiteFileServerURL();
    }

    public static String getImagePath(String relativePath) {
        // For "a/b.jpg" this gives the website file server base plus "/uploadImage/a/b.jpg".
        String url = getWebsiteFileServerURL() + "/uploadImage/" + relativePath;
        return url;
    }

    public static HttpResponse uploadFile(String type, MultipartEntity multipartEntity) throws Exception {
        return uploadFile(type, null, multipartEntity);
    }

    public static HttpResponse uploadFile(String type, Map<String, Object> params, MultipartEntity multipartEntity) throws Exception {
        // Token is fetched each call; companyName and uploadName in the URL come from QyesApp
        // globals.
        String token = WebsiteServiceInvoker.getFileServerToken();
        if (WebsiteServiceInvoker.isValidableToken(token)) {
            String tokenUrl = getWebsiteFileServerURL() + "/file/fileUpload.do?token=" + token + "&companyName=" + QyesApp.qyescode + "&type="
                              + type + "&uploadName=" + QyesApp.curAccount;
            return HttpUtil.postMultipartEntityOfPost(tokenUrl, params, multipartEntity, 20, 300);
        }
        // Returned when the token fails validation, so callers must handle null.
        return null;
    }

}
