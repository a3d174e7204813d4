package com.calretec.action.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The title bar of the older screens: the newer generation's {@link com.calretec.action.ui.widget.TopBar}
 * under the older one's name, with its title setters.
 */
public class TopBar extends com.calretec.action.ui.widget.TopBar {

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopBarTitle(String title) {
        setTitle(title);
    }

    public void setTopBarTitle(int titleResId) {
        setTitle(titleResId);
    }
}
