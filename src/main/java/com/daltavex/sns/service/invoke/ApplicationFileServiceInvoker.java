/*
 * Builds application file server URLs for images, avatars and files, and posts multipart uploads.
 * Each address comes from the current environment's per-enterprise-code lookup. General uploads
 * first obtain a token from ApplicationServiceInvoker and return null when it is not valid.
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.HttpUtil;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 应用平台文件服务接口：<br>
 * 提供文件上传服务及文件地址的拼接<br>
 * 
 */
public class ApplicationFileServiceInvoker {

    public static String getApplicationFileServerURL(String qyescode) {
        // Depends on EnvironmentManager's current environment at call time, so switching
        // environments changes every URL built here.
        return EnvironmentManager.getInstance().getCurrentEnvironment().getApplicationFileServerURL(qyescode);
    }

    public static HttpResponse uploadUserHeadIcon(MultipartEntity multipartEntity, String qyescode) throws Exception {
        // The action parameter tells personal avatars apart from company avatars on the same
        // endpoint.
        String url = getApplicationFileServerURL(qyescode) + "/file/uploadpicture.do?action=personPicture";
        return HttpUtil.postMultipartEntityOfPost(url, null, multipartEntity, 20, 300);
    }

    public static HttpResponse uploadOrgHeadIcon(MultipartEntity multipartEntity, String qyescode) throws Exception {
        String url = getApplicationFileServerURL(qyescode) + "/file/uploadpicture.do?action=companyPicture";
        return HttpUtil.postMultipartEntityOfPost(url, null, multipartEntity, 20, 300);
    }

    public static HttpResponse uploadFile(String type, MultipartEntity multipartEntity, String qyescode) throws Exception {
        // Delegates with no extra form params.
        return uploadFile(type, null, multipartEntity, qyescode);
    }

    public static HttpResponse uploadFile(String type, Map<String, Object> params, MultipartEntity multipartEntity, String qyescode)
        throws Exception {
        // Token is fetched per call for the given enterprise code.
        String token = ApplicationServiceInvoker.getRequestToken(qyescode);
        // When the token fails validation, no request is sent and the method returns null, which
        // callers must handle.
        if (ApplicationServiceInvoker.isValidableToken(token)) {
            // Only the token is URL-encoded. companyName and uploadName come from the QyesApp
            // globals, while the server address follows the qyescode argument.
            String tokenUrl = getApplicationFileServerURL(qyescode) + "/file/fileUpload.do?token=" + URLEncoder.encode(token) + "&companyName="
                              + QyesApp.qyescode + "&type=" + type + "&uploadName=" + QyesApp.curAccount;
            return HttpUtil.postMultipartEntityOfPost(tokenUrl, params, multipartEntity, 20, 300);
        }
        return null;
    }

    public static String getImagePath(String qyesCode, String relativePath) {
        // For relativePath "a/b.jpg" the result is the file server base plus
        // "/uploadImage/a/b.jpg".
        String url = getApplicationFileServerURL(qyesCode) + "/uploadImage/" + relativePath;
        return url;
    }

    /**
     * 视频缩略图地址（服务器上与视频同名的 .jpg）
     */
    public static String getVideoThumbnailPath(String qyesCode, String relativePath) {
        // Same path as getImagePath, so relativePath must already name the thumbnail image.
        return getImagePath(qyesCode, relativePath);
    }

    public static String getFilePath(String relativePath, String qyescode) {
        // No "/uploadImage" segment, unlike getImagePath.
        String url = getApplicationFileServerURL(qyescode) + "/" + relativePath;
        return url;
    }

    /**
     * 根据用户ID返回用户头像地址
     */
    public static String getUserHeadIcon(String qyesCode, String loginId) {
        // For code "c1" and login "u1" this gives base + "/uploadImage/c1/header/u1".
        String url = getApplicationFileServerURL(qyesCode) + "/uploadImage/" + qyesCode + "/header/" + loginId;
        return url;
    }

    /**
     * 根据用户ID返回用户小头像地址
     */
    public static String getUserHeadIconSmall(String qyesCode, String loginId) {
        // Same path as the full avatar with "_min" appended.
        String url = getApplicationFileServerURL(qyesCode) + "/uploadImage/" + qyesCode + "/header/" + loginId + "_min";
        return url;
    }

    /**
     * 根据企业号返回企业号头像地址
     */
    public static String getOrgHeadIcon(String qyesCode) {
        // The enterprise code serves as both the folder and the file name.
        String url = getApplicationFileServerURL(qyesCode) + "/uploadImage/" + qyesCode + "/header/" + qyesCode;
        return url;
    }

    /**
     * 根据企业号返回企业号小头像地址
     */
    public static String getOrgHeadIconSmall(String qyesCode) {
        String url = getApplicationFileServerURL(qyesCode) + "/uploadImage/" + qyesCode + "/header/" + qyesCode + "_min";
        return url;
    }
}
