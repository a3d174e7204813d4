/*
 * Holds the single camera session for portrait barcode scanning. It opens the back camera with the
 * preview size closest to the screen's shape and turns only the on-screen preview upright. One
 * frame is handed to a Handler per request, and autofocus is repeated on a timer through that
 * Handler. It also computes the on-screen scan square and maps it into frame coordinates. Calls
 * run in this order: init, openDriver, startPreview, then frame and focus requests; frame and
 * focus requests do nothing unless the preview is running, and closeDriver ends the session.
 */
package com.calretec.action.ui.widget.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * 竖屏扫码用的相机：打开/关闭相机、预览、按需取一帧交给解码线程、自动对焦、闪光灯，
 * 以及屏幕上扫描框的位置。全局只有一个实例，先 {@link #init(Context)} 再 {@link #get()}。
 */
public final class CameraManager {

    /**
     * Delay between the end of one focus pass and the message that asks for the next.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    /**
     * Created once by init; get returns null until then.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Camera.Size previewSize;
    private Rect framingRect;
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            // Later calls keep the first instance, and it stores the application context rather
            // than the one passed in.
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public static boolean isInitialized() {
        return cameraManager != null;
    }

    /**
     * 打开后置相机，竖屏显示预览到 holder，并选一个接近屏幕比例的预览尺寸。
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // The camera is opened and configured only once; later calls just attach the new surface.
        if (camera == null) {
            try {
                // Camera.open opens the first back-facing camera and returns null when the device
                // has none.
                camera = Camera.open();
            } catch (RuntimeException e) {
                throw new IOException("camera unavailable", e);
            }
            if (camera == null) {
                throw new IOException("no back-facing camera");
            }
            Camera.Parameters parameters = camera.getParameters();
            previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                camera.setParameters(parameters);
            } else {
                // With no size chosen, the camera's current preview size is kept so frame
                // dimensions are still known.
                previewSize = parameters.getPreviewSize();
            }
            // This rotates only what is drawn on screen; frame bytes stay landscape, which is why
            // the decoder rotates them itself.
            camera.setDisplayOrientation(90);
        }
        camera.setPreviewDisplay(holder);
    }

    /** 预览尺寸是横向的；取长宽比最接近屏幕（转成横向后）的那个。 */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Point screen = getScreenResolution();
        // Target ratio, long side over short side: a 1080x1920 screen gives about 1.78.
        float target = (float) Math.max(screen.x, screen.y) / Math.min(screen.x, screen.y);
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // For that screen, 1920x1080 has a difference of 0, while 640x480 (1.33) differs by
            // about 0.44.
            float diff = Math.abs((float) size.width / size.height - target);
            // On equal ratios the wider, higher-resolution size wins.
            if (diff < bestDiff || (diff == bestDiff && size.width > best.width)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public void closeDriver() {
        if (camera != null) {
            // The preview is stopped before release so the previewing flag is cleared too.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Any pending frame callback is cleared so no frame arrives after the preview has
            // stopped.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 取下一帧预览，送到 handler：what = message，arg1/arg2 = 预览宽/高，obj = YUV 数据。
     */
    public void requestPreviewFrame(final Handler handler, final int message) {
        if (camera != null && previewing) {
            // A one-shot callback delivers a single frame, so every decode attempt has to ask
            // again.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (handler != null && previewSize != null) {
                        // Width and height are the landscape preview size, matching the unrotated
                        // bytes.
                        handler.obtainMessage(message, previewSize.width, previewSize.height, data).sendToTarget();
                    }
                }
            });
        }
    }

    /** 对焦一次，完成后隔一段时间把 message 发给 handler，好再次对焦。 */
    public void requestAutoFocus(final Handler handler, final int message) {
        if (camera != null && previewing) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (handler != null) {
                            // The message carries the focus result as a Boolean in obj.
                            handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTO_FOCUS_INTERVAL_MS);
                        }
                    }
                });
            } catch (RuntimeException e) {
                // Fixed-focus cameras refuse autoFocus; decoding goes on without it.
            }
        }
    }

    /** 打开或关闭闪光灯常亮。 */
    public void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // If the device does not support the mode, nothing changes.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * 屏幕上的扫描框：水平居中、边长为屏幕宽度的 5/8 的正方形，位于屏幕上部三分之一处。
     */
    public Rect getFramingRect() {
        // Computed on first use and then cached.
        if (framingRect == null) {
            Point screen = getScreenResolution();
            int size = Math.min(screen.x, screen.y) * 5 / 8;
            int left = (screen.x - size) / 2;
            // Example on a 1080x1920 screen: size 675, left 202, top (1920-675)/3 = 415.
            int top = (screen.y - size) / 3;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }

    /**
     * 由一帧竖屏数据（已转成竖向，宽 width 高 height）裁出扫描框对应的部分。
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect frame = getFramingRect();
        Point screen = getScreenResolution();
        // Screen coordinates are scaled into frame coordinates: for a 720x1280 rotated frame on
        // that 1080x1920 screen, left 202*720/1080 = 134 and top 415*1280/1920 = 276.
        int left = frame.left * width / screen.x;
        int top = frame.top * height / screen.y;
        // Right and bottom become 877*720/1080 = 584 and 1090*1280/1920 = 726; the min keeps them
        // inside the frame.
        int right = Math.min(width, frame.right * width / screen.x);
        int bottom = Math.min(height, frame.bottom * height / screen.y);
        // The last argument asks for no horizontal mirroring.
        return new PlanarYUVLuminanceSource(data, width, height, left, top,
                right - left, bottom - top, false);
    }

    private Point getScreenResolution() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
