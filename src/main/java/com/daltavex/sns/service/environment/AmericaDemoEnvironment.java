/*
 * Supplies the URLs for a demo setup that skips the website and serves every website address from
 * one fixed base. It also builds the login info JSON locally instead of fetching it.
 */
package com.daltavex.sns.service.environment;

/**
 * 客户演示环境（不用官网地址）
 * 
 */
public class AmericaDemoEnvironment extends Environment {

    /**
     * Shared base for the non-https, https and server addresses, so the demo uses plain http
     * throughout.
     */
    private String baseURL = "http://192.168.1.225";

    @Override
    public boolean useWebsite() {
        return false;
    }

    /**
     * Takes a loginId, so it overloads rather than overrides the base no-argument method, and
     * callers must hold this type to reach it.
     */
    public String getUserInfoWhenDoNotUseWebsite(String loginId) {
        String companyname = "Public Works Dept";
        // With loginId "u1" the result holds "loginname":"u1", a fixed company name, and a brmurl
        // resolved through DynamicResourceManager for the code "fffffff".
        String result = "{\"brmurl\":\"" + this.getApplicationServerURL("fffffff") + "\"," + "\"xingming\":\"\"," + "\"loginname\":\""
                        + loginId + "\"," + "\"brmcompanyid\":\"0\"," + "\"accounttype\":\"1\"," + "\"companyname\":\"" + companyname + "\","
                        + "\"qyescode\":\"\"" + "}";
        return result;
    }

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
        return baseURL + "/daltavex";
    }

    @Override
    public String getWebsiteFileServerURL() {
        return null;
    }

    @Override
    public String getOperatingPlatformServerURL() {
        return null;
    }

}
