// Stand-in for LemonHello (net.lemonsoft.lemonhello): the one dialog on screen, built as an
// android.app.AlertDialog; a button runs its delegate and the dialog stays until hide().
package net.lemonsoft.lemonhello;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import java.util.List;

public class LemonHelloView {

    private static final int[] BUTTONS_FOR_ONE = {DialogInterface.BUTTON_POSITIVE};
    private static final int[] BUTTONS_FOR_TWO = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
    private static final int[] BUTTONS_FOR_THREE = {DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};

    private static LemonHelloView defaultView;

    private AlertDialog dialog;

    public static synchronized LemonHelloView defaultHelloView() {
        if (defaultView == null) {
            defaultView = new LemonHelloView();
        }
        return defaultView;
    }

    /**
     * Shows the dialog described by info in place of the one on screen. Actions go left to right;
     * the dialog cannot be cancelled with back or outside touches, only through its buttons.
     */
    public void showHelloWithInfo(Context context, final LemonHelloInfo info) {
        forceHide();
        final List<LemonHelloAction> actions = info.getActions();
        if (actions.size() > BUTTONS_FOR_THREE.length) {
            throw new IllegalArgumentException("at most 3 actions, got " + actions.size());
        }
        int[] which = actions.size() == 1 ? BUTTONS_FOR_ONE
                : actions.size() == 2 ? BUTTONS_FOR_TWO : BUTTONS_FOR_THREE;
        GradientDrawable statusDot = new GradientDrawable();
        statusDot.setShape(GradientDrawable.OVAL);
        statusDot.setColor(LemonHello.statusColor);
        int dotSize = (int) (24 * context.getResources().getDisplayMetrics().density);
        statusDot.setSize(dotSize, dotSize);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(statusDot)
                .setTitle(info.getTitle())
                .setMessage(info.getContent())
                .setCancelable(false);
        for (int i = 0; i < actions.size(); i++) {
            setButton(builder, which[i], actions.get(i).getTitle());
        }
        final AlertDialog shown = builder.create();
        dialog = shown;
        shown.show();
        for (int i = 0; i < actions.size(); i++) {
            final LemonHelloAction action = actions.get(i);
            Button button = shown.getButton(which[i]);
            button.setTextColor(action.getTitleColor());
            // Replaces the builder's listener, so a click no longer closes the dialog by itself.
            button.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    if (action.getDelegate() != null) {
                        action.getDelegate().onClick(LemonHelloView.this, info, action);
                    }
                }
            });
        }
    }

    /** Closes the dialog on screen, if any. */
    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /** Closes the dialog on screen at once; the same as hide() here, where nothing is animated. */
    public void forceHide() {
        hide();
    }

    private static void setButton(AlertDialog.Builder builder, int which, String title) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            builder.setPositiveButton(title, null);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            builder.setNegativeButton(title, null);
        } else {
            builder.setNeutralButton(title, null);
        }
    }
}
