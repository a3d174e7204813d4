/*
 * Runs the scan loop on the UI thread. On creation it starts the decode thread, the preview and
 * autofocus, then requests the first frame; that frame goes to the decode thread's handler, whose
 * reply comes back here. A failure asks for another frame, and a success stops the loop and hands
 * the result and thumbnail to the activity. Autofocus re-arms itself through its delayed message.
 * The running flag makes every late message a no-op once decoding has succeeded or quit has been
 * called.
 */
package com.calretec.action.ui.widget.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.ui.widget.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * 扫码界面主线程上的消息处理：开始预览和对焦，把预览帧交给解码线程，
 * 解出结果后交给界面，没解出就再取一帧。
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * Message codes shared with DecodeHandler; the same values travel in both directions.
     */
    static final int AUTO_FOCUS = 1;
    static final int DECODE = 2;
    static final int DECODE_SUCCEEDED = 3;
    static final int DECODE_FAILED = 4;
    static final int QUIT = 5;

    private final QRCodeScannerActivity activity;
    private final DecodeThread decodeThread;
    private boolean running;

    public CaptureActivityHandler(QRCodeScannerActivity activity, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet);
        decodeThread.start();
        running = true;
        // The preview must be started before the focus and frame requests, because CameraManager
        // ignores both while it is not previewing.
        CameraManager.get().startPreview();
        CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
        requestDecode();
    }

    private void requestDecode() {
        CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
        activity.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        // Messages that arrive after success or quit are dropped, which ends both loops.
        if (!running) {
            return;
        }
        switch (message.what) {
            case AUTO_FOCUS:
                CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
                break;
            case DECODE_SUCCEEDED:
                // Decoding pauses here; the activity leaves the screen or a new handler restarts it.
                running = false;
                activity.handleDecode((Result) message.obj, (Bitmap) message.getData().getParcelable(DecodeHandler.BARCODE_BITMAP));
                break;
            case DECODE_FAILED:
                // Only one frame is requested per failure, so decoding runs one frame at a time.
                CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
                break;
            default:
                break;
        }
    }

    /** 停止预览和解码线程，丢掉还没处理的消息。 */
    public void quit() {
        running = false;
        CameraManager.get().stopPreview();
        // QUIT makes the decode thread's looper exit.
        Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
        try {
            // Waits at most half a second for the thread to finish, so quitting cannot block the
            // UI thread for longer.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack can still see it.
            Thread.currentThread().interrupt();
        }
        // Pending focus and result messages are removed so nothing runs after the screen has gone
        // away.
        removeMessages(AUTO_FOCUS);
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
