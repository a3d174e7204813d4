// Stand-in for the lidong PDFView (com.lidong.pdf.util.OnNoDoubleClickListener): a click listener
// that ignores a click coming within a second of the last one it let through.
package com.lidong.pdf.util;

import android.os.SystemClock;
import android.view.View;

public abstract class OnNoDoubleClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 1000L;
    private long lastClickTime = -MIN_INTERVAL;

    public abstract void onNoDoubleClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_INTERVAL) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }
}
