/*
 * Reports and clears the application's internal cache directory. getCacheSize walks the directory
 * tree summing file lengths and formats the total in 1024-based units. clearCache first deletes
 * three fixed image files from the public DCIM folder, then deletes the whole cache directory,
 * including the directory itself.
 */
package com.calretec.action.util;

import android.os.Environment;

import com.calretec.action.application.EJYApplication;

import java.io.File;
import java.math.BigDecimal;

/**
 * 清除缓存
 */
public class CacheManagerUtil {
    /**
     * Resolved once when the class loads, so the application instance must exist before this class
     * is first used.
     */
    public static File cacheDir = EJYApplication.getInstance().getCacheDir();

    private static String formatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {

            // Below 1 KB the raw double is printed, so 512 bytes gives "512.0Byte".
            String resultSize = size + "Byte";
            return resultSize;
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            // Rounding mode 4 is ROUND_HALF_UP to two places: 1536 bytes is 1.5 KB and prints
            // "1.50KB"; 1,572,864 bytes prints "1.50MB".
            String reslutSize = result1.setScale(2, 4).toPlainString()+ "KB";
            return reslutSize;
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            String resultSize = result2.setScale(2, 4).toPlainString()+ "MB";
            return resultSize;
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            String resultSize = result3.setScale(2, 4).toPlainString() + "GB";
            return resultSize;
        }
        // Unlike the other branches, this builds the BigDecimal straight from the double; setScale
        // still rounds it to two places.
        BigDecimal result4 = new BigDecimal(teraBytes);
        String resultSize = result4.setScale(2, 4).toPlainString() + "TB";
        return resultSize;
    }

    /**
     * 清除缓存
     *
     * @return 是否成功
     */
    public static boolean clearCache() {

        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        deleteRecursively(new File(dcimDir,"app_download_qr_code.png"));
        deleteRecursively(new File(dcimDir,"temp_head_image.png"));
        deleteRecursively(new File(dcimDir,"device_qr_code.png"));

        // The return value reflects only the cache directory; the DCIM deletions report nothing.
        return clearFile(cacheDir);
    }

    private static boolean clearFile(File directory){
        try {
            if (directory != null &&directory.exists()) {
                deleteRecursively(directory);
                // deleteRecursively ignores individual delete failures, so true only means the
                // directory existed when the call began.
                return true;
            } else {
                LogUtil.debug("HttpUtil",null == directory ? "directory == null" : "文件错误:" + directory.getAbsolutePath());
            }
        } catch (Exception e) {
            LogUtil.debug("HttpUtil",e.getMessage());
        }

        return false;
    }

    public static String getCacheSize() {
        return formatSize(calculateSize(cacheDir));
    }

    //递归清空
    private static void deleteRecursively(File fileOrDirectory) {
        // Children are removed first because File.delete cannot remove a non-empty directory.
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);
        fileOrDirectory.delete();
    }

    private static long calculateSize(File dir) {
        long size = 0;
        try {
            if (dir != null && dir.exists()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        size += calculateSize(files[i]);
                    } else {
                        size += files[i].length();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the walk is rethrown unchecked, so getCacheSize fails instead
            // of returning a partial total.
            throw new RuntimeException(e);
        }
        return size;
    }
}
