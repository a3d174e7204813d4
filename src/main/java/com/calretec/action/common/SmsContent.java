/*
 * Fills the code field from SMS. On each change of the provider, it queries the inbox for the
 * newest message dated after this observer was made. If that message is new to it, its first 4- to
 * 6-digit number is typed into the field on the UI thread.
 */
package com.calretec.action.common;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import com.calretec.action.util.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS inbox (registered on content://sms/) and types the verification code of a
 * message received after it was created into the code field.
 */
public class SmsContent extends ContentObserver {

    private static final Uri INBOX = Uri.parse("content://sms/inbox");
    /**
     * Matches only a run of digits bounded by non-digits: in "code 123456, valid 10 min" it takes
     * 123456, and a run of 7 or more digits never matches.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{4,6})(?!\\d)");

    private final Activity activity;
    private final EditText codeInput;
    private final long createdAt = System.currentTimeMillis();
    private long lastMessageId = -1;

    public SmsContent(Activity activity, Handler handler, EditText codeInput) {
        super(handler);
        this.activity = activity;
        this.codeInput = codeInput;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(INBOX, new String[]{"_id", "body", "date"},
                    "date > ?", new String[]{String.valueOf(createdAt)}, "date desc");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            long id = cursor.getLong(0);
            String body = cursor.getString(1);
            // onChange can fire several times for one message, so an id already handled is skipped
            // and the field is not retyped.
            if (id == lastMessageId || body == null) {
                return;
            }
            lastMessageId = id;
            Matcher matcher = CODE.matcher(body);
            if (matcher.find()) {
                final String code = matcher.group(1);
                // onChange runs on the handler's thread, not necessarily the UI thread, so the
                // view is set through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        codeInput.setText(code);
                        codeInput.setSelection(code.length());
                    }
                });
            }
        } catch (Exception e) {
            // No permission to read SMS or no SMS provider: the code is typed by hand.
            LogUtil.warn("SmsContent", e);
        } finally {
            // Reached on every path, including the early returns, so the cursor is always
            // released.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
