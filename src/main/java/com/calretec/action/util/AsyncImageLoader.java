/*
 * Loads images into ImageViews in the background using two cache levels. The memory LRU is sized
 * to one eighth of the heap and keyed by URL. The disk LRU holds up to 10 MB under the app cache
 * directory and is keyed by the URL's MD5 hex. displayImage shows the loading image, serves a
 * memory hit at once, and otherwise hands the URL to a BitmapWorkerTask on the shared executor.
 * That task fills both caches and removes itself from runningTasks when finished. If the loading
 * and error images are never set through their setters, those states show no image.
 */
package com.calretec.action.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.cache.LruDiskCache;
import com.lidroid.xutils.cache.LruMemoryCache;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncImageLoader {
    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built loader
     * to other threads.
     */
    private static volatile AsyncImageLoader instance;
    private Executor executor;
    public LruMemoryCache memoryCache;
    public LruDiskCache diskCache;
    private Context context;
    public Bitmap loadingBitmap;
    public Bitmap errorBitmap;
    public File cacheDir;
    /**
     * Tasks are added in displayImage and removed in BitmapWorkerTask.showResult once their result
     * is shown.
     */
    public Set<BitmapWorkerTask> runningTasks;

    private AsyncImageLoader(Context context) {
        this.context = context;
        // ThreadPoolExecutor adds threads beyond the core count only when the queue refuses work,
        // and an unbounded LinkedBlockingQueue never refuses. So at most three loads run at once,
        // and the rest wait in the queue.
        this.executor = new ThreadPoolExecutor(3, 200, 10,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        this.runningTasks = new HashSet<>();
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // For example, a 256 MB heap limit gives a 32 MB memory cache.
        int memoryCacheSize = maxMemory / 8;
        this.memoryCache = new LruMemoryCache<String, Bitmap>(memoryCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighs each entry in bytes (row bytes times height), so the cache limit is a
                // byte count that matches maxMemory / 8.
                return value.getRowBytes() * value.getHeight();
            }
        };
        this.cacheDir = getDiskCacheDir(context, "ejyImage");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        try {
            // One value per key and a 10 MB cap, with the version code passed as the cache's app
            // version. If opening fails, the exception is only printed and diskCache stays null.
            this.diskCache = LruDiskCache.open(cacheDir, getVersionCode(context), 1, 1024 * 1024 * 10);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取单例
     *
     * @param context
     * @return
     */
    public static AsyncImageLoader getInstance(Context context) {
        // The outer check avoids locking once the loader exists, and the inner check inside the
        // lock stops two threads from both constructing it. Only the Context from the first call
        // is kept.
        if (instance == null) {
            synchronized (AsyncImageLoader.class) {
                if (instance == null) {
                    instance = new AsyncImageLoader(context);
                }
            }
        }
        return instance;
    }


    /**
     * 根据url生成缓存键
     *
     * @param url
     * @return
     */
    public String md5(String url) {
        String key;
        try {
            // MD5 of the URL's default-charset bytes, rendered as 32 lowercase hex characters. If
            // MD5 were unavailable, the decimal hashCode is used instead.
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            byte[] digest = messageDigest.digest(url.getBytes());
            key = bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            key = String.valueOf(url.hashCode());
        }
        return key;
    }

    private String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps negative bytes to 0–255. Byte -1 gives "ff", and byte 10
            // gives "a", which is padded to "0a", so every byte yields exactly two characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * 通过键从内存中获取Bitmap
     *
     * @param key URL
     * @return 返回Bitmap
     */
    public Bitmap getFromMemoryCache(String key) {
        // A null or empty key skips the lookup and counts as a miss.
        Bitmap bitmap = TextUtils.isEmpty(key) ? null : (Bitmap) memoryCache.get(key);
        return bitmap;
    }

    /**
     * 获取缓存目录
     *
     * @param context
     * @param uniqueName
     * @return
     */

    public File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath = context.getCacheDir().getAbsolutePath();
        // For example, <cacheDir>/calretec/ejy/ejyImage.
        return new File(cachePath + File.separator + "calretec/ejy" + "/" + uniqueName);
    }

    /**
     * 获取应用程序版本号
     *
     * @param context
     * @return
     */
    public int getVersionCode(Context context) {
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to 1 if the package lookup fails.
            versionCode = 1;
        }
        return versionCode;
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * 异步加载图片
     *
     * @param imageView
     * @param url
     * @param w
     * @param h
     */

    public void displayImage(View v, ImageView imageView, String url, int w, int h, int mode) {
        if (imageView != null && loadingBitmap != null) {
            // The placeholder goes up first, so the view does not keep showing an earlier image
            // while the new one loads.
            imageView.setImageBitmap(loadingBitmap);
        }
        if (TextUtils.isEmpty(url)) {
            // An empty URL goes straight to the error image, or to no image if none was set.
            imageView.setImageBitmap(errorBitmap);
        } else {
            Bitmap bitmap = getFromMemoryCache(url);
            if (bitmap == null) {
                // The task receives the ImageView as its view. With mode 0 it sets the image on
                // that view directly; with any other mode it searches that view for a descendant
                // tagged with the URL.
                BitmapWorkerTask task = new BitmapWorkerTask(instance, imageView, w, h, mode);
                runningTasks.add(task);
                task.executeOnExecutor(executor, new String[]{url});
            } else if (imageView != null && bitmap != null) {
                // A memory hit is shown synchronously, and no task is created.
                imageView.setImageBitmap(bitmap);
            }
        }
    }


    /**
     * 将图片放到内存缓存
     *
     * @param key    文件名
     * @param bitmap 位图
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Only a key that is not yet cached is stored, so an existing entry is never replaced by a
        // later decode of the same URL.
        if (getFromMemoryCache(key) == null) {
            Log.i("romMemoryCache", "getBitmapFromMemoryCache" + getFromMemoryCache(key) + ",;key:" + key + ",bitmap:" + bitmap);
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * 设置显示错误图片
     *
     * @param resId 图片Resource
     */
    public void setErrorImage(int resId) {
        errorBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
