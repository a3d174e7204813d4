/*
 * Runs barcode decoding on its own thread with a message loop. The constructor builds the decode
 * hints once: allowed formats, an optional character set, and a result-point callback built around
 * the activity's viewfinder view. run then prepares the looper, creates a DecodeHandler from the
 * activity and those hints, and opens a latch. getHandler, called from another thread, blocks on
 * that latch until the handler exists. Messages sent to the returned handler are handled on this
 * thread until its looper quits.
 */
package com.calretec.action.ui.widget.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.ui.widget.zxing.view.ViewfinderResultPointCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：带自己的 Looper，解码消息由 {@link DecodeHandler} 在这里处理。
 */
final class DecodeThread extends Thread {

    private final QRCodeScannerActivity activity;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Counted down once, in run, only after handler has been assigned, so a returned handler is
     * fully built.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /** formats 为空时识别二维码、常见一维码和 Data Matrix。 */
    DecodeThread(QRCodeScannerActivity activity, Vector<BarcodeFormat> formats, String characterSet) {
        this.activity = activity;
        if (formats == null || formats.isEmpty()) {
            // No formats given: ten formats are allowed, QR Code, Data Matrix and eight
            // one-dimensional ones.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.ITF));
        } else {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                new ViewfinderResultPointCallback(activity.getViewfinderView()));
    }

    /** 等线程的 Looper 建好后返回它的 Handler。 */
    Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            // On interruption the interrupt flag is set again and the method returns at once, so
            // handler can still be null.
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        // The looper is prepared before DecodeHandler is created so this thread has a message
        // queue when the handler is built. loop then blocks here, handling messages until the
        // looper quits.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        handlerReady.countDown();
        Looper.loop();
    }
}
