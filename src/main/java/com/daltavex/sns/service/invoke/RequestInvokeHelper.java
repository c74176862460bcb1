/*
 * Builds fixed query fragments that are appended to request URLs. Each string begins with "&", so
 * it goes after an existing query. Login variants read the current account and token from QyesApp
 * globals, and every variant adds the app version.
 */
package com.daltavex.sns.service.invoke;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;

/**
 * 应用服务调用帮助类：<br>
 * 1、请求参数的拼接通常需要<br>
 * 2、token和用户id的拼接通常需要
 * 
 * 
 */
public class RequestInvokeHelper {

    public static String getNoLoginFixedParams(String userName) {
        if (userName != null && userName.trim().length() == 0) {

        }
        // Output is always "&loginId=null&versionID=<version>" whatever userName holds.
        StringBuilder params = new StringBuilder();
        params.append("&loginId=null");
        params.append("&versionID=").append(QYESApplication.getInstance().getVersionName());
        return params.toString();
    }

    public static String getNoLoginFixedParams() {
        StringBuilder params = new StringBuilder();
        params.append("&versionID=").append(QYESApplication.getInstance().getVersionName());
        return params.toString();
    }

    public static String getLoginFixedParams() {
        StringBuilder params = new StringBuilder();
        // Reads QyesApp.curAccount at call time, so call after login has set it.
        params.append("&loginId=").append(QyesApp.curAccount);
        params.append("&versionID=").append(QYESApplication.getInstance().getVersionName());
        return params.toString();
    }

    public static String getSimpleFixedParams() {
        StringBuilder params = new StringBuilder();
        // mtn carries QyesApp.token. loginId and custID both carry the current account.
        params.append("&mtn=").append(QyesApp.token);
        params.append("&loginId=").append(QyesApp.curAccount);
        params.append("&mobile=true");
        params.append("&versionID=").append(QYESApplication.getInstance().getVersionName());
        params.append("&custID=").append(QyesApp.curAccount);
        return params.toString();
    }

    public static String getFixedParams() {
        // Produces the same string as getSimpleFixedParams, field for field.
        StringBuilder params = new StringBuilder();
        params.append("&mtn=").append(QyesApp.token);
        params.append("&loginId=").append(QyesApp.curAccount);
        params.append("&mobile=true");
        params.append("&versionID=").append(QYESApplication.getInstance().getVersionName());
        params.append("&custID=").append(QyesApp.curAccount);
        return params.toString();
    }

}
