// Stand-in for the JPush SDK (cn.jpush.android.api): it hands out a registration id made once and
// kept in SharedPreferences, announces a new one as the SDK does, and delivers the notifications
// sent to that id: the backend stand-in's push API publishes them on the MQTT broker (system
// property stubserver.mqtt, default 127.0.0.1:1883) under jpush/<id>, as JSON {alert, android:
// {extras}}, and they reach the app's receivers as ACTION_NOTIFICATION_RECEIVED.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_registration";
    private static final String KEY_ID = "registration_id";

    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Registers this install: the first call makes the registration id and sends it to the app's
     * receivers with {@link #ACTION_REGISTRATION_ID}; later calls keep the stored id.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        boolean isNew = !prefs(app).contains(KEY_ID);
        String id = getRegistrationID(app);
        if (isNew) {
            Intent intent = new Intent(ACTION_REGISTRATION_ID);
            intent.setPackage(app.getPackageName());
            intent.putExtra(EXTRA_REGISTRATION_ID, id);
            app.sendBroadcast(intent);
        }
        if (debugMode) {
            Log.d(TAG, "registration id " + id + (isNew ? " (new)" : ""));
        }
        listen(app, id);
    }

    private static org.eclipse.paho.client.mqttv3.MqttClient client;
    private static int notificationId;

    private static synchronized void listen(final Context app, String id) {
        try {
            if (client != null) {
                client.disconnectForcibly(0, 1000); // 0 would wait for ever on a connection left by an earlier app
                client.close();
            }
            client = new org.eclipse.paho.client.mqttv3.MqttClient("tcp://" + System.getProperty("stubserver.mqtt", "127.0.0.1:1883"),
                    "jpush-" + id, new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
            client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
                public void connectionLost(Throwable cause) {
                }

                public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
                    com.google.gson.JsonObject n = com.google.gson.JsonParser.parseString(
                            new String(message.getPayload(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                    com.google.gson.JsonObject android = n.has("android") ? n.getAsJsonObject("android") : new com.google.gson.JsonObject();
                    Intent intent = new Intent(ACTION_NOTIFICATION_RECEIVED);
                    intent.setPackage(app.getPackageName());
                    intent.putExtra(EXTRA_NOTIFICATION_ID, ++notificationId);
                    intent.putExtra(EXTRA_ALERT, n.has("alert") ? n.get("alert").getAsString() : "");
                    intent.putExtra(EXTRA_EXTRA, android.has("extras") ? android.get("extras").toString() : "{}");
                    app.sendBroadcast(intent);
                }

                public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
                }
            });
            client.connect();
            client.subscribe("jpush/" + id, 1);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            Log.w(TAG, "no push connection: " + e);
            client = null;
        }
    }

    /**
     * The id of this install, made on first use and kept for later runs.
     */
    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences sp = prefs(context);
        String id = sp.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            sp.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
