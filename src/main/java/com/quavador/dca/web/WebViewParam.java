/*
 * Serializable bundle of page inputs that WebViewFragment reads from its arguments under
 * "webViewParam". The private constructor copies every field from a Builder, so instances come
 * only through it. Once built, the object exposes only getters.
 */
package com.quavador.dca.web;

import java.io.Serializable;

public class WebViewParam implements Serializable {

    private String userId;
    private String productId;
    private String productVersion;
    private String deviceId;
    private String token;
    private WebType webType;
    private String aliasKey;
    private boolean isHideTitle;

    /**
     * Builder.hideTitle maps to isHideTitle; the other fields keep their names.
     */
    private WebViewParam(Builder builder) {
        userId = builder.userId;
        productId = builder.productId;
        deviceId = builder.deviceId;
        token = builder.token;
        webType = builder.webType;
        productVersion = builder.productVersion;
        aliasKey = builder.aliasKey;
        isHideTitle = builder.hideTitle;
    }


    public String getAliasKey() {
        return aliasKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public WebType getWebType() {
        return webType;
    }

    public boolean isHideTitle() {
        return isHideTitle;
    }

    /**
     * Omits aliasKey and isHideTitle from the text.
     */
    @Override
    public String toString() {
        return "WebViewParam{" +
                "userId='" + userId + '\'' +
                ", productId='" + productId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", token='" + token + '\'' +
                ", webType=" + webType +
                ", productVersion=" + productVersion +
                '}';
    }

    /**
     * Holds the values that the private constructor copies; unset fields stay null or false.
     */
    public static class Builder {
        private String userId;
        private String productId;
        private String productVersion;
        private String deviceId;
        private String token;
        private WebType webType;
        private boolean hideTitle;
        private String aliasKey;
    }
}
