/*
 * Converts dp to pixels with a screen density read once, at construction.
 */
package com.calretec.action.util;

import android.content.Context;

/**
 * dp 换算成像素
 */
public class DisplayTool {

    private final float density;

    public DisplayTool(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public int toPx(double dp) {
        // Adding 0.5 rounds: density 1.5 and 3 dp give 5 px.
        return (int) (dp * density + 0.5);
    }

    public static int dpToPx(Context context, float dp) {
        return new DisplayTool(context).toPx(dp);
    }
}
