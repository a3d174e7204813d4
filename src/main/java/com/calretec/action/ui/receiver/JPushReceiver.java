/*
 * Handles JPush broadcasts. It logs all extras, then branches on the action. A registration ID is
 * either parked in App.Intent_data.channelId when no user data is stored yet, or bound at once. A
 * received notification has its extra string unquoted and parsed into JPushMessageEntity; message
 * type 30001 sets the service-unavailable flag and text in App.Intent_data and sends a local
 * broadcast. Every other action is only logged.
 */
package com.calretec.action.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.calretec.action.App;
import com.calretec.action.entity.JPushMessageEntity;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    // 打印所有的 intent extra 数据
    private static String extrasToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Each known key is read with its own type: the notification ID as an int and the
        // connection flag as a boolean. The extra JSON is expanded into one line per inner key;
        // any other key is read as a string.
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\n" + "key:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\n" + "key:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // An empty extra string adds nothing for this key.
                if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
                    LogUtil.debug("HTTP_TAG", "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();

                    LogUtil.debug("HTTP_TAG", json.toString());
                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\n" + "key:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    LogUtil.info("HTTP_TAG", "Get message extra JSON error!");
                }
            } else {
                sb.append("\n" + "key:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        LogUtil.debug("HTTP_TAG", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + extrasToString(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);

            LogUtil.debug("HTTP_TAG", "[MyReceiver] 接收Registration Id : " + regId);
             // With no user data yet, the ID waits in channelId; otherwise it is bound straight
             // away.
             if (App.Intent_data.userData == null) {// 暂存注册ID
                    App.Intent_data.channelId = regId;
            } else {
                    App.getInstance().bindRegistrationId(regId);
            }

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            LogUtil.debug("HTTP_TAG", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            LogUtil.debug("HTTP_TAG", "[MyReceiver] 接收到推送下来的通知");
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            LogUtil.debug("HTTP_TAG", "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            String extra = bundle.get("cn.jpush.android.EXTRA").toString();
            LogUtil.debug("HTTP_TAG", extra);
            // Turns an embedded JSON string into a nested object. For example,
            // {"data":"{\"a\":1}"} becomes {"data":{"a":1}} once "{ becomes {, }" becomes } and
            // backslashes are removed. The result is what JsonUtil parses into JPushMessageEntity.
            String da = extra.replace("\"{", "{").replace("}\"", "}").replace("\\", "");
            LogUtil.debug("HTTP_TAG", da);
            JPushMessageEntity entity=  JsonUtil.fromJson(da,JPushMessageEntity.class);
            // Each level is null-checked, so a parse that yields nothing, or a message without
            // data, changes no state.
            if (entity != null) {
                if (entity.data != null) {
                    if (30001==entity.data.ejcloudMessageType) {
                        App.Intent_data.serviceUnavailable =true;
                        App.Intent_data.serviceMessage = entity.data.ejcloudMessageMessage;
                        // Other receivers learn of the flag through this broadcast name; the
                        // message text is read from App.Intent_data.
                        BroadcastUtil.sendBroadcast("J_PUSH_NOTIFICATION_RECEIVED_TYPE_30001");
                    }
                }
            }

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

            intent.getAction();
            LogUtil.debug("HTTP_TAG", "[MyReceiver] 用户点击打开了通知");
            String extra = bundle.get("cn.jpush.android.EXTRA").toString();
            LogUtil.debug("HTTP_TAG", extra);

            // The extra is unquoted as in the notification branch, but here it is only logged.
            String da = extra.replace("\"{", "{").replace("}\"", "}").replace("\\", "");
            LogUtil.debug("HTTP_TAG", da);

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

            LogUtil.debug("HTTP_TAG", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {

            // False is used when the extra is missing.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            LogUtil.debug("HTTP_TAG", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            LogUtil.debug("HTTP_TAG", "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }
}
