/*
 * Background job that turns one image URL into a bitmap for one view. On a worker thread it looks
 * up the URL's MD5 key in the loader's disk cache, downloads into a cache editor on a miss,
 * decodes the cached file downsampled to the requested size, and adds the result to the loader's
 * memory cache. On the main thread it shows the bitmap or the loader's error image, then removes
 * itself from the loader's runningTasks.
 */
package com.calretec.action.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calretec.action.common.Switcher;
import com.lidroid.xutils.cache.LruDiskCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapWorkerTask extends AsyncTask {
    protected String imageUrl;
    private AsyncImageLoader loader;
    private View view;
    private int width;
    private int height;
    private int tagMode;// 0: 直接显示到view上; 其他: 按tag在view中查找ImageView
    public BitmapWorkerTask(AsyncImageLoader loader, View view, int w, int h, int mode) {
        this.loader = loader;
        this.view = view;
        this.width = w;
        this.height = h;
        this.tagMode = mode;
    }

    /**
     * Download the specified image from the Internet and write it directly to the OutputStream(out).
     *
     * @param urlString The URL of the image to download.
     * @param outputStream The OutputStream to write to.
     * @return Returns true if successful, false otherwise.
     */
    private boolean downloadToStream(String urlString, OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            // The URL passes through Switcher.host before connecting, while the unmodified URL
            // remains the cache key.
            final URL url = new URL(Switcher.host(urlString));
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new BufferedOutputStream(outputStream, 8192);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            // The finally block still runs before this value reaches the caller. Closing out
            // flushes its buffer into the editor's stream and closes that stream before the caller
            // commits.
            return true;
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException, which makes the caller abort the edit.
        return false;
    }

    /**
     * 实现AsyncTask中的加载图片方法
     *
     * @param params url地址
     * @return Bitmap
     */
    protected Bitmap loadBitmap(String... params) {

        // The URL is kept in a field so that showResult can look for a view tagged with it.
        imageUrl = params[0];
        Log.i("imageUrl", imageUrl);
        Bitmap bitmap = null;
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        LruDiskCache.Snapshot snapshot;
        try {
            String key = loader.md5(imageUrl);
            snapshot = loader.diskCache.get(key);
            if (snapshot == null) {
                // A null editor skips the download; the second get below then returns only what is
                // already committed for the key.
                LruDiskCache.Editor editor = loader.diskCache.edit(key);
                if (editor != null) {
                    OutputStream outputStream = editor.newOutputStream(0);
                    if (downloadToStream(imageUrl, outputStream)) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                }
                // Re-read after the commit so decoding always goes through the cache file; the
                // result is null again if the download was aborted.
                snapshot = loader.diskCache.get(key);
            }
            if (snapshot != null) {
                fileInputStream = snapshot.getInputStream(0);
                fileDescriptor = fileInputStream.getFD();
                Log.i("fileDescriptor", "" + fileDescriptor);
            }
            if (fileDescriptor != null) {
                // The width and height given to displayImage drive inSampleSize; 0 for either
                // decodes at full size.
                Bitmap bitmap1 = BitmapUtil.decodeSampledFile(fileDescriptor,
                        width, height);
                Log.i("bitmap", "" + bitmap1);
                bitmap = bitmap1;
            }
            if (bitmap != null) {
                // The memory cache key is the raw URL, matching the lookup in displayImage, while
                // the disk key is its MD5.
                loader.addBitmapToMemoryCache(params[0], bitmap);
            }
            Log.i("bitmap", bitmap + "");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here, whether or not a descriptor was obtained and decoded.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 将下载后的图片显示到View上
     *
     * @param bitmap 位图
     */
    protected void showResult(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Mode 0 treats view itself as the ImageView. Any other mode searches view's hierarchy for
        // a view whose tag equals the URL, so a view whose tag has since changed to another URL is
        // not updated.
        if (tagMode == 0) {
            if (bitmap != null) {
                ((ImageView) view).setImageBitmap(bitmap);
            } else {
                if (loader.errorBitmap != null) {
                ((ImageView) view).setImageBitmap(loader.errorBitmap);
                }
            }
        } else {
            ImageView imageView = (ImageView) view.findViewWithTag(imageUrl);
            Log.i("imageView Is Has", "" + imageView);
            if (imageView != null)
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    if (loader.errorBitmap != null) {
                    imageView.setImageBitmap(loader.errorBitmap);
                    }
                }
        }
        // Runs on the main thread, because onPostExecute does.
        loader.runningTasks.remove(this);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Raw AsyncTask types are used: the Object[] here is the array that displayImage built as
        // a String[], so the cast succeeds.
        return loadBitmap((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        showResult((Bitmap) o);
    }
}
