/*
 * Click listener that drops repeat taps: a click reaches onSingleClick only when more than one
 * second has passed since the last click that was let through.
 */
package com.calretec.action.ui.listener;

import android.view.View;

/**
 * 一次点击监听
 */
public abstract class OnNoDoubleClickListener implements View.OnClickListener {
    private long lastClickTime = 0l;

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        // The window runs from the last accepted click. With clicks at 0, 500, 1200 and 2100 ms,
        // the 500 and 2100 clicks are dropped. A click exactly 1000 ms later is also dropped,
        // because the test is strictly greater. Because this is wall-clock time, setting the clock
        // back blocks clicks until it passes the stored time again.
        long currentClickTime = System.currentTimeMillis();
        // 距上次生效的点击超过一秒才响应
        if (currentClickTime - lastClickTime > 1000L) {
            lastClickTime = currentClickTime;
            onSingleClick(v);
        }
    }
}
