/*
 * Holds a URL that QRRelay.parseRequestUrl splits into the part before '?' and one name/value
 * pair; fetchKeys then replaces the name with auth_num and the value with the payload's auth
 * value.
 */
package com.selvetra.qrrelay;

public class RequestUrl {
    private String baseUrl;
    private String paramName;
    private String paramValue;
    
    public String getBaseUrl() {
        return baseUrl;
    }
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    public String getParamName() {
        return paramName;
    }
    public void setParamName(String paramName) {
        this.paramName = paramName;
    }
    public String getParamValue() {
        return paramValue;
    }
    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
