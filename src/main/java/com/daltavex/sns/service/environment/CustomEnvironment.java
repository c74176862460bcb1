/*
 * Holds website and platform addresses set one by one through setters rather than fixed in code.
 * EnvironmentManager registers it as "default" and falls back to it when the configured key is
 * unknown.
 */
package com.daltavex.sns.service.environment;

/**
 * 自定义环境，可根据提供的方法设置不同的参数。
 */
public class CustomEnvironment extends Environment {
    /**
     * Read by both getWebsiteBaseURL and getWebsiteNonHttpsBaseURL, so one setter fixes both
     * addresses.
     */
    private String websiteBaseURL;
    private String websiteServerURL;
    private String applicationServerURL;
    private String applicationFileServerURL;
    private String websiteFileServerURL;
    private String operatingPlatformServerURL;

    /**
     * Each setter only stores its value, and each getter returns null until the matching setter
     * has run.
     */
    public void setWebsiteFileServerURL(String websiteFileServerURL) {
        this.websiteFileServerURL = websiteFileServerURL;
    }

    /**
     * Returns the same field as getWebsiteBaseURL, so no separate plain-http address can be set
     * here.
     */
    @Override
    public String getWebsiteNonHttpsBaseURL() {
        return websiteBaseURL;
    }

    public void setWebsiteBaseURL(String websiteBaseURL) {
        this.websiteBaseURL = websiteBaseURL;
    }

    public void setWebsiteServerURL(String websiteServerURL) {
        this.websiteServerURL = websiteServerURL;
    }

    public void setApplicationServerURL(String applicationServerURL) {
        this.applicationServerURL = applicationServerURL;
    }

    public void setApplicationFileServerURL(String applicationFileServerURL) {
        this.applicationFileServerURL = applicationFileServerURL;
    }

    public void setOperatingPlatformServerURL(String operatingPlatformServerURL) {
        this.operatingPlatformServerURL = operatingPlatformServerURL;
    }

    @Override
    public String getWebsiteBaseURL() {
        return websiteBaseURL;
    }

    @Override
    public String getWebsiteServerURL() {
        return websiteServerURL;
    }

    @Override
    public String getWebsiteFileServerURL() {
        return websiteFileServerURL;
    }

    @Override
    public String getOperatingPlatformServerURL() {
        return operatingPlatformServerURL;
    }

}
