package com.calretec.action.iot.dom;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.calretec.action.activity.MainActivity;

public class IOTBakeDetail {

    private final Activity _srcActivity;

    public IOTBakeDetail(Activity activity) {
        _srcActivity = activity;
    }

    @JavascriptInterface
    public void IOTBakeWorld(String url){
        Intent intent = new Intent();
        intent.putExtra("URL", url);
        intent.putExtra("IOTBakeDetail", true);
        intent.setClass(_srcActivity, MainActivity.class);
        _srcActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void close() {
        _srcActivity.finish();
    }
}
