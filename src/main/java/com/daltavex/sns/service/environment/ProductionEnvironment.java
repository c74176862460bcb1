/*
 * Production addresses, with website and platform calls over https and the file server over http
 * on port 8888.
 */
package com.daltavex.sns.service.environment;

/**
 * 生产环境
 * 
 */
public class ProductionEnvironment extends Environment {

    private String baseURL = "http://www.prodhost.example";

    private String baseSecurityURL = "https://www.prodhost.example";

    @Override
    public String getWebsiteBaseURL() {
        return baseSecurityURL;
    }

    @Override
    public String getWebsiteNonHttpsBaseURL() {
        return baseURL;
    }

    @Override
    public String getWebsiteServerURL() {
        return baseSecurityURL + "/daltavex";
    }

    @Override
    public String getWebsiteFileServerURL() {
        return baseURL + ":8888/fileManager";
    }

    @Override
    public String getOperatingPlatformServerURL() {
        return baseSecurityURL + "/yypt";
    }

}
