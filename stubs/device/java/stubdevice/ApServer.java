package stubdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The access-point side of the device stand-in: TCP 4321 on 127.0.0.1, as a device in hotspot mode
 * serves it. A v04 frame (0x04, length of what follows up to the checksum (2 bytes), command (2),
 * message id (4), timestamp (8), payload, checksum = two's complement of the sum of the bytes
 * before it) with command 0x90 0x00 and payload [0][mac 6][ssid length][ssid][password length]
 * [password] is answered with command 0x90 0x80 and payload [status]: 0 when the frame parses, its
 * checksum holds and the mac is one of the devices'; 1 otherwise. On status 0 the devices take the
 * network, as a smart config would give it.
 */
final class ApServer {

    static final int PORT = 4321;

    private final StubDevice device;
    private final ServerSocket server;
    private volatile byte[] lastReply;

    ApServer(StubDevice device) throws IOException {
        this.device = device;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "stub-device-ap");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(60 * 1000);
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    byte[] reply = answer(Arrays.copyOf(buffer, n));
                    if (reply != null) {
                        out.write(reply);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // the app closed the link
            }
        }
    }

    /** The reply to one frame, or null for a frame of another command. */
    byte[] answer(byte[] frame) {
        int status = 1;
        boolean framed = frame.length > 17 && (frame[0] & 0x7F) == 0x04
                && ((frame[1] & 0xFF) << 8 | frame[2] & 0xFF) == frame.length - 4;
        if (!framed || (frame[3] & 0xFF) != 0x90 || frame[4] != 0) {
            StubDevice.log("access point: not a config frame " + hex(frame));
            if (!framed) {
                return null;
            }
        }
        int sum = 0;
        for (byte b : frame) {
            sum += b;
        }
        ByteBuffer p = ByteBuffer.wrap(frame, 17, frame.length - 18);
        if ((sum & 0xFF) == 0 && p.remaining() >= 9 && p.get() == 0) {
            byte[] mac = new byte[6];
            p.get(mac);
            byte[] ssid = new byte[p.get() & 0xFF];
            if (p.remaining() > ssid.length) {
                p.get(ssid);
                byte[] password = new byte[p.get() & 0xFF];
                if (p.remaining() == password.length) {
                    p.get(password);
                    String macText = hex(mac);
                    if (device.hasMac(macText)) {
                        status = 0;
                        device.joined(new String(ssid, StandardCharsets.UTF_8), new String(password, StandardCharsets.UTF_8));
                    }
                    StubDevice.log("access point: config for " + macText + " ssid=" + new String(ssid, StandardCharsets.UTF_8) + " status " + status);
                }
            }
        } else {
            StubDevice.log("access point: frame does not parse or its checksum does not hold");
        }
        ByteBuffer r = ByteBuffer.allocate(19);
        r.put(frame[0]).putShort((short) 15).put((byte) 0x90).put((byte) 0x80)
                .put(frame, 5, 4).putLong(System.currentTimeMillis()).put((byte) status);
        int s = 0;
        for (int i = 0; i < 18; i++) {
            s += r.get(i);
        }
        r.put((byte) -s);
        lastReply = r.array();
        return lastReply;
    }

    /** The last reply sent, or null. */
    byte[] lastReply() {
        return lastReply;
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closed
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
