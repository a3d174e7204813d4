/*
 * Keeps a process-wide list of WebViews, each paired with a JavaScript function name, and pushes
 * data to them by loading a javascript: URL that calls each function with the data as a string
 * argument. register adds pairs, postToWebViews walks the list in registration order, and
 * removeView drops the pairs for a given WebView. The single instance from getInstance holds this
 * shared list.
 */
package com.calretec.action.iot.lib;

import android.webkit.WebView;

import com.calretec.action.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class IOTMessage {

    /**
     * One registration; the same WebView may appear in several entries with different function
     * names.
     */
    class Message {
        public WebView view;
        public String functionName;
    }

    private static IOTMessage instance;
    private ArrayList<Message> messages = new ArrayList<Message>();

    public static IOTMessage getInstance() {
        if (instance == null) {
            instance = new IOTMessage();
        }

        return instance;
    }

    public synchronized  void removeView(WebView view) {
        // Removing through the iterator avoids ConcurrentModificationException, and every entry
        // whose view equals the argument is dropped, not just the first.
        for (Iterator<Message> iterator = this.messages.iterator(); iterator.hasNext(); ) {
            Message message = iterator.next();
            if (message.view.equals(view))
                iterator.remove();
        }
    }

    public void register(WebView view, String functionName) {
        Message message = new Message();
        message.view = view;
        message.functionName = functionName;
        LogUtil.debug("Print","IOTMessage============="+functionName);
        this.messages.add(message);
    }

    public void postToWebViews(Object data) {
        for (int i = 0 ; i < this.messages.size() ; i++) {
            Message message = this.messages.get(i);
            LogUtil.debug("print","postMessage===function============="+message.functionName);
            // For data {"a":1} the loaded URL is javascript:fn("{\"a\":1}"), so the page function
            // receives the JSON as text and must parse it itself.
            String text = String.valueOf(data);
            // pass the JSON text as a properly escaped JavaScript string literal
            message.view.loadUrl("javascript:" + message.functionName + "(" + JSONObject.quote(text) + ")");
            LogUtil.debug("print","data================"+data.toString());
        }
    }
}
