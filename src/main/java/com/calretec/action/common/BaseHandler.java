package com.calretec.action.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 界面用的 Handler：只弱引用所属的 Activity，Activity 已回收或正在关闭时丢弃消息。
 * 构造时传入 null（如 Fragment 在字段初始化时 getActivity() 还为 null）则总是处理消息。
 */
public abstract class BaseHandler extends Handler {

    private final WeakReference<Activity> activityRef;

    public BaseHandler(Activity activity) {
        activityRef = activity == null ? null : new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
        }
        processMessage(msg, msg.what);
    }

    /**
     * @param msg  收到的消息
     * @param what 即 msg.what
     */
    public abstract void processMessage(Message msg, int what);
}
