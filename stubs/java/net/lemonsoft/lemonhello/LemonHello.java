// Stand-in for LemonHello (net.lemonsoft.lemonhello): the ready-made warning, information, error
// and success dialogs (title and content; in place of the animated icon, a dot in statusColor).
package net.lemonsoft.lemonhello;

import android.graphics.Color;

public class LemonHello {

    /** Colour of the status dot of every dialog shown from now on. */
    public static int statusColor = Color.GRAY;

    public static LemonHelloInfo getWarningHello(String title, String content) {
        return new LemonHelloInfo().setTitle(title).setContent(content);
    }

    public static LemonHelloInfo getInformationHello(String title, String content) {
        return new LemonHelloInfo().setTitle(title).setContent(content);
    }

    public static LemonHelloInfo getErrorHello(String title, String content) {
        return new LemonHelloInfo().setTitle(title).setContent(content);
    }

    public static LemonHelloInfo getSuccessHello(String title, String content) {
        return new LemonHelloInfo().setTitle(title).setContent(content);
    }
}
