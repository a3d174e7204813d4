package com.quavador.dca;

/**
 * All fields are public and non-final and are read at call time, so reassigning one affects only
 * later requests. webBaseUrl also decides which pages WebViewFragment hands the token to.
 */
public class DcaConstants {

    public static int maxConnections = 4;

    public static String openPlatformBaseUrl = "https://m.voiceplatform.example";
    public static String assistantBaseUrl = "https://www.assistant.example";

    // web
    public static String webBaseUrl = "https://m.voiceplatform.example";

    public static String extraParam = "";

    public static String pdcaBaseUrl = "https://pdca.voiceplatform.example";
}
