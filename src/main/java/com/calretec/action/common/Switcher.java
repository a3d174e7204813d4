package com.calretec.action.common;

public final class Switcher {

    private static int hostIndex = 5;
    public static String apiUrl = "";
    public static String tcpUrl = "";
    public static String webUrl = "https://www.vendor-home.example";
    public static String recipeUrl = "https://recipe.vendor-home.example";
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
        tcpUrl = "iot-app.vendor-home.example";
        // The previous assignment supplies only the host; the scheme is added here.
        tcpUrl = "tcp://" + tcpUrl;
        apiUrl = "https://" + hosts[hostIndex];
    }
}
