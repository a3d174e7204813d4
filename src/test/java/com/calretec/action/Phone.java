package com.calretec.action;

import stubserver.StubServer;

/** Test helper: the backend stand-in, started once for the whole test run, and a fresh phone. */
public final class Phone {
    private Phone() {
    }

    /** Starts the backend stand-in once per JVM and points the app's hosts at it. */
    public static void server() throws Exception {
        StartApp.Screens.readTexts();
        if (System.getProperty("calretec.server") == null) {
            StubServer server = StubServer.start(0);
            System.setProperty("calretec.server", "http://127.0.0.1:" + server.port());
        }
    }

    /** A phone with the app launched from its launcher, after the intro has been skipped. */
    public static StartApp.Screens pastIntro() {
        StartApp.Screens phone = new StartApp.Screens();
        phone.launch();
        phone.step(new String[]{"tap", "tvSkip"});
        phone.settle(1500);
        return phone;
    }
}
