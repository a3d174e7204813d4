package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The backend stand-in's way of pushing the app's MQTT message types (10001, 20010, 21007, 21008,
 * 40001 ...): one MQTT 3.1.1 publish (QoS 0) to the broker at the system property stubserver.mqtt
 * (default 127.0.0.1:1883), JDK only.
 */
public final class MqttPublisher {
    private MqttPublisher() {
    }

    /** Publishes payload to topic; returns false when the broker can't be reached. */
    public static boolean publish(String topic, String payload) {
        String[] broker = System.getProperty("stubserver.mqtt", "127.0.0.1:1883").split(":");
        try (Socket socket = new Socket(broker[0], Integer.parseInt(broker[1]))) {
            socket.setSoTimeout(3000);
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream connect = new ByteArrayOutputStream();
            string(connect, "MQTT");
            connect.write(4);                   // protocol level 3.1.1
            connect.write(2);                   // clean session
            connect.write(0);
            connect.write(30);                  // keep alive
            string(connect, "stub-server-" + System.nanoTime() % 1000000);
            packet(out, 0x10, connect.toByteArray());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] connack = new byte[4];
            in.readFully(connack);
            if (connack[0] != 0x20 || connack[3] != 0) {
                return false;
            }
            ByteArrayOutputStream publish = new ByteArrayOutputStream();
            string(publish, topic);
            publish.write(payload.getBytes(StandardCharsets.UTF_8));
            packet(out, 0x30, publish.toByteArray());
            packet(out, 0xE0, new byte[0]);    // disconnect
            out.flush();
            StubServer.log("mqtt " + topic + " " + payload);
            return true;
        } catch (IOException | RuntimeException e) {
            StubServer.log("mqtt publish failed: " + e);
            return false;
        }
    }

    private static void string(ByteArrayOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length & 0xff);
        out.write(b);
    }

    private static void packet(OutputStream out, int type, byte[] body) throws IOException {
        out.write(type);
        int length = body.length;
        do {
            int digit = length % 128;
            length /= 128;
            out.write(length > 0 ? digit | 0x80 : digit);
        } while (length > 0);
        out.write(body);
    }
}
