/*
 * Installs itself as the process-wide default uncaught exception handler and keeps the handler it
 * replaces. On a crash it writes a log with time, app version, device, thread name and stack trace
 * into a crash directory, then logs where the file went. After that it hands the exception to the
 * earlier handler. init must run first so that a context is available. The single shared instance
 * holds both that context and the earlier handler.
 */
package com.calretec.action.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃信息写入 files/crash/ 下的日志文件，再交给原来的默认处理器。
 */
public class CrashHandlerUtil implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandlerUtil";
    private static final CrashHandlerUtil instance = new CrashHandlerUtil();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandlerUtil() {
    }

    public static CrashHandlerUtil getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The application context is kept when there is one. The passed context is used only when
        // getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init keeps the handler found the first time.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // If init never ran, context is null and saveCrashLog throws. The catch below absorbs
            // that, so the crash still reaches the earlier handler.
            File file = saveCrashLog(thread, ex);
            LogUtil.error(TAG, "崩溃日志已保存: " + (file == null ? "null" : file.getAbsolutePath()));
        } catch (Throwable ignored) {
            // Writing the log must never hide the original crash.
        }
        // With no earlier handler, nothing runs after the log is written.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /** Writes the crash to files/crash/crash-yyyyMMdd-HHmmss.log (cache dir when files is unavailable). */
    private File saveCrashLog(Thread thread, Throwable ex) throws Exception {
        // The cache directory is used only when getFilesDir returns null.
        File baseDir = context.getFilesDir() != null ? context.getFilesDir() : context.getCacheDir();
        File dir = new File(baseDir, "crash");
        // If the directory cannot be created, nothing is written and null is returned. The caller
        // logs that as "null".
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        Date now = new Date();
        // The name has one-second precision, and FileWriter truncates an existing file. A second
        // crash within the same second therefore replaces the first log.
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".log");
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        try {
            writer.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            try {
                // A failure to read package info only replaces the version line. The rest of the
                // log is still written.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                writer.println("versionName=" + info.versionName + ", versionCode=" + info.versionCode);
            } catch (Exception e) {
                writer.println("versionName=unknown");
            }
            writer.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT);
            writer.println("thread=" + thread.getName());
            writer.println();
            ex.printStackTrace(writer);
        } finally {
            // Closing in finally releases the file even when printing throws.
            writer.close();
        }
        return file;
    }
}
