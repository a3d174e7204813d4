/*
 * Same one-second guard as OnNoDoubleClickListener, applied to list item clicks: onSingleItemClick
 * runs only when more than 1000 ms have passed since the last item click that was let through.
 */
package com.calretec.action.ui.listener;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnNoDoubleItemClickListener implements AdapterView.OnItemClickListener {
    private long lastClickTime = 0l;

    public abstract void onSingleItemClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first click always passes, because lastClickTime starts at 0 and current time is far
        // past it. Later clicks are timed from the last accepted one, so fast taps on different
        // rows are also dropped.
        long currentClickTime = System.currentTimeMillis();
        // 距上次生效的点击超过一秒才响应
        if (currentClickTime - lastClickTime > 1000L) {
            lastClickTime = currentClickTime;
            onSingleItemClick(parent, view, position, id);
        }
    }
}
