package com.daltavex.sns.service.environment;

/**
 * 模拟环境
 * 
 */
public class SimulateEnvirment extends Environment {

    /**
     * All website and operating platform addresses share this one base, which already ends in
     * "/daltavex".
     */
    private String baseURL = "http://www.prodhost.example:6501/daltavex";
    private String guangchang = "http://www.prodhost.example:8501/fileManager";

    @Override
    public String getWebsiteNonHttpsBaseURL() {
        return baseURL;
    }

    @Override
    public String getWebsiteBaseURL() {
        return baseURL;
    }

    @Override
    public String getWebsiteServerURL() {
        return baseURL;
    }

    @Override
    public String getWebsiteFileServerURL() {
        return guangchang;
    }

    @Override
    public String getOperatingPlatformServerURL() {
        return baseURL;
    }

}
