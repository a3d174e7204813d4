/*
 * Sends one file, plus optional text fields, to a URL as a multipart/form-data POST on a
 * ThreadPoolUtil thread, and reports start, progress and a final result to the listener. upload
 * checks the file and hands the work to doUpload. doUpload writes the text parts, streams the file
 * part, closes the multipart body and then reads the server's JSON answer. Success is judged by
 * the answer's resultCode, not only by the HTTP status. A missing file is reported at once on the
 * calling thread; every other result comes from the pool thread.
 */
package com.calretec.action.util;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 上传一个文件（头像、意见反馈图片），在后台线程中进行，进度和结果通过
 * {@link OnUploadProcessListener} 回调（回调在后台线程）。
 */
public class UploadUtil {

    private static final String TAG = "UploadUtil";
    /** 上传成功，服务器返回 resultCode 1；消息是服务器的完整应答。 */
    private static final int UPLOAD_SUCCESS_CODE = 1;
    /**
     * Reported for a null file or one that is not a regular file.
     */
    private static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
    /**
     * Used for non-200 replies, for a resultCode other than 1, and for any exception during the
     * upload.
     */
    private static final int UPLOAD_SERVER_ERROR_CODE = 3;
    /**
     * Applies to connecting and, separately, to each wait for a read.
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000;
    private static final String LINE_END = "\r\n";

    private static UploadUtil instance;

    private OnUploadProcessListener onUploadProcessListener;

    public UploadUtil() {
    }

    public static synchronized UploadUtil getInstance() {
        if (instance == null) {
            instance = new UploadUtil();
        }
        return instance;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener listener) {
        this.onUploadProcessListener = listener;
    }

    /**
     * Posts file and params to url. The file goes in the form field named by the url's "image"
     * query parameter ("file" when there is none).
     */
    public void upload(final File file, final String url, final Map<String, String> params) {
        // The listener is read once here, so setting another one later does not redirect an upload
        // already running.
        final OnUploadProcessListener listener = onUploadProcessListener;
        if (file == null || !file.isFile()) {
            sendResult(listener, UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
            return;
        }
        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                doUpload(file, url, params, listener);
            }
        });
    }

    private void doUpload(File file, String url, Map<String, String> params, OnUploadProcessListener listener) {
        // The form field comes from the url itself: "...?image=headImg" sends the file as the
        // field headImg.
        String fileField = Uri.parse(url).getQueryParameter("image");
        if (TextUtils.isEmpty(fileField)) {
            fileField = "file";
        }
        // A random boundary is unlikely to occur inside the parameter values or the file bytes.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // Chunked mode streams the body in 8 KB chunks instead of buffering all of it to learn
            // its length first.
            connection.setChunkedStreamingMode(8 * 1024);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each field is a part of its own: boundary line, disposition header,
                    // plain-text type, blank line, then the value; a null value is sent as empty.
                    out.write(("--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                            + (entry.getValue() == null ? "" : entry.getValue()) + LINE_END).getBytes("UTF-8"));
                }
            }
            out.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));

            // The size reported counts only the file's bytes, not the whole request body.
            int totalSize = (int) file.length();
            if (listener != null) {
                listener.onUploadStart(totalSize);
            }
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8 * 1024];
                int uploaded = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    uploaded += read;
                    if (listener != null) {
                        // Called once per buffer written, with the running total of file bytes
                        // sent so far.
                        listener.onProgress(uploaded);
                    }
                }
            } finally {
                in.close();
            }
            // The CRLF ends the file's content, and "--boundary--" marks the end of the multipart
            // body.
            out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            // Reading the response code completes the request; only 200 goes on to parse the
            // answer.
            int httpCode = connection.getResponseCode();
            if (httpCode != HttpURLConnection.HTTP_OK) {
                LogUtil.error(TAG, "upload " + url + " -> HTTP " + httpCode);
                sendResult(listener, UPLOAD_SERVER_ERROR_CODE, "上传失败：服务器错误 " + httpCode);
                return;
            }
            String body = readAll(connection.getInputStream());
            LogUtil.debug(TAG, "upload -> " + body);
            String resultCode = null;
            String remarks = null;
            try {
                JSONObject json = new JSONObject(body);
                // optString gives "" for a missing key, so an answer without resultCode fails the
                // check below.
                resultCode = json.optString("resultCode");
                remarks = json.optString("remarks");
            } catch (JSONException e) {
                LogUtil.error(TAG, "upload answer is not JSON: " + body);
            }
            if ("1".equals(resultCode)) {
                sendResult(listener, UPLOAD_SUCCESS_CODE, body);
            } else {
                // A failure shows the server's remarks when present, otherwise the raw answer,
                // which also covers an answer that was not JSON.
                sendResult(listener, UPLOAD_SERVER_ERROR_CODE, TextUtils.isEmpty(remarks) ? body : remarks);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "upload " + url + " failed: " + e);
            sendResult(listener, UPLOAD_SERVER_ERROR_CODE, "上传失败：网络错误");
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early return for a non-200 status.
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // The answer is decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void sendResult(OnUploadProcessListener listener, int responseCode, String message) {
        if (listener != null) {
            listener.onResult(responseCode, message);
        }
    }

    /** 上传过程的回调。 */
    public interface OnUploadProcessListener {
        /** 开始上传，fileSize 为文件字节数 */
        void onUploadStart(int fileSize);

        /** 已上传的字节数 */
        void onProgress(int uploadSize);

        /** 上传结束，responseCode 为 1 表示成功，message 为服务器应答或失败原因 */
        void onResult(int responseCode, String message);
    }
}
