/*
 * Runs the older layer's HTTP GETs and form POSTs. execute hands each request to a shared cached
 * thread pool, and send opens a fresh client with 15-second timeouts and returns the body of a 2xx
 * reply. Gson reads that body into the caller's class, then deliver decides success and posts it
 * to the main thread. Any exception thrown along the way leaves the result null.
 */
package com.calretec.action.common;

import android.os.Handler;
import android.os.Looper;

import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.LogUtil;
import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP client of the older request layer (common.HttpService). Each request runs on a worker
 * thread; its JSON reply is read into the caller's class and handed to the handler on the main
 * thread. The request's host goes through {@link Switcher#host(String)}.
 */
@SuppressWarnings("deprecation")
public class HttpUtil {

    private static final String TAG = "HttpUtil";
    /** Connect, socket and pool timeout used unless a TimeOut sets others. */
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    /**
     * A cached pool makes a new thread whenever none is idle, so requests made at the same time
     * are not queued behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Gson gson = new Gson();
    /**
     * Optional; when null, any reply that Gson could read counts as a success.
     */
    private final ResponseResultError resultChecker;
    private TimeOut timeOut;

    /** Result of a request: success is false, and result null, when it failed or could not be read. */
    public interface ResponseResultHandler<T> {
        void onResult(boolean success, T result);
    }

    /** Decides whether a reply read as a ResponseResult counts as a success. */
    public interface ResponseResultError {
        boolean check(ResponseResult result);
    }

    /** Sets the timeouts of the connection parameters; each value passed in is in milliseconds. */
    public interface TimeOut {
        void setConnectTimeout(HttpParams params, int timeoutMs);

        void setSocketTimeout(HttpParams params, int timeoutMs);

        void setPoolTimeout(HttpParams params, int timeoutMs);
    }

    public HttpUtil() {
        this(null);
    }

    public HttpUtil(ResponseResultError resultChecker) {
        this.resultChecker = resultChecker;
    }

    public void setTimeOut(TimeOut timeOut) {
        this.timeOut = timeOut;
    }

    public <T> void doGet(HttpGet get, ResponseResultHandler<T> handler, Class<T> clazz) {
        // Only GET hosts are switched here; a POST's host is switched in the HttpPostWraper
        // constructor.
        get.setURI(URI.create(Switcher.host(get.getURI().toString())));
        execute(get, handler, clazz);
    }

    public <T> void doPost(HttpPostWraper wraper, ResponseResultHandler<T> handler, Class<T> clazz) {
        HttpPost post = wraper.getHttpPost();
        // The wrapper's form body must already be set with buildEntity, or the POST is sent
        // without one.
        execute(post, handler, clazz);
    }

    private <T> void execute(final HttpUriRequest request, final ResponseResultHandler<T> handler,
                             final Class<T> clazz) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    String body = send(request);
                    LogUtil.debug(TAG, request.getMethod() + " " + request.getURI().getPath() + " -> " + body);
                    // An empty body makes Gson return null, which deliver reports as a failure.
                    result = gson.fromJson(body, clazz);
                } catch (Exception e) {
                    LogUtil.error(TAG, request.getMethod() + " " + request.getURI().getPath() + " failed: " + e);
                }
                // Called after success and failure alike, so a non-null handler hears back once
                // per request.
                deliver(handler, result);
            }
        });
    }

    private String send(HttpUriRequest request) throws Exception {
        HttpParams params = new BasicHttpParams();
        // A custom TimeOut only chooses how the values are applied; each of the three setters is
        // still passed DEFAULT_TIMEOUT_MS.
        TimeOut t = timeOut != null ? timeOut : DEFAULT;
        t.setConnectTimeout(params, DEFAULT_TIMEOUT_MS);
        t.setSocketTimeout(params, DEFAULT_TIMEOUT_MS);
        t.setPoolTimeout(params, DEFAULT_TIMEOUT_MS);
        DefaultHttpClient client = new DefaultHttpClient(params);
        try {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, but a non-2xx status still throws, so
            // execute logs "HTTP <status>" and delivers null.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("HTTP " + status);
            }
            return body;
        } finally {
            // Each request builds its own client, so shutting down its connection manager here
            // frees the connection without touching other requests.
            client.getConnectionManager().shutdown();
        }
    }

    private <T> void deliver(final ResponseResultHandler<T> handler, final T result) {
        if (handler == null) {
            return;
        }
        boolean ok = result != null;
        // A reply that is not a ResponseResult skips the checker. A checker that throws marks the
        // reply failed, and the read result is still passed along with success false.
        if (ok && resultChecker != null && result instanceof ResponseResult) {
            try {
                ok = resultChecker.check((ResponseResult) result);
            } catch (RuntimeException e) {
                ok = false;
            }
        }
        final boolean success = ok;
        // The handler runs on the main thread, so it may update views; deliver itself runs on the
        // worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(success, result);
            }
        });
    }

    /**
     * Maps the three values onto the HttpConnectionParams connect and socket timeouts and the
     * ConnManagerParams pool wait.
     */
    private static final TimeOut DEFAULT = new TimeOut() {
        @Override
        public void setConnectTimeout(HttpParams params, int timeoutMs) {
            HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        }

        @Override
        public void setSocketTimeout(HttpParams params, int timeoutMs) {
            HttpConnectionParams.setSoTimeout(params, timeoutMs);
        }

        @Override
        public void setPoolTimeout(HttpParams params, int timeoutMs) {
            ConnManagerParams.setTimeout(params, timeoutMs);
        }
    };
}
