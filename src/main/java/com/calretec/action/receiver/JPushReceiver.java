/*
 * Handles JPush broadcasts by branching on the intent action. When a user is logged in, a
 * registration id is sent at once through LoginResult.requestTopic together with the stored
 * "topic" preference. Otherwise the id is kept on the application object. When the user opens a
 * notification, its extra payload is unescaped, parsed into an Events.JPushMessage and posted as a
 * sticky EventBus event; every other action is only logged. bundleToString renders the extras for
 * the log line written before dispatch.
 */
package com.calretec.action.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.calretec.action.application.EJYApplication;
import com.calretec.action.entity.Events;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // The extras are read once here, and every branch except connection change takes its
        // values from this bundle.
        Bundle bundle = intent.getExtras();
        LogUtil.debug("JPush", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            LogUtil.debug("JPush", "[MyReceiver] 接收Registration Id : " + regId);
            // A logged-in user gets the topic request right away; otherwise only the id is stored
            // and this receiver makes no request.
            if (LoginResult.getInstance(context).isLoggedIn()) {
                LoginResult.getInstance(context).requestTopic(EJYApplication.getInstance().getLoginUserId(), regId, AppPreferences.getInstance().getString("topic"));
            } else {
                EJYApplication.getInstance().setRegistrationId(regId);
            }
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            LogUtil.debug("JPush", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            LogUtil.debug("JPush", "[MyReceiver] 接收到推送下来的通知");
            LogUtil.debug("JPush", "[MyReceiver] 接收到推送下来的通知的ID: " + bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            String action = intent.getAction();

            LogUtil.debug("JPush", "[MyReceiver] 用户点击打开了通知");
            // The payload is a JSON string whose nested objects arrive as quoted, escaped strings.
            // For {"data":"{\"id\":1}"} the three replacements yield {"data":{"id":1}}. Every
            // backslash is dropped, including ones escaping quotes inside real string values.
            Object obj = bundle.get("cn.jpush.android.EXTRA");
            String jsonData = obj.toString();
            LogUtil.debug("JPush", jsonData);
            String json = jsonData.replace("\"{", "{").replace("}\"", "}").replace("\\", "");
            LogUtil.debug("JPush", json);
            Events.JPushMessage entity = JsonUtil.parseObject(json, Events.JPushMessage.class);
            // A null parse result, or a message without data, is only logged. Posting sticky keeps
            // the latest message, so a subscriber that registers after this call still receives
            // it.
            if (entity != null && entity.data != null) {
                EventBus.getDefault().postSticky(entity);
            } else {
                LogUtil.debug("HtpUtil", "数据格式错误" + json);
            }
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            LogUtil.debug("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            LogUtil.debug("JPush", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            LogUtil.debug("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * Builds one "\nkey:..., value:..." line per extra. The notification id and the connection
     * flag are read with their typed getters. The JPush extra JSON is expanded into one line per
     * inner key, so {"a":1,"b":"x"} gives two lines tagged with the extra's key.
     */
    private static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // An empty extra adds no line; the loop moves on after an info log.
                if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
                    Log.i("JPush", "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();
                    LogUtil.debug(json.toString());
                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // On malformed JSON no lines are added for this key, and the remaining keys
                    // still render.
                    LogUtil.error("JPush", "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }
}
