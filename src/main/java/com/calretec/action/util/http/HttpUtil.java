/*
 * Runs one shared OkHttp client for GET, form POST and multipart upload requests. Each public
 * method builds an OkHttp request, passes the URL through Switcher.host and hands it to send,
 * which queues the call without blocking. The reply is read on OkHttp's thread. The body of a 2xx
 * reply goes to onSuccess, and every other outcome goes to onFailure2 as a short text; both are
 * posted to the main thread. A null callback still sends the request but drops its result.
 */
package com.calretec.action.util.http;

import android.os.Handler;
import android.os.Looper;

import com.calretec.action.common.Switcher;
import com.calretec.action.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client of the newer request layer. Requests run on OkHttp's threads; the reply body, or
 * the reason of a failure, is handed to the callback on the main thread. Every URL's host goes
 * through {@link Switcher#host(String)}.
 */
public class HttpUtil {

    private static final String TAG = "HTTP_TAG";
    /**
     * Every uploaded file is sent with this type, whatever its extension.
     */
    private static final MediaType IMAGE = MediaType.parse("image/*");

    /**
     * Created lazily by getInstance, so every caller shares one client with its connection pool
     * and threads.
     */
    private static HttpUtil instance;

    /**
     * Connecting may take up to 15 s; each read or write may take up to 30 s.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /** Reply of a request: the body of a 2xx reply, or the reason it failed. */
    public interface ResponseCallBack {
        void onSuccess(String json);

        /**
         * Gets only a short text; the IOException or reply body behind it goes to the log alone.
         */
        void onFailure2(String message);

        /** A callback that does nothing; subclasses override what they need. */
        class Null implements ResponseCallBack {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onFailure2(String message) {
                // Failures of callbacks that don't override this still leave a trace in the debug
                // log.
                LogUtil.debug(TAG, "request failed: " + message);
            }
        }
    }

    /**
     * Synchronized so that two threads asking at the same time cannot create two clients.
     */
    public static synchronized HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    /** Sends a GET, or a POST without parameters, to url. */
    public void request(boolean post, String url, ResponseCallBack callBack) {
        if (post) {
            // With null params, post sends an empty form body.
            post(url, null, callBack);
        } else {
            get(url, null, callBack);
        }
    }

    /** GET with params added to the query string. */
    public void get(String url, Map<String, String> params, ResponseCallBack callBack) {
        // A URL that HttpUrl cannot parse, for example one without a scheme, is reported to the
        // callback instead of throwing.
        HttpUrl httpUrl = HttpUrl.parse(Switcher.host(url));
        if (httpUrl == null) {
            fail(callBack, "地址错误: " + url);
            return;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Each pair is percent-encoded and added in the map's iteration order, which is
                // insertion order for a LinkedHashMap.
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        send(new Request.Builder().url(builder.build()).get().build(), callBack);
    }

    /** POST with params as the form body. */
    public void post(String url, Map<String, String> params, ResponseCallBack callBack) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent as an empty field.
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        send(url, form.build(), callBack);
    }

    /** Multipart POST of one file under fileField, with params as further form fields. */
    public void upload(String url, Map<String, String> params, String fileField, String filePath,
                       ResponseCallBack callBack) {
        File file = new File(filePath);
        // A missing path or a directory fails here, before anything is sent.
        if (!file.isFile()) {
            fail(callBack, "文件不存在: " + filePath);
            return;
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        // The file part comes after the plain fields and is named by the file's name, so
        // "/sdcard/a.jpg" under "uicon" is sent as uicon=a.jpg.
        body.addFormDataPart(fileField, file.getName(), RequestBody.create(IMAGE, file));
        send(url, body.build(), callBack);
    }

    private void send(String url, RequestBody body, ResponseCallBack callBack) {
        HttpUrl httpUrl = HttpUrl.parse(Switcher.host(url));
        if (httpUrl == null) {
            fail(callBack, "地址错误: " + url);
            return;
        }
        send(new Request.Builder().url(httpUrl).post(body).build(), callBack);
    }

    private void send(final Request request, final ResponseCallBack callBack) {
        // Method and path only, such as "POST /calretec/user/login"; the query string, which for
        // GET carries the token, stays out of the log.
        final String what = request.method() + " " + request.url().encodedPath();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.error(TAG, what + " failed: " + e);
                fail(callBack, "网络错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body;
                try {
                    // The whole body is read here, on OkHttp's thread, because it cannot be read
                    // once the response is closed.
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    LogUtil.error(TAG, what + " failed: " + e);
                    fail(callBack, "网络错误");
                    return;
                } finally {
                    // Closing in finally releases the connection whether reading succeeded or not.
                    response.close();
                }
                LogUtil.debug(TAG, what + " -> " + response.code() + " " + body);
                // A non-2xx body is only logged; the callback gets just the code, so a 500 reply
                // becomes "服务器错误(500)".
                if (!response.isSuccessful()) {
                    fail(callBack, "服务器错误(" + response.code() + ")");
                    return;
                }
                if (callBack != null) {
                    // Callbacks run on the main thread, so they may update views directly.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(body);
                        }
                    });
                }
            }
        });
    }

    private static void fail(final ResponseCallBack callBack, final String message) {
        if (callBack == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure2(message);
            }
        });
    }
}
