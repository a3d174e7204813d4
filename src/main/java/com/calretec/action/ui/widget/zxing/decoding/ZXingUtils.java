/*
 * Resolves an image Uri returned by a picker into a file path. getImagePath chooses a lookup by
 * the kind of Uri, and every content lookup goes through queryData, which reads the _data column
 * of the first matching row and always closes its cursor. A null result means no path was found.
 */
package com.calretec.action.ui.widget.zxing.decoding;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 扫码用的工具方法。
 */
public final class ZXingUtils {

    private ZXingUtils() {
    }

    /**
     * 把相册返回的 Uri 转成图片文件路径：file: 直接取路径，媒体库文档按 id 查，其余查 _data 列。
     * 查不到时返回 null。
     */
    public static String getImagePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // A media document id has the form type:id, so "image:42" gives "42", which is
                // matched against _ID in the external images table. With no colon, indexOf gives
                // -1 and the whole id is used.
                String id = documentId.substring(documentId.indexOf(':') + 1);
                return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{id});
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    // A download document id is parsed as a number and appended to the public
                    // downloads Uri. A non-numeric id ends in the catch and gives null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                    return queryData(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // Document Uris from any other provider give null.
            return null;
        }
        // Non-document content Uris are queried directly for their _data column.
        return queryData(context, uri, null, null);
    }

    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, selection, args, null);
            // A null cursor or an empty result falls through to null. The return inside try still
            // runs the finally, so the cursor is closed.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (RuntimeException e) {
            // A provider without a _data column gives no path.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
