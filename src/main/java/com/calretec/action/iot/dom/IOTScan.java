/*
 * Passes a QR code string from page script to the listener set on this object; with no listener
 * set, the string is dropped.
 */
package com.calretec.action.iot.dom;

import android.webkit.JavascriptInterface;

public class IOTScan {
    private QrClickListener listener;

    public void IOTScan() {
    }

    @JavascriptInterface
    public void setQrClickListener(QrClickListener listener) {
        this.listener = listener;
    }


    @JavascriptInterface
    public void IOTQRCode(String qrCode) {
        if (listener != null) {
            listener.onScanResult(qrCode);
        }
    }

    public interface QrClickListener {
        void onScanResult(String result);
    }

}
