/*
 * Stable test addresses, with https for website and platform on the test host.
 */
package com.daltavex.sns.service.environment;

/**
 * 稳定测试环境
 * 
 */
public class StableTestEnvironment extends Environment {

    private String baseURL = "http://app.testhost.example";

    private String baseSecurityURL = "https://app.testhost.example";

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
        // Fixed address on the production host, port 8891, not built from this class's base
        // fields.
        return "http://www.prodhost.example:8891/fileManager";
    }

    @Override
    public String getOperatingPlatformServerURL() {
        return baseSecurityURL + "/yypt";
    }

}
