/*
 * Keeps the toast being shown in a static field, which is read and written only on the main
 * thread.
 */
package com.calretec.action.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calretec.action.App;

/**
 * 短时提示。只保留一个 Toast，新的提示会替换正在显示的那个；可在任意线程调用。
 */
public class ToastUtil {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Toast toast;

    public static void showToast(final String message) {
        // Off the main thread the call re-posts itself to the main looper, so the rest of the
        // method always runs there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(message);
                }
            });
            return;
        }
        // Cancelling first makes the new message replace the current one instead of waiting in
        // line behind it.
        cancel();
        toast = Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(int resId) {
        showToast(App.getContext().getString(resId));
    }

    /** 取消正在显示的提示 */
    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
