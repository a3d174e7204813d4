package stubdevice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the appliances the app adds over Wi-Fi, on this machine only (loopback), JDK only.
 * <p>
 * Smart config: the app sends one-byte packets to UDP 9888 whose destination 239.b.c.d carries the
 * data (common.Switcher moves it to 127.b.c.d): lengths 119.7.n and 119.8.n, SSID codes 120.seq.code
 * and password codes 121.seq.code (seq from 9 on, running across both), checksum
 * 122.(9+n).((sum of codes + both lengths + 10) &amp; 0xFF). A socket is not told the address a
 * datagram was sent to, so the stand-in binds one channel for each address it waits for.
 * <p>
 * Discovery: once a config whose checksum holds has come, the devices of devices.txt (uuid did mac)
 * answer the app's request "Request:2.0:T_call:user:token:time:len:ip:port:user:0XFF" (its broadcast
 * lands on 127.0.0.1:9888) with "Response,2.0,T_call,user,token,time,4321,uuid,did,mac,ip,0XFF",
 * sent to the request's sender on the port the request names.
 * <p>
 * Access point: TCP 4321 on 127.0.0.1, see {@link ApServer}.
 */
public final class StubDevice {

    public static final int CONFIG_PORT = 9888;
    /** Channels bound for the code positions at most (256 each). */
    private static final int BUDGET = 8192;

    private final List<String[]> devices = new ArrayList<String[]>();
    private final Selector selector;
    private final Map<String, DatagramChannel> bound = new HashMap<String, DatagramChannel>();
    private final ApServer ap;
    private volatile boolean running = true;

    private int ssidLength = -1;
    private int passwordLength = -1;
    /** Codes per position (SSID then password), -1 while unknown. */
    private int[] codes = new int[0];
    private volatile String ssid;
    private volatile String password;

    private StubDevice(List<String[]> devices) throws IOException {
        this.devices.addAll(devices);
        selector = Selector.open();
        DatagramChannel discovery = DatagramChannel.open();
        discovery.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), CONFIG_PORT));
        discovery.configureBlocking(false);
        discovery.register(selector, SelectionKey.OP_READ, "discovery");
        for (int n = 0; n <= 64; n++) { // a password may be empty (an open network)
            if (n >= 1 && n <= 32) {
                bind("127.119.7." + n);
            }
            bind("127.119.8." + n);
        }
        ap = new ApServer(this);
    }

    /** Starts with the devices of the file named by stubdevice.data (default stubs/device/devices.txt). */
    public static StubDevice start() throws IOException {
        List<String[]> devices = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stubdevice.data", "stubs/device/devices.txt")), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                devices.add(line.trim().split("\\s+"));
            }
        }
        final StubDevice device = new StubDevice(devices);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                device.loop();
            }
        }, "stub-device");
        thread.setDaemon(true);
        thread.start();
        log("smart config on 127.*.*.*:" + CONFIG_PORT + ", access point on 127.0.0.1:" + ApServer.PORT + ", " + devices.size() + " devices");
        return device;
    }

    /** The SSID of the last valid config, or null. */
    public String ssid() {
        return ssid;
    }

    /** The password of the last valid config, or null. */
    public String password() {
        return password;
    }

    /** The last answer of the access point to a config frame (command 0x90 0x80, status), or null. */
    public byte[] apReply() {
        return ap.lastReply();
    }

    /** True when mac (12 hex digits) is one of the devices'. */
    boolean hasMac(String mac) {
        for (String[] device : devices) {
            if (device[2].replace(":", "").equalsIgnoreCase(mac)) {
                return true;
            }
        }
        return false;
    }

    /** The devices took a network through the access point. */
    void joined(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public void stop() {
        running = false;
        selector.wakeup();
        ap.stop();
    }

    private void loop() {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        try {
            while (running) {
                selector.select(500);
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                boolean changed = false;
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    DatagramChannel channel = (DatagramChannel) key.channel();
                    buffer.clear();
                    SocketAddress from = channel.receive(buffer);
                    if (from == null) {
                        continue;
                    }
                    if ("discovery".equals(key.attachment())) {
                        buffer.flip();
                        answer(channel, from, new String(buffer.array(), 0, buffer.limit(), StandardCharsets.UTF_8));
                    } else {
                        changed |= packet(((String) key.attachment()).split("\\."));
                    }
                }
                if (changed) {
                    listen();
                }
            }
        } catch (IOException e) {
            log("stopped: " + e);
        } finally {
            try {
                for (SelectionKey key : selector.keys()) {
                    key.channel().close();
                }
                selector.close();
            } catch (IOException ignored) {
                // closing
            }
        }
    }

    /** One config packet to 127.b.c.d; true when the addresses to listen on change. */
    private boolean packet(String[] a) {
        int b = Integer.parseInt(a[1]);
        int c = Integer.parseInt(a[2]);
        int d = Integer.parseInt(a[3]);
        int n = codes.length;
        if (b == 119) {
            boolean ssidPart = c == 7;
            if ((ssidPart ? ssidLength : passwordLength) == d) {
                return false;
            }
            if (ssidPart) {
                ssidLength = d;
            } else {
                passwordLength = d;
            }
            codes = new int[ssidLength < 0 || passwordLength < 0 ? 0 : ssidLength + passwordLength];
            Arrays.fill(codes, -1);
            return true;
        }
        int position = c - 9;
        if ((b == 120 || b == 121) && position >= 0 && position < n && (b == 120) == (position < ssidLength)) {
            boolean fresh = codes[position] < 0;
            codes[position] = d;
            return fresh && n * 256 > BUDGET;
        }
        if (b == 122 && c == 9 + n && known()) {
            int sum = ssidLength + passwordLength + 10;
            byte[] bytes = new byte[n];
            for (int i = 0; i < n; i++) {
                sum += codes[i];
                bytes[i] = (byte) codes[i];
            }
            if ((sum & 0xFF) == d) {
                String s = new String(bytes, 0, ssidLength, StandardCharsets.UTF_8);
                String p = new String(bytes, ssidLength, passwordLength, StandardCharsets.UTF_8);
                if (!s.equals(ssid) || !p.equals(password)) {
                    log("config received: ssid=" + s + " password=" + p);
                }
                ssid = s;
                password = p;
            } else {
                log("config checksum " + d + " does not hold (computed " + (sum & 0xFF) + ")");
            }
            // Reads the next round afresh, so a new config with the same lengths is seen too.
            Arrays.fill(codes, -1);
            return n * 256 > BUDGET;
        }
        return false;
    }

    private boolean known() {
        for (int code : codes) {
            if (code < 0) {
                return false;
            }
        }
        return codes.length > 0;
    }

    /** Binds the addresses of the code positions still unknown (within the budget) and the checksum. */
    private void listen() throws IOException {
        Set<String> wanted = new HashSet<String>();
        int n = codes.length;
        for (int i = 0, positions = 0; i < n && positions * 256 < BUDGET; i++) {
            if (codes[i] < 0 || n * 256 <= BUDGET) {
                positions++;
                for (int code = 0; code < 256; code++) {
                    wanted.add("127." + (i < ssidLength ? 120 : 121) + "." + (9 + i) + "." + code);
                }
            }
        }
        if (n > 0) {
            for (int code = 0; code < 256; code++) {
                wanted.add("127.122." + (9 + n) + "." + code);
            }
        }
        for (Iterator<Map.Entry<String, DatagramChannel>> it = bound.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DatagramChannel> e = it.next();
            if (!e.getKey().startsWith("127.119.") && !wanted.remove(e.getKey())) {
                e.getValue().close();
                it.remove();
            }
        }
        for (String address : wanted) {
            bind(address);
        }
    }

    private void bind(String address) throws IOException {
        DatagramChannel channel = DatagramChannel.open();
        channel.bind(new InetSocketAddress(InetAddress.getByName(address), CONFIG_PORT));
        channel.configureBlocking(false);
        channel.register(selector, SelectionKey.OP_READ, address);
        bound.put(address, channel);
    }

    /** Answers a discovery request for every device, once a valid config has come. */
    private void answer(DatagramChannel channel, SocketAddress from, String request) throws IOException {
        String[] f = request.trim().split(":");
        if (f.length < 11 || !"Request".equals(f[0]) || !"T_call".equals(f[2]) || ssid == null) {
            return;
        }
        InetSocketAddress to = new InetSocketAddress(((InetSocketAddress) from).getAddress(), Integer.parseInt(f[8]));
        for (String[] device : devices) {
            String reply = "Response," + f[1] + ",T_call," + f[3] + "," + f[4] + "," + f[5] + "," + ApServer.PORT
                    + "," + device[0] + "," + device[1] + "," + device[2] + ",127.0.0.1," + f[10];
            channel.send(ByteBuffer.wrap(reply.getBytes(StandardCharsets.UTF_8)), to);
        }
    }

    static void log(String line) {
        System.out.println("[stub-device] " + line);
    }
}
