/*
 * Development addresses, with website and platform calls over https on one host and the file
 * server over plain http on a port.
 */
package com.daltavex.sns.service.environment;

/**
 * 开发环境
 */
public class DevelopmentEnvironment extends Environment {

    private String baseURL = "http://os.devhost.example";

    private String baseSecurityURL = "https://os.devhost.example";

    @Override
    public String getWebsiteNonHttpsBaseURL() {
        return baseURL;
    }

    @Override
    public String getWebsiteBaseURL() {
        return baseSecurityURL;
    }

    @Override
    public String getWebsiteServerURL() {
        return baseSecurityURL + "/daltavex";
    }

    @Override
    public String getWebsiteFileServerURL() {
        return baseURL + ":8889/fileManager";
    }

    @Override
    public String getOperatingPlatformServerURL() {
        return baseSecurityURL + "/yypt";
    }

}
