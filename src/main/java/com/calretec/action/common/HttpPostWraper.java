package com.calretec.action.common;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A form POST of the older request layer: parameters are collected with addParam and written as
 * the UTF-8 form body by buildEntity. The URL's host goes through {@link Switcher#host(String)}.
 */
public class HttpPostWraper {

    private final HttpPost httpPost;
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    public HttpPostWraper(String url) {
        httpPost = new HttpPost(Switcher.host(url));
    }

    /** A null value is sent as an empty one. */
    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value == null ? "" : value));
    }

    public void buildEntity() {
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public HttpPost getHttpPost() {
        return httpPost;
    }

    /** The URL and the parameter names; values are left out so no password or token is logged. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("POST ").append(httpPost.getURI().getPath()).append(" [");
        for (int i = 0; i < params.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(params.get(i).getName());
        }
        return sb.append(']').toString();
    }
}
