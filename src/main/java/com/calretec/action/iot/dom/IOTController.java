package com.calretec.action.iot.dom;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.calretec.action.activity.MainActivity;

public class IOTController {

    private final Activity _srcActivity;

    public IOTController(Activity activity) {
        _srcActivity = activity;
    }

    @JavascriptInterface
    public void open(String url){
        Intent intent = new Intent();
        intent.putExtra("URL", url);
        intent.setClass(_srcActivity, MainActivity.class);
        _srcActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void close() {
        _srcActivity.finish();
    }
}
