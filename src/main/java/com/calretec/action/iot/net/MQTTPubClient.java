/*
 * Keeps one MQTT subscription for JavaScript callers and turns JSON messages on the subscribed
 * topic into sticky EventBus events. connect runs on a new thread and calls openConnection, which
 * replaces any earlier client, connects, installs MqttCallBack and subscribes. Failed connects and
 * lost connections go through scheduleReconnect, which retries after three seconds while the
 * reconnect flag is set; disconnect clears that flag. The server, topic, client id and credential
 * are kept in fields so a retry can repeat the last connect call.
 */
package com.calretec.action.iot.net;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.calretec.action.entity.Events;
import com.calretec.action.iot.lib.IOTMessage;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;

public class MQTTPubClient {

    private static MQTTPubClient instance;

    private String serverUri;
    private String credential;
    private String topic;
    private String clientId = "";
    private MqttClient client;
    /**
     * Forwards a message object to the registered WebViews through IOTMessage, on the Looper of
     * the thread that first builds the singleton, since the Handler takes no arguments.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            IOTMessage.getInstance().postToWebViews(msg.obj);
        }
    };

    private boolean reconnect;
    private ArrayList<Object> pendingMessages = new ArrayList<Object>();

    private MQTTPubClient(){
        this.clientId = "";
        this.topic = "";
    }

    public static MQTTPubClient getInstance(){
        if (instance == null)
            instance =  new MQTTPubClient();
        return instance;
    }

    /**
     * The arguments are stored first so scheduleReconnect can retry with them even when this
     * connect attempt throws.
     */
    private void openConnection(String serverUri,String credential,String topic,String clientId){

        try {
            this.clientId = clientId;
            this.topic = topic;
            this.serverUri = serverUri;
            this.credential = credential;
            // The old client is closed before a new one, possibly with another client id, replaces
            // it.
            if (client != null) {
                try {
                    client.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            client = new MqttClient(serverUri,clientId,new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            // The client pings every 10 seconds when idle and gives up connecting after 10
            // seconds.
            options.setKeepAliveInterval(10);
            options.setConnectionTimeout(10);
            // If this client drops without disconnecting, the broker publishes a retained "close"
            // at QoS 1 on the same topic; messageArrived ignores that payload.
            options.setWill(client.getTopic(topic), "close".getBytes(), 1, true);
            client.connect(options);
            // The callback is installed before subscribing so messages delivered for the
            // subscription reach messageArrived.
            client.setCallback(new MqttCallBack());
            client.subscribe(topic,1);

            LogUtil.debug("MQTTPubClient","--连接mqtt成功 clientId:["+clientId+"]; topicName["+topic+"]");
        } catch (MqttException e) {
            e.printStackTrace();
            // A failure in connect or subscribe leads to a retry if reconnect is still set.
            scheduleReconnect();
        }
    }

    public void disconnect(){

        // Cleared first so a later scheduleReconnect call schedules nothing.
        reconnect = false;

        // Nothing happens when the client is absent or already disconnected; client is set to null
        // only after a successful close.
        if (client != null && client.isConnected()) {
            try {

                client.disconnect();
                client.close();
                client = null;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    protected void scheduleReconnect() {
        synchronized (this) {
            if (reconnect) {

                // A one-shot Timer that cancels itself inside run, so its thread ends after the
                // single retry; the retry is skipped if a connection came up in the meantime.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        if (!isConnected())
                            connect(serverUri,credential,topic,clientId);
                    }
                },3000);

            }
        }
    }

    @JavascriptInterface
    public void connect(final String serverUri,final String credential, final String topic,final String clientId){

        LogUtil.debug("MQTTPubClient","正在连接MQTT");
       // Each call starts its own thread, so the blocking MQTT connect stays off the calling
       // thread; the lock covers only starting that thread, not the connect itself.
       synchronized (this){
           Thread thread = new Thread(){
               @Override
               public void run() {
                   // Set on every call so that failures keep scheduling retries until disconnect
                   // clears it.
                   reconnect=true;
                   if (client != null && client.isConnected()) {
                       // With the same client id and a live connection nothing is done, even if
                       // the server or topic differ. A different id disconnects, which clears
                       // reconnect, so the flag is set again before reopening.
                       if (!clientId.equals(instance.clientId)) {
                           disconnect();
                           reconnect=true;
                           openConnection(serverUri,credential,topic,clientId);
                       }
                   } else
                       openConnection(serverUri,credential,topic,clientId);
               }
           };
           thread.start();
        }
    }

    public boolean isConnected(){
        return (client != null && client.isConnected());
    }

    public class MqttCallBack implements MqttCallback{

        @Override
        public void connectionLost(Throwable throwable) {
            scheduleReconnect();
        }

        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
            try {
                // Splits the payload on semicolons and joins the pieces back together, which
                // removes every semicolon: a payload a;b;c becomes abc.
                String ip = mqttMessage.toString();
                String[]  strings = ip.split(";");
                LogUtil.debug("MQTTPubClient", strings==null ? "strings==null":strings.length);

                StringBuffer buffer = new StringBuffer();
                for (int i = 0;i<strings.length ; i++) {
                    buffer.append(strings[i]);
                }
                String sendjson = buffer.toString();
                LogUtil.debug("MQTTPubClient",sendjson);
                // The retained will payload set in openConnection is dropped here.
                if ("close".equals(sendjson))
                    return;

                // Non-JSON text is dropped without logging; JSON that fails to map to the entity
                // is logged as an error.
                if (!JsonUtil.isValidJson(sendjson))
                    return;
                Events.JPushMessage.JPushMessageEntity messageEntity = JsonUtil.parseObject(sendjson,Events.JPushMessage.JPushMessageEntity.class);
                if ( messageEntity==null ){
                    LogUtil.error("MQTTPubClient","数据格式错误"+sendjson);
                }
                else {
                     // Posted sticky, so a subscriber that registers later still receives the
                     // latest message.
                     EventBus.getDefault().postSticky(messageEntity);
                    LogUtil.debug("MQTTPubClient",messageEntity.toString());
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
            try {
                // Logs the message of a delivered publish; getMessage can throw MqttException,
                // which is printed.
                String token  = iMqttDeliveryToken.getMessage().toString();
                LogUtil.debug("MQTTPubClient",token==null ? "":token);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }


}
