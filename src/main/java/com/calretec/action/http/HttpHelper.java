package com.calretec.action.http;

import com.calretec.action.common.Switcher;
import com.calretec.action.util.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP of the older add-device screens (called on worker threads): the reply body as
 * text, "" when the request fails. The request's host goes through {@link Switcher#host(String)}.
 */
public class HttpHelper {

    private static HttpHelper instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();

    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    /** GET with params in the query string. */
    public String get(String url, Map<String, String> params) {
        HttpUrl.Builder builder = HttpUrl.get(Switcher.host(url)).newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addQueryParameter(e.getKey(), e.getValue());
        }
        return execute(new Request.Builder().url(builder.build()).get().build());
    }

    /** POST with params as the form body. */
    public String post(String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return execute(new Request.Builder().url(Switcher.host(url)).post(form.build()).build());
    }

    private String execute(Request request) {
        try (Response response = client.newCall(request).execute()) {
            return response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            LogUtil.error("HttpUtil", request.url() + " " + e.getMessage());
            return "";
        }
    }
}
