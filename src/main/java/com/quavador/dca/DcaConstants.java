/*
 * Mutable static settings shared across the SDK: backend base URLs, an extra request parameter and
 * a connection limit. They are not final, so code that reads them at call time, such as the
 * request builders and the web page loader, sees any reassignment.
 */
package com.quavador.dca;

import com.calretec.action.common.Switcher;

public class DcaConstants {

    public static int maxConnections = 4;

    public static String openPlatformBaseUrl = Switcher.host("https://m.voiceplatform.example");
    public static String assistantBaseUrl = Switcher.host("https://www.assistant.example");

    // web
    public static String webBaseUrl = Switcher.host("https://m.voiceplatform.example");

    /**
     * Passed unchanged with every album and track query in ResourceManager.
     */
    public static String extraParam = "";

    public static String pdcaBaseUrl = Switcher.host("https://pdca.voiceplatform.example");
}
