/*
 * Decodes preview frames on the decode thread's looper. Each DECODE message carries landscape
 * luminance bytes; they are rotated to portrait, cropped to the scan square by CameraManager and
 * passed to the reader. A success or failure message goes back to the activity's capture handler,
 * whose failure reply triggers the next frame. QUIT ends this thread's loop.
 */
package com.calretec.action.ui.widget.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calretec.action.ui.activity.QRCodeScannerActivity;
import com.calretec.action.ui.widget.zxing.camera.CameraManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * 在解码线程里解一帧预览：竖屏下先把亮度数据转正，再裁出扫描框部分交给 MultiFormatReader。
 */
final class DecodeHandler extends Handler {

    /**
     * Bundle key under which the thumbnail of the decoded region travels back to
     * CaptureActivityHandler.
     */
    static final String BARCODE_BITMAP = "barcode_bitmap";

    private final QRCodeScannerActivity activity;
    /**
     * A single reader is reused for every frame and reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    DecodeHandler(QRCodeScannerActivity activity, Map<DecodeHintType, Object> hints) {
        this.activity = activity;
        reader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case CaptureActivityHandler.DECODE:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case CaptureActivityHandler.QUIT:
                Looper.myLooper().quit();
                break;
            default:
                break;
        }
    }

    private void decode(byte[] data, int width, int height) {
        // The camera delivers landscape frames; turn the luminance plane a quarter clockwise so it
        // matches the portrait screen.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        Result result = null;
        // Width and height are swapped because the rotated image is height pixels wide and width
        // pixels tall.
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotated, height, width);
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // Nothing found in this frame.
        } finally {
            // The reset runs whether or not decoding succeeded, so no state carries over to the
            // next frame.
            reader.reset();
        }
        Handler captureHandler = activity.getCaptureHandler();
        // Without a capture handler the result has nowhere to go and is dropped, which also stops
        // further frame requests.
        if (captureHandler == null) {
            return;
        }
        if (result != null) {
            Message message = Message.obtain(captureHandler, CaptureActivityHandler.DECODE_SUCCEEDED, result);
            Bundle bundle = new Bundle();
            // The thumbnail is a bitmap built from the cropped scan region's pixels.
            bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(),
                    source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(captureHandler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
        }
    }
}
