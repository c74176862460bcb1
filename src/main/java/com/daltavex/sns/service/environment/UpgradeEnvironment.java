/*
 * Upgrade test addresses, hard-coded with the same server for website, server and non-https base.
 */
package com.daltavex.sns.service.environment;

/**
 * 升级测试环境
 * 
 */
public class UpgradeEnvironment extends Environment {

    @Override
    public String getWebsiteNonHttpsBaseURL() {
        return "http://192.168.2.107:8080/daltavex";
    }

    @Override
    public String getWebsiteBaseURL() {
        return "http://192.168.2.107:8080/daltavex";
    }

    @Override
    public String getWebsiteServerURL() {
        return "http://192.168.2.107:8080/daltavex";
    }

    @Override
    public String getWebsiteFileServerURL() {
        return "https://app.testhost.example:8833/fileManager";
    }

    /**
     * 获取单域名的计算服务地址
     */
    public String getApplicationServerURL() {
        // No-argument overload; the inherited final getApplicationServerURL(qyescode) still
        // resolves through DynamicResourceManager.
        return "http://192.168.2.107:8080/brm";
    }

    public String getApplicationFileServerURL() {
        // Likewise an overload beside the inherited final per-code version.
        return "https://app.testhost.example:8833/fileManager";
    }

    @Override
    public String getOperatingPlatformServerURL() {
        return "http://192.168.2.107:8080/yypt";
    }
}
