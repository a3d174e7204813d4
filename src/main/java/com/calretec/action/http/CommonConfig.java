package com.calretec.action.http;

import android.os.Environment;

import java.io.File;

/**
 * 公共配置: directories the app keeps its files in.
 */
public final class CommonConfig {

    /** Root folder of the app on external storage, ending with a separator. */
    public static final String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "EJY" + File.separator;

    /** Image cache folder; ImageLoaderManager appends the user's phone number to it. */
    public static final String ICON_DIR = APP_DIR + "icon" + File.separator;

    private CommonConfig() {
    }
}
