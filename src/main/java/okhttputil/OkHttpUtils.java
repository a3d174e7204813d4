// The app's own download helper (okhttputil.OkHttpUtils): file downloads handed on to okhttp3, with
// the progress reported to a Handler.
package okhttputil;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpUtils {

    /** Message.what while a download runs or when it has finished (arg1 = 100). */
    public static final int STATE_DOWNLOADING = 0;
    /** Message.what when a download failed. */
    public static final int STATE_FAILED = 2;

    private static OkHttpUtils instance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /**
     * Downloads url into dir/fileName in the background. The handler gets Messages with obj = the
     * app's Events.DownloadEvent(url, percent, what): what {@link #STATE_DOWNLOADING} each time the
     * percent done grows (100 once the file is in place), or what {@link #STATE_FAILED}.
     */
    public void download(final String url, final String dir, final String fileName, final Handler handler) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                send(handler, STATE_FAILED, 0, url);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    save(response.body(), new File(dir, fileName), url, handler);
                    send(handler, STATE_DOWNLOADING, 100, url);
                } catch (IOException e) {
                    send(handler, STATE_FAILED, 0, url);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void save(ResponseBody body, File target, String url, Handler handler) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File part = new File(target.getPath() + ".part");
        long total = body.contentLength();
        long done = 0;
        int reported = -1;
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    int percent = (int) Math.min(99, done * 100 / total);
                    if (percent > reported) {
                        reported = percent;
                        send(handler, STATE_DOWNLOADING, percent, url);
                    }
                }
            }
        } finally {
            out.close();
            in.close();
        }
        if (target.exists() && !target.delete() || !part.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
    }

    private static void send(Handler handler, int what, int progress, String url) {
        if (handler != null) {
            Message.obtain(handler, what, progress, 0, new com.calretec.action.entity.Events.DownloadEvent(url, progress, what)).sendToTarget();
        }
    }
}
