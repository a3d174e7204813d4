// Stand-in for LemonHello (net.lemonsoft.lemonhello): the ready-made warning, information, error
// and success dialogs (title and content; the animated icons are not drawn).
package net.lemonsoft.lemonhello;

public class LemonHello {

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
