/*
 * Holds the appearance settings for one swipe-menu button, which SwipeMenuLayout reads when it
 * builds the button's TextView.
 */
package com.calretec.action.ui.widget.swipemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 滑动菜单中的一项：背景、文字、文字大小（sp）、文字颜色和宽度（px）。
 */
public class SwipeMenuItem {

    private final Context context;
    private Drawable background;
    private String title;
    /**
     * Read as sp when applied to the button text.
     */
    private int titleSize = 14;
    /**
     * ARGB value, opaque white by default.
     */
    private int titleColor = 0xffffffff;
    /**
     * Used as the button's layout width in pixels; the default of zero gives the button no width.
     */
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
