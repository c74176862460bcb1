/*
 * Abstract description of a deployment. Subclasses supply the website, file server and platform
 * addresses. Application server addresses are not per-environment: they are looked up by
 * enterprise code.
 */
package com.daltavex.sns.service.environment;

import com.daltavex.sns.service.DynamicResourceManager;

/**
 * 定义一个环境 {@link Environment#getWebsiteServerURL()} 获取官网服务器地址<br>
 * {@link Environment#getWebsiteFileServerURL()} 获取官网文件服务器地址<br>
 * 
 * */
public abstract class Environment {

    /**
     * 判断是否需要经过官网获取信息，默认经过官网获取用户信息。
     */
    public boolean useWebsite() {
        // Subclasses return false to skip the website and build user info locally.
        return true;
    }

    /**
     * Empty string means no locally built user info.
     */
    public String getUserInfoWhenDoNotUseWebsite() {
        return "";
    }

    /**
     * 获取官网不用https的地址
     */
    public abstract String getWebsiteNonHttpsBaseURL();

    /**
     * 获取官网地址
     */
    public abstract String getWebsiteBaseURL();

    /**
     * 获取官网服务器地址
     */
    public abstract String getWebsiteServerURL();

    /**
     * 获取官网文件服务器地址
     */
    public abstract String getWebsiteFileServerURL();

    /**
     * 获取应用服务器地址
     */
    public final String getApplicationServerURL(String qyescode) {
        // Final, so no subclass can change it; the address depends only on qyescode through
        // DynamicResourceManager.
        return DynamicResourceManager.getApplicationServerURL(qyescode);
    }

    /**
     * 获取应用文件服务器地址
     */
    public final String getApplicationFileServerURL(String qyescode) {
        // Same per-code lookup as getApplicationServerURL, for the file server.
        return DynamicResourceManager.getApplicationFileServerURL(qyescode);
    }

    /**
     * 获取运营平台服务器地址。
     */
    public abstract String getOperatingPlatformServerURL();

}
