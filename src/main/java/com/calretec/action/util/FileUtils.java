package com.calretec.action.util;

import android.text.TextUtils;

import java.io.File;

/** Files on the phone's storage. */
public class FileUtils {

    /** Deletes the file at path; false when there is none (an empty path included). */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
