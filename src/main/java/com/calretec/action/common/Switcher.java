package com.calretec.action.common;

import java.net.URI;

public final class Switcher {

    /**
     * The JVM system property that points every host the code names at one server, for example
     * {@code -Dcalretec.server=http://127.0.0.1:18080}. Without it the code's own hosts stay.
     */
    public static final String SERVER_PROPERTY = "calretec.server";

    private static int hostIndex = 5;
    public static String apiUrl = "";
    public static String tcpUrl = "";
    public static String webUrl = host("https://www.vendor-home.example");
    public static String recipeUrl = host("https://recipe.vendor-home.example");
    /** The shop's mobile site; a product path or a shop path is appended to it. */
    public static String shopUrl = host("https://shop.vendor-home.example/m-wap");
    private static final String[] hosts = new String[]{
            "",
            "apis.device-backend.example",
            "192.168.1.74",
            "cert.sample-vendor.example",
            "203.0.113.3",
            "192.168.1.52",
            "192.168.1.251",
            "iot-apis.vendor-home.example",
            "192.168.1.199",
            "testapis.device-backend.example"
    };


    static {
        // Overrides the initial value, so apiUrl is built from hosts[1]. The index must stay
        // between 0 and 9.
        hostIndex = 1;
        tcpUrl = hostName("iot-app.vendor-home.example");
        // The previous assignment supplies only the host; the scheme and the broker port are added here.
        tcpUrl = "tcp://" + tcpUrl + ":1883";
        apiUrl = host("https://" + hosts[hostIndex]);
    }

    /**
     * Returns url with its scheme://host[:port] replaced by the server the property names, or url
     * unchanged when the property is not set. Path, query and fragment are kept.
     */
    public static String host(String url) {
        String server = server();
        if (server == null || url == null) {
            return url;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        int end = start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return server + url.substring(end);
    }

    /**
     * Returns the bare host name of the server the property names (for the MQTT broker and device
     * addresses), or host unchanged when the property is not set.
     */
    public static String hostName(String host) {
        String server = server();
        if (server == null) {
            return host;
        }
        String name = URI.create(server).getHost();
        return name == null ? host : name;
    }

    /**
     * A multicast group address of the device protocols (239.b.c.d, whose low three octets carry
     * the data) on this machine when the property is set: 127.b.c.d, on loopback, so no packet
     * leaves the machine; address unchanged otherwise.
     */
    public static String groupAddress(String address) {
        return server() == null ? address : "127" + address.substring(address.indexOf('.'));
    }

    /** The one place the property is read; a trailing slash is dropped. */
    private static String server() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            return null;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }
}
