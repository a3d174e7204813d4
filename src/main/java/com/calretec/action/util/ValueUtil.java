/*
 * Reads strings, colors, drawables, dimensions and bitmaps through the app-wide context, and reads
 * or sets the status bar color of an activity's window.
 */
package com.calretec.action.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.calretec.action.App;

/**
 * 读取资源值，及状态栏颜色
 */
public class ValueUtil {

    public static String getString(int resId) {
        return App.getContext().getString(resId);
    }

    public static String getFormattedString(int resId, Object... args) {
        // args fill the format placeholders of the string resource in order.
        return App.getContext().getString(resId, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(App.getContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(App.getContext(), resId);
    }

    public static float getDimension(int resId) {
        // Returns pixels for the current display, as a float without rounding.
        return App.getContext().getResources().getDimension(resId);
    }

    public static Bitmap getBitmap(int resId) {
        return BitmapFactory.decodeResource(App.getContext().getResources(), resId);
    }

    /** 当前状态栏颜色 */
    public static int getStatusBarColor(Activity activity) {
        return activity.getWindow().getStatusBarColor();
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // The status bar color is only drawn when the window draws system bar backgrounds, so the
        // flag is set before the color.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }
}
