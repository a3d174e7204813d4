/*
 * Gives page script one call that starts AddDevicePwdActivity from the activity supplied at
 * construction, with no extras on the intent.
 */
package com.calretec.action.iot.dom;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.calretec.action.activity.AddDevicePwdActivity;

public class IOTConfigDevice {

    private Activity activity;

    public IOTConfigDevice(Activity activity){
        this.activity = activity;
    }
    @JavascriptInterface
    public void IOTConfig(){
        Intent intent = new Intent();
        intent.setClass(activity,AddDevicePwdActivity.class);
        activity.startActivity(intent);
    }
}
