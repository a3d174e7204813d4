/*
 * Keeps one MQTT connection per process, subscribed to a single topic, and turns incoming JSON
 * into a parsed response that the app learns about through a broadcast. connect stores the broker
 * URL, device id and topic. startConnect then builds a client id and, on a pool thread, closes any
 * old client before doConnect opens a new one. A failed connect or a lost connection sets
 * reconnecting and hands off to scheduleReconnect, which retries after a delay. Client creation,
 * closing and retries all lock on the helper instance, so they do not overlap.
 */
package com.calretec.action.common.device;

import com.calretec.action.common.Switcher;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ThreadPoolUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClientHelper {

    /**
     * Read from Switcher.tcpUrl on every connect call, so a changed setting takes effect at the
     * next connect.
     */
    private String brokerUrl;
    private String topic;
    private String deviceId;
    private String clientId;
    /**
     * Null until the first attempt and again after closeClient succeeds.
     */
    private MqttClient client;
    /**
     * True from the start of an attempt until connect and subscribe both succeed. It is volatile
     * because connectionLost and scheduleReconnect read or write it outside the helper's lock.
     */
    private volatile boolean reconnecting;
    /**
     * Fixed for the life of the singleton, so reconnects in one process reuse the same client id
     * as long as deviceId is unchanged.
     */
    private final String instanceUuid = UUID.randomUUID().toString();

    /**
     * Written in messageArrived before the broadcast is sent. The broadcast call passes only an
     * action string, so receivers read the parsed entity from this field.
     */
    public MqttResponseEntity lastResponse;

    /********* singleton ********/
    private static class SingletonHolder {
        /**
         * Holder idiom: the JVM creates the instance once, on the first getInstance call, under
         * class-initialisation locking.
         */
        private static MqttClientHelper instance = new MqttClientHelper();
    }

    private MqttClientHelper() {
    }

    public static MqttClientHelper getInstance() {
        return SingletonHolder.instance;
    }

    /********** end singleton*************/

    private void startConnect() {
        // "user-" takes 5 of the 20 characters, so after the cut only the first 15 characters of
        // StringUtil.concat's result remain.
        clientId = "user-" + StringUtil.concat(deviceId, instanceUuid);
        // Truncate the client id to 20 characters
        if (clientId.length() > 20) {
            clientId = clientId.substring(0, 20);
        }

        LogUtil.debug("MQTT_TAG", StringUtil.formatPair("mqttClientId", clientId));
        // Runs off the calling thread because MqttClient.connect blocks for up to the 10-second
        // connection timeout set in doConnect.
        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the same monitor as the synchronized doConnect and closeClient, so this
                // thread already holds it when it calls them.
                synchronized (MqttClientHelper.this) {
                    // 标记正在重连
                    reconnecting = true;
                    if (client == null) {
                        doConnect();
                    } else {
                        // closeClient also sets client to null, whether or not it is connected.
                        closeClient();
                        doConnect();
                    }
                }
            }
        });
    }

    private synchronized void doConnect() {
        MqttConnectOptions options;
        try {
            if (!reconnecting) {
                LogUtil.debug("MQTT_TAG","----------------------------------------------正在连接mqtt...");
            }
            reconnecting = true;
            // Releases the previous client's resources before a new one replaces it. A close
            // failure is only printed, and the old reference is overwritten anyway.
            if (client != null) {
                try {
                    client.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            // MemoryPersistence keeps in-flight QoS 1 state in memory only, so that state is gone
            // when the process ends.
            client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
            options = new MqttConnectOptions();
            // With a 10-second keep-alive, the broker treats a silent client as gone after about
            // one and a half intervals and then publishes the will.
            options.setKeepAliveInterval(10);
            options.setConnectionTimeout(10);
            MqttTopic willTopic = client.getTopic(topic);
            // If the connection ends without a clean disconnect, the will publishes the payload
            // "close" on the subscribed topic at QoS 1 and retained. messageArrived recognises
            // that payload.
            options.setWill(willTopic, "close".getBytes(), 1, true);
            client.connect(options);
            // The callback is set before subscribing, so a retained message delivered as soon as
            // the subscription takes effect still reaches messageArrived.
            client.setCallback(new MqttCallBack());// 设置回调
            client.subscribe(topic, 1);// 订阅
            LogUtil.debug("MQTT_TAG","----------------------------------------------连接mqtt成功");
            reconnecting = false;
        } catch (MqttException e) {
            LogUtil.error("REPEAT_TAG","----mqtt connect error \n" + e.getMessage());
            e.printStackTrace();
            LogUtil.error("REPEAT_TAG","----------------------------------------------连接mqtt失败");
            // Any exception from creating, connecting or subscribing lands here. If the
            // constructor succeeded, client holds the new unconnected instance, so the retry's
            // null and isConnected check lets the next attempt run.
            this.reconnecting = true;
            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        // Read without the lock; because the flag is volatile, the caller's write just before this
        // call is visible here.
        if (reconnecting) {
            LogUtil.error("REPEAT_TAG","----------------------------------------------正在重新连接mqtt...");
            synchronized (this) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // A retry is dropped when client is null, so disconnect() ends the retry
                        // chain. Each failed attempt schedules the next one 3000 ms later on a new
                        // Timer, which ends once it has run.
                        synchronized (MqttClientHelper.this) {
                            if (client != null && !client.isConnected()) {
                                doConnect();
                            }
                        }
                    }
                }, 3000L);
            }
        }
    }


    private class MqttCallBack implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            LogUtil.error("MQTT_TAG","connectionLost \n" + cause.getMessage());
            // Paho calls this after an established connection drops. client is still non-null and
            // not connected, so the scheduled retry goes ahead.
            reconnecting = true;
            scheduleReconnect();
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            LogUtil.debug("MQTT_TAG","deliveryComplete \n" + token);
        }

        @Override
        public void messageArrived(String topicName, MqttMessage mqttMessage) throws Exception {
            LogUtil.debug("REPEAT_TAG", StringUtil.stringify(mqttMessage));
            // Splitting on ";" and joining the parts again removes every semicolon, e.g. "a;b;"
            // becomes "ab" before the checks below.
            String[] split = mqttMessage.toString().split(";");
            LogUtil.debug("REPEAT_TAG", StringUtil.stringify(split));
            String message = "";
            for (String s : split) {
                message += s;
            }
            LogUtil.debug("REPEAT_TAG", message);

            // "close" is the will payload set in doConnect, so it arrives when this or another
            // client on the topic drops uncleanly.
            if ("close".equals(message)) {
                LogUtil.error("MQTT_TAG", "----------------------------------------------mqtt 收到的数据为close");
            } else if (JsonUtil.isJson(message)) {
                // A failed parse leaves lastResponse null and returns before the broadcast.
                lastResponse = JsonUtil.fromJson(message, MqttResponseEntity.class);
                if (lastResponse == null) {
                    LogUtil.error("REPEAT_TAG", "mqtt 数据格式错误" + message);
                    return;
                }
                LogUtil.debug("REPEAT_TAG", "mqtt 数据格式 \n" + lastResponse.toString());
                BroadcastUtil.sendBroadcast("MQTT_MESSAGE_ARRIVED");
            } else {
                LogUtil.error("MQTT_TAG", "---------------------------------------------- other");
            }
        }
    }


    private synchronized void closeClient() {
        if (client != null) {
                try {
                    LogUtil.debug("MQTT_TAG","----------------------------------------------正在断开mqtt连接...");
                    // Disconnects only a connected client but closes it in either case.
                    if (client.isConnected()) {
                        client.disconnect();
                    }
                    client.close();
                    client = null;
                    LogUtil.debug("MQTT_TAG","----------------------------------------------断开mqtt连接成功");
                } catch (MqttException e) {
                    e.printStackTrace();
                    LogUtil.error("MQTT_TAG","----断开mqtt连接失败 \n" + e.getMessage());
                }
        }
    }

    public void connect(final String deviceId, final String topic) {
        brokerUrl = Switcher.tcpUrl;
        LogUtil.debug("MQTT_TAG", StringUtil.formatPair("mqtt_server", brokerUrl));
        if (StringUtil.isNotEmpty(new CharSequence[]{deviceId, topic})) {
            this.deviceId = deviceId;
            this.topic = topic;
            startConnect();
        } else {
            // When the check fails, both values are still stored after 1500 ms. A connect then
            // starts if there is a topic (an empty device id still gives a client id), since an
            // empty topic can't be subscribed to.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    MqttClientHelper.this.deviceId = deviceId;
                    MqttClientHelper.this.topic = topic;
                    if (StringUtil.isNotEmpty(topic)) {
                        startConnect();
                    }
                }
            }, 1500L);
        }
    }

    public void disconnect() {
        closeClient();
    }
}
