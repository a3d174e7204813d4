/*
 * Converts dp and sp values to whole pixels with the app context's display metrics, and reads the
 * status and navigation bar heights from the platform's own dimension resources.
 */
package com.calretec.action.util;

import android.content.res.Resources;
import android.util.TypedValue;

import com.calretec.action.App;

/**
 * 尺寸换算
 */
public class DimenUtil {

    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources().getDisplayMetrics()));
    }

    public static int spToPx(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources().getDisplayMetrics()));
    }

    /** 状态栏高度，取不到时为 0 */
    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    /** 底部虚拟按键栏高度，取不到时为 0 */
    public static int getVirtualBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    private static int getSystemDimension(String name) {
        int id = resources().getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 for a name the platform lacks, so such a bar reads as 0 pixels
        // instead of throwing.
        return id > 0 ? resources().getDimensionPixelSize(id) : 0;
    }

    private static Resources resources() {
        return App.getContext().getResources();
    }
}
