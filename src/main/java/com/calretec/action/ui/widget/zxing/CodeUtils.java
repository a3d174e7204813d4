/*
 * A static helper that switches the scanner's torch on or off through the shared camera manager.
 */
package com.calretec.action.ui.widget.zxing;

import com.calretec.action.ui.widget.zxing.camera.CameraManager;

/**
 * 扫码相关的便捷方法。
 */
public final class CodeUtils {

    private CodeUtils() {
    }

    /** 打开或关闭闪光灯；相机未初始化或未打开时不做任何事。 */
    public static void setFlashLight(boolean on) {
        if (CameraManager.isInitialized()) {
            CameraManager.get().setTorch(on);
        }
    }
}
