// Stand-in for LemonHello (net.lemonsoft.lemonhello): what a dialog shows (title, content,
// buttons); show() puts it on screen as an android.app.AlertDialog.
package net.lemonsoft.lemonhello;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LemonHelloInfo {
    private String title;
    private String content;
    private final List<LemonHelloAction> actions = new ArrayList<LemonHelloAction>();

    public String getTitle() {
        return title;
    }

    public LemonHelloInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getContent() {
        return content;
    }

    public LemonHelloInfo setContent(String content) {
        this.content = content;
        return this;
    }

    /** Buttons are laid out in the order they are added, at most three. */
    public LemonHelloInfo addAction(LemonHelloAction... actions) {
        this.actions.addAll(Arrays.asList(actions));
        return this;
    }

    public List<LemonHelloAction> getActions() {
        return actions;
    }

    public void show(Context context) {
        LemonHelloView.defaultHelloView().showHelloWithInfo(context, this);
    }
}
