/*
 * Holds a version string that native code sets and page script reads; it is null until setVersion
 * runs.
 */
package com.calretec.action.iot.dom;

import android.webkit.JavascriptInterface;

public class IOTVersion {

    private String version;

    @JavascriptInterface
    public String getVersion(){
        return version;

    }

    public void setVersion(String version) {
        this.version = version;
    }
}
