/*
 * Wraps one LocalBroadcastManager, created from the application context when the class loads, so
 * broadcasts stay inside the app's process. Every receiver registered here uses the shared
 * Constant.ACTION.INTENT_FILTER, and each sent intent carries only an action string.
 */
package com.calretec.action.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calretec.action.App;
import com.calretec.action.common.Constant;

/**
 * 类描述 广播工具类
 */
public class BroadcastUtil {

    private final static LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getContext());

    /**
     * 注册广播
     *
     * @param receiver ，广播接收者
     */
    public static void registerReceiver(BroadcastReceiver receiver) {
        // The receiver only gets actions that the shared filter matches.
        broadcastManager.registerReceiver(receiver, Constant.ACTION.INTENT_FILTER);
    }

    /**
     * 发送广播
     *
     * @param action action
     */
    public static void sendBroadcast(String action) {
        broadcastManager.sendBroadcast(new Intent(action));
    }

    /**
     * 取消注册广播
     *
     * @param receiver ，广播接收者
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        broadcastManager.unregisterReceiver(receiver);
    }

    /** 同 sendBroadcast(action) */
    public static void send(String action) {
        sendBroadcast(action);
    }
}
