package com.calretec.action.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

/**
 * 通过系统 DownloadManager 下载文件（应用更新的 apk），文件保存到应用外部存储的 Download 目录。
 */
public class FileDownloadManager {

    private static FileDownloadManager instance;

    private final Context context;
    private final DownloadManager downloadManager;

    private FileDownloadManager(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static synchronized FileDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileDownloadManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Queues a download of url to <external files>/Download/fileName, shown in the notification
     * with title and description; returns the download id.
     */
    public long download(String url, String title, String description, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(description);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        return downloadManager.enqueue(request);
    }

    /**
     * The DownloadManager.STATUS_* of a download. A download the system no longer knows is
     * reported as STATUS_FAILED, so that the caller downloads again.
     */
    public int getStatus(long downloadId) {
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return DownloadManager.STATUS_FAILED;
    }

    /** Content URI of a completed download, or null when it has not completed. */
    public Uri getUri(long downloadId) {
        return downloadManager.getUriForDownloadedFile(downloadId);
    }
}
